/*
 * Represents one row of a chemical index table, identified by rid, and answers target-side
 * questions for operators evaluated without an index scan. It provides the structure to compare
 * against, its structure type, fingerprints, descriptor data, chemical term values and flags. Each
 * lookup runs a single-row query against the descriptor's index table, keyed on the rowid column
 * for JChem tables and on rid otherwise, with statements obtained from JavaStoredProcSession.
 * getTarget resolves the structure and caches it, and as side effects sets targetFromIndex and may
 * change structureType and originalTarget. That is why isTargetFromIndex and getStructureType call
 * it before returning their fields.
 */
package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.oraresident.util.MdMetaDataSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MdScreenParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

//==============================================================================
//                                 IdxBasedTarget
//==============================================================================
/**
 * Collection of target-specific information. Some of the data (like
 * {@link #getTarget()}) is lazily evaluated and cached.
 * 
 */
public class IdxBasedTarget {

    private static final JCartLogger logger =
            JCartLogger.getLogger(IdxBasedTarget.class);

    //--------------------------------------------------------------------------
    //                               instance variables
    //--------------------------------------------------------------------------

    private final JccIndexDescriptor jccIdxDesc;

    /**
     * Not final: in the legacy JChem case, getRealTarget replaces it with the structure read from
     * the table.
     */
    private InputData originalTarget;
    /**
     * Bound as the key value of every single-row query. When the query target is non-null in the
     * non-legacy case, a null rid skips the table lookup.
     */
    private final String rid;
    private final String rowidColName;
    /**
     * Cached by getFlags. A null column value leaves it null, so the column is read again on the
     * next call.
     */
    private String flags;

    /** The string structure representation to be used for substructure search.
        Either from the index or from query. */
    private InputData target;

    /** false: target was from query
     *  true: target was from index
     */
    private boolean targetFromIndex = true;

    /** Structure type of the target. */
    private int structureType;

    //--------------------------------------------------------------------------
    //                               constructor
    //--------------------------------------------------------------------------
    public IdxBasedTarget(
            JccIndexDescriptor jccIdxDesc,
            InputData originalTarget, String rid) throws Exception {
        
        this.jccIdxDesc = jccIdxDesc;
        this.originalTarget = originalTarget;
        this.rid = rid;
        
        // JChem tables are keyed by the database rowid pseudo-column, while other index tables use
        // their own rid column.
        rowidColName = jccIdxDesc.isJChemTable() ? "rowid" : "rid";
        // Starts as the table type. getRealTarget switches it to the any-structures type when a
        // Markush row's structure comes from the secondary column.
        this.structureType = getJccIdxDesc().getTableType();
    }

    //--------------------------------------------------------------------------
    //                                    getters
    //--------------------------------------------------------------------------

    public JccIndexDescriptor getJccIdxDesc() {
        return jccIdxDesc;
    }

    public InputData getOriginalTarget() {
        return originalTarget;
    }

    /** The target ROWID in the table. */
    public String getRid() {
        return rid;
    }

    /**
     * Only a non-null result is cached, so a null result makes the next call resolve again.
     */
    public InputData getTarget() throws Exception {
        if (target == null) {
            target = getRealTarget();
        }
        return target;
    }

    /** Check whether {@link #getTarget()} method will use or not the index
        stored structure. If no then it will use the structure passed by user. */
    public boolean isTargetFromIndex() throws Exception {
        // Lazy evaluate.
        getTarget();
        if (logger.isDebugEnabled()) {
            logger.debug("targetFromIndex=" + targetFromIndex);
        }
        return targetFromIndex;
    }

    //--------------------------------------------------------------------------
    //                                 getTarget()
    //--------------------------------------------------------------------------
    
