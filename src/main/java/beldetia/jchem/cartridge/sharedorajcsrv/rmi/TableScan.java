package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

// A running scan delivering its hits (rowids) chunk by chunk.
public interface TableScan extends Remote {

    // the next chunk of hit rowids, null (or empty) at the end
    byte[][] getNextHits() throws RemoteException;

    void dispose() throws RemoteException;

    long getId() throws RemoteException;
}
