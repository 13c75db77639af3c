package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Index scans filtered by chemical terms or by a user defined function, bound as "EvalTableScanner".
public interface EvalTableScanner extends Remote {

    TableScan scan(EvalChemTermInfo info, int chunkSize) throws RemoteException;

    TableScan scan(UserDefFuncInfo info, int chunkSize) throws RemoteException;

    int getHitCount(EvalChemTermInfo info) throws RemoteException;
}