    private InputData getRealTarget() throws Exception {
        final int tableType = jccIdxDesc.getTableType();
        final int structureColumnType = jccIdxDesc.getStructureColumnType();
        final String internalStructColName =
                IndexTableStruct.getPrimaryStructureColumnDef(
                        tableType, structureColumnType,
                        jccIdxDesc.isJChemTable()).colName;

        // Legacy means a JChem table whose indexed column is the internal primary structure column
        // itself, so the structure is read from that column without a validity check.
        final boolean legacyJChem =
                jccIdxDesc.isJChemTable() &&
                (jccIdxDesc.getColName().equals(internalStructColName));

        if (logger.isDebugEnabled()) {
            logger.debug(
                    "jccIdxDesc.getColName()=" + jccIdxDesc.getColName() +
                    ", internalStructColName=" + internalStructColName +
                    ", structureColumnType=" + structureColumnType);
        }
        if (legacyJChem) {
            // With no query target, the table's structure column is read directly. A non-null
            // value becomes both originalTarget and target, with targetFromIndex set to false.
            if (originalTarget.isNull()) {
                InputData struc = getColByRowid(
                        jccIdxDesc.getStructureColumnName(), false);

                // A null column value is kept as the target, and targetFromIndex stays true.
                if (struc.isNull()) {
                    target = struc;
                } else {
                    targetFromIndex = false;
                    originalTarget = struc;
                    target = struc;
                }
            } else {
                // A query target that is an empty SMILES becomes an InputData holding a null
                // string, while any other query target is used as is.
                if (JCartBasicSqlFunctions.isEmptySmiles(originalTarget)) {
                    target = new InputData((java.lang.String)null);
                } else {
                    target = originalTarget;
                }
            }
        } else {
            // tableType is not legacy JChem.
            if (originalTarget.isNull()) {
                // A null query target passes through unchanged, with no table lookup.
                target = originalTarget;
            } else {
                if (rid == null) {
                    // preserve target
                } else {
                    // The internal structure column might be NULL, so fall
                    // back to the secondary column or the original target.

                    InputData internalStruct;
                    try {
                        // The validity column is checked only for non-JChem tables, because
                        // checkInvalid is passed as the negation of isJChemTable.
                        internalStruct = getColByRowid(
                                internalStructColName,
                                !jccIdxDesc.isJChemTable());
                        // For Markush table types, a null primary structure falls back to the
                        // secondary structure column. If that column has a value, the structure
                        // type changes to the any-structures type.
                        if (internalStruct.isNull() &&
                                SharedTableTypeConstants.isMarkush(
                                        tableType)) {
                            internalStruct = getColByRowid(
                                IndexTableStruct.getSecondaryStructureColumnDef(
                                        tableType, structureColumnType,
                                        jccIdxDesc.isJChemTable()).colName,
                                    !jccIdxDesc.isJChemTable());
                            if (!internalStruct.isNull()) {
                                structureType =
                                        SharedTableTypeConstants.getAnyStructures();
                            }
                        }
                        // There are three outcomes. No stored structure falls back to the query
                        // target with targetFromIndex false. An empty stored structure or empty
                        // SMILES yields a null-string target, also with targetFromIndex false.
                        // Otherwise the stored structure is used and targetFromIndex stays true.
                        if (internalStruct.isNull()) {
                            target = originalTarget;
                            targetFromIndex = false;
                        } else if (internalStruct.isEmpty() ||
                                JCartBasicSqlFunctions.isEmptySmiles(
                                        internalStruct)) {
                            target = new InputData((java.lang.String)null);
                            targetFromIndex = false;
                        } else {
                            target = internalStruct;
                        }
                    } catch (InvalidStructureException ise) {
                        // A row marked invalid yields a null-string target but still counts as
                        // coming from the index.
                        target = new InputData((java.lang.String)null);
                        targetFromIndex = true;
                    }
                }
            }
        }
        return target;
    }
    
    //--------------------------------------------------------------------------
    //                            getColByRowid
    //--------------------------------------------------------------------------

