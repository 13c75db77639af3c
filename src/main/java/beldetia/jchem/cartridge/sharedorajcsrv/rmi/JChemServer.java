package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

// The JChem server itself (RmiDirectory.locate()), bound as "JChemServer".
public interface JChemServer extends Remote {

    // a text description of the server environment
    String getEnvironment(UserInfo userInfo) throws RemoteException;
}
