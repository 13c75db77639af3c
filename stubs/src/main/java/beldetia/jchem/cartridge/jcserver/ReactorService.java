// Replaces the JChem server's "Reactor": applies a reaction given as SMIRKS to up to four reactants
// (see Chemistry.react). Option outFormat sets the products' format (default: the first reactant's);
// the old/new reactor choice makes no difference here.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JcReact;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;

public class ReactorService extends UnicastRemoteObject implements JcReact {

    public ReactorService() throws RemoteException {
    }

    public String reactSimple(InputData reaction, InputData[] reactants, String options, boolean oldJcReact,
                              SessionInfo sessionInfo) throws RemoteException {
        List<String> p = products(reaction, reactants, options, false);
        return p.isEmpty() ? null : p.get(0);
    }

    public ReactProducts react(InputData reaction, InputData[] reactants, String options, boolean oldJcReact,
                               boolean separateOutMols, SessionInfo sessionInfo, int maxProducts)
            throws RemoteException {
        return new Products(products(reaction, reactants, options, separateOutMols), maxProducts);
    }

    // one string a product set, or a product molecule when separate
    private static List<String> products(InputData reaction, InputData[] reactants, String options, boolean separate)
            throws RemoteException {
        try {
            String outFormat = new CxOptions(new String[] {"outFormat"}, options).getStringValue("outFormat");
            List<IAtomContainer> in = new ArrayList<>();
            for (InputData r : reactants) {
                IAtomContainer m = Chemistry.mol(r, null, null);
                if (m != null) {
                    outFormat = outFormat != null ? outFormat : m.getProperty(Chemistry.FORMAT);
                    in.add(m);
                }
            }
            if (reaction == null || reaction.isNull()) {
                throw new IllegalArgumentException("No reaction");
            }
            List<String> out = new ArrayList<>();
            for (List<IAtomContainer> set : Chemistry.react(reaction.getAsString(), in)) {
                if (separate) {
                    for (IAtomContainer m : set) {
                        out.add(Chemistry.write(m, outFormat));
                    }
                } else {
                    IAtomContainer all = Chemistry.BLD.newAtomContainer();
                    set.forEach(all::add);
                    out.add(Chemistry.write(all, outFormat));
                }
            }
            return out;
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    /** The products, handed out up to max at a time. */
    static class Products extends UnicastRemoteObject implements ReactProducts {
        private final List<String> products;
        private final int max;
        private int next;

        Products(List<String> products, int max) throws RemoteException {
            this.products = products;
            this.max = max <= 0 ? Integer.MAX_VALUE : max;
        }

        public synchronized String[] getNextProducts() throws RemoteException {
            if (next >= products.size()) {
                return null;
            }
            int end = (int) Math.min(products.size(), (long) next + max);
            String[] chunk = products.subList(next, end).toArray(new String[0]);
            next = end;
            return chunk;
        }

        public void dispose() throws RemoteException {
            unexportObject(this, true);
        }
    }
}
