/*
 * Implements the database-resident entry points for creating, dropping, truncating, altering and
 * rebuilding cartridge indexes, and for reading index statistics and error-table names. Each entry
 * point reads a comma-separated key=value option string through CxOptions and checks the options
 * against whether the indexed table is a JChem structure table. It writes or deletes index
 * metadata through a lazily created JcMetaDataFunctions object. The heavy work is handed to a
 * remote index server looked up by name in RmiDirectory. When the indexingIsAsynch admin property
 * is true, create, alter and rebuild poll the returned IndexingTask through a LongOp adapter until
 * it finishes, and then dispose of it.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.longop.LongOp;
import beldetia.jchem.cartridge.oraresident.longop.LongOpOracleParams;
import beldetia.jchem.cartridge.oraresident.longop.LongOpStatus;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JChemProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccDefaultProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Index;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MolDescriptorOpsInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Index handling
 */
public class Indexing {

    /**
     * Logger instance
     */
    private static final JCartLogger LOGGER = JCartLogger.getLogger(Indexing.class);

    /**
     * Maximal index name length for normal indices 
     */
    private static final int MAX_NORMAL_INDEX_NAME_LENGTH = 22;

    /**
     * Maximal index name length for markush indices
     */
    private static final int MAX_MARKUSH_INDEX_NAME_LENGTH = 18;

    /**
     * metadata management object
     */
    private static JcMetaDataFunctions metaData = null;
    

    /**
     * Options allowed to be used in the index creation parameter string
     */
    public static final String[] INDEX_CREATE_ALLOWED_OPTIONS = new String[]{
            "JCHEMPROPERTIESTABLE", "TABLESPACE", "STORAGE", "DEBUGLEVEL",
            "ABSOLUTESTEREO", "FP_SIZE", "FP_BIT", "PAT_LENGTH",
            "STD_CONFIG", "STD_CONF:SQL", "REGENERATETABLE",
            "BUILDTYPE", "PASSWORD", 
            "STRUCTURALFP_CONFIG", "haltOnBadFormat", "haltOnError",
            "TABLETYPE",
            "structureType".toUpperCase(),
            "AUTOCALCCT", "AUTOCALCCTWCN",
            "DUPLICATEFILTERING", "TDF",
            "EXCLUSIVEDF",
            "IDXSUBTYPE", "threadCnt", "insSessCnt", "refreshPeriod",
            "errorTableName",
            "loadCache", "tautomerEqualityMode"};

    /**
     * Options allowed to be used repeatedly in the index creation parameter string
     */
    public static final String[] INDEX_CREATE_REPEATABLE_OPTIONS = new String[]{
             "AUTOCALCCT", "AUTOCALCCTWCN"};

    /**
     * Current instance of the metadata management object
     */
    private static JcMetaDataFunctions getMetaData() {
        // The metadata object is built on the first call and reused by every later call in this
        // class. It stays bound to the stored-procedure session instance that existed when it was
        // first created.
        if (metaData == null) {
            metaData = new JcMetaDataFunctions(JavaStoredProcSession.instance());
        }
        return metaData;
    }

