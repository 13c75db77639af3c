package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Chemical terms evaluation, bound as "EvaluatorServer".
public interface Evaluator extends Remote {

    // the number formatted with decimalSeparator
    String evaluateToNumeric(InputData target, String stdrConfig, String chemTerms, String decimalSeparator,
                             String flags) throws RemoteException;

    String evaluate(InputData target, String stdrConfig, String options, String decimalSeparator,
                    String flags) throws RemoteException;

    String[] evaluateToArray(InputData target, String stdrConfig, String options, String decimalSeparator,
                             String flags) throws RemoteException;
}
