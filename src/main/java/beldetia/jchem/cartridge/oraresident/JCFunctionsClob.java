package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.HTMLTools;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.logging.Level;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * JChem Cartridge helper functions for cartridge methods defined to operate over
 * MOL data passed in as CLOB.
 */
public class JCFunctionsClob {
    /**
     * Logger.
     */
    public static JCartLogger logger = JCartLogger.getLogger(JCFunctionsClob.class);

/**************************************************************************/
/*********************  CLOB specific methods ****************************/
/**************************************************************************/

    private JCFunctionsClob() {}
    /**
     * Execution of a BooleanCartridge operator over a structure (target) (type:String)
     * and a query (query) (type:CLOB)
     *
     * @param sqlOperator SQL operator name (e.g. "structure_includes_a")
     * @param target structure type is String
     * @param query query type is CLOB
     * @param rid ROWID in the schema index table which holds the structure
     * @param idxSchema the schema of the table index belongs to
     * @param idxName Name of the index
     * @param idxPartition Partition of the index
     * @param tblSchema Name of the schema of the table belongs to
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param scanId Scan identifier
     * @param scanFlag Scan operator flag
     * @return Result (e.g. '1', '0', 'ORA-...')
     */
    public static String execFunction(String sqlOperator, String target,
            CLOB query, String options, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            String colName, String colType, int scanId, int scanFlag,
            String[] result) throws Exception {
        // The overloads differ only in how each side is wrapped. CLOB and BLOB arguments go
        // through the JCartBasicSqlFunctions converters, and String arguments are wrapped directly
        // in InputData.
        return JFunctions.execFunction(sqlOperator, new InputData(target),
                JCartBasicSqlFunctions.clobToInputData(query),
                options, rid, idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, colType, scanId, scanFlag, result);
    }

