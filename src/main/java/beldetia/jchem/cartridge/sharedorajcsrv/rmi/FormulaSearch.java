package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Molecular formula matching, bound as "FormulaSearch".
public interface FormulaSearch extends Remote {

    boolean isMatching(String target, String query, String searchType) throws RemoteException;
}
