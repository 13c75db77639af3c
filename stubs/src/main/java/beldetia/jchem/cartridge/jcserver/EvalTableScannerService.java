// Replaces the JChem server's "EvalTableScanner": index scans selecting rows by a Chemical Terms expression
// (JC_EVALUATE; an auto-calculated column of the index when it holds the expression, else ChemTerms on the
// base-table structure) or by a user-defined operator (a user function, see UserDefFuncService).
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicLong;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * The value of a row is the expression's value (true 1, false 0), or the user function's result as a number;
 * the function gets the row's structure followed by the operator's query split at the registered delimiter.
 */
public class EvalTableScannerService implements EvalTableScanner {

    private final JcServerMain server;
    private final UserDefFuncService functions;
    private final AtomicLong lastId = new AtomicLong();

    public EvalTableScannerService(JcServerMain server) {
        this.server = server;
        functions = new UserDefFuncService(server);
    }

    private ServerTableScan chemTermScan(EvalChemTermInfo info, int chunkSize) throws RemoteException {
        try {
            String expr = info.query.getAsString();
            String col = info.idxDesc.getChemTermColumn(expr);
            String cfg = ServerTableScan.stdrConfig(info.idxDesc);
            return new ServerTableScan(server, lastId.incrementAndGet(), info, chunkSize, (scan, row) -> {
                if (col != null) {
                    return ServerTableScan.number(row.getString(col));
                }
                IAtomContainer m = ServerTableScan.mol(row, cfg);
                return m == null ? null : ServerTableScan.number(Chemistry.evaluate(m, expr));
            });
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    @Override
    public TableScan scan(EvalChemTermInfo info, int chunkSize) throws RemoteException {
        return chemTermScan(info, chunkSize).export();
    }

    @Override
    public TableScan scan(UserDefFuncInfo info, int chunkSize) throws RemoteException {
        String delim = info.delim == null || info.delim.isEmpty() ? "\u0001" : info.delim;
        try {
            return new ServerTableScan(server, lastId.incrementAndGet(), info, chunkSize, (scan, row) -> {
                InputData t = ServerTableScan.target(row);
                return t == null ? null : ServerTableScan.number(functions.single(info.className, delim,
                    t.getAsString() + delim + (info.query == null ? "" : info.query)));
            }).export();
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    @Override
    public int getHitCount(EvalChemTermInfo info) throws RemoteException {
        return chemTermScan(info, Integer.MAX_VALUE).count();
    }
}
