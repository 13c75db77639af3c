package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Computes index row data for structures, bound as "DmlServer".
// A bad structure fails with a StructureFormatException in the cause chain.
public interface Dml extends Remote {

    InsertRespData createInsertData(InsertReqData req) throws RemoteException;

    InsertRespData createInsertData(InsertFpReqData req) throws RemoteException;

    InsertRespData[] createMultiInsertData(InsertReqData req) throws RemoteException;

    boolean isInsertable(InputData structure, int tableType) throws RemoteException;
}
