package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * Stored procedures accessing the entries and settings of the error cache.
 * Errors are returned as ERROR_RECORD objects in an ERROR_RECORD_ARRAY.
 */
public class ErrorCacheSp {

    public static final String ERROR_RECORD_TYPE_NAME = "ERROR_RECORD";
    public static final String ERROR_RECORD_ARRAY_TYPE_NAME = "ERROR_RECORD_ARRAY";

    private static final String getSessionId() throws SQLException {
        return JavaStoredProcSession.instance().getJccSessionId();
    }
    
    public static String setCleanUpInterval(long cleanUpInterval) throws Exception {
        try {
            errorCache().setCleanUpInterval(cleanUpInterval);
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /* Returns the errors of the session, only those of scanId if it is given. */
    public static ARRAY getErrors(Long scanId, int count) throws Exception {
        try {
            List<STRUCT> list = new ArrayList<STRUCT>();
            ErrorRecord[] errors;
            errors = errorCache().getErrors(getSessionId(), scanId, count);            
            try {
                for (int ix = 0; ix < errors.length; ix++) {
                    if (scanId == null || errors[ix].getScanId() == scanId.longValue()) {
                        Object[] sqlObjectAttributes = getErrorAsAttributeArray(
                                ScanContext.getScanContext(errors[ix].getScanId()),
                                errors[ix]
                        );
                        list.add(JFunctions.createSqlStruct(
                                ERROR_RECORD_TYPE_NAME,
                                sqlObjectAttributes
                        ));
                    }
                }
            } finally {
                ScanContext.closeOpenScanContexts();
            }
            STRUCT[] array = list.toArray(new STRUCT[list.size()]);
            return JFunctions.convertToARRAY(array, ERROR_RECORD_ARRAY_TYPE_NAME);
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    private static Object[] getErrorAsAttributeArray(
            ScanContext scanContext,
            ErrorRecord errorRecord
    ) throws SQLException {
        return new Object[] {
                (scanContext == null) ? null : new Long(scanContext.getScanId()),
                getRowid(scanContext, errorRecord),
                truncate(errorRecord.getErrorMessage()), // error_msg
                truncate(errorRecord.getNote())
        };
    }

    public static String truncate(String s) {
        if (s == null) {
            return null;
        }
        return s.substring(0, Math.min(s.length(), 32767));
    }
    
    private static String getRowid(
            ScanContext scanContext,
            ErrorRecord errorRecord
    ) throws SQLException {
        if (scanContext == null) {
            return null;
        }
        if (errorRecord.getRowid() != null) {
            return errorRecord.getRowid();
        }
        if (errorRecord.getCdId() == 0) {
            return null;
        }
        return scanContext.retrieveRowid(errorRecord.getCdId());
    }
    
    // stores the session's error count in errorCount[0]
    public static String getErrorCount(int[] errorCount) throws Exception {
        try {
            errorCount[0] = errorCache().getErrorCount(getSessionId());
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /* Launches errorCache.clearCache(getSessionId()) call */
    public static String clearCache() throws Exception {
        try {            
            errorCache().clearCache(getSessionId());
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    public static String setErrorRecordExpirationTime(long expirationTime) throws Exception {
        try {
            errorCache().setErrorRecordExpirationTime(getSessionId(), expirationTime);
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    public static String setEmptySessionErrorsExpirationTime(long emptySessionErrorsExpirationTime) throws Exception {
        try {
            errorCache().setEmptySessionErrorsExpirationTime(getSessionId(), emptySessionErrorsExpirationTime);
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    public static String setRemoveRecordsOnAccess(int removeRecordsOnAccess) throws Exception {
        try {
            errorCache().setRemoveRecordsOnAccess(getSessionId(), removeRecordsOnAccess != 0);
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    private static ErrorCache errorCache() throws Exception {
        return (ErrorCache)RmiDirectory.instance().getServer("ErrorCache");
    }

}
