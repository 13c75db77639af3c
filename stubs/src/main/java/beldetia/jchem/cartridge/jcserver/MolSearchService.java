// Replaces the JChem server's "MolSearchServer": one query matched against one target, with CDK (see Chemistry).
// Tautomer and absolute-stereo settings are not applied.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MolSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchStandardizationParams;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.openscience.cdk.interfaces.IAtomContainer;

public class MolSearchService extends UnicastRemoteObject implements MolSearch {

    public MolSearchService() throws RemoteException {
    }

    public boolean search(MolSearchParams params) throws RemoteException {
        return run(params, false) != 0;
    }

    public int matchCount(MolSearchParams params) throws RemoteException {
        return run(params, true);
    }

    // the search type is the caller's (SUBSTRUCTURE, DUPLICATE), else option t, else substructure
    private static int run(MolSearchParams p, boolean count) throws RemoteException {
        try {
            SearchStandardizationParams sp = p.standardizationParams;
            String cfg = sp == null ? null : sp.standardizerConfig;
            IAtomContainer q = Chemistry.mol(p.query, null, sp == null || sp.queryStandardizationNeeded ? cfg : null);
            IAtomContainer t = Chemistry.mol(p.target, null, sp == null || sp.targetStandardizationNeeded ? cfg : null);
            if (q == null || t == null) {
                return 0;
            }
            if (count) {
                return Chemistry.matchCount(q, t);
            }
            String type = p.searchType != null ? p.searchType : new CxOptions(p.searchOptions).getStringValue("t");
            return Chemistry.matches(q, t, type) ? 1 : 0;
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }
}