    /**
     * Execution of a BooleanCartridge operator over a structure (target) (type:CLOB)
     * and a query (query) (type:String)
     *
     * @param sqlOperator SQL operator name (e.g. "structure_includes_a")
     * @param target structure type is CLOB
     * @param query query type is String
     * @param rid ROWID in the schema index table which holds the structure
     * @param idxSchema the schema of the table index belongs to
     * @param idxName Name of the index
     * @param idxPartition Partition of the index
     * @param tblSchema Name of the schema of the table belongs to
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param scanId Scan identifier
     * @param scanFlag Scan operator flag
     * @return Result (e.g. '1', '0', 'ORA-...')
     */
    public static String execFunction(String sqlOperator, CLOB target,
            String query, String options, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            String colName, String colType, int scanId, int scanFlag,
            String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, JCartBasicSqlFunctions.clobToInputData(target),
                new InputData(query), options, rid, idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, colType, scanId, scanFlag, result);
    }

    /**
     * Execution of a BooleanCartridge operator over a structure (target) (type:CLOB)
     * and a query (query) (type:CLOB)
     *
     * @param sqlOperator SQL operator name (e.g. "structure_includes_a")
     * @param target structure type is CLOB
     * @param query query type is CLOB
     * @param rid ROWID in the schema index table which holds the structure
     * @param idxSchema the schema of the table index belongs to
     * @param idxName Name of the index
     * @param idxPartition Partition of the index
     * @param tblSchema Name of the schema of the table belongs to
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param scanId Scan identifier
     * @param scanFlag Scan operator flag
     * @return Result (e.g. '1', '0', 'ORA-...')
     */
    public static String execFunction(String sqlOperator, CLOB target,
            CLOB query, String options, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            String colName, String colType, int scanId, int scanFlag,
            String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, JCartBasicSqlFunctions.clobToInputData(target),
                JCartBasicSqlFunctions.clobToInputData(query), options, rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, colType, scanId, scanFlag, result);
    }

    /**
     * Execution of a BooleanCartridge operator over a structure (target) (type:CLOB)
     * and a query (query) (type:BLOB)
     *
     * @param sqlOperator SQL operator name (e.g. "structure_includes_a")
     * @param target structure type is CLOB
     * @param query query type is BLOB
     * @param rid ROWID in the schema index table which holds the structure
     * @param idxSchema the schema of the table index belongs to
     * @param idxName Name of the index
     * @param idxPartition Partition of the index
     * @param tblSchema Name of the schema of the table belongs to
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param scanId Scan identifier
     * @param scanFlag Scan operator flag
     * @return Result (e.g. '1', '0', 'ORA-...')
     */
    public static String execFunction(String sqlOperator, CLOB target,
            BLOB query, String options, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            String colName, String colType, int scanId, int scanFlag,
            String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, JCartBasicSqlFunctions.clobToInputData(target),
                JCartBasicSqlFunctions.blobToInputData(query), options, rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, colType, scanId, scanFlag, result);
    }

    /**
     * Execution of an OutputCartridge operator over a structure (target) (type:CLOB)
     * and a query (query) (type:CLOB) return CLOB
     *
     * @param sqlOperator SQL operator name (e.g. "structure_includes_a")
     * @param target structure type is CLOB
     * @param query query type is CLOB
     * @param rid ROWID in the schema index table which holds the structure
     * @param idxSchema the schema of the table index belongs to
     * @param idxName Name of the index
     * @param idxPartition Partition of the index
     * @param tblSchema Name of the schema of the table belongs to
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param scanId Scan identifier
     * @param scanFlag Scan operator flag
     * @param result Result as CLOB
     * @return errors (if exist)
     */
    public static String execFunctionC(String sqlOperator, CLOB target,
            CLOB query, String options, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            String colName, String colType, int scanId, int scanFlag,
            CLOB[] result) throws Exception {
        // Single-element holder that receives the String result before it is copied into a new
        // temporary CLOB.
        String[] r = new String[1];
        String error = JFunctions.execFunction(sqlOperator, JCartBasicSqlFunctions.clobToInputData(target),
                JCartBasicSqlFunctions.clobToInputData(query), options, rid, idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, colType, scanId, scanFlag, r);
        // result[0] is filled only on success. On error it keeps whatever the caller passed in,
        // and the error string is returned.
        if (null == error){
            result[0] = stringToTmpClob(r[0], null);
        }
        return error;
    }

    /**
     * Evaluates the target structure ("T_EVALUATE") and returns the results
     * as a CLOB array.
     *
     * @param target structure type is CLOB
     * @param options evaluation options
     * @param rid ROWID in the schema index table which holds the structure
     * @param idxSchema the schema of the table index belongs to
     * @param idxName Name of the index
     * @param idxPartition Partition of the index
     * @param tblSchema Name of the schema of the table belongs to
     * @param tblName Name of the structure table
     * @return evaluation results as CLOB_ARRAY
     */
    public static ARRAY evaluateArr(CLOB target,
            String options, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
    throws Exception {
        // The cast requires evaluateToAny to return an Object[] here. Types.CLOB asks for CLOB
        // elements to match the CLOB_ARRAY collection built below.
        Object[] objArray = (Object[])JFunctions.evaluateToAny("T_EVALUATE", JCartBasicSqlFunctions.clobToInputData(target),
                options, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, Types.CLOB);
        // "CLOB_ARRAY" must name an existing SQL collection type whose elements accept the objects
        // produced above.
        return JFunctions.convertToARRAY(objArray, "CLOB_ARRAY");
    }

    /**
     * <I>Undocumented.</I> Hit-color and alignment options.
     */
    public static ARRAY hitColorAndAlignOptions(String tblSchema,
            String tblName, String colName,
            CLOB query, String rowids, String options,
            String hitColorAlignOptions, long scanId)
    throws Exception {
        Object[] objArray = JFunctions.hitColorAlignObjectArr(
                tblSchema, tblName, colName, JCartBasicSqlFunctions.clobToInputData(query), rowids, options,
                hitColorAlignOptions, "CLOB", scanId);

        // The element kind "CLOB" passed above must agree with the "CLOB_ARRAY" collection type
        // used here.
        return JFunctions.convertToARRAY(objArray, "CLOB_ARRAY");
    }

    // these are index dependent

    /**
     * Index scan
     *
     * @param idxSchema Schema of the index
     * @param idxName Name of the index on the structure_col
     * @param idxPartition Name of the partition of the index if it exists. Otherwise it is null.
     * @param tblSchema Schema of the table
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param optypeFlavor The JChemOperatorPack the operator belongs to
     * @param start the result of the function have to be higher than this value
     * @param stop the result of the function have to be lower than this value
     * @param query Query structure
     * @param options Options for the search function
     * @param scanId Scan identifier
     */
    public static String indexScan(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName,
            String colName, String colType, String optype, String optypeFlavor,
            Double start, Double stop, int opFlag, CLOB query,
            String options, long scanId)
    throws Exception {
        return JFunctions.indexScan(idxSchema, idxName, idxPartition, tblSchema,
                tblName, colName, colType, optype, optypeFlavor,
                start, stop, opFlag, JCartBasicSqlFunctions.clobToInputData(query), options, scanId);
    }

    /**
     * Hit count of an index scan
     *
     * @param idxSchema Schema of the index
     * @param idxName Name of the index on the structure_col
     * @param idxPartition Name of the partition of the index if it exists. Otherwise it is null.
     * @param tblSchema Schema of the table
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param jpName Name of the JChemOperatorPack/FingerPrintPack Oracle package
     * @param optypeFlavor The JChemOperatorPack the operator belongs to
     * @param start the result of the function have to be higher than this value
     * @param stop the result of the function have to be lower than this value
     * @param query Query structure
     * @param options Options for the search function
     * @param scanId Scan identifier
     */
    public static int getHitCount(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName,
            String colName, String colType, String jpName, String optype,
            String optypeFlavor, Double start, Double stop, int opFlag,
            CLOB query, String options, long scanId)
    throws Exception {
            return JFunctions.getHitCount(idxSchema, idxName, idxPartition, tblSchema, tblName,
                    colName, colType, jpName, optype, optypeFlavor, start, stop, opFlag, JCartBasicSqlFunctions.clobToInputData(query),
                    options, scanId);
    }

    /**
     * Enumerate the similar molecule found in the molecule table for a given search type.
     *
     * @param query Query structure
     * @param searchType Search type which to enumerate (e.g. "ecfplike")
     * @param start The result of the function have to be higher than this value
     * @param stop The result of the function have to be lower than this value
     * @param searchOptions Options for the search function
     * @param idxSchema Schema of the index
     * @param idxName Name of the table index
     * @param idxPartition Name of the table partition
     * @param tblSchema Schema of the table
     * @param tblName Name of the structure table
     * @param colName Name of the column contains structure data
     * @param colType SQL type of the data column
     * @param scanId Scan identifier
     * @return similarity value
     */
    public static String getSimilarity(CLOB query, String searchType,
            Double start, Double stop,
            int opFlag, String searchOptions, String idxSchema,
            String idxName, String idxPartition, String tblSchema,
            String tblName, String colName, String colType, long scanId)
    throws Exception {
        return JcSimilarity.getSimilarity(JCartBasicSqlFunctions.clobToInputData(query), searchType, start, stop,
                opFlag, searchOptions, idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, colType, scanId);
    }

// ****** DMLs ******
    /**
     * <I>Undocumented.</I>  Index a new row.
     */
    public static String insertMolIntoIndexTable(CLOB value,
            String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName,
            String colName, String colType, String rid)
    throws Exception {
        // A null return means no error, so a JChem table silently skips index-table maintenance.
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)) return null;
        try {
            // The conversion is inside the try, so a malformed CLOB is reported as an error string
            // like any other failure.
            InputData inputData = JCartBasicSqlFunctions.clobToInputData(value);
            if (logger.isDebugEnabled()) {
                logger.debug("inserting mol");
                logger.debug("value:" + value);
                logger.debug("inputData:" + inputData);
            }
            JccIndexDescriptor idesc = JccIndexDescriptor.get( JavaStoredProcSession.instance(),
                    idxSchema, idxName, idxPartition);
            JCartDml.insertMolIntoIndexTable(inputData, idesc, rid);
        } catch(Exception e) {
            // Errors are returned to the SQL caller as a string instead of being thrown. Null on
            // the normal path means success.
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
        return null;
    }

    /**
     * <I>Undocumented.</I>  Update an existing row.
     *
     * Updating the index table for an existing structure_col row
     */
    public static String updateMolIndexTable(CLOB oldValue, CLOB newValue,
        String idxSchema, String idxName,
        String idxPartition, String tblSchema, String tblName,
        String colName, String colType,
        String rid) throws Exception {
        // never update if jchem table
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)) return null;

        // Unlike insertMolIntoIndexTable, these conversions run outside the try, so a conversion
        // failure is thrown rather than returned as an error string.
        InputData oldInputData = JCartBasicSqlFunctions.clobToInputData(oldValue);
        InputData newInputData = JCartBasicSqlFunctions.clobToInputData(newValue);
        if (logger.isDebugEnabled()) {
            logger.debug("updating mol");
            logger.debug("old value:" + oldValue);
            logger.debug("new value:" + newValue);
            logger.debug("oldInputData:" + oldInputData);
            logger.debug("newInputData:" + newInputData);
        }
        // Text is compared only when both values are non-null. When both are null nothing changes.
        // When exactly one is null, the index table is updated with the new value, which may be
        // null.
        if ((! oldInputData.isNull()) && (! newInputData. isNull())) {
            // both strings, compare
            if (oldInputData.getAsString().equals(newInputData.getAsString())) {
                return null; // no update
            }
        } else if (oldInputData.isNull() && newInputData.isNull()) {
            return null; //no update
        }
        try {
            JccIndexDescriptor idesc = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
            JCartDml.updateMolIndexTable(newInputData, idesc, rid);
        } catch(Exception e) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
        return null;
    }

    /**
     * <I>Undocumented.</I>  Insert a new row.
     */
    public static ARRAY insertMol(CLOB structure, String tblName, String JCPName, String dupChk, String hod, String options)
    throws Exception {
        return JCartDml.insertMol(JCartBasicSqlFunctions.clobToInputData(structure), tblName, JCPName, dupChk, hod, options);
    }

    /**
     * <I>Undocumented.</I>  Update an existing row.
     */
    public static int updateMol(CLOB newStr, String tblName, int id, String JCPName,
            String options)
    throws Exception {
        return JCartDml.updateMol(JCartBasicSqlFunctions.clobToInputData(newStr), tblName, id, JCPName, options);
    }

    // DO IT FUNCTIONS ****************************************************
    /**
     * <I>Undocumented.</I>  General molecule property calculation.  Output is molecule property string.
     */
    public static CLOB calcMolProp(CLOB query, String type, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
    throws Exception {
        String prop = JFunctions.calcMolProp(JCartBasicSqlFunctions.clobToInputData(query), type, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName);
        // Every call returns a new temporary CLOB, which the caller has to free.
        return stringToTmpClob(prop, null);
    }

    /**
     * <I>Undocumented.</I>  General molecule property calculation.  Output is molecule property numeric.
     */
    public static Double calcMolPropNum(CLOB query, String type,
            String rid, String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName)
    throws Exception {
        return JFunctions.calcMolPropNum(JCartBasicSqlFunctions.clobToInputData(query), type, rid, idxSchema,
                idxName, idxPartition, tblSchema, tblName);
    }

    /**
     * <I>Undocumented.</I>  Molecule property calculation.  Output is molecule property String.
     */
    public static CLOB calcMolPropFromRowid(String rid, String type,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
    throws Exception {
        String prop = JFunctions.calcMolPropFromRowid(rid, type, idxSchema, idxName,
                idxPartition, tblSchema, tblName);
        // Every call returns a new temporary CLOB, which the caller has to free.
        return stringToTmpClob(prop, null);
    }

    /**
     * <I>Undocumented.</I>  Molecule property calculation.  Output is molecule property numeric.
     */
    public static Double calcMolPropNumFromRowid(String rid,
            String type, String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName)
    throws Exception {
        return JFunctions.calcMolPropNumFromRowid(rid, type, idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    // type = molweight
    /**
     * <I>Undocumented.</I>  Molecule property calculation.  Output is molecule property numeric.
     */
    public static Double getMolweight(CLOB query, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
    throws Exception {
            // Same as calcMolPropNum with the type fixed to "molweight".
            return JFunctions.calcMolPropNum(JCartBasicSqlFunctions.clobToInputData(query), "molweight", rid, idxSchema, idxName, idxPartition,
                    tblSchema, tblName);
    }

    // type = molformula
    /**
     * <I>Undocumented.</I>
     */
    public static String getMolformula(CLOB query, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
    throws Exception {
        // Same as calcMolProp with the type fixed to "molformula", but the result is returned as a
        // String, not a CLOB.
        return JFunctions.calcMolProp(JCartBasicSqlFunctions.clobToInputData(query), "molformula", rid, idxSchema,
                idxName, idxPartition, tblSchema, tblName);
    }

    // formula scan
    /**
     * <I>Undocumented.</I> Formula scan.
     */
    public static String getSqlForFormulaScan(String idxSchema, String idxName,
            String idxPartition, //smth like "part list ..." or null
            CLOB query,
            String predicate) throws Exception {
        // The query is passed on as plain text. The predicate, for example "formula_col >= 1", is
        // handed through unchanged.
        return JFunctions.getSqlForFormulaScan(
                idxSchema, idxName, idxPartition,
                JCartBasicSqlFunctions.clobToInputData(query).getAsString(),
                predicate // formula_col >= 1
                );
    }



    //---------------------------------------------------------------------
    /*
     * CONVERSION, FORMAT CONVERSION
     */
    // return long structures
    /**
     * Convert String to to temporary CLOB allocated if necessary (tempClob is null).
     * tempClob is copied to if not null, otherwise returned as NEW CLOB.
     */
    public static CLOB stringToTmpClob(String string, CLOB tempClob)
    throws Exception {
        // A null tempClob makes the session connection allocate a new temporary CLOB. Otherwise
        // the string is written into tempClob.
        return JCartBasicSqlFunctions.stringToTmpClob(
                JavaStoredProcSession.instance().getConnection(), string, tempClob);
    }

    /**
     * Export a molecule to a format using the molecule value from the structure table.
     *
     * @param rid Rowid of the moluecule in the strucure table
     * @param format Convertion format (e.g. "mol", "inchi")
     * @param idxSchema Schema of the index
     * @param idxName Name of the index
     * @param idxPartition Name of the partition
     * @param tblSchema Schema of the table
     * @param tblName Name of the table
     * @param tmp Temporary clob
     * @return clob storing the converted molecule
     */
    public static CLOB molConvertCFromRowid(String rid, String format,
            String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName,
            CLOB tmp)
    throws Exception {
        Connection conn = JavaStoredProcSession.instance().getConnection();
        boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);
        // Only JChem tables are read here; any other table yields null. Because of this check,
        // getStructureColumnName below is always called with true.
        if (! isJChemTable) return null;
        // The schema and table names are validated before they are concatenated into the
        // statement. The rowid is bound as a parameter.
        assertSqlName(tblSchema, "simple_sql_name");
        assertSqlName(tblName, "simple_sql_name");
        String stmt = "SELECT " + IndexTableStruct.getStructureColumnName(isJChemTable) +
            " FROM " + tblSchema + '.' + tblName +
            " WHERE " + "rowid" + " = ?";
        PreparedStatement ps = conn.prepareStatement(stmt);
        try {
            ps.setString(1, rid);
            ResultSet rset = ps.executeQuery();
            try {
                rset.next();
                InputData inputData = JCartBasicSqlFunctions.readInputData(rset,
                        IndexTableStruct.getStructureColumnName(isJChemTable));
                // A NULL structure in the row gives a null CLOB rather than an empty one.
                if (inputData.isNull()) {
                    return null;
                }
                byte[] molConvertResult = JFunctions.molConvertToBytes(inputData, null, format, null);
                if (molConvertResult == null) {
                    return null;
                }
                // When tmp is non-null the result is written into it; otherwise a new temporary
                // CLOB is allocated.
                return stringToTmpClob(ByteArrayConverterUtil.convertToString(molConvertResult), tmp);
            } finally {
                rset.close();
            }
        } finally {
            // The statement is closed through the session helper on every path, including the
            // early null returns above.
            JavaStoredProcSession.instance().close(ps);
        }
    }

    /**
     * Export a molecule to a format (same functionality as molConvertCC, molConvertCB)
     *
     * @param query Molecule structure in String format
     * @param inputFormat Format of the molecule (e.g. "mol", "smiles", "inchi")
     * @param options Options of the conversion
     * @param otherOptions Further conversion options
     * @param rid Rowid of the moluecule in the strucure table
     * @param idxSchema Schema of the index
     * @param idxName Name of the index
     * @param idxPartition Name of the partition
     * @param tblSchema Schema of the table
     * @param tblName Name of the table
     * @param tmpClob Temporary clob
     * @return clob stroing the result
     */
    public static CLOB molConvertCV(String query, String inputFormat,
            String options, String otherOptions, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, CLOB tmpClob)
    throws Exception {
        Writer writer;

        if (tmpClob == null) {
            // allocate new temp Clob
            Connection conn = JavaStoredProcSession.instance().getConnection();
            // The temporary CLOB is not cached and lives until the session ends or it is passed to
            // freeTemporary. The caller owns it once it is returned.
            tmpClob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
        }
        writer = tmpClob.getCharacterOutputStream(0L);
        try {
            byte[] bytes = JFunctions.molConvertToBytes(new InputData(query), inputFormat, options, otherOptions);
            if (bytes != null) {
                // When the conversion gives null, nothing is written and the CLOB is still
                // returned. A newly allocated CLOB therefore comes back empty, not null, unlike
                // molConvertCFromRowid.
                writer.write(ByteArrayConverterUtil.convertToString(bytes));
            }
        } finally {
            // Closing the writer pushes any buffered characters into the CLOB before it is
            // returned.
            writer.close();
        }
        return tmpClob;
    }

    /**
     * Overloaded version of molConvertCV(). Instead of a query of type String
     * oracle sends CLOB.
     *
     * @param query Molecul structure in CLOB format
     * @param inputFormat Format of the molecule (e.g. "mol", "smiles", "inchi")
     * @param options Options of the conversion
     * @param otherOptions Further conversion options
     * @param rid Rowid of the moluecule in the strucure table
     * @param idxSchema Schema of the index
     * @param idxName Name of the index
     * @param idxPartition Name of the partition
     * @param tblSchema Schema of the table
     * @param tblName Name of the table
     * @param tmpClob Temporary clob
     * @return CLOB stroing the result
     */
    public static CLOB molConvertCC(CLOB query, String inputFormat,
            String options, String otherOptions, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, CLOB tmpClob)
    throws Exception {
        Writer writer;

        if (tmpClob == null) {
            // allocate new temp Clob
            Connection conn = JavaStoredProcSession.instance().getConnection();
            // The temporary CLOB is session-scoped and uncached, and ownership passes to the
            // caller, as in molConvertCV.
            tmpClob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
        }
        writer = tmpClob.getCharacterOutputStream(0L);
        try {
            byte[] bytes = JFunctions.molConvertToBytes(JCartBasicSqlFunctions.clobToInputData(query), inputFormat, options, otherOptions);
            if (bytes != null) {
                writer.write(ByteArrayConverterUtil.convertToString(bytes));
            }
        } finally {
            writer.close();
        }
        return tmpClob;
    }

    /**
     * Overloaded version of molConvertCV(). Instead of a query of type String
     * oracle sends BLOB.
     *
     * @param query Molecul structure in BLOB format
     * @param inputFormat Format of the molecule (e.g. "mol", "smiles", "inchi")
     * @param options Options of the conversion
     * @param otherOptions Further conversion options
     * @param rid Rowid of the moluecule in the strucure table
     * @param idxSchema Schema of the index
     * @param idxName Name of the index
     * @param idxPartition Name of the partition
     * @param tblSchema Schema of the table
     * @param tblName Name of the table
     * @param tmpClob Temporary clob
     * @return CLOB stroing the result
     */
    public static CLOB molConvertCB(BLOB query, String inputFormat,
            String options, String otherOptions, String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, CLOB tmpClob)
    throws Exception {
        Writer writer;

        if (tmpClob == null) {
            // allocate new temp Clob
            Connection conn = JavaStoredProcSession.instance().getConnection();
            // The temporary CLOB is session-scoped and uncached, and ownership passes to the
            // caller, as in molConvertCV.
            tmpClob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
        }
        writer = tmpClob.getCharacterOutputStream(0L);
        try {
            byte[] bytes = JFunctions.molConvertToBytes(JCartBasicSqlFunctions.blobToInputData(query), inputFormat, options, otherOptions);
            if (bytes != null) {
                writer.write(ByteArrayConverterUtil.convertToString(bytes));
            }
        } finally {
            writer.close();
        }
        return tmpClob;

    }

    /**
     * General chemical reactor. This procedure applies a reaction definition to
     * a list of reactant molecules and returns the first product.
     *
     * @param reaction The reaction definition
     * @param reactant1 1st reactant
     * @param reactant2 2nd reactant
     * @param reactant3 3rd reactant
     * @param reactant4 4th reactant
     * @param options Options of the reaction
     * @param tempClob Temporary clob
     * @param oldJcReact old jcReact
     * @return clob storing the first product, or null if there is none
     */
    public static CLOB react(CLOB reaction, CLOB reactant1, CLOB reactant2, CLOB reactant3,
            CLOB reactant4, String options, CLOB tempClob,
            String oldJcReact) throws Exception {
        String[] products = JFunctions.react(
                JCartBasicSqlFunctions.clobToInputData(reaction), JCartBasicSqlFunctions.clobToInputData(reactant1), JCartBasicSqlFunctions.clobToInputData(reactant2),
                JCartBasicSqlFunctions.clobToInputData(reactant3), JCartBasicSqlFunctions.clobToInputData(reactant4), options, oldJcReact, false);
       // A null or empty product list gives null. Only the first product is returned, and any
       // others are dropped.
       if ((null != products) && (0 != products.length)) {
           return stringToTmpClob(products[0], tempClob);
       }
       else {
           return null;
       }
    }

    public static ARRAY reactArr(CLOB reaction, CLOB reactant1, CLOB reactant2,
            CLOB reactant3, CLOB reactant4, String options, CLOB tempClob)
    throws Exception {
        Object[] objArray = JFunctions.reactObjArr(
                JCartBasicSqlFunctions.clobToInputData(reaction), JCartBasicSqlFunctions.clobToInputData(reactant1), JCartBasicSqlFunctions.clobToInputData(reactant2),
                JCartBasicSqlFunctions.clobToInputData(reactant3), JCartBasicSqlFunctions.clobToInputData(reactant4), options,
                "f", Types.CLOB);

        // "CLOB_PRODUCT_ARRAY" names the SQL collection type the products are packed into, so that
        // type must exist for the session.
        return JFunctions.convertToARRAY(objArray, "CLOB_PRODUCT_ARRAY");
    }

    /**
     * <I>Undocumented.</I>  <P>
     *
     * Standardizing molecules.
     *
     * @param structure Structure to standardize
     * @param param Standardizer parameters
     * @param tmpClob Temporary clob
     * @return clob storing the standardized structure
     */
    public static CLOB standardize(CLOB structure, String param,
            CLOB tmpClob)
    throws Exception {
        String result = JFunctions.standardize(JCartBasicSqlFunctions.clobToInputData(structure), param);
        return stringToTmpClob(result, tmpClob);
    }

    /**
     * Fuse two molecules to a new molecule.
     * (while they are not bonded in any way).
     *
     * @param first_molecule The first molecule
     * @param second_molecule The second molecule
     * @param inputFormat Format of the structures
     * @param tmpClob Temporary CLOB
     * @return clob stroing the result
     */
    public static CLOB fuse(CLOB first_molecule, CLOB second_molecule, String inputFormat, CLOB tmpClob) throws Exception {
    	Writer writer;

        if (tmpClob == null) {
            // allocate new temp Clob
            Connection conn = JavaStoredProcSession.instance().getConnection();
            // The temporary CLOB is session-scoped and uncached, and ownership passes to the
            // caller, as in molConvertCV.
            tmpClob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
        }
        writer = tmpClob.getCharacterOutputStream(0L);

        try {
            byte[] bytes = JFunctions.fuseStructures(JCartBasicSqlFunctions.clobToInputData(first_molecule), JCartBasicSqlFunctions.clobToInputData(second_molecule), inputFormat);
            // When fuseStructures gives null, an empty CLOB is returned rather than null.
            if (bytes != null) {
                writer.write(ByteArrayConverterUtil.convertToString(bytes));
            }
        } finally {
            writer.close();
        }

        return tmpClob;
    }

    public static CLOB sendUserFunc(String name, String delim, CLOB params) throws Exception {
        // The whole parameter CLOB is read into one String before it is passed on, and the result
        // always goes to a new temporary CLOB.
        return stringToTmpClob(JFunctions.sendUserFunc(name, delim, JCartBasicSqlFunctions.clobToInputData(params).getAsString()), null);
    }

    public static CLOB convertForJavaScript(CLOB clob)
    throws Exception {
        // A null tempClob makes stringToTmpClob allocate a new temporary CLOB.
        return convertForJavaScript(clob, null);
    }

    public static CLOB convertForJavaScript(CLOB clob, CLOB tempClob)
    throws Exception {
        // The whole CLOB is read into one String, so its size is bounded by memory.
        String js = HTMLTools.convertForJavaScript(JCartBasicSqlFunctions.clobToInputData(clob).getAsString());
        return stringToTmpClob(js, tempClob);
    }

    public static String convertForJavaScriptToStr(CLOB clob)
    throws Exception {
        return HTMLTools.convertForJavaScript(JCartBasicSqlFunctions.clobToInputData(clob).getAsString());
    }
    /**
     * Compare two objects of type CLOB (IGNORING collation / charset)
     * @param b1 first CLOB
     * @param b2 second CLOB
     * @return int (1/0)
     * @throws Exception
     */
    public static int areEqual(CLOB b1, CLOB b2)
    throws Exception {
        // A null on either side gives 0, even when both are null.
        if (b1 == null || b2 == null) {
            return 0;
        }
        // Equal objects give 1 without reading any characters.
        if (b1.equals(b2)) {
            return 1;
        }
        Reader reader1 = b1.getCharacterStream();
        try {
            Reader reader2 = b2.getCharacterStream();
            try {
                // Both buffers get the same size, the larger of the two LOB buffer sizes, so chunk
                // boundaries line up between the two readers.
                final int bufSiz = Math.max(b1.getBufferSize(), b2.getBufferSize());
                char[] buf1 = new char[bufSiz];
                char[] buf2 = new char[bufSiz];
                while (true) {
                    int len1 = fill(reader1, buf1);
                    int len2 = fill(reader2, buf2);
                    // Each fill stops only when the buffer is full or the reader ends, so
                    // differing lengths mean one CLOB ended earlier. The two are then of different
                    // length and cannot be equal.
                    if (len1 != len2) {
                        return 0;
                    }
                    // Both readers ended in the same round after all earlier chunks matched, so
                    // the contents are equal.
                    if (len1 == -1) {
                        return 1;
                    }
                    // Only the first len1 characters are compared. The rest of each buffer may
                    // still hold data from an earlier round.
                    if (!compare(buf1, buf2, len1)) {
                        return 0;
                    }
                }
            } finally {
                reader2.close();
            }
        } finally {
            reader1.close();
        }
    }

    /**
     * Writes the structure into the CLOB column of the row with the given cd_id.
     *
     * @param tableName Name of the table
     * @param columnName Name of the CLOB column
     * @param structure Structure to write
     * @param id molecule id
     * @throws Exception
     */
    public static void insert(String tableName, String columnName, String structure, int id)
    throws Exception {
        // The table name may carry a schema prefix, so it is checked as a qualified name. The
        // column is checked as a simple name.
        assertSqlName(tableName, "qualified_sql_name");
        assertSqlName(columnName, "simple_sql_name");
        // FOR UPDATE locks the row so that its CLOB can be written in place by
        // writeStructureToClob.
        String sql = "select " + columnName + " from " + tableName + " where " +
        		"cd_id" + " = ? for update";
        PreparedStatement psSelect = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            psSelect.setInt(1, id);
            ResultSet rs = psSelect.executeQuery();
            try {
                // The row is expected to exist, and the first column of the selected row is the
                // CLOB to be overwritten.
                rs.next();
                writeStructureToClob(rs, structure);
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(psSelect);
        }
    }

    /**
     * Update a molecule in a table with any type of structure storage type.
     *
     * @param tableName Name of the table
     * @param columnName Name of the CLOB column
     * @param newStruct New structure
     * @param id molecule id
     * @return false if there is no row with the given id
     * @throws Exception
     */
    public static boolean update(String tableName, String columnName, String newStruct, int id)
    throws Exception {
        // The table name may carry a schema prefix, so it is checked as a qualified name. The
        // column is checked as a simple name.
        assertSqlName(tableName, "qualified_sql_name");
        assertSqlName(columnName, "simple_sql_name");
        // retrieving the the old Clob
        StringBuffer sqlBuffer = new StringBuffer("SELECT " + columnName + " FROM ").append(tableName);
        // The row lock from FOR UPDATE is needed before the selected CLOB can be modified.
        sqlBuffer.append(" WHERE cd_id = ? FOR UPDATE");
        PreparedStatement ps1 = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try {
            ps1.setInt(1, id);
            // execute SELECT..FOR UPDATE
            ResultSet rs = ps1.executeQuery();
            try {
                // A missing cd_id only logs a warning and returns false. No row is inserted.
                if (!rs.next()) {
                    JCartLogFunctions.trace("No such cd_id: " + id, Level.WARNING);
                    return false;
                }
                // update using the Clob
                writeStructureToClob(rs, newStruct);
                return true;
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps1);
        }
    }

    /**
     * Helper function, that writes a stucture (molecule) to the CLOB in the
     * first column of the current row.
     * @param rs result set positioned on the row
     * @param newStruct structure to write
     * @throws Exception
     */
    static void assertSqlName(String name, String assertFunction)
    throws Exception {
        // dbms_assert raises an error when the name fails the named check. The exception then
        // propagates, and the caller never builds its SQL from that name. The check function
        // itself is concatenated into the text, and the callers shown pass only the literals
        // "simple_sql_name" and "qualified_sql_name".
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(
                "SELECT sys.dbms_assert." + assertFunction + "(?) FROM dual");
        try {
            ps.setString(1, name);
            // The selected value is never read. Only the error raised by the assert matters, so
            // the result set is closed at once.
            ps.executeQuery().close();
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }

    protected static void writeStructureToClob(ResultSet rs, String newStruct)
    throws Exception {
        // The first column of the current row must be an Oracle CLOB. The caller selected it with
        // FOR UPDATE because Oracle only lets a LOB be written in place while its row is locked.
        oracle.sql.CLOB oraClob = (oracle.sql.CLOB) rs.getClob(1);
        Writer writer = oraClob.getCharacterOutputStream();
        try {
            writer.write(newStruct);
        } finally {
            writer.close();
        }
        // Writing from the start overwrites only the first newStruct.length() characters, so an
        // older, longer value would keep its tail. Truncating to the new length drops that
        // leftover text. It must come after the writer is closed, so that all buffered characters
        // are already in the CLOB.
        oraClob.truncate(newStruct.length());
    }

    /**
     * Helper function used in areEqual: reads until buf is full or the reader ends
     * @return the number of characters read, -1 if the reader has ended
     */
    private static int fill(Reader reader, char[] buf) throws IOException {
        int n = 0;
        // Reader.read may return fewer characters than asked for, so reading repeats until the
        // buffer is full or the stream ends. Both readers in areEqual are therefore cut into
        // chunks of exactly bufSiz, whatever their internal chunking. For example, with bufSiz
        // 4000 and a 9000-character CLOB, the calls return 4000, 4000, 1000 and then -1.
        for (int len; n < buf.length && (len = reader.read(buf, n, buf.length - n)) != -1; n += len) {
        }
        // -1 is returned only when nothing at all was read, so a final partial chunk is still
        // reported with its real length.
        return n == 0 ? -1 : n;
    }

    /**
     * Helper function used in areEqual
     * @param b1 first buffer
     * @param b2 second buffer
     * @param length number of characters to compare
     * @return true if the first length characters are equal
     */
    public static boolean compare(char[] b1, char[] b2, int length) {
        for (int ix = 0; ix < length; ++ix) {
            if (b1[ix] != b2[ix]) {
                return false;
            }
        }
        return true;
    }
    /**
     * wrapper on oracle.sql.CLOB.freeTemporary(clob);
     * @param clob
     */
    public static void freeTemporary(CLOB clob)
    throws Exception {
    	// Releases temporary CLOBs returned by the methods here that allocate them with a null
    	// temp argument.
    	CLOB.freeTemporary(clob);
    }

    public static int isInsertable(CLOB structure, String schemaName,
    		String tableName, String columnName)
    throws Exception {
        return JCartDml.isInsertable(JCartBasicSqlFunctions.clobToInputData(structure), schemaName, tableName, columnName);
    }

    public static CLOB readMol(String fileName,
    		String inputFormat, String options, String otherOptions)
    throws Exception {
    	String result = JFunctions.readMol(fileName, inputFormat, options, otherOptions);
    	return stringToTmpClob(result, null);
    }

    public static void writeMol(String fileName, CLOB query, String inputFormat,
    		String options, String otherOptions) throws Exception {
    	JFunctions.writeMol(fileName, JCartBasicSqlFunctions.clobToInputData(query), inputFormat, options, otherOptions);
    }

}
