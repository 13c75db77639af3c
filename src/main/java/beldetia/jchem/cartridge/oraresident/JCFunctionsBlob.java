package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.HTMLTools;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.logging.Level;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Entry points for the BLOB-typed forms of the cartridge's SQL functions. Each method converts its
 * BLOB or CLOB arguments to InputData and delegates the work. String results that must go back to
 * SQL as BLOBs are written into temporary BLOBs. The class only has static members and cannot be
 * instantiated.
 */
public class JCFunctionsBlob {
    /**
     * A single logger is shared by all calls; debug output is built only when debug is enabled.
     */
    public static JCartLogger logger 
        = JCartLogger.getLogger(JCFunctionsBlob.class);
    
    // No instantiation
    private JCFunctionsBlob() {}

    /**
     * Overload for a string target and a BLOB query. Only the BLOB side is converted; the string
     * is wrapped in InputData as is.
     */
    public static String execFunction(String sqlOperator,
                                      String target,
                                      BLOB query,
                                      String options,
                                      String rid,
                                      String idxSchema,
                                      String idxName,
                                      String idxPartition,
                                      String tblSchema,
                                      String tblName,
                                      String colName,
                                      String colType,
                                      int scanId,
                                      int scanFlag,
                                      String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator,
                                       new InputData(target),
                                       JCartBasicSqlFunctions.blobToInputData(query),
                                       options,
                                       rid,
                                       idxSchema,
                                       idxName,
                                       idxPartition,
                                       tblSchema,
                                       tblName,
                                       colName,
                                       colType,
                                       scanId,
                                       scanFlag,
                                       result
                                       );

    }
    /**
     * Overload for a BLOB target and a string query; the mirror image of the previous one.
     */
    public static String execFunction(String sqlOperator,
                                      BLOB target,
                                      String query,
                                      String options,
                                      String rid,
                                      String idxSchema,
                                      String idxName,
                                      String idxPartition,
                                      String tblSchema,
                                      String tblName,
                                      String colName,
                                      String colType,
                                      int scanId,
                                      int scanFlag,
                                      String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator,
                                       JCartBasicSqlFunctions.blobToInputData(target),
                                       new InputData(query),
                                       options,
                                       rid,
                                       idxSchema,
                                       idxName,
                                       idxPartition,
                                       tblSchema,
                                       tblName,
                                       colName,
                                       colType,
                                       scanId,
                                       scanFlag,
                                       result
                                       );

    }
    /**
     * Overload where both target and query are BLOBs.
     */
    public static String execFunction(String sqlOperator,
                                      BLOB target,
                                      BLOB query,
                                      String options,
                                      String rid,
                                      String idxSchema,
                                      String idxName,
                                      String idxPartition,
                                      String tblSchema,
                                      String tblName,
                                      String colName,
                                      String colType,
                                      int scanId,
                                      int scanFlag,
                                      String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator,
                                       JCartBasicSqlFunctions.blobToInputData(target),
                                       JCartBasicSqlFunctions.blobToInputData(query),
                                       options,
                                       rid,
                                       idxSchema,
                                       idxName,
                                       idxPartition,
                                       tblSchema,
                                       tblName,
                                       colName,
                                       colType,
                                       scanId,
                                       scanFlag,
                                       result
                                       );
                                      
    }
    /**
     * Same call as the both-BLOB execFunction, but the result is handed back as a BLOB in
     * result[0] instead of a string.
     */
    public static String execFunctionB(String sqlOperator,
                                       BLOB target,
                                       BLOB query,
                                       String options,
                                       String rid,
                                       String idxSchema,
                                       String idxName,
                                       String idxPartition,
                                       String tblSchema,
                                       String tblName,
                                       String colName,
                                       String colType,
                                       int scanId,
                                       int scanFlag,
                                       BLOB[] result) throws Exception {

        // One-slot holder that execFunction fills with the string result. It is turned into a BLOB
        // only when no error came back.
        String[] r = new String[1];
        String error = JFunctions.execFunction(sqlOperator,
                                JCartBasicSqlFunctions.blobToInputData(target),
                                JCartBasicSqlFunctions.blobToInputData(query),
                                options,
                                rid,
                                idxSchema,
                                idxName,
                                idxPartition,
                                tblSchema,
                                tblName,
                                colName,
                                colType,
                                scanId,
                                scanFlag,
                                r
                                );
        // On error, result[0] is left as the caller passed it. result must have at least one slot.
        if (error == null) {
            // null is passed as the target BLOB, so stringToTmpBlob chooses where the string is
            // written.
            result[0] = stringToTmpBlob(r[0], null);
        }
        return error;
    }
    public static ARRAY evaluateArr(BLOB target,
                                   String options,
                                   String rid,
                                   String idxSchema,
                                   String idxName,
                                   String idxPartition,
                                   String tblSchema,
                                   String tblName
                                   ) throws Exception{
        // evaluateToAny is asked for Types.BLOB elements, and its result is cast to Object[]. For
        // this operator it must therefore return an array, or the cast throws ClassCastException.
        Object[] objArray = (Object[])JFunctions.evaluateToAny(
                    "T_EVALUATE",
                     JCartBasicSqlFunctions.blobToInputData(target),
                    options, rid, idxSchema, idxName, idxPartition, tblSchema,
                    tblName, Types.BLOB);
        // BLOB_ARRAY names the collection type the ARRAY is built as, matching the BLOB elements
        // requested above.
        return JFunctions.convertToARRAY(objArray, "BLOB_ARRAY");
    }
    
    public static ARRAY hitColorAndAlignOptions(String tblSchema,
                                                String tblName,
                                                String colName,
                                                BLOB query,
                                                String rowids,
                                                String options,
                                                String hitColorAlignOptions,
                                                long scanId) throws Exception {
        // "BLOB" selects the element kind, which matches the BLOB_ARRAY collection built below.
        Object[] objArray = JFunctions.hitColorAlignObjectArr(
                    tblSchema, tblName, colName, 
                    JCartBasicSqlFunctions.blobToInputData(query), 
                    rowids, options, hitColorAlignOptions, "BLOB", scanId);
        return JFunctions.convertToARRAY(objArray, "BLOB_ARRAY");
    }
    /**
     * Adapter that only converts the query BLOB; every other argument is passed through unchanged.
     */
    public static String indexScan(String idxSchema, 
                                   String idxName, 
                                   String idxPartition, 
                                   String tblSchema, 
                                   String tblName, 
                                   String colName, 
                                   String colType, 
                                   String optype, 
                                   String optypeFlavor, 
                                   Double start, 
                                   Double stop,
                                   int opFlag,  
                                   BLOB query, 
                                   String options, 
                                   long scanId) throws Exception {
        return JFunctions.indexScan(idxSchema, idxName, idxPartition, tblSchema, 
            tblName, colName, colType, optype, optypeFlavor, start, stop, opFlag, 
            JCartBasicSqlFunctions.blobToInputData(query), options, scanId);
    }

    
    /**
     * Adapter that only converts the query BLOB before counting hits; all other arguments are
     * passed through.
     */
    public static int getHitCount(String idxSchema, 
                                  String idxName, 
                                  String idxPartition, 
                                  String tblSchema, 
                                  String tblName, 
                                  String colName, 
                                  String colType, 
                                  String jpName,
                                  String optype, 
                                  String optypeFlavor, 
                                  Double start, 
                                  Double stop,
                                  int opFlag,
                                  BLOB query, 
                                  String options,
                                  long scanId) throws Exception {
        return JFunctions.getHitCount(idxSchema, idxName, idxPartition, 
            tblSchema, tblName, colName, colType, jpName, optype, optypeFlavor, 
            start, stop, opFlag, 
            JCartBasicSqlFunctions.blobToInputData(query), options, scanId);
        
    }
    /**
     * Calculates similarity.
     * @param query query structure
     * @param searchType search type
     * @param start start
     * @param stop stop
     * @param opFlag opFlag
     * @param searchOptions search options
     * @param idxSchema index schema
     * @param idxName index name
     * @param idxPartition index partition
     * @param tblSchema table schema
     * @param tblName table name
     * @param colName column name
     * @param colType column type
     * @param scanId scanId
     * @return similarity value
     * @throws Exception Exception
     */
    public static String getSimilarity(BLOB query, 
                                       String searchType, 
                                       Double start, 
                                       Double stop, 
                                       int opFlag, 
                                       String searchOptions,
                                       String idxSchema, 
                                       String idxName, 
                                       String idxPartition, 
                                       String tblSchema, 
                                       String tblName, 
                                       String colName, 
                                       String colType, 
                                       long scanId) throws Exception{
        // Only the query is converted; every index and table argument goes to JcSimilarity
        // unchanged.
        return JcSimilarity.getSimilarity(
                   JCartBasicSqlFunctions.blobToInputData(query), searchType, 
                   start, stop, opFlag, searchOptions, idxSchema, idxName, idxPartition, 
                   tblSchema, tblName, colName, colType, scanId);
        
    }
    
    /**
     * Inserts the structure into the index table.
     * - if the table is a JChem table, nothing is done
     * 
     * @param blob mol blob
     * @param idxSchema schema of index
     * @param idxName name of index
     * @param idxPartition partition name of index
     * @param tblSchema schema of base table
     * @param tblName name of base table
     * @param colName column name
     * @param colType column type (MOL, CML, etc)
     * @param rid rowid of inserted row
     * @throws Exception Exception
     * @return error message, or null on success
     */
    public static String insertMolIntoIndexTable(
                                 BLOB blob,
                                 String idxSchema,
                                 String idxName,
                                 String idxPartition,
                                 String tblSchema,
                                 String tblName,
                                 String colName,
                                 String colType,
                                 String rid) throws Exception {
        // For a JChem table the method returns null, the same value that signals success.
        if (JFunctions.isJChemTable(
                             idxSchema,
                             idxName,
                             idxPartition,
                             tblSchema,
                             tblName, false)) {
            return null;
        }
        try {
            // Unlike updateMolIndexTable, the BLOB is converted inside the try, so read failures
            // also come back as a message.
            InputData inputData = JCartBasicSqlFunctions.blobToInputData(blob);
            if (logger.isDebugEnabled()) {
                logger.debug("inserting mol");
                // The concatenation logs the BLOB object's string form, not its content.
                logger.debug("value:"
                        + blob);
                logger.debug("inputData:" 
                             + inputData
                             );
            }

            JccIndexDescriptor idesc = JccIndexDescriptor
                    .get(JavaStoredProcSession.instance(), idxSchema,
                         idxName, idxPartition);
            JCartDml.insertMolIntoIndexTable(inputData, idesc, rid);
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
        return null;
    }
    /**
     * Updates the structure in the index table.
     * - if the table is a JChem table, nothing is done
     * - if the old and new values are the same, nothing is done
     * 
     * @param oldValue old mol blob
     * @param newValue new mol blob
     * @param idxSchema schema of index
     * @param idxName name of index
     * @param idxPartition partition name of index
     * @param tblSchema schema of base table
     * @param tblName name of base table
     * @param colName column name
     * @param colType column type (MOL, CML, etc)
     * @param rid rowid of row to be updated
     * @throws Exception Exception
     * @return error message, or null on success
     */
    public static String updateMolIndexTable(
                                 BLOB oldValue,
                                 BLOB newValue,
                                 String idxSchema,
                                 String idxName,
                                 String idxPartition,
                                 String tblSchema,
                                 String tblName,
                                 String colName,
                                 String colType,
                                 String rid) throws Exception {
        // JChem tables are skipped before either BLOB is read.
        if (JFunctions.isJChemTable(
                             idxSchema,
                             idxName,
                             idxPartition,
                             tblSchema,
                             tblName, false)) {
            return null;
        }
        
        // Both BLOBs are converted outside the try below. A failure while reading either one
        // therefore propagates as an exception instead of becoming a returned error message.
        InputData oldInputData = JCartBasicSqlFunctions.blobToInputData(oldValue);
        InputData newInputData = JCartBasicSqlFunctions.blobToInputData(newValue);

        if (logger.isDebugEnabled()) {
            logger.debug("updating mol");
            logger.debug("old value:"
                        + oldValue);
            logger.debug("new value:"
                        + newValue);
            logger.debug("oldInputData:"
                    + oldInputData
                    );
            logger.debug("newInputData:"
                    + newInputData
                    );
        }

        // unchanged value: nothing to update
        if (!oldInputData.isNull() && !newInputData.isNull()) {
            // Byte equality of the old and new contents counts as unchanged, so a rewrite with
            // identical bytes skips the index update.
            if (Arrays.equals(
                    oldInputData.getAsByteArray(),
                    newInputData.getAsByteArray())) {
                return null;
            }
        } else if (oldInputData.isNull() && newInputData.isNull()){
            return null;
        }

        try {
            JccIndexDescriptor idesc = JccIndexDescriptor.
                get(JavaStoredProcSession.instance(),
                        idxSchema,
                        idxName,
                        idxPartition);
            // Only the new value is passed on; the old value served only the unchanged check
            // above.
            JCartDml.updateMolIndexTable(newInputData, idesc, rid);
        } catch (Exception exception) {
            // Errors become a returned message, so callers must test the return for non-null
            // instead of relying on an exception.
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
        return null;
    }

    /**
     * Converts the structure BLOB and passes the duplicate-check and other settings to JCartDml
     * unchanged.
     */
    public static ARRAY insertMol(BLOB str,
                                String tblName,
                                String JCPName,
                                String dupChk,
                                String hod,
                                String options
                                ) throws Exception {
        return JCartDml.insertMol(JCartBasicSqlFunctions.blobToInputData(str), 
                                 tblName, JCPName, dupChk, 
                                 hod, options);
        
    }
    
    /**
     * The row to update is chosen by id; only the new structure is converted.
     */
    public static int updateMol(BLOB newStr,
                                String tblName,
                                int id,
                                String JCPName,
                                String options
                                ) throws Exception {
        return JCartDml.updateMol(JCartBasicSqlFunctions.blobToInputData(newStr),
                                 tblName, id, JCPName, options);
        
    }

    /**
     * @param query -
     * @param type properties that can be calculated. No checking here, no check
     *             is done whether the given value is sane, e.g. syntactically
     *             wrong commands could be given there
     * @param rid rowid
     * @param idxSchema -
     * @param idxName -
     * @param idxPartition -
     * @param tblSchema -
     * @param tblName -
     * @return BLOB
     * @throws Exception -
     */
    public static  BLOB calcMolProp( BLOB query, String type, String rid,
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName) throws Exception {
       
        String prop = JFunctions.calcMolProp(JCartBasicSqlFunctions.blobToInputData(query),
                                         type, rid, 
                                         idxSchema, idxName, idxPartition, 
                                         tblSchema, tblName);
        // The property string is returned in a new temporary BLOB, since null is given as the
        // target.
        return stringToTmpBlob(prop, null);
    }


    /**
     * Numeric variant of calcMolProp, returns the property as a Double.
     *
     * @param query -
     * @param type properties that can be calculated. No checking here, no check
     *             is done whether the given value is sane, e.g. syntactically
     *             wrong commands could be given there
     * @param rid rowid
     * @param idxSchema -
     * @param idxName -
     * @param idxPartition -
     * @param tblSchema -
     * @param tblName -
     * @return Double
     * @throws Exception -
     */
    public static Double calcMolPropNum(BLOB query, String type, String rid,
     String idxSchema, String idxName, String idxPartition, 
     String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolPropNum(JCartBasicSqlFunctions.blobToInputData(query),
                                         type, rid,
                                         idxSchema, idxName, idxPartition, 
                                         tblSchema, tblName);
    }
    /**
     * Calculates a property of the structure stored in the row given by
     * its rowid.
     *
     * @param rid rid
     * @param type property
     * @param idxSchema index schema
     * @param idxName index name
     * @param idxPartition index partition
     * @param tblSchema table schema
     * @param tblName table name
     * @return BLOB
     * @throws Exception -
     */
    public static  BLOB calcMolPropFromRowid( String rid,
                                                      String type,
                                                      String idxSchema,
                                                      String idxName,
                                                      String idxPartition,
                                                      String tblSchema,
                                                      String tblName) 
                                                      throws Exception {
        String prop = JFunctions.calcMolPropFromRowid(rid, type, 
                             idxSchema, idxName, idxPartition,
                             tblSchema, tblName);
        // As in calcMolProp, the string result goes into a new temporary BLOB.
        return stringToTmpBlob(prop, null);
    }
     /**
      * Calculate things from index table.
     * @param rid rowid
     * @param type property
     * @param idxSchema idxSchema
     * @param idxName idxName
     * @param idxPartition idxPartition
     * @param tblSchema tblSchema
     * @param tblName tblName
     * @return Double
     * @throws Exception Exception
     */
    public static Double calcMolPropNumFromRowid(String rid, String type,
                                                 String idxSchema, 
                                                 String idxName,
                                                 String idxPartition,
                                                 String tblSchema, 
                                                 String tblName) 
                                                 throws Exception {
        return JFunctions.calcMolPropNumFromRowid(rid, type, idxSchema, 
                             idxName, idxPartition, tblSchema, tblName);
    }


    /**
     *
     * {@.en The method returns the molecular weight of the input query structure}
     * {@.ja 入力クエリー構造の分子量を戻します}
     *
     * @param query {@.en Query}{@.ja クエリー}
     * @param rid
     * @param idxSchema
     * @param idxName
     * @param idxPartition
     * @param tblSchema
     * @param tblName
     * @return {@.en The molecular weight value of the query structure.}
     * {@.ja クエリー構造の分子量を戻します。}
     * @see #getMolformula
     */
    public static Double getMolweight(BLOB query, 
                                     String rid, String idxSchema,
                                     String idxName,
                                     String idxPartition,
                                     String tblSchema,
                                     String tblName) throws Exception {
        // Fixed property name, so this gives the same result as calcMolPropNum called with type
        // "molweight".
        return JFunctions.calcMolPropNum(JCartBasicSqlFunctions.blobToInputData(query), 
                                         "molweight", rid, 
                                         idxSchema, idxName, 
                                         idxPartition, 
                                         tblSchema, tblName);
    }

    /**
     *
     * {@.en The method returns the chemical formula of the input query structure. }
     * {@.ja 入力クエリー構造の化学式を戻します。}
     *
     * @param query {@.en Query}{@.ja クエリー}
     * @param rid
     * @param idxSchema
     * @param idxName
     * @param idxPartition
     * @param tblSchema
     * @param tblName
     * @return {@.en The chemical formula of the query structure.}
     * {@.ja クエリー構造の化学式を戻します。}
     *
     */
    public static String getMolformula(BLOB query, 
                                       String rid, 
                                       String idxSchema,
                                       String idxName,
                                       String idxPartition,
                                       String tblSchema,
                                       String tblName) throws Exception {
        // Fixed property name, so this gives the same result as calcMolProp called with type
        // "molformula", returned as a string.
        return JFunctions.calcMolProp(JCartBasicSqlFunctions.blobToInputData(query), 
                                      "molformula", rid, 
                                       idxSchema, idxName, 
                                       idxPartition,
                                       tblSchema, tblName);
    }

    /**
     *
     * {@.en Helper function for the formula searching functionality. Returns
     * an sql snippet for the formula scan of the given index. }
     *
     * @param idxSchema
     * @param idxName
     * @param idxPartition
     * @param query
     * @param predicate
     */
    
    public static String getSqlForFormulaScan(String idxSchema, String idxName,
    String idxPartition, BLOB query, String predicate) throws Exception {
        // The whole query BLOB is read into one string before the SQL snippet is built.
        return JFunctions.getSqlForFormulaScan(idxSchema, idxName, idxPartition, 
                JCartBasicSqlFunctions.blobToInputData(query).getAsString(), predicate);
    }
    /**
     * Reads the structure of the given row of a JChem table and converts it
     * to the given format. Returns null if the table is not a JChem table or
     * the structure is null.
     *
     * @param rid rowid 
     * @param format  - e.g. "cml" /"mrv"/ "smiles" / "smi" /
     *                      "molfile" /"mol", etc
     *                      and combination of format and params (
     *                      "smiles:a2","smiles:a" )
     * @param idxSchema index schema
     * @param idxName index name
     * @param idxPartition index partition
     * @param tblSchema table schema
     * @param tblName table name
     * @param tmpBlob temporary BLOB
     * @return structure as BLOB
     * @throws Exception Exception
     */
    public static BLOB molConvertBFromRowid(
                                       String rid, String format,
                                       String idxSchema,
                                       String idxName,
                                       String idxPartition,
                                       String tblSchema,
                                       String tblName, 
                                       BLOB tmpBlob
                                       ) throws Exception {

        PreparedStatement ps;
        boolean isJChemTable = JFunctions.isJChemTable(
                                idxSchema,
                                idxName,
                                idxPartition,
                                tblSchema,
                                tblName, false);
        // The index-table DML methods skip JChem tables. This method is the reverse: it reads only
        // from JChem tables and returns null for any other table.
        if (!isJChemTable) {
            return null;
        }

        // Schema and table are each checked as a simple name and then joined with a dot, instead
        // of being checked together as one qualified name.
        String sql = "SELECT "
                     + IndexTableStruct.getStructureColumnName(isJChemTable)
                     + " FROM "
                     + checkSqlName(tblSchema, false)
                     +  "." + checkSqlName(tblName, false) + " WHERE "
                     + "rowid" + " = ?";

        ps = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            ps.setString(1, rid);
            ResultSet rset = ps.executeQuery();
            try {
                rset.next();
                InputData inputData = JCartBasicSqlFunctions.readInputData(
                                rset,
                                IndexTableStruct.getStructureColumnName(
                                                isJChemTable));
                // A null structure in the row yields null, not an empty BLOB.
                if (inputData.isNull()) {
                    return null;
                }
                // The requested format goes into the options position and inputFormat stays null.
                // The index and table arguments are null because the conversion does not use them.
                return molConvertBInputData(inputData, null, format,
                        null, null, null, null, null, null, null, tmpBlob);
            } finally {
                rset.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }
    
    
    /**
     * This method converts a structure to a different format, maybe applies
     * some unique algorithms There is a simple rule for methods which has
     * "MolConvert" in their name.
     * Technically they take a content and do something with it, regardless how
     * the server would interpret it.
     * 
     * <br><br>
     *
     * @param query -
     * @param inputFormat  - e.g. "cml" /"mrv"/ "smiles" / "smi" /
     *                      "molfile" /"mol", etc
     *                      and combination of format and params (
     *                      "smiles:a2","smiles:a" )
     * @param options etc, can be e.g. "h" to turn on hydrogens when
     *                  generating structures
     * @param otherOptions - other options
     * @param rid rowid - not used
     * @param idxSchema index schema - not used
     * @param idxName index name - not used
     * @param idxPartition index partition - not used
     * @param tblSchema table schema - not used
     * @param tblName table name - not used
     * @param tmpBlob temporary BLOB
     * @return structure as BLOB
     * @throws Exception -
     */
    public static BLOB molConvertBV(String query, String inputFormat,
            String options, String otherOptions, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, BLOB tmpBlob) throws Exception {
        return molConvertBInputData(new InputData(query), inputFormat,
                options, otherOptions, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, tmpBlob);
    }
    
    private static BLOB molConvertBInputData(InputData query, String inputFormat,
            String options, String otherOptions, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, BLOB tmpBlob) throws Exception {
        // A BLOB supplied by the caller is written into; otherwise a new temporary BLOB is created
        // for the result.
        if (tmpBlob == null) {
            tmpBlob = JFunctions.createTemporaryBlob();
        }

        // The stream is opened before the conversion runs. The finally block closes it on every
        // path, including a thrown conversion error and a null result.
        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            byte[] result = JFunctions.molConvertToBytes(query, 
                    inputFormat,
                    options, otherOptions);
            // A null conversion result yields null rather than an empty BLOB.
            if (result == null) {
                return null;
            } else {
                os.write(result);
                return tmpBlob;
            }
        } finally {
            os.close();
        }
        
    }
    
    /**
     * This method converts a structure to a different format, maybe applies
     * some unique algorithms There is a simple rule for methods which has
     * "MolConvert" in their name.
     * Technically they take a content and do something with it, regardless how
     * the server would interpret it.
     * 
     * <br><br>
     *
     * @param query -
     * @param inputFormat  - e.g. "cml" /"mrv"/ "smiles" / "smi" /
     *                      "molfile" /"mol", etc
     *                      and combination of format and params (
     *                      "smiles:a2","smiles:a" )
     * @param options etc, can be e.g. "h" to turn on hydrogens when
     *                  generating structures
     * @param otherOptions - other options
     * @param rid rowid - not used
     * @param idxSchema index schema - not used
     * @param idxName index name - not used
     * @param idxPartition index partition - not used
     * @param tblSchema table schema - not used
     * @param tblName table name - not used
     * @param tmpBlob temporary BLOB
     * @return structure as BLOB
     * @throws Exception -
     */
    public static BLOB molConvertBC(CLOB query, String inputFormat,
            String options, String otherOptions, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, BLOB tmpBlob) throws Exception {
        // Same flow as molConvertBInputData, but the temporary BLOB is created directly, uncached
        // and with session duration. It stays allocated until the session ends or freeTemporary
        // releases it.
        if (tmpBlob == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            tmpBlob = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
        }

        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            byte[] bytes = JFunctions.molConvertToBytes(
                        JCartBasicSqlFunctions.clobToInputData(query),
                        inputFormat, options, otherOptions);
            if (bytes == null) {
                return null;
            } else {
                os.write(bytes);
                return tmpBlob;
            }
        } finally {
            os.close();
        }
        
    }
    /**
     * BLOB-input counterpart of molConvertBC, with the same temporary BLOB handling and the same
     * null result when conversion yields nothing.
     */
    public static BLOB molConvertBB(BLOB query, String inputFormat,
            String options, String otherOptions, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, BLOB tmpBlob) throws Exception {
        if (tmpBlob == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            tmpBlob = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
        }

        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            byte[] bytes = JFunctions.molConvertToBytes(
                    JCartBasicSqlFunctions.blobToInputData(query),
                    inputFormat, options, otherOptions);
            if (bytes == null) {
                return null;
            } else {
                os.write(bytes);
                return tmpBlob;
            }
        } finally {
            os.close();
        }
        
    }
    /**
     * Uses the connection of the current stored-procedure session. A non-null tempBlob is passed
     * on as the target.
     */
    public static BLOB stringToTmpBlob(String string, BLOB tempBlob) throws Exception {
        return JCartBasicSqlFunctions.stringToTmpBlob(
                JavaStoredProcSession.instance().getConnection(), 
                string,
                tempBlob);
    }

       /**
     * Reaction writer. Returns the first product, or null if there is none.
     *
     * @param reaction -
     * @param reactant1 -
     * @param reactant2 -
     * @param reactant3 -
     * @param reactant4 -
     * @param options -
     * @param tempBlob -
     * @param oldJcReact -
     * @return -
     * @throws Exception Exception
     */
    public static BLOB react(BLOB reaction,
                             BLOB reactant1, BLOB reactant2, BLOB reactant3,
                             BLOB reactant4, String options,
                             BLOB tempBlob, String oldJcReact)
    throws Exception {
        String[] products = JFunctions.react(
                JCartBasicSqlFunctions.blobToInputData(reaction),
                JCartBasicSqlFunctions.blobToInputData(reactant1),
                JCartBasicSqlFunctions.blobToInputData(reactant2),
                JCartBasicSqlFunctions.blobToInputData(reactant3),
                JCartBasicSqlFunctions.blobToInputData(reactant4),
                options, oldJcReact, false);
        // Only the first product is returned. The result is null when the reaction gives no
        // products or the call returns null.
        if (products == null || products.length == 0) {
            return null;
        } else {
            return stringToTmpBlob(products[0], tempBlob);
        }
    }
    public static ARRAY reactArr(BLOB reaction,
                             BLOB reactant1, BLOB reactant2, BLOB reactant3,
                             BLOB reactant4, String options, BLOB tempBlob)
    throws Exception {
        // Unlike react, every product is returned, as an ARRAY.
        Object[] objArray = JFunctions.reactObjArr(
                    JCartBasicSqlFunctions.blobToInputData(reaction),
                    JCartBasicSqlFunctions.blobToInputData(reactant1),
                    JCartBasicSqlFunctions.blobToInputData(reactant2),
                    JCartBasicSqlFunctions.blobToInputData(reactant3),
                    JCartBasicSqlFunctions.blobToInputData(reactant4),
                    options, "f", Types.BLOB);
        return JFunctions.convertToARRAY(objArray, "BLOB_PRODUCT_ARRAY");
    }
    /** Standardize structure.
     * @param structure structure
     * @param param standardizer parameter
     * @param tempBlob tempBlob
     * @return BLOB
     * @throws Exception Exception
     */
    public static BLOB standardize(BLOB structure, String param, BLOB tempBlob)
    throws Exception {
        String result = JFunctions.standardize(
                JCartBasicSqlFunctions.blobToInputData(structure), param);
        // The standardized structure is written into tempBlob when one is given.
        return stringToTmpBlob(result, tempBlob);
    }
    /**
     * This method takes two molecules and fuses them.
     *
     * @param first_molecule 
     * @param second_molecule 
     * @param inputFormat
     * @param tmpBlob
     * @return -
     * @throws Exception Exception
     */

    public static BLOB fuse(
            BLOB first_molecule, BLOB second_molecule, String inputFormat,
            BLOB tmpBlob)
            throws Exception {
        // Without a caller BLOB, a session-duration temporary BLOB receives the fused structure
        // and stays allocated until freed or until the session ends.
        if (tmpBlob == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            tmpBlob = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
        }

        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            byte[] bytes = JFunctions.fuseStructures(
                    JCartBasicSqlFunctions.blobToInputData(first_molecule),
                    JCartBasicSqlFunctions.blobToInputData(second_molecule),
                    inputFormat);
            // A null result from fuseStructures yields null; nothing is written.
            if (bytes == null) {
                return null;
            } else {
                os.write(bytes);
                return tmpBlob;
            }
        } finally {
            os.close();
        }
    }
    /**
     * Calls user defined function.
     * @param name name for the user class
     * @param delim delimiter between blob params
     * @param params BLOB arguments for the user class
     * @return BLOB
     * @throws Exception Exception
     */
    public static BLOB sendUserFunc(String name, String delim, 
                                    BLOB params) throws Exception {
        // params is read whole as one string, and delim is passed along unchanged so the user
        // function can split it. The result goes into a new temporary BLOB.
        return stringToTmpBlob(
                            JFunctions.sendUserFunc(name, delim,
                             JCartBasicSqlFunctions.blobToInputData(params)
                                                    .getAsString()), null);
    }

    /**
     * Convert BLOB to String and write it into BLOB to be readable in JS.
     *
     * @param blob BLOB to be converted
     * @return were the converted structure are saved
     * @throws Exception Exception coming from stringToTmpBlob
     */
    public static BLOB convertForJavaScript(BLOB blob)
            throws Exception {
        // null leaves the choice of target BLOB to stringToTmpBlob.
        return convertForJavaScript(blob, null);
    }
    
    /**
     * Convert BLOB to String and write it into BLOB to be readable in JS.
     *
     * @param blob BLOB to be converted
     * @param tempBlob were the converted structure are saved
     * @return were the converted structure are saved
     * @throws Exception Exception coming from stringToTmpBlob
     */
    public static BLOB convertForJavaScript(BLOB blob, BLOB tempBlob)
            throws Exception {
        // The whole BLOB is read into a string before conversion, so memory use grows with the
        // size of the content.
        String js = HTMLTools.convertForJavaScript(
                JCartBasicSqlFunctions.blobToInputData(blob).getAsString());
        return stringToTmpBlob(js, tempBlob);
    }
    
    /**
     * Convert BLOB to String and convert is for JavaScript.
     *
     * @param blob BLOB to be converted
     * @return type converted structure as String
     * @throws Exception - throws
     * @service false
     */
    public static String convertForJavaScriptToStr(BLOB blob)
            throws Exception {
        return HTMLTools.convertForJavaScript(
                JCartBasicSqlFunctions.blobToInputData(blob).getAsString());
    }

    /**
     * Compares the contents of two BLOBs.
     * @param b1
     * @param b2
     * @return 1 if the two BLOBs are the same, 0 otherwise
     * @throws Exception
     */
    public static int areEqual(BLOB b1, BLOB b2) throws Exception {
        // A null on either side counts as unequal, even when both are null.
        if (b1 == null || b2 == null) {
            return 0;
        }
        // When the two locators compare equal, the content is not streamed at all.
        if (b1.equals(b2)) {
            return 1;
        }

        InputStream instream1 = b1.getBinaryStream();
        try {
            InputStream instream2 = b2.getBinaryStream();
            try {
                // The same size is used for both streams so that their chunks line up. Its value
                // affects only the number of reads, not the result.
                int bufferSize = Math.max(b1.getBufferSize(), b2.getBufferSize());
                byte[] buffer1 = new byte[bufferSize];
                byte[] buffer2 = new byte[bufferSize];
                // readNBytes keeps reading until the buffer is full or the stream ends. Both
                // streams are therefore cut into chunks of the same size whatever the driver
                // delivers per read, and only the last chunk can be short. With a 16-byte buffer,
                // two 20-byte BLOBs read 16/16, then 4/4, then 0/0, which gives 1. A 20-byte and a
                // 16-byte BLOB read 16/16, then 4/0, which gives 0.
                while (true) {
                    int readCount1 = instream1.readNBytes(buffer1, 0, bufferSize);
                    int readCount2 = instream2.readNBytes(buffer2, 0, bufferSize);

                    // Differing counts mean one stream ended before the other, so the contents
                    // have different lengths.
                    if (readCount1 != readCount2) {
                        return 0;
                    }
                    // Both counts are zero only when both streams have ended and every earlier
                    // chunk matched.
                    if (readCount1 == 0) {
                        return 1;
                    }
                    // Only the first readCount1 bytes are fresh; the rest of each buffer still
                    // holds bytes from the previous chunk.
                    if (!compare(buffer1, buffer2, readCount1)) {
                        return 0;
                    }
                }
            } finally {
                instream2.close();
            }
        } finally {
            instream1.close();
        }
    }

    /**
     * Writes structure into the BLOB column of the row selected by the bound rid value. A null
     * structure writes nothing, but FOR UPDATE still locks the row until the transaction ends.
     */
    public static void loadBlobContent(String tableName,
                                  String columnName,
                                  byte[] structure,
                                  String rid
                                  ) throws Exception {
        // The column must be a simple name; the table may be schema-qualified.
        String sql = "select "
                     + checkSqlName(columnName, false)
                     + " from "
                     + checkSqlName(tableName, true)
                     + " where "
                     + "rid"
                     + " = ? for update";
        PreparedStatement psSelect =
            JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            psSelect.setString(1, rid);
            ResultSet rs = psSelect.executeQuery();
            try {
                rs.next();
                if (structure != null) {
                    writeStructureToBlob(rs, structure);
                }
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(psSelect);
        }
    }
    
    /**
     * This function updates the blob column of a jchemtable row. The row is
     * specified with the column 'cd_id' being cd_id. It writes the newStruct
     * contents as the new value to the blob column
     *
     * @param tableName name of the table
     * @param columnName blob column name
     * @param newStruct array that containd the new contents
     * @param id this the value for specifying the row i.e. 'cd_id' = id
     * @return true if the row was found, updated with blob contents or
     *         there was nothing to put into blob, false if the row
     *         was not found to be updated
     * @throws Exception Exception during the operation
     */
    public static boolean loadBlobContent(String tableName,
                                  String columnName,
                                  byte[] newStruct,
                                  int id
                                  ) throws Exception {
        // The id is bound as an int parameter; only the names go through checkSqlName.
        StringBuffer sqlBuffer = new StringBuffer(
                "SELECT " + checkSqlName(columnName, false) + " FROM ")
                                      .append(checkSqlName(tableName, true))
                                      .append(" WHERE cd_id = ? FOR UPDATE");
        PreparedStatement ps1 = JavaStoredProcSession.instance().
                prepareStatement(sqlBuffer.toString());
        try {
            ps1.setInt(1, id);
            ResultSet rs = ps1.executeQuery();
            try {
                // A missing row is logged at WARNING level and reported as false; no exception is
                // thrown.
                if (!rs.next()) {
                    JCartLogFunctions.trace("No such cd_id: " + id,
                                          Level.WARNING);
                    return false;
                }
                // A null newStruct still returns true: the row is locked and its BLOB is left
                // unchanged.
                writeStructureToBlob(rs, newStruct);
                return true;
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps1);
        }
    }

    /**
     * Table, schema and column names cannot be bound as parameters, so each one is passed through
     * DBMS_ASSERT before it is put into SQL text. The database raises an error for a name that
     * fails the check, and executeQuery throws it. With qualified set, QUALIFIED_SQL_NAME accepts
     * dotted forms such as schema.table; otherwise SIMPLE_SQL_NAME accepts a single identifier
     * only. Every check costs one extra query.
     */
    private static String checkSqlName(String name, boolean qualified)
            throws Exception {
        String sql = qualified
                ? "SELECT sys.dbms_assert.qualified_sql_name(?) FROM dual"
                : "SELECT sys.dbms_assert.simple_sql_name(?) FROM dual";
        PreparedStatement ps =
            JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try {
                rs.next();
                // Callers splice the string returned by the database, not the input name, into
                // their statements.
                return rs.getString(1);
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }

    protected static void writeStructureToBlob(ResultSet rs,
                                               byte[] structure) throws Exception {
        // The BLOB locator is taken from column 1 of the current row. The SELECT feeding this
        // method must return the BLOB column first, and must hold the row with FOR UPDATE so the
        // locator can be written.
        BLOB oraBlob = (BLOB) rs.getBlob(1);
        OutputStream outstream = oraBlob.getBinaryOutputStream();
        try {
            if (structure != null) {
                outstream.write(structure);
            }
        } finally {
            outstream.close();
        }
        // The output stream overwrites from the start of the BLOB without shrinking it, so
        // truncating to the new length drops what is left of an older, longer value. For example,
        // a 100-byte value overwritten with 60 bytes keeps its bytes 61 to 100 until this call
        // cuts the BLOB to 60. When structure is null, nothing is written or truncated, and the
        // stored content stays as it was.
        if (structure != null) {
            oraBlob.truncate(structure.length);
        }
    }
    /**
     * Compares the first length number of bytes of the specifed byte arrays. 
     * Returns <code>true</code> if they represent the same sequence of
     * bytes, <code>false</code> otherwise.
     * 
     * @param b1 the first byte array to be compared
     * @param b2 the second byte array to be compared
     * @param length the number of bytes to be compared
     * @return <code>true</code> if they represent the same sequence of
     * bytes, <code>false</code> otherwise
     */
    public static boolean compare(
                  byte[] b1, 
                  byte[] b2, int length) {
        // length must not exceed the length of either array, or indexing throws
        // ArrayIndexOutOfBoundsException. A length of 0 returns true.
        for (int ix = 0; ix < length; ix++) {
            if (b1[ix] != b2[ix]) {
                return false;
            }
        }
        return true;
    }

    /** Frees a temporary BLOB.
     *
     * @param blob temporary BLOB to be freed
     * @throws Exception Exception
     * @jc.service false
     */
    public static void freeTemporary(BLOB blob)
    
            throws Exception {
        // Releases a temporary BLOB, such as the session-duration ones created in this class. The
        // locator must not be used after this call.
        BLOB.freeTemporary(blob);
    }
    
    /**
     * Only the structure is converted; schema, table and column names are passed through
     * unchanged.
     */
    public static int isInsertable(BLOB structure,
                                       String schemaName,
                                       String tableName,
                                       String columnName) throws Exception {
        return JCartDml.isInsertable(JCartBasicSqlFunctions.blobToInputData(structure), 
                                         schemaName, tableName, columnName);
    }
    
}