    /**
     * Index creation handler
     * @param idxSchema index schema name
     * @param idxName index name
     * @param idxPartition index partition name
     * @param tblSchema table schema name
     * @param tblName table name
     * @param tblPartition table partition name
     * @param colName column name
     * @param colType column type
     * @param param index creation parameters
     */
    public static String indexCreate(String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName,
                                     String tblPartition, String colName, String colType, String param) throws Exception {
        // Top-level create entry. It returns null on success. Any exception is turned into the
        // string that the top-level error handler returns, so errors reach the caller as a value,
        // not as a throw.
        try {
            // The private overload returns null for an index on a JChem structure table, because
            // that path only registers metadata and starts no server task.
            IndexingTask task = indexCreate(idxSchema, idxName, idxPartition,
                    tblSchema, tblName, tblPartition,
                    colName, colType, param, false);
            // Progress is tracked only when the index server returned a task and indexing is
            // configured as asynchronous. Otherwise the call returns as soon as createIndex has
            // returned.
            if (task != null && isIndexingAsynch()) {
                LongOpOracleParams oracleParams = new LongOpOracleParams();
                LongOp indexLongOp = getIndexLongOp(task, oracleParams);
                try {
                    // The empty loop body is intended: each call to updateStatus reports progress
                    // into the long-operation parameters, and the loop ends only when updateStatus
                    // returns true.
                    while (!LongOpStatus.updateStatus(indexLongOp, oracleParams))
                        ;
                } finally {
                    // Dispose runs in finally, so the server-side progress record for this task id
                    // is released even if polling throws.
                    indexLongOp.dispose();
                }
            }
            return null;
        } catch (Exception e) {
            // Exceptions raised while validating options or by the index server all end up here.
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
    }

    /**
     * Helper function for retrieving index creation status tracking information
     */
    private static LongOp getIndexLongOp(final IndexingTask task,
                                         final LongOpOracleParams oracleParams) {
        // Adapts an IndexingTask to the LongOp interface. The operation name and total work are
        // fixed values taken from the task. The current progress, the refresh wait and disposal
        // are fetched from the index server on each call, keyed by the task id.
        return new LongOp() {
                @Override
                public boolean waitForRefresh() throws Exception {
                    // Delegates the wait for the next progress update to the index server for this
                    // task.
                    return Indexing.getIndexServer().waitForProgressRefresh(task.taskId);
                }
                @Override
                public int getTotalWork() throws Exception {
                    // The total is fixed when the task is created and is not queried again.
                    return task.totalWork;
                }
                @Override
                public int getSofar() throws Exception {
                    // Fetched on every call, so repeated polls see the server's live count of
                    // completed work.
                    return Indexing.getIndexServer().getLongopStatusSofar(task.taskId);
                }
                @Override
                public String getTarget() throws Exception {
                    return "INDEX";
                }
                @Override
                public String getOpName() throws Exception {
                    return task.taskName;
                }
                @Override
                public long getId() throws Exception {
                    return task.taskId;
                }
                @Override
                public Connection getConnection() throws Exception {
                    // Uses the connection of the current stored-procedure session for reporting.
                    return JavaStoredProcSession.instance().getConnection();
                }
                @Override
                public void dispose() throws Exception {
                    // Releases the server-side progress tracking for this task id;
                    // getIndexLongOp's callers invoke this from a finally block.
                    Indexing.getIndexServer().disposeLongop(task.taskId);
                }
        };
    }

    /**
     * Index creation entry point
     * @param idxSchema index schema name
     * @param idxName index name
     * @param idxPartition index partition name
     * @param tblSchema table schema name
     * @param tblName table name without the schema prefix
     * @param tblPartition table partition
     * @param colName column name
     * @param colType column type
     * @param param index creation parameters
     * @param rebuild not used
     * @return index creation descriptor (used for tracking index creation progress)
     */
    private static IndexingTask indexCreate(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String tblPartition,
            String colName, String colType, String param, boolean rebuild)
            throws Exception {

        // Default properties table: the table named JChemProperties in the index schema, unless
        // JCHEMPROPERTIESTABLE overrides it.
        String jcptName = idxSchema + ".JChemProperties";
        // Only names in INDEX_CREATE_ALLOWED_OPTIONS are accepted. AUTOCALCCT and AUTOCALCCTWCN
        // are the only keys that may appear more than once.
        CxOptions jcOptions = new CxOptions(INDEX_CREATE_ALLOWED_OPTIONS,
                INDEX_CREATE_REPEATABLE_OPTIONS, param, ",", '=');
        String s = jcOptions.getStringValue("JCHEMPROPERTIESTABLE");
        if (s != null) {
            jcptName = s;
            // An unqualified override is placed in the real user's schema. For example, MYPROPS
            // becomes <realUser>.MYPROPS, while S.MYPROPS is kept as given.
            int dotPos = jcptName.indexOf('.');
            if (dotPos == -1) {
                jcptName = JavaStoredProcSession.instance().getRealUser() + "." + jcptName;
            }
        }
        
        // This flag drives the rest of the method. For JChem structure tables, most options are
        // rejected and no separate index table is built.
        boolean isJChemTable = JavaStoredProcSession.getJcMetaDataFunctions().isJChemTable(jcptName, tblSchema + '.' + tblName);

        int idxSubType = 0;
        // Only the value "fp", in any case, selects subtype 1. Any other value leaves the subtype
        // at 0.
        String idxSubTypeString = jcOptions.getStringValue("idxSubType");
        if (idxSubTypeString != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("idxSubType"
                        + "is not supported with JChem structure tables");
            }
            if (idxSubTypeString.toLowerCase().equals("fp")) {
                idxSubType = 1;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("idxSubType=" + idxSubType);
        }

        // Starts from the JChemProperties default. The ABSOLUTESTEREO check further down can
        // override it, but only for tables that are not JChem tables.
        boolean absoluteStereo = jcOptions.getBoolValue("absoluteStereo",
                                    JChemProperties.ABSOLUTE_STEREO_DEFAULT.booleanValue());
        String tablespaceName = null;
        String storageClause = null;
        // TABLESPACE and STORAGE apply only to the separate index table, so both are refused for
        // JChem tables.
        s = jcOptions.getStringValue("TABLESPACE");
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The TABLESPACE parameter"
                        + " can not be specified with JChem tables");
            }
            tablespaceName = s;
        }
        s = jcOptions.getStringValue("STORAGE");
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The STORAGE parameter"
                        + " can not be specified with JChem tables");
            }
            storageClause = s;
        }

        s = jcOptions.getStringValue("ABSOLUTESTEREO");
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The absoluteStereo parameter"
                        + " can not be specified with JChem tables");
            }
            // Re-read as a boolean, with the value found so far as the fallback.
            absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", absoluteStereo);
        }

        // -1 marks a fingerprint setting as not given. fp_size in particular decides later whether
        // any fingerprint settings are passed on at all.
        int fp_size = -1;
        int fp_bit = -1;
        int pat_length = -1;
        String structFpConfig = null;
        int debug = jcOptions.getIntValue("DEBUGLEVEL", 0);
        String sFpSize = jcOptions.getStringValue("FP_SIZE");
        String sFpBit = jcOptions.getStringValue("FP_BIT");
        String sPatLength = jcOptions.getStringValue("PAT_LENGTH");
        // FP_BIT or PAT_LENGTH requires all three settings, but FP_SIZE alone is accepted. For
        // example, FP_SIZE=16 passes, FP_BIT=2 with FP_SIZE=16 but no PAT_LENGTH throws, and
        // PAT_LENGTH alone throws.
        if ((sFpBit != null && (sFpSize == null || sPatLength == null)) || (sPatLength != null && (sFpSize == null || sFpBit == null))) {
            throw new Exception("If FP_BIT or PAT_LENGTH are specified, all three fingerprint properties should be specified.");
        }
        // Because of the check above, FP_BIT and PAT_LENGTH can only be present here together with
        // FP_SIZE. Values that are not numbers fail in Integer.parseInt with
        // NumberFormatException.
        if (sFpSize != null) {
            if (isJChemTable) {
                throw new Exception("Index is being creating on a JChem structure table. Fingerprint properties cannot be defined in the parameters string.");
            }
            fp_size = Integer.parseInt(sFpSize);
            if (sFpBit != null) {
                fp_bit = Integer.parseInt(sFpBit);
            }
            if (sPatLength != null) {
                pat_length = Integer.parseInt(sPatLength);
            }
        }

        // Resolves the standardizer configuration from the default, STD_CONFIG or STD_CONF:SQL,
        // and rejects the last two for JChem tables.
        String stdConfig = getStandardizerConfiguration(jcOptions, isJChemTable);
        s = jcOptions.getStringValue("REGENERATETABLE");
        // Only the literal true, ignoring case, asks for regeneration. Any other value is ignored,
        // and the option is refused for tables that are not JChem tables.
        if (s != null && s.equalsIgnoreCase("true")) {
            if (!isJChemTable) {
                throw new IllegalArgumentException("The option REGENERATETABLE can be specified "
                    + "only with a JChem generated table.");
            }
            // The version check is used as a probe. Only a failure whose message contains
            // "regenerate" triggers regeneration, and every other failure is rethrown.
            try {
                JFunctions.checkTableVersion(
                        JavaStoredProcSession.instance(), jcptName,
                                        tblSchema + '.' + tblName);
            } catch (Exception e) {
                if (e.getMessage().indexOf("regenerate") == -1) {
                    throw e;
                }
                // Asks the remote tunnel to process the JChem table, with operation code 2, for
                // the table and its properties table, on behalf of the current session.
                JcTableInfo jcTableInfo = new JcTableInfo();
                jcTableInfo.tableName = tblSchema + '.' + tblName;
                jcTableInfo.jcPropTableName = jcptName;
                jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
                jcTableInfo.operation = 2;
                JFunctions.getRmiTunnel().process(jcTableInfo);
            }
        }

        s = jcOptions.getStringValue("STRUCTURALFP_CONFIG");
        if (s != null) {
            if (isJChemTable) {
            throw new Exception("Index is being creating on a JChem structure table."
                + " Configuration for structural keys cannot be defined as an index parameter.");
            }
            structFpConfig = s;
        }
        // ctArray stays null when AUTOCALCCT is absent. Repeated AUTOCALCCT entries become one
        // array element each.
        String[] ctArray = null;
        List<String> ctlist = jcOptions.getValueList("AUTOCALCCT");
        if (ctlist != null) {
            if (isJChemTable) {
                failUnsupportedJcbTableParam("AUTOCALCCT");
            }
            ctArray = new String[ctlist.size()];
            ctlist.toArray(ctArray);
        }

        //autocalc_ct with const nodes
        String[] ctWcnArray = null;
        // Collects the values of the repeatable AUTOCALCCTWCN option the same way.
        List<String> ctWcnList = jcOptions.getValueList("AUTOCALCCTWCN");
        if (ctWcnList != null) {
            if (isJChemTable) {
                failUnsupportedJcbTableParam("AUTOCALCCTWCN");
            }
            ctWcnArray = new String[ctWcnList.size()];
            ctWcnList.toArray(ctWcnArray);
        }

        // The duplicate-filtering flags are rejected for JChem tables only when they are set to
        // true. An explicit false passes.
        boolean duplicateFiltering = 
                jcOptions.getBoolValue("DUPLICATEFILTERING", false);
        if (duplicateFiltering && isJChemTable) {
                failUnsupportedJcbTableParam("DUPLICATEFILTERING");
        }
        boolean exclusiveDuplicateFiltering = jcOptions.getBoolValue("EXCLUSIVEDF", false);
        if (exclusiveDuplicateFiltering && isJChemTable) {
                failUnsupportedJcbTableParam("EXCLUSIVEDF");
        }

        boolean duplicateSearchTautomer = jcOptions.getBoolValue("TDF", false);
        if (duplicateSearchTautomer && isJChemTable) {
                failUnsupportedJcbTableParam("TDF");
        }

        // Precedence for haltOnError: the default is "true", haltOnBadFormat overrides the
        // default, and haltOnError overrides both. For example, with only haltOnBadFormat=false
        // the result is "false"; with both options given, the haltOnError value wins.
        String haltOnError = "true";
        haltOnError = jcOptions.getStringValue("haltOnBadFormat", haltOnError);
        haltOnError = jcOptions.getStringValue("haltOnError", haltOnError);
        // the option may be given either as tableType or as structureType
        String tableTypeString = jcOptions.getStringValue("tableType");
        // For JChem tables, the table type is fixed when the table is created, so it cannot be
        // given here.
        if (tableTypeString != null) {
            if (isJChemTable) {
                throw new Exception("In the case of JChem structure tables, table type should be specified during table creation.");
            }
        }
        // structureType is consulted only when tableType is absent, so tableType wins when both
        // are given.
        if (tableTypeString == null) {
            tableTypeString = jcOptions.getStringValue("structureType");
            if (tableTypeString != null && isJChemTable) {
                throw new Exception("In the case of JChem structure tables, structure type should be specified during table creation.");
            }
        }

        int maxIndexNameLength;
        // A markush table type, in any case, limits index names to 18 characters; every other
        // type, or no type, allows 22. For example, a 20-character name passes for a normal table
        // but fails for a markush table.
        if (tableTypeString != null
                && tableTypeString.equalsIgnoreCase("markush")) {
             // For Markush structure tables shorter index name is required
             maxIndexNameLength = MAX_MARKUSH_INDEX_NAME_LENGTH;
        } else {
            maxIndexNameLength = MAX_NORMAL_INDEX_NAME_LENGTH;
        }

        if(idxName.length() > maxIndexNameLength) {
            // The message states the limit plus one, for example "less than 23" for normal tables.
            throw new Exception("Please, use an index name less than " + (maxIndexNameLength + 1) + " characters long."
                    + " The maximum length of JChem Cartridge index names with selected table type is currently "
                    + maxIndexNameLength + " characters.");
        }
        
        // For JChem tables the version check runs whether or not regeneration ran above, and any
        // failure propagates.
        if(isJChemTable) {
            JFunctions.checkTableVersion(
                        JavaStoredProcSession.instance(), jcptName,
                                        tblSchema + '.' + tblName);
        }
        // JChem-table branch: it only records the properties-table name and debug level in the
        // master table, registers the cache ids and then returns null. No index server task is
        // started on this path.
        if(isJChemTable) {
            getMetaData().initMetadataMaybe(idxSchema);

            registerCacheIds(JavaStoredProcSession.instance().getUserInfo(),
                             JavaStoredProcSession.instance().getJccOwner(),
                             jcptName);
            
            // The qualified index name is the key prefix for this index's master properties. The
            // .JChemProperties and .debuglevel entries are stored under it.
            String idxQName = JavaStoredProcSession.getJcMetaDataFunctions().getIdxQName(idxSchema, idxName, idxPartition);
            getMetaData().setMasterProperty(
                    idxSchema, idxQName + ".JChemProperties",
                    jcptName);
            
            getMetaData().setMasterProperty(
                    idxSchema, idxQName + ".debuglevel",
                    "" + debug);

            // The fingerprint bit count is read only to prove that the table is registered in the
            // properties table. The value itself is discarded.
            String propName = "fingerprint.numberOfBits";
            try {
                getMetaData().getJChemPropertyForIndex(
                            jcptName, tblSchema + '.' + tblName, true, propName);
                // A null task tells the public wrapper that there is no long operation to follow.
                return null;
            } catch(Exception ex) {
                ex.printStackTrace();
                // Any lookup failure is reported as a RuntimeException that names the table and
                // the properties table and includes the original message.
                String msg = tblName + " is not a valid JChem table, "
                        + "it is not registered in " + jcptName
                        + ". [" + ex.getMessage() + "]";
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error(msg);
                }
                throw new RuntimeException(msg);
            }
        }

        // The first slot is FP_SIZE times 32. For example, FP_SIZE=16 gives 512. When FP_SIZE was
        // not given, the whole array is replaced by null, so the server receives no fingerprint
        // settings at all.
        int fp_props[] = new int[]{fp_size * 32, fp_bit, pat_length};
        if (fp_size == -1) {
            fp_props = null;
        }

        // Removes what is left of any earlier index with the same name. indexDrop does nothing if
        // the schema has no master table yet.
        indexDrop(idxSchema, idxName, idxPartition, tblSchema, tblName);
        // Metadata is initialised after the drop because indexDrop removes the master table when
        // it held the last index of the schema.
        getMetaData().initMetadataMaybe(idxSchema);
            
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Meta data intialized");
        }

        // Commits the drop and the metadata changes on the session connection before the index
        // server is called.
        JavaStoredProcSession.instance().getConnection().commit();

        // This combination check runs only after the drop and commit above have taken effect.
        if (idxSubType == 1 && tableTypeString != null) {
            throw new IllegalArgumentException("idxSubType"
                + " cannot be specified with neither the tableType nor the structureType option.");
        }

        SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        
        // 0 is passed when a count is not given. refreshPeriod defaults to 1000 in whatever unit
        // the server uses.
        int threadCount = jcOptions.getIntValue("threadCnt", 0);
        int insertSessionCount = jcOptions.getIntValue("insSessCnt", 0);

        int refreshPeriod = jcOptions.getIntValue("refreshPeriod", 1000);

        // Maps the SQL column type name to the numeric code held by the index descriptor.
        int structureColumnType = JccIndexDescriptor.getColumnTypeByName(colType);

        String errorTableName = jcOptions.getStringValue("errorTableName");
        boolean loadCache = jcOptions.getBoolValue("loadCache", false);
        String tautomerEqualityMode = jcOptions.getStringValue("tautomerEqualityMode");
        // Bundles every resolved option, the session and the optional user-assigned operation id
        // into one request for the index server.
        IndexCreateInfo info = new IndexCreateInfo(
                        tblSchema, tblName, idxSchema, idxName,
                        idxPartition, null, idxSubType, jcptName, sessionInfo,
                        JFunctions.getUserAssignedOpId(jcOptions),
                        threadCount, colName, duplicateFiltering,
                        exclusiveDuplicateFiltering, duplicateSearchTautomer,
                        insertSessionCount, tablespaceName, stdConfig,
                        fp_props, tblPartition, structFpConfig, absoluteStereo,
                        storageClause, haltOnError, tableTypeString,
                        ctArray, ctWcnArray, refreshPeriod,
                        structureColumnType, errorTableName, loadCache, tautomerEqualityMode);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("About to call getIndexServer().createIndex(info) with " + info);
        }
        // The returned task is what the public wrapper polls for progress.
        IndexingTask task = getIndexServer().createIndex(info);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Call getIndexServer().createIndex(info) returned");
        }
        return task;
    }

    /**
     * Always throws. Callers use it as a statement, so the code after such a call is not reached
     * for JChem tables.
     */
    private static void failUnsupportedJcbTableParam(String param) {
        throw new IllegalArgumentException(param + " not supported for JCB tables");
    }

    /**
     * Looks up the admin server by name on each call and passes it the user, the cartridge owner
     * and the properties table.
     */
    private static void registerCacheIds(UserInfo userInfo, String jccOwner,
                                  String jchemPropertiesTableName) throws Exception {
        Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
        admin.registerCacheIds(userInfo, jccOwner, jchemPropertiesTableName);
    }

    /**
     * Helper function clearing up the metadata information
     */
    private static void cleanUpMetadata(String idxSchema) throws Exception {
        // Drops the master index table of the schema first. If that table is already gone
        // (ORA-00942), the method returns at once and does not try the second drop.
        String stmt = "DROP TABLE " + getMetaData().getMasterIdxTableName(idxSchema);
        try {
            getMetaData().execDDLStatement(stmt);
        } catch (SQLException sqlE) {
            // a missing table (ORA-00942) is not an error
            if (sqlE.getErrorCode() == 942) return;
            // Every other SQL error from the first drop aborts the cleanup.
            throw sqlE;
        }
        try {
            // Then drops the jc_idx_udop table of the same schema, again treating a missing table
            // as success.
            stmt = "drop table " + idxSchema + ".jc_idx_udop";
            getMetaData().execDDLStatement(stmt);
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode() != 942) throw sqlE;
        }
    }

    /**
     * Drops the update log table
     */
    public static void dropUpdateLogTable(String logTableName) throws Exception {
        // After dropping the table, JCartDml is told to remove its record of this log table.
        dropUpdateLogTable(getMetaData(), logTableName);
        JCartDml.removeLog(logTableName);
    }

    /**
     * Drops the update log table
     */
    public static void dropUpdateLogTable(JcMetaDataFunctions metaData, String logTableName) throws Exception {
        // A missing table (ORA-00942) is ignored, so repeated drops of the same log table do not
        // fail.
        String sql = "DROP TABLE " + logTableName;
        try {
            metaData.execDDLStatement(sql);
        } catch (SQLException sqle) {
            if(sqle.getErrorCode() == 942) { // table does not exist
            } else {
                throw sqle;
            }
        }
    }

    /**
     * Creates the update log sequence for an index
     */
    public static void createUpdateLogSequence(String idxTableQName) throws Exception {
        // Creation is delegated to IndexingSqlFunctions using this class's metadata object.
        IndexingSqlFunctions.createUpdateLogSequence(getMetaData(), idxTableQName);
    }

    /**
     * Drops the update log sequence
     */
    static void dropUpdateLogSequence(String logTableSeqName) throws Exception {
        // A missing sequence (ORA-02289) is ignored, so this drop can be repeated safely.
        String sql = "DROP SEQUENCE " + logTableSeqName;
        try {
            getMetaData().execDDLStatement(sql);
        } catch (SQLException sqle) {
            if(sqle.getErrorCode() == 2289) { // sequence does not exist
            } else {
                throw sqle;
            }
        }
    }

    /**
     * Exchanging partition - unsupported
     */
    public static int exchangePartitions(String localIdxSchema, String localIdxName, String localIdxPartition,
                                     String globalIdxSchema, String globalIdxName) throws Exception {
        // Always throws, whatever arguments are given.
        throw new UnsupportedOperationException("ALTER TABLE EXCHANGE PARTITION is not supported with the INCLUDING INDEXES CLAUSE");
    }


    /**
     * Index drop
     */
    public static int indexDrop(String idxSchema, String idxName, String idxPartition,
                                  String tblSchema, String tblName) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Dropping index:"
                    + " idxSchema=" + idxSchema
                    + ", idxName=" + idxName
                    + ", idxPartition=" + idxPartition
                    + ", tblSchema=" +tblSchema
                    + ", tblName=" +tblName);
        }
        // One statement variable is reused for each DML step below, and each step closes it in its
        // own finally block.
        PreparedStatement ps = null;
        // first remove index caches through indexserver
        // second drop the tables that hold the index data
        // third remove the appropriate rows in the property and MASTER tables
        
        String stmt;

        // Without a master table the schema holds no index metadata, so the method returns 0 at
        // once.
        String masterTable = getMetaData().getMasterIdxTableName(idxSchema);
        if (!getMetaData().tableExists(masterTable)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("No index table name found in the JC_IDX_PROPERTY table, cleanup was unsuccessful.");
            }
            return 0;
        }
        
        // A null table name means the index has no separate index table; it is an index over a
        // JChem table, and that table's own name is used below.
        String idxTableQName = JavaStoredProcSession.getJcMetaDataFunctions().
                getIdxTableQName(idxSchema, idxName, idxPartition);

        boolean isJChemTable = false;
        if (idxTableQName == null) {
            isJChemTable = true;
            idxTableQName = tblSchema + '.' + tblName;
        }
            
        // try to find the name of the jchemproperties table
        String jcptName = null;
        try {
            // A failure here is printed and rethrown, so the drop stops before anything has been
            // deleted.
            jcptName = getMetaData().getPropertyTableName(idxSchema, idxName, idxPartition);
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
            
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("indexDrop: jcptName=" + jcptName);
        }
        JccIndexDescriptor idxDesc = null;
        // Molecular descriptors are deleted only when a properties table is known. Any failure of
        // that server call is logged at debug level and the drop continues.
        if (jcptName != null) {
            idxDesc = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
            SessionInfo uInfo =  JavaStoredProcSession.instance().getSessionInfo();
            try {
                TableOpInfo info = new TableOpInfo(idxDesc, uInfo, null, 0);
                getIndexServer().deleteAllMolDesc(info);
            }catch (Exception e){
                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug(JCartLogger.stackTrace(e));
                }
                // nothing has to be done in this case.
            }
        }
        
        
        // Only indexes on tables that are not JChem tables own separate objects: the index table,
        // its error table, the _SQ sequence and the update log table and sequence. Each drop
        // treats the object as optional.
        if(!isJChemTable) {
            try {
                getMetaData().execDDLStatement("DROP TABLE " + idxTableQName + " CASCADE CONSTRAINTS");
                LOGGER.warning("Index table " + idxTableQName + " has been dropped.");
            } catch (SQLException sqle) {
                if(sqle.getErrorCode() == 942) { // table does not exist
                } else {
                    throw sqle;
                }
            }
            try {
                getMetaData().execDDLStatement("DROP TABLE "
                        + IndexingInfo.getDefaultIdxErrorTableName(JavaStoredProcSession.instance(),
                            idxSchema, idxName, idxPartition) + " CASCADE CONSTRAINTS");
                LOGGER.warning("Error table " + idxTableQName + " has been dropped.");
            } catch (SQLException sqle) {
                if(sqle.getErrorCode() == 942) { // table does not exist
                } else {
                    throw sqle;
                }
            }
            try {
                // The sequence name is the index table name with _SQ appended; a missing sequence
                // (ORA-02289) is ignored.
                getMetaData().execDDLStatement("DROP SEQUENCE " + idxTableQName + "_SQ");
            } catch (SQLException sqle) {
                if(sqle.getErrorCode() == 2289) { // sequence does not exist
                } else {
                    throw sqle;
                }
            }
            // The log names come from the descriptor when it was loaded. Otherwise they are
            // derived from the index table name by IndexingSqlFunctions.
            if(idxDesc == null) {
                dropUpdateLogTable(IndexingSqlFunctions.generateUpdateLogTableName(idxTableQName));
                dropUpdateLogSequence(IndexingSqlFunctions.generateUpdateLogSeqName(idxTableQName));
            } else {
                dropUpdateLogTable(idxDesc.getUpdateLogTableName());
                dropUpdateLogSequence(idxDesc.getUpdateLogSeqName());
            }
        }

        // Removes this index's rows from the properties table. Property names that contain
        // idxtable.<QNAME>. anywhere, or that start with update.<QNAME>., are deleted, where QNAME
        // is the upper-cased index table name.
        if (jcptName != null && ! isJChemTable) {
              // deleting all index related entries from the property table
              stmt = "DELETE " + jcptName + " WHERE prop_name LIKE ? OR prop_name LIKE ?";
              ps = JavaStoredProcSession.instance().prepareStatement(stmt);
              try {
                  ps.setString(1, "%idxtable." + idxTableQName.toUpperCase() + ".%");
                  ps.setString(2, "update." + idxTableQName.toUpperCase() + ".%");
                  ps.execute();
              } catch (Exception e) {
                  e.printStackTrace();
                  throw e;
              } finally {
                  JavaStoredProcSession.instance().close(ps);
                  ps = null;
              }
        }
        
        // Master rows are matched only by the prefix made from the upper-cased schema and index
        // name. For example, schema s and index ix give the pattern S.IX.%.
        stmt = "DELETE " + masterTable +
                    " WHERE prop_name LIKE ?";
        String propNameLike = (idxSchema + '.' + idxName).toUpperCase() + ".%";
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            ps.setString(1, propNameLike);
            ps.execute();
        } finally {
            JavaStoredProcSession.instance().close(ps);
            ps = null;
        }
        // If no master rows remain after the delete, the whole schema-level metadata is removed
        // through cleanUpMetadata.
        stmt = "SELECT count(*) FROM " + masterTable;
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            ResultSet rset = ps.executeQuery();
            try {
                // count(*) always returns exactly one row, so next() is not checked.
                rset.next();
                if (rset.getInt(1) == 0) {
                    cleanUpMetadata(idxSchema);
                }
            } finally {
                rset.close();
            }
        } catch (Exception ex){
            ex.printStackTrace();
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Error while dropping index");
            }
            throw ex;
        } finally {
            JavaStoredProcSession.instance().close(ps);
            ps = null;
        }
        // Returns 0 on every path that completes without an exception.
        return 0;
    }
    
    
    /**
     * Truncate index and remove all entries from the dependent tables
     */
    public static int indexTruncate(String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        // An index over a JChem table has no separate index data, so truncation returns 0 without
        // contacting the server.
        DbSession dbSession = JavaStoredProcSession.getCurrent();
        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(dbSession, idxSchema, idxName, idxPartition);
        if (idxDesc.isJChemTable()) {
            return 0;
        }

        // The request carries the index descriptor and session, and has no user-assigned operation
        // id or error handling mode.
        IndexingInfo ii =
            new IndexingInfo(idxDesc, dbSession.getSessionInfo(), null, 1, null,
                    1, null);
        getIndexServer().truncateIndex(ii);
        return 0;
    }

    /**
     * Obtains current indexserver instance
     */
    private static Index getIndexServer() throws Exception {
        // Looked up by name on every call; this class keeps no reference to the server.
        return (Index) RmiDirectory.instance().getServer("IndexServer");
    }


    /**
     * Index alter routine.
     */
    public static int indexAlter(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String tblPartition,
            String colName, String colType, String params,
            int alterOption)
            throws Exception {
        // Passes every argument unchanged to indexAlterUc.
        return indexAlterUc(idxSchema, idxName, idxPartition,
                            tblSchema, tblName, tblPartition,
                            colName, colType, params,
                            alterOption);
    }

    /**
     * Index alter user code. Prepares ground for delegation to the
     * specific index alter procedures
     */
    private static int indexAlterUc(
                String idxSchema, String idxName, String idxPartition,
                String tblSchema, String tblName, String tblPartition,
                String colName, String colType, String params,
                int alterOption)
            throws Exception {
        // Dispatch by alter option: 0 changes index parameters, 1 returns -1 and does nothing, and
        // 2 rebuilds the index. Option 5 and any other value throw IllegalArgumentException.
        switch(alterOption) {
            case 0:
                // Allowed keys for a parameter change. Only the four add and delete options for
                // automatically calculated columns may repeat.
                String[] allowedOptions = {"resumeIndexUpdate",
                    "addAutoCalcCt", "delAutoCalcCt",
                    "addAutoCalcCtWcn", "delAutoCalcCtWcn",
                    "addMd", "delMd",
                    "addMdConf", "delMdConf", "addDfltMdConf",
                    "haltOnError", "errorTableName", "threadCnt", "insSessCnt"};
                String[] repeatableOptions = {
                    "addAutoCalcCt", "delAutoCalcCt",
                    "addAutoCalcCtWcn", "delAutoCalcCtWcn"};

                CxOptions jcOptions =
                    new CxOptions(allowedOptions, repeatableOptions, params, ",", '=');

                // Whether the table is a JChem table comes from the stored index descriptor here,
                // not from the properties table.
                JccIndexDescriptor idesc =
                    JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);

                boolean isJChemTable = idesc.isJChemTable();

                SessionInfo sessionInfo =
                        JavaStoredProcSession.instance().getSessionInfo();

                int threadCount = jcOptions.getIntValue("threadCnt", 0);
                int insertSessionCount = jcOptions.getIntValue("insSessCnt", 0);

                String[] addCts = null;
                String[] delCts = null;
                String[] addCtsWcn = null;
                String[] delCtsWcn = null;

                // Each add or delete list is rejected for JChem tables. An empty list leaves its
                // array null, so the server receives null rather than an empty array.
                List<String> addCtList = jcOptions.getValueList("addAutoCalcCt");
                if (addCtList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("addAutoCalcCt");
                    }
                    if (addCtList.size() > 0) {
                        addCts = new String[addCtList.size()];
                        addCtList.toArray(addCts);
                    }
                }

                List<String> delCtList = jcOptions.getValueList("delAutoCalcCt");
                if (delCtList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("delAutoCalcCt");
                    }
                    if (delCtList.size() > 0) {
                        delCts = new String[delCtList.size()];
                        delCtList.toArray(delCts);
                    }
                }

                List<String> addCtWcnList = jcOptions.getValueList("addAutoCalcCtWcn");
                if (addCtWcnList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("addAutoCalcCtWcn");
                    }
                    if (addCtWcnList.size() > 0) {
                        addCtsWcn = new String[addCtWcnList.size()];
                        addCtWcnList.toArray(addCtsWcn);
                    }
                }

                List<String> delCtWcnList = jcOptions.getValueList("delAutoCalcCtWcn");
                if (delCtWcnList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("delAutoCalcCtWcn");
                    }
                    if (delCtWcnList.size() > 0) {
                        delCtsWcn = new String[delCtWcnList.size()];
                        delCtWcnList.toArray(delCtsWcn);
                    }
                }

                // A null error table name or error handling mode means the option was not given in
                // this call.
                String errorTableName = jcOptions.getStringValue("errorTableName");

                String errorHandlingMode = jcOptions.getStringValue("haltOnError");

                // indexAlterMD throws for JChem tables. So, for a JChem table, any option-0 alter
                // fails at this point even if no descriptor option was given.
                MolDescriptorOpsInfo mdOps = indexAlterMD(
                            idesc, params, alterOption, idesc.getJcptName(),
                            idesc.isJChemTable(), jcOptions);
                AlterIndexInfo aii =
                        new AlterIndexInfo(idesc, sessionInfo,
                            JFunctions.getUserAssignedOpId(jcOptions),
                            threadCount,
                            errorHandlingMode, insertSessionCount,
                            delCts, addCts, delCtsWcn, addCtsWcn, mdOps, errorTableName);
                // Unlike create and rebuild, the task is not checked for null before the progress
                // loop.
                IndexingTask task = getIndexServer().alterIndex(aii);
                if (isIndexingAsynch()) {
                    LongOpOracleParams oracleParams = new LongOpOracleParams();
                    LongOp indexLongOp = getIndexLongOp(task, oracleParams);
                    try {
                        while (!LongOpStatus.updateStatus(indexLongOp, oracleParams))
                            ;
                    } finally {
                        indexLongOp.dispose();
                    }
                }

                // After the change, the update log is truncated and the update counter of the
                // index table is incremented.
                truncateUpdateLogTable(aii);
                JFunctions.incrementUpdateCounter(idesc.getIdxTableQName(),
                                                  idesc.getJcptName(), false);
                return 0;
            case 1:
                return -1;
            case 2:
                // The table partition is not passed on; rebuild works from the stored index
                // descriptor.
                return indexRebuild(idxSchema, idxName, idxPartition,
                                tblSchema, tblName, colName, colType,
                                params);
            case 5:
                throw new IllegalArgumentException("Illegal option for ALTER INDEX: AlterIndexUpdBlockRefs");
            default:
                throw new IllegalArgumentException("Illegal option for ALTER INDEX: " + alterOption);
        }
    }

    /**
     * Truncates the update log table for the given index through the index server.
     */
    private static void truncateUpdateLogTable(IndexingInfo ii) throws Exception {
        // Makes the same name lookup as getIndexServer and forwards the truncate request.
        Index index = (Index) RmiDirectory.instance().getServer("IndexServer");
        index.truncateUpdateLogTable(ii);
    }


    /**
     * Collects the molecular-descriptor commands in a fixed order: addDfltMdConf, addMd, delMd,
     * addMdConf, delMdConf. Each key is read once with its upper-cased name, and only keys that
     * are present are added.
     */
    private static MolDescriptorOpsInfo indexAlterMD(
            JccIndexDescriptor idxDesc, String params,
            int alterOption, String jc_name, boolean isJChemTable, CxOptions jcOptions) 
            throws Exception {
        // Descriptor management for JChem tables is refused before any option is read.
        if(isJChemTable) {
            throw new UnsupportedOperationException("Molecular Descriptor administriation"
                    + " is currently not supported through this interface.");
        }
        MolDescriptorOpsInfo info = new MolDescriptorOpsInfo();
        String s = jcOptions.getStringValue("addDfltMdConf".toUpperCase());
        if (s != null) {
             info.addMdManagementData(new MdManagementInfo("addDfltMdConf", s));
        }

        s = jcOptions.getStringValue("addMd".toUpperCase());
        if (s != null) {
             info.addMdManagementData(new MdManagementInfo("addMd", s));
        }
        s = jcOptions.getStringValue("delMd".toUpperCase());
        if (s != null) {
             info.addMdManagementData(new MdManagementInfo("delMd", s));
        }

        s = jcOptions.getStringValue("addMdConf".toUpperCase());
        if (s != null) {
             info.addMdManagementData(new MdManagementInfo("addMdConf", s));
        }
        s = jcOptions.getStringValue("delMdConf".toUpperCase());
        if (s != null) {
             info.addMdManagementData(new MdManagementInfo("delMdConf", s));
        }

        return info;
    }


    /**
     * Rebuilds the index
     */
    private static int indexRebuild(String idxSchema, String idxName, String idxPartition,
                                    String tblSchema, String tblName, String colName, String colType,
                                    String param) throws Exception {
        // The debug line compares the connection user with the real session user.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("User name: "
                    + JavaStoredProcSession.instance().getConnection().
                            getMetaData().getUserName()
                    + ", real user: " + JavaStoredProcSession.instance().
                            getRealUser());
        }
        // Rebuild works only for indexes with their own index table, so JChem tables are rejected
        // before anything else happens.
        JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);

        if(idxDescriptor.isJChemTable()) {
            throw new IllegalArgumentException("ALTER INDEX REBUILD is not supported for JChem structure tables.");
        }

        // Cache ids are registered with the admin server before the rebuild request is sent.
        registerCacheIds(JavaStoredProcSession.instance().getUserInfo(),
                         JavaStoredProcSession.instance().getJccOwner(),
                         idxDescriptor.getJcptName());

        boolean upgradeOnly = false;
        boolean skipAutoCalcCt = false;
        boolean skipRecalc = false;
        String tablespaceName = null;
        String storageClause = null;

        String[] allowedOptions = {
            "UPGRADEONLY", "SKIPAUTOCALCCT", "SKIPRECALC", "TABLESPACE", "STORAGE",
            "ABSOLUTESTEREO", "STD_CONFIG", "STD_CONF:SQL", "threadCnt", "insSessCnt",
            "haltOnBadFormat", "haltOnError", "usrOpId",
            "refreshPeriod", "errorTableName",
            "loadCache"
        };

        // This constructor receives no list of repeatable options.
        CxOptions jcOptions = new CxOptions(allowedOptions, param, ",", '=');
        // Only the value y, in any case, turns a flag on. Values such as yes or true leave it off.
        String s = jcOptions.getStringValue("UPGRADEONLY");
        if (s != null) {
            upgradeOnly = s.toLowerCase().equals("y");
        }
        s = jcOptions.getStringValue("SKIPAUTOCALCCT");
        if (s != null) {
            skipAutoCalcCt = s.toLowerCase().equals("y");
        }

        s = jcOptions.getStringValue("SKIPRECALC");
        if (s != null) {
            skipRecalc = s.toLowerCase().equals("y");
        }

        // Because JChem tables were rejected above, STD_CONFIG and STD_CONF:SQL are always
        // accepted here.
        String stdConfig = getStandardizerConfiguration(jcOptions, 
                                idxDescriptor.isJChemTable());
        // With upgradeOnly, a fingerprint-subtype index is skipped and 0 is returned. For an index
        // whose compatibility is 0 or higher, a trace message is written, and compatibility
        // exactly 0 also turns on skipRecalc. For example, compatibility 0 rebuilds without
        // recalculation, 1 logs and rebuilds fully, and -1 rebuilds fully without a message.
        if (upgradeOnly) {
            if (idxDescriptor.getIdxSubType() == 1) {
                String skipMessage = "Index "
                    + idxDescriptor.getIndexSchemaName().toUpperCase()
                    + "." + idxDescriptor.getIndexName().toUpperCase()
                    + " is of fingerprint subtype is not going to be rebuilt";
                JCartLogFunctions.trace(skipMessage);
                // do not throw, just return
                return 0;
            }
            if (idxDescriptor.getIdxCompatibility() >= 0) {
                String skipMessage = new StringBuilder().
                                    append("Index ").
                                    append(idxDescriptor.getIndexSchemaName().toUpperCase()).
                                    append(".").
                                    append(idxDescriptor.getIndexName().
                                    toUpperCase()).
                                    append(" is not going to be recalculated ").
                                    append("as the parameter 'upgradeOnly=y' has been specified ").
                                    append("and this index is not older than the current version.").
                                    toString();
                JCartLogFunctions.trace(skipMessage);
                if (idxDescriptor.getIdxCompatibility() == 0) {
                    skipRecalc = true;
                }
            }
        }

        // Skipping recalculation requires compatibility exactly 0. An explicit SKIPRECALC=y on any
        // other index is an error.
        if (skipRecalc && idxDescriptor.getIdxCompatibility() != 0) {
            throw new IllegalArgumentException(
                    "Cannot skip index data recalculation due to differing table versions");
        }

        s = jcOptions.getStringValue("TABLESPACE");
        if (s != null) {
            tablespaceName = s;
        }
        s = jcOptions.getStringValue("STORAGE");
        if (s != null) {
            storageClause = s;
        }

        SessionInfo sessionInfo =
                JavaStoredProcSession.instance().getSessionInfo();

        int threadCount = jcOptions.getIntValue("threadCnt", 0);
        int insertSessionCount = jcOptions.getIntValue("insSessCnt", 0);

        // Error handling falls back step by step: the descriptor's stored mode, else the mode
        // converted from the older setting, then the haltOnBadFormat and haltOnError options, the
        // last one winning.
        String haltOnError = idxDescriptor.getIndexErrorHandlingMode();
        String obsoleteHaltOnError = idxDescriptor.getObsoleteErrorHandlingMode();
        if (haltOnError == null) {
            haltOnError = IndexingErrorHandlingOptions.userOption2IndexingOperationBehaviour(obsoleteHaltOnError);
        }
        haltOnError = jcOptions.getStringValue("haltOnBadFormat", haltOnError);
        haltOnError = jcOptions.getStringValue("haltOnError", haltOnError);

        // The stored error table name is used unless the option replaces it.
        String errorTableName = idxDescriptor.getErrorTableName();
        errorTableName = jcOptions.getStringValue("errorTableName", errorTableName);
        boolean loadCache = jcOptions.getBoolValue("loadCache", false);

        IndexRebuildInfo indexRebuildInfo = new IndexRebuildInfo(
                idxDescriptor, sessionInfo, 
                JFunctions.getUserAssignedOpId(jcOptions), threadCount,
                haltOnError,
                insertSessionCount, tablespaceName, storageClause,
                stdConfig, skipRecalc, skipAutoCalcCt,
                errorTableName, loadCache);
        IndexingTask task = getIndexServer().rebuildIndex(
                indexRebuildInfo);
        // Polls the task to completion in the same way as indexCreate when indexing is
        // asynchronous.
        if (task != null && isIndexingAsynch()) {
                LongOpOracleParams oracleParams = new LongOpOracleParams();
                LongOp indexLongOp = getIndexLongOp(task, oracleParams);
                try {
                    while (!LongOpStatus.updateStatus(indexLongOp, oracleParams))
                        ;
                } finally {
                    indexLongOp.dispose();
                }
        }


        // The absoluteStereo property is written only after the rebuild call has returned, and
        // only if the option was given.
        s = jcOptions.getStringValue("ABSOLUTESTEREO");
        if (s != null) {
            boolean absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", false);
            getMetaData().setJChemPropertyForIndex(idxDescriptor.getJcptName(),
              idxDescriptor.getIdxTableQName(), false, "absoluteStereo",
              String.valueOf(absoluteStereo));
        }

        // The indexErrorHandling property is rewritten only when the resolved mode differs from
        // the one stored in the descriptor.
        if (haltOnError != null && !haltOnError.equals(idxDescriptor.getIndexErrorHandlingMode())) {
            getMetaData().setJChemPropertyForIndex(idxDescriptor.getJcptName(),
               idxDescriptor.getIdxTableQName(), false, "indexErrorHandling",
               haltOnError);
        }

        // truncate log table, because the index has been recreated
        IndexingInfo ii =
            new IndexingInfo(
                   idxDescriptor, JavaStoredProcSession.instance().getSessionInfo(),
                   JFunctions.getUserAssignedOpId(jcOptions),
                   1,
                   haltOnError, 1,
                   errorTableName);
        // The truncation is followed by the increment of the update counter, as in the option-0
        // alter path.
        truncateUpdateLogTable(ii);
        JFunctions.incrementUpdateCounter(idxDescriptor.getIdxTableQName(),
                                          idxDescriptor.getJcptName(), false);
        return 0;
        
    }

    /**
     * Returns whether indexing is asynchronous.
     */
    public static boolean isIndexingAsynch() throws Exception {
        // The Boolean constructor yields true only for the text true in any case. A missing
        // property (null) or any other text yields false.
        return new Boolean(AdminProperties.getProperty("beldetia.jchem." +
                               "cartridge.indexingIsAsynch")).
                   booleanValue();
    }


    /**
     * Obtains standardizer configuration
     */
    private static String getStandardizerConfiguration(CxOptions jcOptions, boolean isJChemTable) throws Exception {
        // Precedence: the cartridge default, then STD_CONFIG, then STD_CONF:SQL. The SQL variant
        // is applied last, so it wins when both options are given.
        String stdConfig = JccDefaultProperties.getInstance(
                JavaStoredProcSession.instance()).getStandardizerConfig();
        ResultSet rs;
        String s = jcOptions.getStringValue("STD_CONFIG");
        if (s != null) {
            // Both standardizer options are refused for JChem tables; the STD_CONF:SQL check below
            // reports the same STD_CONFIG message.
            if (isJChemTable) {
                throw new IllegalArgumentException("The parameter "
                    + "STD_CONFIG cannot be used "
                    + " for tables that have been generated by JChem.");
            }
            stdConfig = s;
        }
        s = jcOptions.getStringValue("STD_CONF:SQL");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("STD_CONF:SQL: " + s);
        }
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The parameter "
                    + "STD_CONFIG cannot be used "
                    + " for tables that have been generated by JChem.");
            }
            PreparedStatement pstmt =
                JavaStoredProcSession.getCurrent().prepareStatement("SELECT * FROM (" + s + ")");
            try {
                rs = pstmt.executeQuery();
                try {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("STD_CONF:SQL returned no results");
                    }
                    stdConfig = JCartBasicSqlFunctions.readInputData(rs, 1).getAsString();
                } finally {
                    rs.close();
                }
            } catch (SQLException sqlException) {
                // The failing query text is logged before the SQL error is rethrown.
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Failing sql: " + s);
                }
                throw sqlException;
            } finally {
                // The statement is closed whether the query succeeds or fails.
                JavaStoredProcSession.getCurrent().close(pstmt);
            }
        }
        return stdConfig;
    }

    public static String getIndexStatistics(String idxSchema, String idxName, String idxPartition)
            throws Exception {
        // Without a user-assigned operation id, null is passed on.
        return getIndexStatistics(idxSchema, idxName, idxPartition, null);
    }

    public static String getIndexStatistics(String idxSchema, String idxName, String idxPartition, String userAssignedId)
                throws Exception {
        // The statistics text is produced by the index server for the loaded descriptor and the
        // current session.
        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
        SessionInfo sessionInfo =  JavaStoredProcSession.instance().getSessionInfo();
        FetchIndexStats info = new FetchIndexStats(idxDesc, sessionInfo, userAssignedId);
        return getIndexServer().fetchIndexStats(info);
    }


    public static int getIdxSubType(CxOptions cxOptions) {

        // Same rule as in indexCreate: missing options or a missing value give 0, and only "fp" in
        // any case gives 1.
        if (cxOptions == null) {
            return 0;
        }

        String idxSubTypeString = cxOptions.getStringValue("idxSubType");
        if (idxSubTypeString == null) {
            return 0;
        }

        if (idxSubTypeString.equalsIgnoreCase("fp")) {
            return 1;
        }

        return 0;
    }

    public static String getErrorTableName(String idxSchema, String idxName, String idxPartition)
            throws Exception {
        // A missing index yields null instead of an error. Any other failure while loading the
        // descriptor propagates.
        try {
            JccIndexDescriptor desc = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
            return desc.getErrorTableName();
        } catch (NoSuchJccIndexException e) {
            return null;
        }
    }
}
