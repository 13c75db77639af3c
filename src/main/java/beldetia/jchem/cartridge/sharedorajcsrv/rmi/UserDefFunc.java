package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

// User defined functions, bound as "UserDefFuncServer".
public interface UserDefFunc extends Remote {

    String single(String name, String delim, String params) throws RemoteException;
}
