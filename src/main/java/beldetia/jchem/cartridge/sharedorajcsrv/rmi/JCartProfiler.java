package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Search profiling, bound as "Profiler".
public interface JCartProfiler extends Remote {

    long startSearchProfiling() throws RemoteException;

    void stopSearchProfiling(long profileId, OraSearchProfile oraProfile) throws RemoteException;
}
