// Replaces the JChem server's "FormulaSearch": molecular formula matching (see Chemistry.formulaMatches).
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.FormulaSearch;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class FormulaSearchService extends UnicastRemoteObject implements FormulaSearch {

    public FormulaSearchService() throws RemoteException {
    }

    public boolean isMatching(String target, String query, String searchType) throws RemoteException {
        if (target == null || query == null) {
            return false;
        }
        try {
            return Chemistry.formulaMatches(target, query, searchType);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }
}
