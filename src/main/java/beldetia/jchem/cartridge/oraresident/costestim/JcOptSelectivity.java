/*
 * Estimates the percentage of index-table rows that a chemical search operator will return. The
 * public getSelectivity overloads turn the query into InputData, and getSelectivity0 picks a
 * strategy from the operator name. Tanimoto ranges are read from a static threshold table.
 * Substructure and similarity estimates run the real search through JFunctions.getHitCount and
 * divide by the NUM_ROWS statistic. Duplicate searches use hash-column statistics, with an exact
 * hash count when the average bucket is large. All SQL goes through prepared statements of the
 * JavaStoredProcSession singleton, and each statement is closed in a finally block.
 */
package beldetia.jchem.cartridge.oraresident.costestim;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.JCartDml;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * JChem Cartridge cost estimation utility functions.
 */
public class JcOptSelectivity
{

    private static final JCartLogger logger = JCartLogger.getLogger(JcOptSelectivity.class);

    // tanimoto threshold to selectivity mapping.
    private static final double[][] tanimSel =
    {
        {0.95, 0.0005},
        {0.90, 0.0007},
        {0.85, 0.0022},
        {0.80, 0.0032},
        {0.75, 0.0045},
        {0.70, 0.012},
        {0.65, 0.0194},
        {0.60, 0.0369},
        {0.55, 0.0677},
        {0.50, 0.3316},
        {0.45, 2.2933},
        {0.40, 13.8753},
        {0.35, 40.4911},
        {0.30, 64.0135},
        {0.25, 80.0304},
        {0.20, 89.8136},
        {0.15, 95.5826},
        {0.00,  99.9999},
    };
    
    /**
     * Multiplier applied to substructure estimates. At 1.0 it leaves the percentage unchanged, and
     * the 'na' branch in getGenericSearchSelectivity does not apply it at all.
     */
    public static final float SUBSTRUCTURE_VALID_HIT_RATIO = 1.0f;
    
    /**
     * Fraction of the rows sharing the query's hash code that getPerfectSearchSelectivity counts
     * as real hits. For example, 40 same-hash rows give 20 estimated hits.
     */
    public static final float DUPLICATE_VALID_HIT_RATIO = 0.5f;
    
