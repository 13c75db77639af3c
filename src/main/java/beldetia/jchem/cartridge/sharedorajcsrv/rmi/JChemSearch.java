package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Index based structure search, bound as "JchemSearchServer".
public interface JChemSearch extends Remote {

    TableScan search(SearchInfo info) throws RemoteException;

    long searchReturnSearchId(SearchInfo info) throws RemoteException;

    // the next chunk of hit rowids of the search, null at the end
    byte[][] getNextHits(long searchId) throws RemoteException;

    void disposeSearch(long searchId) throws RemoteException;

    // null when the search is not known
    SearchExecInfo getSearchExecInfo(long searchId) throws RemoteException;

    int getHitCount(SearchInfo info) throws RemoteException;

    String[] hitColorAndAlign(SearchInfo info, String rowids, String hitColorAlignOptions) throws RemoteException;
}