    /**
     * If checkInvalid is set and the record is marked as invalid, throw an
     * InvalidStructureException.
     */
    public InputData getColByRowid(String colName, boolean checkInvalid)
            throws Exception {
        // Query-type index tables are answered without a database read for any column except
        // cd_flags, returning a null-string InputData.
        if (SharedTableTypeConstants.isQuery(jccIdxDesc.getTableType()) &&
                !colName.equals("cd_flags")) {
            // no such column for query index type
            return new InputData((java.lang.String)null);
        }
        
        final String sql;
        // With checkInvalid, the record validity column is selected as column 2. A value of 1
        // there raises InvalidStructureException before column 1 is read.
        if (checkInvalid) {
            sql = "SELECT " + colName + "," +
                    jccIdxDesc.getRecordValidityColumnName() +
                    " FROM " +jccIdxDesc.getIdxTableQName() +
                    " WHERE " + rowidColName + " = ?";
        } else {
            sql = "SELECT " + colName + " FROM " +
                    jccIdxDesc.getIdxTableQName() + " WHERE " +
                    rowidColName + " = ?";
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getColByRowid: " + sql);
        }

        PreparedStatement ps =
                JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            ps.setString(1, rid);
            ResultSet rset = ps.executeQuery();
            try {
                // Only the first row is read; the key is expected to match a single row.
                rset.next(); // this should be okay
                if (checkInvalid) {
                    int recValidity = rset.getInt(2);
                    if (recValidity == 1) {
                        String errmsg = "getColByRowid: " +
                                "invalid structure";
                        if (logger.isDebugEnabled()) {
                            logger.debug(errmsg);
                        }
                        throw new InvalidStructureException(errmsg);
                    }
                }
                final InputData inputData =
                        JCartBasicSqlFunctions.readInputData(rset, 1);
                if(logger.isDebugEnabled()) {
                    logger.debug("getColByRowid: " +
                            "returning=" + (inputData.getAsString() == null ?
                            "<null>" : inputData.getAsString()));
                }
                return inputData;
            } finally {
                rset.close();
            }
        } finally {
            // The statement is closed through the session on every path, after the inner finally
            // has closed the result set.
            JavaStoredProcSession.instance().close(ps);
            ps = null;
        }
    }

    //--------------------------------------------------------------------------
    //                        getFingerprintsFromTable
    //--------------------------------------------------------------------------
    
    public int[] getFingerprintsFromTable() throws Exception {
        // The fingerprint length decides how many columns are read. For example, a length of 3
        // builds "SELECT cd_fp1,cd_fp2,cd_fp3 FROM <index table> WHERE rowid = ?" for a JChem
        // table, and the three values fill the array in order.
        int[] fp_t = new int[getJccIdxDesc().getFingerPrintLength()];
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("SELECT ");
        for(int i = 0; i < fp_t.length; i++) {
            if(i > 0) {
                sbuf.append(",");
            }
            sbuf.append("cd_fp" + (i+1));
        }
        sbuf.append(" FROM ");
        sbuf.append(getJccIdxDesc().getIdxTableQName());
        sbuf.append(" WHERE " + rowidColName + " = ?");
        PreparedStatement ps =
                JavaStoredProcSession.instance().prepareStatement(
                        sbuf.toString());
        try {
            ps.setString(1, rid);
            ResultSet rset = ps.executeQuery();
            try {
                rset.next(); // this should be okay
                for(int i = 0; i < fp_t.length; i++) {
                    fp_t[i] = rset.getInt(i+1);
                }
            } finally {
                rset.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps);
            ps = null;
        }
        return fp_t;
    }

    //--------------------------------------------------------------------------
    //                      getMdFingerprintsFromTable
    //--------------------------------------------------------------------------
    
    /**
     * Get the descriptor values for the similarity search from the index table.
     */
    public byte[] getMdFingerprintsFromTable(CxOptions cxOptions) throws Exception {

        // The descriptorName option chooses which molecular descriptor table holds the data,
        // looked up among all of the index's descriptor metadata.
        String molDescName = cxOptions.getStringValue("descriptorName");
        String mdTableName = MdMetaDataSupport
                .getMdTableNameByMdName(getJccIdxDesc().getAllMdMetaData(), molDescName);
        String idxTblQName = getJccIdxDesc().getIdxTableQName();

        // Notice that cd_id joins the two tables in the query.
        StringBuffer sqlBuffer = new StringBuffer("");
        // The index table and the descriptor table are joined on cd_id, and the index row is
        // selected by its key. For example, the query has the form "SELECT M.MD_DATA FROM T, M
        // WHERE T.rid=? AND T.cd_id=M.cd_id".
        sqlBuffer.append("SELECT ").append(mdTableName).append(".MD_DATA FROM ");
        sqlBuffer.append(idxTblQName).append(", ").append(mdTableName);
        sqlBuffer.append(" WHERE ").append(idxTblQName).append(".").append(rowidColName).append("=?");
        sqlBuffer.append(" AND ").append(idxTblQName).append(".cd_id=");
        sqlBuffer.append(mdTableName).append(".cd_id");

        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try {
            ps.setString(1, rid);  // rowid of the index table row
            ResultSet rs = ps.executeQuery();
            try {
                // A missing row raises a RuntimeException that names the query and the key value.
                if (! rs.next()) {
                    throw new RuntimeException("No match for " + sqlBuffer + " with " + rowidColName + " = " + rid);
                }
                // The MD_DATA value is returned as raw bytes.
                return JCartBasicSqlFunctions.readInputData(rs, 1).getAsByteArray();
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }
    
    //--------------------------------------------------------------------------
    //                         getChemTermValue whereRowid=  
    //--------------------------------------------------------------------------

    /**
     * @param chemTermColumnName the name of the column.
     * @return the column content.
     * @throws Exception.
     */
    public String getChemTermValue(String chemTermColumnName) throws Exception {
        // Exactly one matching row is required. Zero rows or more than one row raise
        // IllegalArgumentException.
        String ctValue = null;
        String sql = "SELECT " + chemTermColumnName + " FROM " +
                getJccIdxDesc().getIdxTableQName() +
                " WHERE " + rowidColName + " = ?";
        ResultSet rs = null;

       PreparedStatement pstmt =
               JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            pstmt.setString(1, rid);
            rs = pstmt.executeQuery();
            try {
                if (rs.next()) {
                    // The column value is converted to a string by ColumnTypeHandler, which is
                    // given the index table, the descriptor's JCPT name and the JChem-table flag.
                    ctValue = ColumnTypeHandler.getValue(
                            JavaStoredProcSession.instance(),
                            getJccIdxDesc().getIdxTableQName(),
                            getJccIdxDesc().getJcptName(),
                            getJccIdxDesc().isJChemTable(),
                            chemTermColumnName,
                            rs, 1);
                    if (rs.next()) {// too many rows
                        throw new IllegalArgumentException(
                                "Too many ROWIDs in " +
                                        getJccIdxDesc().getIdxTableQName() + "." +
                                        rowidColName + ": " + rid);
                    }
                } else {
                    throw new IllegalArgumentException(
                            "No ROWID in " +
                                    getJccIdxDesc().getIdxTableQName() + "." +
                                    rowidColName + ": " + rid);
                }
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(pstmt);
        }
        return ctValue;
    }
    
    //--------------------------------------------------------------------------
    //                             getSceenParams
    //--------------------------------------------------------------------------

    public ScreenParams getSceenParams(CxOptions cxOptions) throws Exception {
        // Get screening parameters, to correctly restrict the target data to be
        // retrieved.
        final MdScreenParams mdScreenParams =
                MdMetaDataSupport.getMdScreenParams(getJccIdxDesc(), cxOptions);
        // Get the fingerprint of the table row, which becomes the target.
        final byte[] targetMdData = getMdFingerprintsFromTable(cxOptions);

        // The screening parameters are derived from the index descriptor and the options, and the
        // row's descriptor bytes become the target data.
        return new ScreenParams(targetMdData, mdScreenParams);
    }
    
    //--------------------------------------------------------------------------
    //                              getStructureType
    //--------------------------------------------------------------------------

    public int getStructureType() throws Exception {
        // Lazy evaluate.
        getTarget();
        return structureType;
    }

    public String getFlags() throws Exception {
        if (flags == null) {
            // The cd_flags column is read without a validity check; for query index types this is
            // the only column getColByRowid reads from the table.
            flags = getColByRowid("cd_flags", false).getAsString();
        }
        return flags;
    }
}
