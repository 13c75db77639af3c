package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * Scan context for storing run time context information for residual calls.
 * The scan contexts are kept on the memory heap, keyed by scan number.
 */
public class ScanContext implements Serializable {

    private static final JCartLogger logger = JCartLogger.getLogger(ScanContext.class);

    /** The name of the SQL type construct required on Oracle side for this class. */
    public final static String SCAN_CONTEXT_TYPE_NAME = "SCAN_CONTEXT";

    /** The name of the SQL type construct (array type) required on Oracle side for this class. */
    private final static String SCAN_CONTEXT_ARRAY_TYPE_NAME = "SCAN_CONTEXT_ARRAY";

    /**
     * When this many scan contexts are stored, the oldest one is removed before adding a new one.
     */
    public final static int MAX_SCANCTX_COUNT = 200;

    /** Limit the arguments string array to this length. */
    public final static int MAX_ARGUMENT_COUNT = 6;

    /** Contains all queued scan context; first element is removed when overflow occurs. */
    private static final List<ScanContext> scanContextList = new LinkedList<ScanContext>();

    /** Scan context store. Key is the scan number. */
    private static final Map<Long, ScanContext> scannoToScanContext = new HashMap<Long, ScanContext>();

    /** Auxiliary information for search methods. */
    public static class SoftData {

        private final CxOptions cxOptions;

        private final List<String> filterQueryResults;

        /**
         * When the options contain filterQuery, that query runs right away in the stored procedure
         * session, and the first column of every row is kept. Without filterQuery the results stay
         * null rather than an empty list. So null means there is no filter, and an empty list
         * means the filter matched nothing.
         */
        public SoftData(String options) throws SQLException {
            super();
            cxOptions = new CxOptions(options);
            String filterQuery = cxOptions.getStringValue("filterQuery");
            if (filterQuery != null) {
                filterQueryResults = new ArrayList<String>();

                DbSession dbSession = JavaStoredProcSession.instance();

                PreparedStatement pstmt = dbSession.prepareStatement(filterQuery);
                try {

                    ResultSet rs = pstmt.executeQuery();
                    try {

                        while (rs.next()) {

                            filterQueryResults.add(rs.getString(1));
                        }

                    } finally {
                        // The result set is closed before its statement, and the statement is
                        // closed even if reading fails.
                        rs.close();
                    }

                } finally {
                    JavaStoredProcSession.instance().close(pstmt);
                }

                // remove the filter query from the options
                cxOptions.removeOption("filterQuery");
            } else {
                filterQueryResults = null;
            }
        }

        public CxOptions getCxOptions() {
            return cxOptions;
        }

        public List<String> getFilterQueryResults() {
            return filterQueryResults;
        }

    }

    /**
     * Holds the contexts whose rowid statement is currently prepared. Membership uses equals and
     * hashCode, which compare scanId only.
     */
    private final static Set<ScanContext> openScanContexts = new HashSet<ScanContext>();

    /** JCC index descriptor.*/
    private JccIndexDescriptor indexDescriptor;

    /** Scan number.*/
    private long scanId;

    /** User-defined operator ID.*/
    private String usrOpId;

    /** Start date of scan context.*/
    private Date startDate;

    /** User-defined operator name.*/
    private String operatorName;

    /** Arguments of the user operation, at most {@link #MAX_ARGUMENT_COUNT} entries. */
    private String[] arguments = new String[MAX_ARGUMENT_COUNT];

    /** Possible errors during processing the user operation.*/
    private String note;

    /** Additional data for search methods. Can be <code>null</code>. */
    private SoftData softData;

    /** Statement to get rowid for a given molecule number.*/
    private PreparedStatement pstmtRetrieveRowid;

    /**
     * Creates a new <code>ScanContext</code> object.
     * 
     * @param idxDesc JCC index descriptor
     * @param scanId Scan number
     * @param usrOpId User-defined operator ID
     * @param startDate Start date of scan context
     * @param operatorName Name of user-defined operator
     * @param arguments Arguments, given explicitly in SQL query
     * @param note Possible errors during processing the user operation
     * @param softData additional data. Can be <code>null</code>.
     * @throws SQLException SQL problem.
     */
    public ScanContext(JccIndexDescriptor idxDesc,
            long scanId, String usrOpId,
            Date startDate, String operatorName,
            String[] arguments, String note, SoftData softData) throws SQLException {
        this.indexDescriptor = idxDesc;
        this.scanId = scanId;
        this.usrOpId = usrOpId;
        this.startDate = startDate;
        this.operatorName = operatorName;
        this.note = note;
        // This must come after the note assignment, because checkArguments replaces the note when
        // arguments are dropped.
        this.arguments = checkArguments(arguments);
        this.softData = softData;
    }

