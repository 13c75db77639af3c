package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

// The products of a reaction (JcReact.react), fetched chunk by chunk.
public interface ReactProducts extends Remote {

    // null when there are no more products
    String[] getNextProducts() throws RemoteException;

    void dispose() throws RemoteException;
}
