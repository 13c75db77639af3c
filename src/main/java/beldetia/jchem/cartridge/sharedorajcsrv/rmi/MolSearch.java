package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Matches one query against one target, bound as "MolSearchServer".
public interface MolSearch extends Remote {

    boolean search(MolSearchParams params) throws RemoteException;

    int matchCount(MolSearchParams params) throws RemoteException;
}
