// Replaces the JChem server's "EvaluatorServer": Chemical Terms on one structure (a plain stand-in, see ChemTerms).
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Evaluator;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class EvaluatorService extends UnicastRemoteObject implements Evaluator {

    public EvaluatorService() throws RemoteException {
    }

    public String evaluateToNumeric(InputData target, String stdrConfig, String chemTerms, String decimalSeparator,
                                    String flags) throws RemoteException {
        Object v = eval(target, stdrConfig, chemTerms);
        if (v instanceof String) {
            throw new IllegalArgumentException("Not a numeric result: " + v);
        }
        return v == null ? null : Chemistry.format(v, decimalSeparator);
    }

    public String evaluate(InputData target, String stdrConfig, String options, String decimalSeparator,
                           String flags) throws RemoteException {
        Object v = eval(target, stdrConfig, new CxOptions(options).getStringValue("chemTerms"));
        return v == null || v instanceof String ? (String) v
                : v instanceof Boolean ? v.toString() : Chemistry.format(v, decimalSeparator);
    }

    public String[] evaluateToArray(InputData target, String stdrConfig, String options, String decimalSeparator,
                                    String flags) throws RemoteException {
        String v = evaluate(target, stdrConfig, options, decimalSeparator, flags);
        return v == null ? new String[0] : new String[] {v};
    }

    // null for no target
    private static Object eval(InputData target, String stdrConfig, String chemTerms) throws RemoteException {
        try {
            return target == null || target.isNull() ? null
                    : Chemistry.evaluate(Chemistry.mol(target, null, stdrConfig), chemTerms);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }
}
