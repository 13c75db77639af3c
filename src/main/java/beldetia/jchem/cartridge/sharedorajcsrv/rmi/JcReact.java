package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Reactions, bound as "Reactor".
public interface JcReact extends Remote {

    String reactSimple(InputData reaction, InputData[] reactants, String options, boolean oldJcReact,
                       SessionInfo sessionInfo) throws RemoteException;

    ReactProducts react(InputData reaction, InputData[] reactants, String options, boolean oldJcReact,
                        boolean separateOutMols, SessionInfo sessionInfo, int maxProducts) throws RemoteException;
}