    /**
     * No more than {@link #MAX_ARGUMENT_COUNT} entries are allowed.
     * 
     * @param arguments given string vector.
     * @return copy of the vector, truncated if needed.
     */
    private String[] checkArguments(String[] arguments) {
        // For example, 8 arguments give excessArgs 2, the note "2 argument(s) not recorded.", and
        // only the first 6 are kept. A null array throws NullPointerException.
        int excessArgs = arguments.length - MAX_ARGUMENT_COUNT;
        if (excessArgs > 0) {
            this.note = excessArgs + " argument(s) not recorded.";
        }

        // Always a fresh array. With fewer than 6 arguments it has their exact length, for example
        // 2 for two arguments.
        String[] result = new String[Math.min(arguments.length, MAX_ARGUMENT_COUNT)];
        for (int ix = 0; ix < result.length; ix++) {
            result[ix] = arguments[ix];
        }
        return result;
    }

    /** @return the JCC index descriptor. */
    public JccIndexDescriptor getIndexDescriptor() {
        return indexDescriptor;
    }

    /** @return the scan number. */
    public long getScanId() {
        return scanId;
    }

    /** @return the operator ID. */
    public String getUsrOpId() {
        return usrOpId;
    }

    /** @return the scan context start date. */
    public java.sql.Date getStartDate() {
        // Returns a new java.sql.Date on each call, so callers cannot change startDate. startDate
        // must not be null.
        return new java.sql.Date(startDate.getTime());
    }

    /** @return the operator name. */
    public String getOperatorName() {
        return operatorName;
    }

    /** @return the (possibly null) soft data. */
    public SoftData getSoftData() {
        return softData;
    }

    /** @return the note. */
    public String getNote() {
        return note;
    }

    /** Object identity.*/
    @Override
    public int hashCode() {
        // Folds the 64-bit scanId into an int, in line with equals, which compares scanId alone.
        return (int) (scanId ^ (scanId >>> 32));
    }

