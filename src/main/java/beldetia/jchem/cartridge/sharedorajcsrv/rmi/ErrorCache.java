package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Deferred errors per Jcc session, bound as "ErrorCache".
public interface ErrorCache extends Remote {

    void setCleanUpInterval(long millis) throws RemoteException;

    // scanId null means the errors of all scans
    ErrorRecord[] getErrors(String jccSessionId, Long scanId, int count) throws RemoteException;

    int getErrorCount(String jccSessionId) throws RemoteException;

    void clearCache(String jccSessionId) throws RemoteException;

    void setErrorRecordExpirationTime(String jccSessionId, long millis) throws RemoteException;

    void setEmptySessionErrorsExpirationTime(String jccSessionId, long millis) throws RemoteException;

    void setRemoveRecordsOnAccess(String jccSessionId, boolean remove) throws RemoteException;

    void addErrorRecord(String jccSessionId, ErrorRecord record) throws RemoteException;
}
