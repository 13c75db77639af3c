package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Single structure functions, bound as "MiscellaniousServer".
public interface Miscellanious extends Remote {

    // args: {execPath, param1, param2}
    String exec(String options, String[] args) throws RemoteException;

    String standardize(InputData structure, String stdrConfig, String cleaningTemplate, String outFormat)
            throws RemoteException;

    byte[] fuse(InputData first, InputData second, String inputFormat) throws RemoteException;

    // a String for cd_formula, a Double for cd_molweight
    Object getMolProperty(InputData query, String stdrConfig, String colName) throws RemoteException;

    byte[] molconvertb(InputData query, String inputFormat, String options, Boolean newLineAtEnd)
            throws RemoteException;

    double getChemFpDissimilarity(int structureType, int[] targetFp, InputData target, boolean rawTarget,
                                  InputData query, int[] fpProps, String stdrConfig, String dissimilarityMetric)
            throws RemoteException;

    double getMdDissimilarity(InputData target, InputData query, String stdrConfig, ScreenParams screenParams)
            throws RemoteException;
}
