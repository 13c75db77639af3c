/*
 * Entry point for similarity and dissimilarity searches called from the database. The public
 * methods package the query, the predicate values and the index and table names. getSimilarityUc
 * builds a DissimilaritySearchInfo, sends it through JFunctions and registers the returned result
 * set under the scan id. Handled failures come back as an error string; others are rethrown by
 * JavaStoredProcExceptionHandler.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.resultset.JccResultSet;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.KilledTaskException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

import java.rmi.NoSuchObjectException;

public class JcSimilarity {
    private static final JCartLogger logger = JCartLogger.getLogger(JcSimilarity.class);

    public static final int SIM_TYPE_TANI_SIM = 0;
    public static final int SIM_TYPE_TANI_DISSIM = 1;
    public static final int SIM_TYPE_REACT_SIM = 2;
    public static final int SIM_TYPE_MD_SIM = 3;
    public static final int SIM_TYPE_TVERSKY_SIM = 4;
    public static final int SIM_TYPE_TVERSKY_DISSIM = 5;

    public static String getSimilarity(String query, String jccOperator, Double start, Double stop
            , int opFlag, String searchOptions, String idxSchema, String idxName, String idxPartition
            , String tblSchema, String tblName, String colName, String colType, long scanId) throws Exception {
        // Wraps the raw query string in InputData and delegates to the overload below.
        return getSimilarity(new InputData(query), jccOperator, start, stop, opFlag, searchOptions
                , idxSchema, idxName, idxPartition, tblSchema, tblName, colName, colType, scanId);
    }

    // runs the similarity search; returns null on success, the error message otherwise
    public static String getSimilarity(InputData query, String jccOperator, Double start, Double stop
            , int opFlag, String searchOptions, String idxSchema, String idxName, String idxPartition
            , String tblSchema, String tblName, String colName, String colType, long scanId) throws Exception {
        try {
            // A null query means nothing is searched and no scan result is registered.
            if(query==null){
                return null;
            }
            // start, stop and opFlag are bundled into a PredicateInfo that travels inside the
            // search info.
            getSimilarityUc(query, jccOperator, new PredicateInfo(start, stop, opFlag), searchOptions, idxSchema, idxName, idxPartition, tblSchema, tblName, colName, colType, scanId);
            return null;
        } catch (Exception e){
            // A NoSuchObjectException from the remote call is reported as a KilledTaskException
            // with the message No such object, so the handler matches that class instead of the
            // RMI one.
            if(e instanceof NoSuchObjectException) {
                return JavaStoredProcExceptionHandler
                        .handleTopLevelError(new KilledTaskException("No such object"));
            } else {
                return JavaStoredProcExceptionHandler.handleTopLevelError(e);
            }
        }
    }

    private static void getSimilarityUc(InputData query, String jccOperator
            , PredicateInfo predInfo, String searchOptions, String idxSchema, String idxName
            , String idxPartition, String tblSchema, String tblName, String colName, String colType
            , long scanId) throws Exception {

        //use a basic IndexDescriptor
        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(JavaStoredProcSession.instance(),
                idxSchema, idxName, idxPartition);

        if(logger.isDebugEnabled()){
            logger.debug(idxDesc.toString());
        }

        SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        CxOptions jcOpts = new CxOptions(searchOptions);
        // The search options are parsed once. threadCnt defaults to 0 when absent, and usrOpId is
        // passed both into the search info and to sendSearchInfo.
        int threadCount = jcOpts.getIntValue("threadCnt", 0);
        DissimilaritySearchInfo searchInfo = new DissimilaritySearchInfo(scanId
                , idxDesc, sessionInfo, jcOpts.getStringValue("usrOpId")
                , threadCount, predInfo, query, jccOperator, searchOptions, true
                , JFunctions.profileId);

        JccResultSet rset = JFunctions.sendSearchInfo(searchInfo
                , jcOpts.getStringValue("usrOpId"));

        // Registering the result under scanId is the only output, since the method itself returns
        // nothing.
        JFunctions.addScanResult(scanId, rset);
    }
}
