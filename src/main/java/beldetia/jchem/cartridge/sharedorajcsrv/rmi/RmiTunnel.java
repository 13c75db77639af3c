package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Requests passed through to the server, bound as "Tunnel": an ExUserInfo checks a login,
// a JcTableInfo creates, regenerates, drops or lists JChem tables (by its operation).
public interface RmiTunnel extends Remote {

    Object process(Object request) throws RemoteException;

    void purgeConnectionCache(String userSelector) throws RemoteException;
}