    /** Object identity.*/
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScanContext)) {
            return false;
        }
        ScanContext other = (ScanContext) obj;
        // Contexts with the same scan number are equal, so openScanContexts holds at most one of
        // them.
        return other.scanId == scanId;
    }

    @Override
    public String toString() {
        return "ScanContext [indexDescriptor=" + indexDescriptor 
            + ", scanId=" + scanId 
            + ", usrOpId=" + usrOpId 
            + ", startDate=" + startDate 
            + ", operatorName=" + operatorName 
            + ", arguments=..." + ", note=" + note 
            + ", pstmtRetrieveRowid=" + pstmtRetrieveRowid + "]";
    }

    /**
     * Gets the ScanContext based on the supplied scanno.
     * 
     * @param scanno the scan number
     * @return the scan context object, <code>null</code> if doesn't exist.
     */
    public static ScanContext getScanContext(long scanno) {
        return scannoToScanContext.get(scanno);
    }

    /**
     * Creates the attributes of the SQL scan context type from this ScanContext.
     * 
     * @return the attributes converted from this ScanContext.
     * @throws Exception Error.
     */
    private Object[] toPlSqlAttributes() throws Exception {
        // The order must match the SCAN_CONTEXT attributes. softData and the rowid statement are
        // not exported.
        return new Object[] { 
            new Long(getScanId()), 
            indexDescriptor.getBaseTableSchema(), 
            indexDescriptor.getBaseTableName(),
            indexDescriptor.getColName(), 
            indexDescriptor.getIndexSchemaName(), 
            indexDescriptor.getIndexName(), 
            getUsrOpId(), 
            getStartDate(),
            getOperatorName(),
            JFunctions.convertToARRAY(arguments, "SCAN_ARGUMENTS"),
            note 
        };
    }

    /**
     * Creates the SQL scan context struct for the given scan number.
     * 
     * @param scanno number
     * 
     * @return the struct converted from the ScanContext, <code>null</code> if it doesn't exist.
     * @throws Exception Error.
     */
    public static STRUCT getScanContextPlSql(long scanno) throws Exception {
        // Null is returned for scan numbers that were evicted, cleared or never created.
        ScanContext scanContext = getScanContext(scanno);
        if (scanContext == null) {
            // Scan context cleared on the java side
            return null;
        }
        Object[] attribs = scanContext.toPlSqlAttributes();
        return JFunctions.createSqlStruct(SCAN_CONTEXT_TYPE_NAME, attribs);
    }

    /**
     * If a ScanContext is already defined with the given scan number then it should be returned.<br>
     * If it is not defined, then the methods creates one.<br>
     * Note: cannot reuse the existing one by updating its fields because the 
     * {@link #closeOpenScanContexts()} relies on proper cursor hashCode() and equals(). 
     * 
     * @param idxDesc JCC index descriptor
     * @param scanId Scan number
     * @param usrOpId User-defined operator ID
     * @param startDate Start date of scan context
     * @param operatorName Name of user-defined operator
     * @param query query as InputData
     * @param options Options string
     * @param note Possible errors during processing the user operation
     * @param withSoftData tells if additional data shall be used.
     * @return Scan context for given scan number
     * @throws SQLException SQL problem
     */
    public static ScanContext getCreateScanContext(JccIndexDescriptor idxDesc,
            long scanId, String usrOpId,
            Date startDate, String operatorName,
            InputData query,
            String options, String note, boolean withSoftData) throws SQLException {

        // An existing context is returned unchanged, and the new arguments, note and options are
        // ignored.
        ScanContext sctx = getScanContext(scanId);
        if (sctx == null) {

            SoftData softData = null;
            if (withSoftData) {
                // The filter query runs before the context is stored. If it throws, nothing is
                // added.
                softData = new SoftData(options);
            }

            ScanContext scanContext =
                    new ScanContext(idxDesc, scanId, usrOpId, startDate, operatorName,
                            new String[] { query.getAsString(), options }, note, softData);

            // if overflow then remove the first element from the list.
            if (scannoToScanContext.size() >= MAX_SCANCTX_COUNT) {
                ScanContext oldest = scanContextList.remove(0);
                scannoToScanContext.remove(oldest.getScanId());
            }

            // The map and the list must always be updated together, or eviction would remove the
            // wrong entry.
            scannoToScanContext.put(scanContext.getScanId(), scanContext);
            scanContextList.add(scanContext);
            sctx = scanContext;
        }
        return sctx;
    }

    /**
     * Prepares the statement retrieving rowids, once per open scan context.
     * 
     * @throws SQLException SQL problem
     */
    private void prepareForRetrievingRowids() throws SQLException {
        // The statement is prepared once while this context is in openScanContexts. After
        // closeOpenScanContexts removes it, the next retrieveRowid prepares it again.
        if (!openScanContexts.contains(this)) {

            String idxTableQName = indexDescriptor.getIdxTableQName();

            String rowidColumn;
            // JChem tables expose the rowid pseudo-column. Other index tables store it in a rid
            // column.
            if (indexDescriptor.isJChemTable()) {
                rowidColumn = "rowid";
            } else {
                rowidColumn = "rid";
            }

            // The molecule number is bound as a parameter, so the text is the same for every
            // lookup.
            String sql = "select " + rowidColumn + " from "  + idxTableQName
                    + " where " + "cd_id" + " = ?";

            pstmtRetrieveRowid = indexDescriptor.getDbSession()
                                                 .prepareStatement(sql);
            openScanContexts.add(this);
        }
    }

    /**
     * Retrieves the rowid for a given molecule number.
     * 
     * @param cdId Molecule number
     * @return rowid, <code>null</code> if not found
     * @throws SQLException SQL problem
     */
    public String retrieveRowid(int cdId) throws SQLException {
        // Ensures pstmtRetrieveRowid is set before binding.
        prepareForRetrievingRowids();

        pstmtRetrieveRowid.setInt(1, cdId);
        ResultSet rs = pstmtRetrieveRowid.executeQuery();
        try {
            // When no row matches, null is returned. When several match, only the first value is
            // used.
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } finally {
            rs.close();
        }
    }

    /**
     * Closes the statement used to retrieve the rowids.
     * 
     * @throws SQLException SQL problem
     */
    public void stopRetrievingRowids() throws SQLException {

        // Requires a statement prepared by retrieveRowid. Otherwise pstmtRetrieveRowid is null
        // here.
        pstmtRetrieveRowid.close();
        pstmtRetrieveRowid = null;

    }

    /**
     * Any open scan contexts that are open will be closed. This data is only used for the
     * scancontext
     */
    public static void closeOpenScanContexts() {

        // Each context is removed before its statement is closed, so a failing close still drops
        // it. Errors are logged per context so the others still get closed.
        Iterator<ScanContext> iter = openScanContexts.iterator();

        while (iter.hasNext()) {
            ScanContext scanContext = iter.next();
            iter.remove();
            try {
                scanContext.stopRetrievingRowids();
            } catch (Throwable throwable) { // Close each cursor silently and
                // log throwable
                logger.error(throwable);
            }
        }

    }

    /**
     * Getting the whole list of scancontexts.
     * 
     * @return list as oracle ARRAY
     * @throws Exception Error.
     */
    public static ARRAY getScanContexts() throws Exception {
        try {
            List<STRUCT> list = new ArrayList<STRUCT>();
            // Listed in creation order, oldest first.
            for (ScanContext scanContext : scanContextList) {
                list.add(JFunctions.createSqlStruct(SCAN_CONTEXT_TYPE_NAME,
                                scanContext.toPlSqlAttributes()));
            }
            STRUCT[] structArray = list.toArray(new STRUCT[list.size()]);
            return JFunctions.convertToARRAY(structArray, SCAN_CONTEXT_ARRAY_TYPE_NAME);
        } catch (Exception e) {
            // Errors go to the top-level handler and null is returned instead of throwing.
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }

    }

    /**
     * Releases soft data of the scan context with the given scan ID.
     * @param scanId scan ID
     */
    public static void releaseSoftData(long scanId) {
        // Only the soft data reference is dropped. The context stays stored. Unknown scan IDs are
        // ignored.
        ScanContext sc = scannoToScanContext.get(new Long(scanId));
        if (sc == null) {
            return;
        }
        sc.softData = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Soft data released from " + sc);
        }
    }

    /**
     * Clear this.
     */
    public static void clear() {
        // Empties both stores and closes every prepared rowid statement.
        scanContextList.clear();
        scannoToScanContext.clear();
        closeOpenScanContexts();
    }

}