    /**
     * Estimated hit count at or above which getPerfectSearchSelectivity stops using the per-hash
     * average and runs an exact count for the query's own hash code.
     */
    public static final float DUPLICATE_COUNT_LIMIT = 10.0f;

    
    private JcOptSelectivity()
    {
        // no instantiation
    }
    
    
    /**
     * Resolves the index table's qualified name through the metadata functions and returns {owner,
     * table}, which getNumRows and the hash statistics use as dictionary lookup keys.
     */
    private static String[] getIdxTableOwnerAndName(
            String idxSchema,
            String idxName,
            String idxPartition)
            throws Exception
    {
        String owner = null;
        String tableName = null;

        String idxTableQName = JavaStoredProcSession.getJcMetaDataFunctions().getIdxTableQName(idxSchema, idxName, idxPartition, true);
        // Splits at the first dot, so 'S.T' gives owner S and table T. Both parts are upper-cased
        // to match the data dictionary, which stores unquoted names in upper case.
        int dotPos = idxTableQName.indexOf('.');
        if (dotPos == -1) {
            // Without a schema prefix, the session's real user is taken as owner, used exactly as
            // returned (not upper-cased).
            owner = JavaStoredProcSession.instance().getRealUser();
            tableName = idxTableQName.toUpperCase();
        } else {
            owner = idxTableQName.substring(0, dotPos).toUpperCase();
            tableName = idxTableQName.substring(dotPos + 1).toUpperCase();
        }
        return new String[] {owner, tableName};
    }

    
    /**
     * Reads the NUM_ROWS optimizer statistic of the index table from ALL_TABLES, so the result
     * reflects the last statistics gathering rather than a live count.
     */
    public static int getNumRows(
            String idxSchema,
            String idxName,
            String idxPartition)
            throws Exception
    {
        String[] ownerAndName = getIdxTableOwnerAndName(idxSchema, idxName, idxPartition);
        String owner = ownerAndName[0];
        String tableName = ownerAndName[1];
        String sql = "select num_rows from all_tables where owner = ? and table_name = ?";
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            pstmt.setString(1, owner);
            pstmt.setString(2, tableName);
            ResultSet rset = pstmt.executeQuery();
            try {
                if (!rset.next()) {
                    // No row means the view does not show this table to the current user.
                    throw new Exception("No index table: " + owner + "." + tableName);
                }
                // A NULL NUM_ROWS (no statistics gathered) yields a null BigDecimal and an NPE,
                // which the catch below handles. intValue keeps only the low 32 bits of counts
                // beyond the int range.
                int numRows = rset.getBigDecimal(1).toBigInteger().intValue();
                if (logger.isDebugEnabled()) logger.debug("getNumRows: numRows=" + numRows);
                return numRows;
            } finally {
                rset.close();
            }
        } catch (NullPointerException npe) {
            // Logs the statement and both bind values before rethrowing, so the table whose
            // statistics are missing can be identified.
            if (logger.isErrorEnabled()) logger.error("NPE with " + sql + " [" + owner + ", " + tableName + "]");
            throw npe;
        } finally {
            // Runs on every path, including the missing-row exception and the rethrown NPE.
            JavaStoredProcSession.instance().close(pstmt);
        }
    }

    
    /**
     * Entry point for a LOB query: converts the BLOB contents to InputData and delegates to the
     * shared private overload.
     */
    public static float getSelectivity(
            String opSchema,
            String opName,
            String tableSchema,
            String tableName,
            String tableCol,
            String tablePartLower,
            String tablePartUpper,
            Double start,
            Double stop,
            int opFlag,
            BLOB query,
            String options)
            throws Exception
    {
        return getSelectivity(opSchema, opName, tableSchema, tableName, tableCol, tablePartLower, tablePartUpper, start, stop, opFlag, JCartBasicSqlFunctions.blobToInputData(query), options);
    }
    
    
    /**
     * Entry point for a character query, which is wrapped directly in InputData.
     */
    public static float getSelectivity(
            String opSchema,
            String opName,
            String tableSchema,
            String tableName,
            String tableCol,
            String tablePartLower,
            String tablePartUpper,
            Double start,
            Double stop,
            int opFlag,
            String query,
            String options)
            throws Exception
    {
        return getSelectivity(opSchema, opName, tableSchema, tableName, tableCol, tablePartLower, tablePartUpper, start, stop, opFlag, new InputData(query), options);
    }

    
    /**
     * Logs every argument at debug level, then runs getSelectivity0. Any Throwable, including
     * Errors and runtime exceptions, is printed to stderr and rethrown as a plain Exception
     * carrying only the message, so the original type and cause are not chained.
     */
    private static float getSelectivity(
            String opSchema,
            String opName,
            String tableSchema,
            String tableName,
            String tableCol,
            String tablePartLower,
            String tablePartUpper,
            Double start,
            Double stop,
            int opFlag,
            InputData query,
            String options)
            throws Exception
    {
        if (logger.isDebugEnabled()) logger.debug("getSelectivity called: " + opSchema + ", " + opName + ", " + tableSchema + ", " + tableName + ", " + tableCol + ", " + tablePartLower + ", " + tablePartUpper + ", " + start + ", " + stop + ", " + opFlag + ", " + query + ", " + options);
        try {
            return getSelectivity0(opSchema, opName, tableSchema, tableName, tableCol, tablePartLower, tablePartUpper, start, stop, opFlag, query, options);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            throw new Exception(throwable.getMessage());
        }
    }

    
    /**
     * Returns the estimated selectivity (percentage) for the operator,
     * or -1 if the operator is not supported.
     * MATCHCOUNT and EVALUATE always give 50.
     */
    public static float getSelectivity0(
            String opSchema,
            String opName,
            String tableSchema,
            String tableName,
            String tableCol,
            String tablePartLower,
            String tablePartUpper,
            Double start,
            Double stop,
            int opFlag,
            InputData query,
            String options)
            throws Exception
    {
        // Looks up the domain index on the column. Its schema and name select the index table and
        // statistics that every strategy below reads.
        String[] idxSchemaAndName = JavaStoredProcSession.getJcMetaDataFunctions().getIdxSchemaAndName(tableSchema, tableName, tableCol, opSchema);
        String idxSchema = idxSchemaAndName[0];
        String idxName = idxSchemaAndName[1];
        // Each branch overwrites this value, and the final else sets -1.
        float sel = 50.0f;

        // Operator names are matched by substring in this order, so a name containing several
        // keywords takes the first matching branch.
        if (opName.indexOf("CONTAINS") != -1) {

            // CONTAINS
            sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, options);
        }
        else if (opName.indexOf("COMPARE") != -1) {

            // COMPARE
            if (options == null) {
                // no options => substructure search
                sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, (String) null);
            } else {
                // With options present, the 't' search type inside them decides the strategy.
                sel = getGenericSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, options);
            }
        }
        else if (opName.indexOf("EQUALS") != -1) {

            // EQUALS
            sel = getPerfectSearchSelectivity(idxSchema, idxName, query, options);
        }
        else if (opName.indexOf("MATCHCOUNT") != -1) {

            // MATCHCOUNT
            sel = getMatchCountSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query, options);
        }
        else if (opName.indexOf("EVALUATE") != -1) {

            // JC_EVALUATE operator
            sel = getEvaluateSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query, options);
        }
        else if (opName.indexOf("TANIMOTO") != -1) {

            // tanimoto threshold operator
           sel = getTanimotoSelectivity(start, stop, opFlag);
        }
        else {
            if (logger.isInfoEnabled()) logger.info("Operator " + opName + " not supported for cost extimations");
            sel = -1.0f;
        }
        if (logger.isDebugEnabled()) logger.debug("Returning: " + sel);
        return sel;
    }
    
    
    /**
     * With only start, the table value for start is returned; with only stop, 100 minus the value
     * for stop. With both, the expression reduces to sel(start) - sel(stop): start 0.5 and stop
     * 0.8 give 0.3316 - 0.0032 = 0.3284. When start >= stop, the constant 99.998 is returned.
     * opFlag does not affect the result.
     */
    public static float getTanimotoSelectivity(Double start, Double stop, int opFlag)
    {
        if (stop == null) {
            return getTanSelByThreshold(start.doubleValue());
        } else if (start == null) {
            return 100.0f-getTanSelByThreshold(stop.doubleValue());
        } else {
            if (start >= stop) {
                return 99.998f;
            } else {
                return 100.0f - getTanSelByThreshold(stop.doubleValue())
                              - (100.0f - getTanSelByThreshold(start.doubleValue()));
            }
        }
    }

    
    // selectivity of the table entry nearest to the given threshold
    private static float getTanSelByThreshold(double t)
    {
        // Linear scan for the closest threshold; the strict < keeps the earlier, higher threshold
        // on a tie. For example, t = 0.62 is 0.02 from 0.60 and 0.03 from 0.65, so 0.0369 is
        // returned. Thresholds above 0.95 map to the first row, and negative ones map to the last
        // row.
        int idxMinDelta = -1;
        double minDelta = 1000.0;
        for (int ix=0; ix<tanimSel.length; ix++) {
            double d = Math.abs(t-tanimSel[ix][0]);
            if (d < minDelta) {
                minDelta = d;
                idxMinDelta = ix;
            }
        }
        return (float)tanimSel[idxMinDelta][1];
    }
    
    
    /**
     * Chooses a strategy from the 't' option parsed out of the options text; a missing 't' falls
     * back to substructure counting. The same CxOptions object is passed on, so the delegates'
     * changes to it are shared.
     */
    private static float getGenericSearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            Double start,
            Double stop,
            int opFlag,
            InputData query,
            String options)
            throws Exception
    {
        if (logger.isDebugEnabled()) logger.debug("getGenericSearchSelectivity called");
        CxOptions jcOptions = new CxOptions(options);
        String searchType = jcOptions.getStringValue("t");

        if (searchType != null) {
            // Both 's' and 'na' count substructure hits; only 's' is scaled by the substructure
            // ratio.
            if (searchType.equalsIgnoreCase("s") ||
                searchType.equalsIgnoreCase("na")) {
                //substructure search, substructure mapping
                float searchSelectivity = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, jcOptions);
                if (searchType.equalsIgnoreCase("na")) {
                    return searchSelectivity;
                }
                return searchSelectivity * SUBSTRUCTURE_VALID_HIT_RATIO;
            } else if (searchType.equalsIgnoreCase("t")) {
                // similarity search
                return getSimilaritySearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, jcOptions);
            } else if (searchType.equalsIgnoreCase("p") ||
                       searchType.equalsIgnoreCase("d") ||
                       searchType.equalsIgnoreCase("e") ||
                       searchType.equalsIgnoreCase("ef") ||
                       searchType.equalsIgnoreCase("f") ||
                       searchType.equalsIgnoreCase("ff")) {
                // perfect/duplicate cartridge search
                return getPerfectSearchSelectivity(idxSchema, idxName, query, jcOptions);
            } else if (searchType.equalsIgnoreCase("r") ||
                       searchType.equalsIgnoreCase("u")) {
                // no estimation for these search types
                return -1.0F;
            }
            // Any search type value not listed above ends here, and the private getSelectivity
            // wrapper turns the exception into a plain Exception.
            throw new UnsupportedOperationException();
            
        } else {
            // no searchType: substructure search
            return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, jcOptions);
        }
    }

    
    /**
     * Parses the options text, then scales the count-based estimate by
     * SUBSTRUCTURE_VALID_HIT_RATIO.
     */
    private static float getSubstrSearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            Double start,
            Double stop,
            int opFlag,
            InputData query,
            String options)
            throws Exception
    {
        if (logger.isDebugEnabled()) logger.debug("getSubstrSearchSelectivity called");
        CxOptions jcOptions = new CxOptions(options);
        return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, jcOptions) * SUBSTRUCTURE_VALID_HIT_RATIO;
    }
    
    
    /**
     * Mutates the caller's CxOptions: ctFilter is removed here, and the delegate overwrites 't'
     * with 'na', so afterwards the object no longer holds what was passed in.
     */
    private static float getSubstrSearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            Double start,
            Double stop,
            int opFlag,
            InputData query,
            CxOptions jcOptions)
            throws Exception
    {
        // calculated with searchType "na" and without the cost filter
        jcOptions.removeOption("ctFilter");
        return getSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, jcOptions, "na");
    }


    /**
     * Parses the options text and delegates to the CxOptions overload.
     */
    private static float getPerfectSearchSelectivity(
            String idxSchema,
            String idxName,
            InputData query,
            String options)
            throws Exception
    {
        return getPerfectSearchSelectivity(idxSchema, idxName, query, new CxOptions(options));
    }
    
    
    /**
     * Computes the query molecule's properties with the index's settings, with haltOnError cleared
     * on the request. Returns the tautomer hash or the plain hash, matching the column that the
     * caller then queries.
     */
    private static int getHashCode(
            JccIndexDescriptor idxDescriptor,
            InputData query,
            boolean tautomerSearch)
            throws Exception
    {
        InsertReqData requestData = new InsertReqData(query);
        requestData.haltOnError = false;
        InsertRespData respData = JCartDml.getMolProps(idxDescriptor, requestData);
        int hashCode = (tautomerSearch ? respData.tautomerHashCode : respData.hashCode);
        if (logger.isDebugEnabled()) logger.debug("getPerfectSearchSelectivity: hashCode=" + hashCode);
        return hashCode;
    }
    
    
    /**
     * Gives the exact number of index-table rows whose hash column equals the code. Owner and
     * table are spliced into the SQL text because identifiers cannot be bind variables; only the
     * hash value is bound.
     */
    private static int getHashCodeMatchCount(
            int hashCode,
            boolean tautomerSearch,
            String owner,
            String tableName)
            throws SQLException
    {
        // Count the index table rows that have the same hash code.
        String sql =
            "select count(*)"
            + " from " + owner + '.' + tableName
            + " where " + (tautomerSearch ? "cd_taut_hash".toUpperCase() : "cd_hash".toUpperCase()) + " = ?";
        PreparedStatement pstmtHashMatch = JavaStoredProcSession.instance().prepareStatement(sql);
        try
        {
            pstmtHashMatch.setInt(1, hashCode);
            ResultSet rs = pstmtHashMatch.executeQuery();
            try
            {
                // count(*) always yields exactly one row, so the result of next() is not checked.
                rs.next();
                int hashMatchCount = rs.getInt(1);
                if (logger.isDebugEnabled()) logger.debug("getPerfectSearchSelectivity: hashMatchCount=" + hashMatchCount);
                return hashMatchCount;
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            JavaStoredProcSession.instance().close(pstmtHashMatch);
        }
    }

    
    /**
     * Reads the NUM_DISTINCT statistic of the hash column from ALL_TAB_COL_STATISTICS. Like
     * NUM_ROWS, it comes from gathered statistics, not a live count.
     */
    private static int getDistinctHashCodeStatistics(
            JccIndexDescriptor idxDescriptor,
            boolean tautomerSearch,
            String owner,
            String tableName)
            throws Exception
    {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("SELECT num_distinct ");
        sqlBuffer.append("FROM ALL_TAB_COL_STATISTICS ");
        sqlBuffer.append("WHERE ");
        sqlBuffer.append("owner = ? ");
        sqlBuffer.append("AND table_name = ? ");
        // The column name is an upper-case literal, as the dictionary stores it; tautomer mode
        // selects the tautomer hash column.
        sqlBuffer.append("AND column_name = '" + (tautomerSearch ? "cd_taut_hash".toUpperCase() : "cd_hash".toUpperCase()) + "'");

        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try
        {
            pstmt.setString(1, owner);
            pstmt.setString(2, tableName);
            
            ResultSet rs = pstmt.executeQuery();
            try
            {
                if (!rs.next())
                {
                    throw new Exception("No index table: " + owner + "." + tableName);
                }
                // getInt returns 0 for SQL NULL, so a column without statistics reads as zero
                // distinct values.
                int distinctHashCount = rs.getInt(1);
                if (logger.isDebugEnabled()) logger.debug("getPerfectSearchSelectivity: distinctHashCount=" + distinctHashCount);
                
                return distinctHashCount;
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            JavaStoredProcSession.instance().close(pstmt);
            pstmt = null;
        }
    }

    
    /**
     * Takes the average rows per distinct hash and multiplies it by DUPLICATE_VALID_HIT_RATIO.
     * When that estimate reaches DUPLICATE_COUNT_LIMIT, it is replaced by an exact count for the
     * query's hash. The result is expressed as a percentage of NUM_ROWS.
     */
    private static float getPerfectSearchSelectivity(
            String idxSchema,
            String idxName,
            InputData query,
            CxOptions jcOptions)
            throws Exception
    {
        if (logger.isDebugEnabled()) logger.debug("getPerfectSearchSelectivity called");
        String idxPartition = null;
        String[] ownerAndName = getIdxTableOwnerAndName(idxSchema, idxName, null);
        String owner = ownerAndName[0];
        String tableName = ownerAndName[1];
        JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.getJspSessionInstance(), idxSchema, idxName, idxPartition);
        // Decides from the index settings and the options whether the tautomer hash column is
        // used.
        boolean tautomerSearch = JFunctions.isTautomerDuplicateSearch(idxDescriptor, jcOptions);

        int distinctHashCount = getDistinctHashCodeStatistics(idxDescriptor, tautomerSearch, owner, tableName);
        // Zero distinct hashes, including missing statistics, return 0 before any division.
        if (distinctHashCount == 0)
        {
            return 0.0f;
        }
        
        // Returning here keeps the final percentage division from dividing by zero.
        int rowCount = getNumRows(idxSchema, idxName, null);
        if (rowCount == 0)
        {
            return 0.0f;
        }

        // For example, 10000 rows over 2000 distinct hashes give 5 rows per hash and 2.5 estimated
        // hits. That is below the limit, so the result is 2.5*100/10000 = 0.025%.
        float matchingHashCodes = rowCount / (float)distinctHashCount;
        // Only a fraction of the rows with the same hash code is a real hit.
        float estimatedHitCount = matchingHashCodes * DUPLICATE_VALID_HIT_RATIO;
        // For example, 100000 rows over 2000 hashes give 50 per hash and 25 estimated hits, so the
        // exact count runs. If 40 rows match, they give 20 hits, which is 0.02%.
        if (estimatedHitCount >= DUPLICATE_COUNT_LIMIT)
        {
            // The index table is queried for the query mol's hash code.
            int hashCode = getHashCode(idxDescriptor, query, tautomerSearch);
            int hashMatchCount = getHashCodeMatchCount(hashCode, tautomerSearch, owner, tableName);
            estimatedHitCount = hashMatchCount * DUPLICATE_VALID_HIT_RATIO;
        }

        // %
        return (estimatedHitCount * 100) / rowCount;
    }

    
    /**
     * Similarity estimate made by counting actual hits with search type 't'; start, stop and
     * opFlag pass through to the hit count.
     */
    private static float getSimilaritySearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            Double start,
            Double stop,
            int opFlag,
            InputData query,
            CxOptions jcOptions)
            throws Exception
    {
        return getSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, jcOptions, "t");
    }

    
    /**
     * Runs the real search as JC_COMPARE on the index's property table through
     * JFunctions.getHitCount. The hit count is then turned into a percentage of the index table's
     * NUM_ROWS, so the estimate costs a full search.
     */
    private static float getSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            Double start,
            Double stop,
            int opFlag,
            InputData query,
            CxOptions jcOptions,
            String searchType)
            throws Exception
    {
        String idxPartition = null;
        String jpName = JavaStoredProcSession.getJcMetaDataFunctions().getPropertyTableName(idxSchema, idxName, idxPartition);

        // Used only when no CxOptions is given. Otherwise the object's 't' is overwritten, which
        // the caller also sees.
        String options = "t:" + searchType;
        if (jcOptions != null) {
            jcOptions.setOptionValue("t", searchType);
            options = jcOptions.toString();
        }

        int hitCount = JFunctions.getHitCount(idxSchema, idxName, idxPartition, tableSchema, tableName, tableCol, null, jpName, "JC_COMPARE", null, start, stop, opFlag, query, options, -1L);

        int numRows = getNumRows(idxSchema, idxName, idxPartition);
        // Zero rows returns 0 before the division. For example, 25 hits among 1000 rows give
        // 2500/1000 = 2.5%. Note that 100*hitCount is computed in int before the float cast.
        if (numRows == 0) {
            return 0.0f;
        }
        // %
        return ((float)(100*hitCount) / numRows);
    }


    private static int getMatchCountSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            InputData query,
            String options)
            throws Exception
    {
        // The int result is widened to float in getSelectivity0; the query, table and options
        // arguments do not reach the computation.
        return getPredictedSelectivityValue(idxSchema, idxName, "matchcount", 50);
    }
    

    private static int getEvaluateSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            InputData query,
            String options)
            throws Exception
    {
        // Follows the same fixed default path as getMatchCountSelectivity, with the 'evaluate'
        // type label.
        return getPredictedSelectivityValue(idxSchema, idxName, "evaluate", 50);
    }

    
    /**
     * Returns dfltValue as passed; the index and operator type names do not change it.
     */
    private static int getPredictedSelectivityValue(
            String idxSchema,
            String idxName,
            String optype,
            int dfltValue)
    {
        return dfltValue;
    }

}
