/*
 * Provides Java stored procedures that SQL calls for searches, evaluation, reactions, conversion
 * and administration. Many methods turn SQL arguments (index names, option strings, rowids) into
 * transfer objects, forward them to an RMI server found by name through RmiDirectory, and convert
 * the reply to Oracle ARRAY, STRUCT or temporary LOB values. Scans follow a call order: indexScan
 * stores a JccResultSet under its scanId, getRowidsArray, getRowidsResultSet and nrRemainingRowids
 * read it, and closeScanResultSet removes it. Static fields hold JVM-wide state: cached table
 * version, struct descriptors, pending ispectview lookups and search profile. With
 * haltOnError:false, some methods send failures to the remote ErrorCache and return null.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.nonidxscan.IdxBasedTarget;
import beldetia.jchem.cartridge.oraresident.nonidxscan.NonIdxScanOperation;
import beldetia.jchem.cartridge.oraresident.nonidxscan.NonIdxScanOperationFactory;
import beldetia.jchem.cartridge.oraresident.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.JccResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.NullResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.RowidArrayJccResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.SearchExInfoSupport;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.oraresident.util.FileUtil;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JChemProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccDefaultProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JCartProfiler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JcReact;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JccSecurityException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.KilledTaskException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Miscellanious;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.RmiTunnel;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.UserDefFunc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.ExUserInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.math.BigDecimal;
import java.rmi.NoSuchObjectException;
import java.rmi.ServerException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Every member is static, so the fields below are shared by all calls that run in the same JVM,
 * and repeated calls see each other's cached values.
 */
public class JFunctions {


    /**
     * Debug output throughout is guarded by isDebugEnabled, so the long concatenated messages are
     * only built when debug logging is switched on.
     */
    public static JCartLogger logger = JCartLogger.getLogger(JFunctions.class);
    /**
     * Option key that indexScanUc looks for in the option string; when present the scan records
     * index metadata under an id instead of searching.
     */
    private static final String ISPECTVIEW_OPTION = "ispectview";
    /**
     * Source of ids for getIdxSchemaIdxNameIdxColFromView; the post-increment there means the
     * first lookup uses id 0 and each later lookup a new value.
     */
    private static int lastIspectViewId = 0;
    /**
     * Holds {idxSchema, idxName, colName, colType} per ispectview id; indexScanUc puts the entry
     * during the view query and getIdxSchemaIdxNameIdxColFromView removes it right after, so
     * entries live only for one lookup.
     */
    private static final Map<Integer,String[]> ispectViewIdxSnc = new HashMap<Integer,String[]>();
    /**
     * Non-null only between startSearchProfiling and stopSearchProfiling; isProfiling tests it and
     * every SearchInfo built here carries it to the server.
     */
    public static Long profileId;
    /**
     * Timing record for the active profile; sendSearchInfo writes its sentFromOracle and
     * receivedByOracle fields, and stopSearchProfiling hands it to the profiler.
     */
    public static OraSearchProfile searchProfile;


    public static final String NULL_VALUE = "{JCHEMCARTRIDGE_NULL}";
    public static final String EMPTY_STRING = "";


    public static final String CTRL_STRUCTURE_END = "{STRUCTURE_END}";
    public static final int CTRL_STRUCTURE_END_LENGTH = CTRL_STRUCTURE_END.length();
    public static final String CTRL_FORMULA_END = "{FORMULA_END}";
    public static final int CTRL_FORMULA_END_LENGTH = CTRL_FORMULA_END.length();
    public static final String CTRL_MOLWEIGHT_END = "{MOLWEIGHT_END}";
    public static final int CTRL_MOLWEIGHT_END_LENGTH = CTRL_MOLWEIGHT_END.length();
    public static final String ON_ERROR_KEY = "onError";


    public static final String MISC_RECORD_STOP = "{JCARTMIS~CRECORD_STOP}" + "__";


    /**
     * Operator name prefixes; isSearchOperator matches with startsWith, so any operator whose name
     * begins with one of these takes the search path rather than the evaluate or user-defined
     * path.
     */
    public static final String SEARCH_OPERATORS[] =
        { "JC_CONTAINS", "JC_EQUALS", "JC_MATCHCOUNT", "JC_COMPARE" };

    public static final int NON_FP_MOLPROPS = 6;


    /**
     * Option key accepted by molConvertToBytes in otherOptions; its boolean value, null when
     * absent, is passed on to the remote conversion.
     */
    public static final String NEW_LINE_AT_END = "newLine";

    static String registrationCode = "0";


    public static void memstat(String dir, String name) throws Exception {
    }


    public static int trimErrorMessages() {
        return 1;
    }


    /**
     * Creating the session singleton here lets SQL pay its setup cost, and see any setup failure,
     * in this call rather than inside a later search.
     */
    public static void init() {
        JavaStoredProcSession.instance(); // Initialize the singleton
    }


    /**
     * Lazily filled by getTableVersion; nothing in this class resets it, so the first value read
     * stays in use for the life of the JVM.
     */
    private static Integer JCHEM_TABLE_VERSION;


    /**
     * The first call runs the owner schema's getTableVersion function and caches the result; later
     * calls return the cached value without touching the database.
     */
    public static final int getTableVersion() throws Exception {

        if (JCHEM_TABLE_VERSION == null) {
            // The function name is prefixed with the cartridge owner schema so it resolves there
            // regardless of which user is calling.
            String sql =
                "select " + 
                JavaStoredProcSession.instance().getJccOwner() +
                ".jchem_core_pkg.getTableVersion() "   +
                "from dual";

            PreparedStatement ps =
                JavaStoredProcSession.instance().prepareStatement(sql);

            try {

                ResultSet rs = ps.executeQuery();

                try {
                    // A select from dual returns one row; if none came back, getInt would throw
                    // and the cache would stay null, so the next call retries the query.
                    rs.next();
                    JCHEM_TABLE_VERSION = new Integer(rs.getInt(1));
                } finally {
                    // The result set is closed in its own finally before the statement's finally
                    // runs, so both are released even if reading the value fails.
                    rs.close();
                }

            } finally {
                ps.close();
            }
        }
        return JCHEM_TABLE_VERSION.intValue();
    }


    /**
     * Follows the out-parameter convention used by many entry points: the text goes into result[0]
     * and null is returned on success; on failure result[0] is left untouched and the handler's
     * string is returned instead.
     */
    public static String getEnvironment(String[] result) throws Exception {

        try {

            UserInfo userInfo =
                JavaStoredProcSession.instance().getUserInfo();

            // The remote server supplies the first part of the report for this user; the
            // connection and database details are appended locally after it.
            String environmentString =
                RmiDirectory.instance().locate()
                .getEnvironment(userInfo);
            
            StringBuffer sb = new StringBuffer(environmentString);

            // Reads the static instance field directly rather than calling instance(); the
            // locate() call just above has already gone through instance().
            String connectionString = RmiDirectory.instance.
                getConnectionString();

            // SERVER_HOST and INSTANCE_NAME are read from the session's USERENV context, so they
            // describe the database this call runs in.
            String serverHost = JavaStoredProcSession.instance().
                getUserEnvSysContext("SERVER_HOST");

            String instanceName = JavaStoredProcSession.instance().
                getUserEnvSysContext("INSTANCE_NAME");

            // Each appended line ends with a newline, while the remote text is copied in front
            // unchanged.
            sb.append("JChem Server host:port : ").append(connectionString).
                append("\n");
            sb.append("Current database host: " + serverHost).
                append("\n");
            sb.append("Current database instance: " + instanceName).
                append("\n");

            result[0] = sb.toString();

            return null;

        } catch (Exception e) {
            return
                JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
    }


    public static void checkMasterTable()
        throws Exception {

        JavaStoredProcSession.getJcMetaDataFunctions().checkMasterTable();

    }




    /**
     * Delegates to the metadata functions; the property is written for the given index schema's
     * master table.
     */
    public static void setMasterProperty(String idxSchema,
                                         String propertyName,
                                         String propertyValue)
        throws Exception {

        JavaStoredProcSession.getJcMetaDataFunctions().
            setMasterProperty(idxSchema, propertyName, propertyValue);

    }




    /**
     * Order matters: metadata is initialised first so the default property can be stored, and the
     * shared JccDefaultProperties instance is reset last so later readers are refreshed against
     * the stored value.
     */
    public static void setDefaultProperty(String name, String value)
        throws Exception {
        
        JavaStoredProcSession.getJcMetaDataFunctions().
            initMetadataMaybe(null);
        
        JavaStoredProcSession.getJcMetaDataFunctions().
            setDefaultProperty(name, value);

        JccDefaultProperties.getInstance(JavaStoredProcSession.instance()).
            reset();

    }



    /**
     * Resolves the descriptor from the index table's qualified name and the property table name,
     * then applies the same compatibility check as the other overloads.
     */
    static void checkTableVersion(DbSession dbSession,
                                  String jpName,
                                  String idxTblQName)
        throws Exception {

        final JccIndexDescriptor idxDesc =
            JccIndexDescriptor.get(dbSession, idxTblQName, jpName);

        checkTableVersion(idxDesc);

    }


    /**
     * The sign of getIdxCompatibility decides the outcome: negative means the stored data is older
     * than this code handles, positive means newer, and zero returns without error. The message
     * names the table for tables where isJChemTable holds and the index otherwise.
     */
    private static void checkTableVersion(JccIndexDescriptor idxDesc)
        throws Exception {

        String objectRef =  null;
        if (idxDesc.isJChemTable()) {
            objectRef = "Table '" + idxDesc.getIdxTableQName() + "'";
        } else {
            objectRef =
                "Index '" +
                idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName() +
                "'";
        }

        if (idxDesc.getIdxCompatibility() < 0) {
            String msg = objectRef + " contains obsolete data.";

            // Only tables where isJChemTable holds get the upgrade instructions appended; for a
            // domain index the message stops after the first sentence.
            if (idxDesc.isJChemTable()) {
                msg +=
                    "Please, drop the index and use " +
                    "JChemManager to upgrade the table " +
                    "before recreating the jc_idxtype type.";
            }
            throw new RuntimeException(msg);

        } else if (idxDesc.getIdxCompatibility() > 0) {
            throw
                new RuntimeException(
                    objectRef + " contains " +
                    "newer data than what this program version " +
                    "can handle. Please use a later version of JChem."
                );
        }

    }


    /**
     * A null idxName means no domain index exists on the column, so the caller is told to create
     * one; the table arguments are used only to build that message.
     */
    public static void checkTableVersion(String idxSchema,
                                         String idxName,
                                         String idxPartition,
                                         String tblSchema,
                                         String tblName,
                                         String colName,
                                         String colType)
        throws Exception {

        if (idxName == null) {
            throw new RuntimeException(
                "Please, create domain index on table '" +
                tblSchema + "." + tblName + "'");
        }

        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(
            JavaStoredProcSession.instance(),
            idxSchema,
            idxName,
            idxPartition
        );

        checkTableVersion(idxDesc);

    }


    /**
     * Stores a SessionInfo with all fields null, which replaces any login set earlier by
     * usePassword; returns null on success or the handler's string on failure.
     */
    public static String useDefaultAccount()
        throws Exception {

        try {
            JavaStoredProcSession.instance().
                setUserInfo(new SessionInfo(null, null, null));

            return null;

        } catch (Exception exception) {
            return
                JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }

    }


    /**
     * Verifies credentials through the remote tunnel before storing them. A null login means the
     * session's real user, and then a null password means the password already held by the
     * session. The login is checked remotely first and session state is changed only after the
     * check passes.
     */
    public static String usePassword(String login, String password)
        throws Exception {

        try {

            String l_login = login;
            String l_password = password;
            JavaStoredProcSession jspSession =
                JavaStoredProcSession.instance();

            // Defaults are filled only when login is null; a given login with a null password
            // keeps the null password and fails just below.
            if (login == null) {
                l_login = jspSession.getRealUser();
                if (password == null) {
                    l_password = jspSession.getPassword();
                }
            }

            // Thrown inside the try, so this is reported through handleTopLevelError like any
            // other failure rather than escaping the method.
            if (l_password == null) {
                throw new JccSecurityException("No password specified");
            }

            String dbHostName = null;
            String dbIstanceName = null;
            // getHostAndInstanceName may return null; both names then stay null in the ExUserInfo
            // sent to the server.
            String names[] = getHostAndInstanceName();

            if (names != null) {
                dbHostName = names[0];
                dbIstanceName = names[1];
            }

            ExUserInfo userInfo = new ExUserInfo(
                l_login, l_password, dbHostName, dbIstanceName);

            RmiTunnel rmiTunnel = getRmiTunnel();

            // If the remote check throws, the catch below returns before the session state is
            // touched, so the earlier credentials stay in effect.
            rmiTunnel.process(userInfo);

            // For the default user only a newly supplied password is remembered and the explicit
            // user info is cleared; for a named login the login and password become the session's
            // user info. Example: usePassword(null, null) re-checks the real user with the stored
            // password and changes nothing else.
            if (login == null) {
                if (password != null) {
                    jspSession.setPassword(password);
                }
                jspSession.setUserInfo(null);

            } else {
                jspSession.setUserInfo(new UserInfo(login, l_password));
            }

            return null;

        } catch (Exception exception) {
            return
                JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }

    }


    /**
     * Looks up the server registered as "Tunnel"; purgeConnectionCache looks up the same name.
     */
    public static RmiTunnel getRmiTunnel() throws Exception {
        return (RmiTunnel)RmiDirectory.instance().getServer("Tunnel");
    }


    public static String[] getHostAndInstanceName()
        throws Exception {

        return
            JavaStoredProcSession.getJcMetaDataFunctions().
            getHostAndInstanceName();

    }


    /**
     * Delegates to execRemote with the same arguments.
     */
    public static String exec(
        String options,
        String execPath,
        String param1,
        String param2) throws Exception {

        return execRemote(options, execPath, param1, param2);

    }


    /**
     * Packs execPath and the two parameters into a three-element array for the remote exec call.
     * Only ServerException is converted below; other remote exceptions propagate unchanged.
     */
    public static String execRemote(
        String options,
        String execPath,
        String param1,
        String param2) throws Exception {

        Miscellanious m =
            (Miscellanious)RmiDirectory.instance().
            getServer("MiscellaniousServer");

        try {
            return
                m.exec(options,
                       new String[] { execPath, param1, param2 });

        } catch (ServerException serverException) {

            // unwrap the message of the server-side cause
            throw new RuntimeException(serverException.detail.getMessage());
        }

    }


    /**
     * String-based entry for SQL operators: target and query are wrapped in InputData and the
     * result goes to result[0]; returns null on success or the handler's string on failure.
     */
    public static String execFunction(
        String sqlOperator,
        String target,
        String query,
        String optionsString,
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

        try {
            final String r =
                execFunction(
                    sqlOperator, new InputData(target), new InputData(query),
                    optionsString, rid, idxSchema, idxName, idxPartition,
                    tblSchema, tblName, colName,
                    colType, scanId, scanFlag
                );
            result[0] = r;
            return null;

        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.
                handleTopLevelError(exception);
        }

    }


    /**
     * Same out-parameter convention as the String overload, for callers that already hold
     * InputData.
     */
    public static String execFunction(
        String sqlOperator,
        InputData target,
        InputData query,
        String optionsString,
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

        try {
            final String r =
                execFunction(
                    sqlOperator, target, query,
                    optionsString, rid, idxSchema, idxName, idxPartition,
                    tblSchema, tblName, colName,
                    colType, scanId, scanFlag
                );
            result[0] = r;
            return null;

        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.
                handleTopLevelError(exception);
        }

    }


    /**
     * Evaluates one operator call for one row. When an index is named, the scan context for scanId
     * is fetched and rows outside its filter query hits return null without evaluation. A
     * NonIdxScanOperation from the factory then runs against the default properties (no index) or
     * an index-based target. Failures are either deferred to the ErrorCache with a null result or
     * rethrown.
     */
    private static String execFunction(
        String sqlOperator,
        InputData target,
        InputData query,
        String optionsString,
        String rid,
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName,
        String colName,
        String colType,
        int scanId,
        int scanFlag
        ) throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug(
                "execFunction(" +
                "sqlOperator=" + sqlOperator + ", " +
                "target=" + target + ", " +
                "query=" + query + ", " +
                "optionsString=" + optionsString + ", " +
                "rid=" + rid + ", " +
                "idxSchema=" + idxSchema + ", " +
                "idxName=" + idxName + ", " +
                "idxPartition=" + idxPartition + ", " +
                "tblSchema=" + tblSchema + ", " +
                "tblName=" + tblName + ", " +
                "colName=" + colName + ", " +
                "colType=" + colType + ", " +
                "scanId=" + scanId + ", " +
                "scanFlag=" + scanFlag +
                ")");
        }

        // scanFlag 1 signals the end of a scan: the scan's soft data is released and nothing else
        // is done, so no index lookup happens for that call. Any other flag value proceeds
        // normally.
        if (scanFlag == 1) {
            ScanContext.releaseSoftData(scanId);
            return null;
        }

        final DbSession dbSession = JavaStoredProcSession.instance();
        JccIndexDescriptor jccIdxDesc = null;

        try {

            if (idxName != null) {

                jccIdxDesc = JccIndexDescriptor.get(
                    JavaStoredProcSession.instance(),
                    idxSchema,
                    idxName,
                    idxPartition);

                // The last argument is false only for EVALUATE, so that operator sets up its
                // context differently from the search operators.
                final ScanContext scanCtx =
                    ScanContext.getCreateScanContext(
                        jccIdxDesc, scanId, null, new Date(),
                        sqlOperator, query, optionsString, null,
                        ! sqlOperator.equals("EVALUATE"));

                // Rows not among the filter query hits yield null, the same value a deferred error
                // produces.
                if (! selectedByFilterQuery(rid, scanCtx.getSoftData())) {
                    return null;
                }

            }

            // Operations are borrowed from the factory per call and returned in the finally below,
            // so one is released even when execute throws.
            final NonIdxScanOperationFactory factory =
                NonIdxScanOperationFactory.instance();

            final NonIdxScanOperation nisOperation = factory.get(
                scanId, sqlOperator, optionsString);

            try {
                // Clears the last error before executing so an error left by an earlier call is
                // not reported for this one.
                JavaStoredProcExceptionHandler.setLastError(null);

                if (idxName == null) {

                    final JChemProperties jcp =
                        JccDefaultProperties.getInstance(dbSession);

                    // Without an index the operation works on the database-wide default properties
                    // and the raw target; its result is cast to String.
                    return (String)nisOperation.execute(jcp, target,query);

                } else {

                    // With an index the target is bound to the descriptor and the row's rid, so
                    // the operation can use index data for that row.
                    final IdxBasedTarget idxBasedTarget =
                        new IdxBasedTarget(jccIdxDesc, target, rid);

                    return (String)nisOperation.execute(idxBasedTarget, query);
                }

            } finally {
                factory.release(nisOperation);
            }

        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("execFunction: " + JCartLogger.stackTrace(e));
            }

            boolean deferErrorHandling = false;
            final CxOptions cxOptions;

            // For EVALUATE the options live in the query text, so haltOnError is read from there;
            // for the other operators it comes from optionsString.
            if (sqlOperator.equals("EVALUATE")) {

                cxOptions = new CxOptions(query.getAsString());

            } else {

                cxOptions = new CxOptions(optionsString);
            }

            // haltOnError defaults to true, so errors are deferred only when the option explicitly
            // says false.
            deferErrorHandling = ! cxOptions.getBoolValue("haltOnError", true);

            // Markush indexes always defer errors, whatever haltOnError says. A deferred error is
            // stored with the scanId and rid so it can be matched to its row, and the row gets
            // null.
            if (
                (jccIdxDesc != null && jccIdxDesc.isMarkushIndex())
                ||
                deferErrorHandling
            ) {
                ((ErrorCache)RmiDirectory.instance().
                 getServer("ErrorCache")).
                    addErrorRecord(
                        dbSession.getSessionInfo().getSessionId(),
                        new ErrorRecord(scanId, rid, 0,
                                        JCartLogFunctions.stackTrace(e), null)
                    );
                if (logger.isDebugEnabled()) {
                    logger.debug("execFunction: returning null");
                }
                return null;
            }

            // Rethrowing the original exception leaves conversion to a returned string to the
            // public execFunction overloads.
            throw e;
        }
    }


    /**
     * Returns true when there is no soft data or no filter query result set, meaning no filter
     * restricts the scan; otherwise returns whether rid is among the hits. Example: hits {A, B}
     * and rid C give false.
     */
    private static boolean selectedByFilterQuery(
        String rid,
        ScanContext.SoftData softData) {

        boolean result = true;
        if (
            softData != null
			&&
			softData.getFilterQueryResults() != null
		) {
            result =
                softData.getFilterQueryResults().contains(rid);
		}

        // The size is computed separately only for the debug message; "null" is logged when no
        // filter results exist.
        if (logger.isDebugEnabled()) {
            String filterQueryResultSize = "null";
            if (
                softData != null
                &&
                softData.getFilterQueryResults() != null
            ) {
                filterQueryResultSize =
                    "" + softData.getFilterQueryResults().size();
            }

            logger.debug(
                "Returning " + result + " for " + rid +
                " after checking among " + filterQueryResultSize +
                " filterQuery hits");
        }

        return result;
    }


    /**
     * Runs an operation with scanId -1, since no scan is involved. Without an index the String[]
     * result is converted to the element type given by colType; with an index the String[] is
     * returned unconverted, so colType only affects the first branch. The operation is returned to
     * the factory in every case.
     */
    public static Object evaluateToAny(
        String sqlFrontEnd,
        InputData target,
        String options,
        String rid,
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName,
        int colType) throws Exception {


        final DbSession dbSession = JavaStoredProcSession.instance();
        final NonIdxScanOperationFactory factory =
            NonIdxScanOperationFactory.instance();

        final NonIdxScanOperation niso = factory.get(
            -1L, sqlFrontEnd, options);

        try {

            String[] result = null;

            if (idxName == null) {

                final JChemProperties jcp =
                    JccDefaultProperties.getInstance(dbSession);

                // The query argument is null here; the options given to the factory carry
                // everything the operation needs.
                result = (String[])niso.execute(jcp, target, null);
                return stringArrToTmpLobArr(result, colType);

            } else {

                final JccIndexDescriptor jccIdxDesc =
                    JccIndexDescriptor.get(
                        JavaStoredProcSession.instance(),
                        idxSchema, idxName, idxPartition);

                final IdxBasedTarget idxBasedTarget =
                    new IdxBasedTarget(jccIdxDesc, target, rid);

                result = (String[])niso.execute(idxBasedTarget, null);

                return result;
            }

        } finally {
            factory.release(niso);
        }
    }


    /**
     * Passes VARCHAR so that, without an index, the elements stay Strings; the result becomes the
     * owner schema's CHAR_ARRAY collection type.
     */
    public static ARRAY evaluateArr(
        String target,
        String options,
        String rid,
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName
        ) throws Exception {

        Object objArray[] =
            (Object[])
            evaluateToAny(
                "T_EVALUATE",
                new InputData(target), options, rid, idxSchema, idxName,
                idxPartition,
                tblSchema, tblName, OracleTypes.VARCHAR
            );
        
        return convertToARRAY(objArray, "CHAR_ARRAY");
    }



    /**
     * Converts each string to the element type the SQL collection expects: VARCHAR keeps the
     * string, BLOB and CLOB become temporary LOBs. The second switch builds an array of the exact
     * element class, because a plain Object[] would not match the typed collection. An empty input
     * with an unknown type still throws from the second switch.
     */
    public static Object[] stringArrToTmpLobArr(
        String[] stringArr,
        int colType
        ) throws Exception {
        final List<Object> list = new ArrayList<Object>();
        Object elem = null;
        for (int i = 0; i < stringArr.length; i++) {
            String r = stringArr[i];

            switch (colType) {
                case OracleTypes.VARCHAR :
                    elem = r;
                    break;
                case OracleTypes.BLOB :
                    elem = JCFunctionsBlob.stringToTmpBlob(r, null);
                    break;
                case OracleTypes.CLOB :
                    elem = JCFunctionsClob.stringToTmpClob(r, null);
                    break;
                default :
                    throw new IllegalArgumentException(
                        "Uknown structColType: " + colType);
            }
            list.add(elem);
        }
        switch (colType) {
            case OracleTypes.VARCHAR :
                return list.toArray(new String[list.size()]);
            case OracleTypes.BLOB :
                return list.toArray(new oracle.sql.BLOB[list.size()]);
            case OracleTypes.CLOB :
                return list.toArray(new oracle.sql.CLOB[list.size()]);
            default :
                throw new IllegalArgumentException(
                    "Uknown structColType: " + colType);
        }
    }


    /**
     * True only for CLOB and BLOB; every other type code, including the character types, gives
     * false.
     */
    public static boolean isLobCol(int structColType) {
        return
            structColType == OracleTypes.CLOB ||
            structColType == OracleTypes.BLOB;
    }


    /**
     * Returns the single string produced by the remote reactSimple call. Null options become
     * empty, and the old-reactor flag is set when the text starts with "t" in any case, so "true"
     * and "T" enable it and "yes" does not. Null reactants are still wrapped in InputData.
     */
    public static String react(
        String reaction,
        String reactant1,
        String reactant2,
        String reactant3,
        String reactant4,
        String options,
        String oldJcReactStr) throws Exception {

        if (options == null)
            options = "";

        InputData[] reactantArray = {
            new InputData(reactant1), new InputData(reactant2),
            new InputData(reactant3), new InputData(reactant4)
        };
        boolean oldJcReact = (oldJcReactStr != null &&
                              oldJcReactStr.toLowerCase().startsWith("t"));

        SessionInfo sessionInfo =
            JavaStoredProcSession.instance().getSessionInfo();


        JcReact jcReact = (JcReact)RmiDirectory.instance().
            getServer("Reactor");

        return jcReact.reactSimple(
            new InputData(reaction),
            reactantArray,
            options, oldJcReact, sessionInfo);

    }


    /**
     * Wraps every String in InputData and delegates to the InputData overload.
     */
    public static String[] react(
        String reaction,
        String reactant1,
        String reactant2,
        String reactant3,
        String reactant4,
        String options,
        String oldJcReactStr,
        boolean separateOutMols) throws Exception {

        return
            react(new InputData(reaction), new InputData(reactant1),
                  new InputData(reactant2), new InputData(reactant3),
                  new InputData(reactant4), options, oldJcReactStr,
                  separateOutMols);
    }


    /**
     * Runs the reaction remotely and returns the first batch of products, or an empty array when
     * there is none. Integer.MAX_VALUE is passed through as the last argument unchanged. The
     * remote products object is disposed in the finally, so it is released even if fetching fails.
     */
    public static String[] react(
        InputData reaction,
        InputData reactant1,
        InputData reactant2,
        InputData reactant3,
        InputData reactant4,
        String options,
        String oldJcReactStr,
        boolean separateOutMols) throws Exception {

        String[] p;

        if (options == null) {
            options = "";
        }

        InputData[] reactantArray =
            { reactant1, reactant2, reactant3, reactant4 };

        SessionInfo sessionInfo =
            JavaStoredProcSession.instance().getSessionInfo();

        boolean oldJcReact =
            (oldJcReactStr != null &&
             oldJcReactStr.toLowerCase().startsWith("t"));

        JcReact jcReact = (JcReact)RmiDirectory.instance().
            getServer("Reactor");

        ReactProducts reactProducts = null;

        try {

            reactProducts = jcReact.react(
                reaction, reactantArray,
                options, oldJcReact, separateOutMols,
                sessionInfo, Integer.MAX_VALUE);

            // Only this first getNextProducts call is made; later batches, if any, are not read.
            p = reactProducts.getNextProducts();

            if (p == null) {
                return new String[0];
            }

        } finally {

            if (reactProducts != null) {
                reactProducts.dispose();
            }
        }

        return p;

    }


    /**
     * Splits each product string at the "{molprop}" marker: text before it is the molecule, text
     * after it the synthesis code, and without a marker the whole string is the molecule and the
     * code stays null. Example: "ABC{molprop}X1" gives "ABC" and "X1". Each pair becomes a STRUCT
     * whose record type follows colType.
     */
    public static Object[] reactObjArr(
        final InputData reaction,
        final InputData reactant1,
        final InputData reactant2,
        final InputData reactant3,
        final InputData reactant4,
        final String options,
        final String oldJcReact,
        final int colType) throws Exception {

        final String[] products =
            react(reaction, reactant1, reactant2, reactant3, reactant4, options,
                  oldJcReact, true);

        final List<STRUCT> list = new ArrayList<STRUCT>();
        STRUCT record = null;

        for (int i = 0; i < products.length; ++i) {
            final String p = products[i];

            final int molStringStop =
                p.indexOf("{molprop}");

            String molString = null;
            String synthCode = null;

            if (molStringStop != -1) {
                molString = p.substring(0, molStringStop);
                // The marker is nine characters long, so the code starts nine characters after the
                // marker's index.
                int synthCodeStart =
                    molStringStop + "{molprop}".length();
                synthCode = p.substring(synthCodeStart);

            } else {
                molString = p;
            }

            // LOB column types get temporary LOBs for the molecule; the synthesis code is always
            // passed as a plain string.
            if (colType == OracleTypes.BLOB) {
                final BLOB molStringObj =
                    JCFunctionsBlob.stringToTmpBlob(molString, null);
                record =
                    createSqlStruct("BLOB_PRODUCT_RECORD",
                                    new Object[] { molStringObj, synthCode });
                
            } else if (colType == OracleTypes.CLOB) {
                final CLOB molStringObj =
                    JCFunctionsClob.stringToTmpClob(molString, null);
                record =
                    createSqlStruct("CLOB_PRODUCT_RECORD",
                                    new Object[] { molStringObj, synthCode });

            } else if (
                colType == OracleTypes.CHAR ||
                colType == OracleTypes.VARCHAR
            ) {
                final String molStringObj = molString;
                record =
                    createSqlStruct("CHAR_PRODUCT_RECORD",
                                    new Object[] { molStringObj, synthCode });

            } else {
                throw new IllegalArgumentException(
                    "Unexpected column type: " + colType);
            }

            list.add(record);
        }

        return list.toArray(new STRUCT[list.size()]);
    }


    /**
     * Uses CHAR so reactObjArr builds CHAR_PRODUCT_RECORD elements, matching the
     * CHAR_PRODUCT_ARRAY collection type.
     */
    public static ARRAY reactArr(String reaction,
                                 String reactant1,
                                 String reactant2,
                                 String reactant3,
                                 String reactant4,
                                 String options,
                                 String oldJcReact) throws Exception {

        final Object[] objArray =
            reactObjArr(new InputData(reaction), new InputData(reactant1),
                        new InputData(reactant2), new InputData(reactant3),
                        new InputData(reactant4), options, oldJcReact,
                        OracleTypes.CHAR);

        return convertToARRAY(objArray, "CHAR_PRODUCT_ARRAY");
    }



    /**
     * Reads every remaining row of rs, taking column columnId as a string, and wraps them in
     * RIDARRAY. The result set is advanced to its end but not closed, so the caller keeps
     * ownership of it.
     */
    public static ARRAY getArrayOfRowids(final ResultSet rs,
                                         final int columnId)
        throws SQLException {

        final List<String> rowids = new ArrayList<String>();

        while (rs.next()) {
            rowids.add(rs.getString(columnId));
        }

        return convertToARRAY(rowids.toArray(), "RIDARRAY");
    }


    /**
     * Builds one (name, value) element of GMEM_UTIL_ARRAY; the value is boxed as Long for the
     * STRUCT constructor.
     */
    public static STRUCT createGMemUtilRecord(String name, long value)
        throws Exception {

        return
            createSqlStruct("GMEM_UTIL_RECORD", new Object[] { name,
                new Long(value) });

    }


    /**
     * attribValues must follow the attribute order of the SQL object type; the descriptor comes
     * from the per-type-name cache.
     */
    public static STRUCT createSqlStruct(String typeName, Object[] attribValues)
        throws Exception {

        return new oracle.sql.STRUCT(
            getStructDescriptor(typeName), 
            JavaStoredProcSession.instance().getConnection(),
            attribValues);
    }


    /**
     * For each node the server reports, adds total, free and max JVM memory records, then one
     * record per cached table. The node suffix is added only when a node name exists, e.g. "Total
     * JVM memory on node n1".
     */
    public static ARRAY getGlobalMemUtil() throws Exception {
        Admin admin = (Admin)RmiDirectory.instance().
            getServer("AdminServer");

        GlobalMemoryInfo gmeminfo[] = admin.getGlobalMemoryInfo();

        List<STRUCT> records = new ArrayList<STRUCT>();

        for (int i = 0; i < gmeminfo.length; ++i) {
            String nodeInfo;
            if (gmeminfo[i].node != null) {
                nodeInfo = " on node " + gmeminfo[i].node;
            } else {
                nodeInfo = "";
            }

            records.add(
                createGMemUtilRecord("Total JVM memory" + nodeInfo,
                                     gmeminfo[i].totalJvmMemory));

            records.add(
                createGMemUtilRecord("Free JVM memory" + nodeInfo,
                                     gmeminfo[i].freeJvmMemory));

            records.add(
                createGMemUtilRecord("Max JVM memory" + nodeInfo,
                                     gmeminfo[i].maxJvmMemory));

            // Each cachedTables row holds a name at index 0 and a numeric string at index 1; a
            // non-numeric value makes Long.parseLong throw and the whole call fails.
            for (int ix = 0; ix < gmeminfo[i].cachedTables.length; ++ix) {
                records.add(
                    createGMemUtilRecord(gmeminfo[i].cachedTables[ix][0] +
                                         nodeInfo,
                                         Long.parseLong(
                                             gmeminfo[i].cachedTables[ix][1])));
            }
        }

        STRUCT[] arr = new STRUCT[records.size()];
        records.toArray(arr);

        return convertToARRAY(arr, "GMEM_UTIL_ARRAY");
    }


    /**
     * The attribute order must match TASKINFO_RECORD; the two dates go through toTimestamp so a
     * null date stays null.
     */
    public static STRUCT createTaskInfoRecord(TaskInfo taskInfo)
        throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating record from " + taskInfo);
        }

        Object[] attribs =
            new Object[] {
                new Long(taskInfo.id),
                taskInfo.userName,
                taskInfo.description,
                taskInfo.memoryUsed,
                taskInfo.timeout,
                taskInfo.jccSessionId,
                taskInfo.userAssignedOpId,
                toTimestamp(taskInfo.startTime),
                toTimestamp(taskInfo.lastRescheduled)
            };

        return createSqlStruct("TASKINFO_RECORD", attribs);
    }


    /**
     * Returns Object so null can be placed directly into STRUCT attribute arrays; a non-null date
     * keeps its millisecond value.
     */
    public static Object toTimestamp(Date utilDate)
        throws SQLException {
        
        if (utilDate == null) {
            return null;
        } else {
            return new Timestamp(utilDate.getTime());
        }
    }


    /**
     * Keyed by the unqualified type name; the owner schema is taken when the descriptor is first
     * created. A plain HashMap without synchronization.
     */
    private static final Map<String, StructDescriptor> structDescriptorCache =
        new HashMap<String, StructDescriptor>();


    /**
     * On the first request for a type name the descriptor is created from the schema-qualified
     * name on the session connection and cached; later requests return the cached descriptor.
     */
    public static StructDescriptor getStructDescriptor(String typeName)
        throws Exception {

        final String installSchema = 
            JavaStoredProcSession.instance().getJccOwner();

        StructDescriptor sd = structDescriptorCache.get(typeName);
        if (sd == null) {
            sd =
                StructDescriptor.createDescriptor(
                    installSchema + "." + typeName,
                    JavaStoredProcSession.instance().getConnection());

            structDescriptorCache.put(typeName, sd);
        }
        return sd;

    }


    /**
     * Passes null as the selector when the real user is the cartridge owner and the real user's
     * name otherwise; the Admin server decides which tasks each selector returns.
     */
    public static ARRAY getTaskInfos()
        throws Exception {
        
        Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");

        final String realUser =
            JavaStoredProcSession.instance().getRealUser();
        final String cartOwner =
            JavaStoredProcSession.instance().getJccOwner();

        final String userSelector =
            realUser.equals(cartOwner) ? null : realUser;

        TaskInfo taskInfoArray[] = admin.getTaskInfos(userSelector);

        List<STRUCT> l = new ArrayList<STRUCT>();

        for (int ix = 0; ix < taskInfoArray.length; ++ix) {
            l.add(createTaskInfoRecord(taskInfoArray[ix]));
        }

        STRUCT[] arr = new STRUCT[l.size()];
        l.toArray(arr);

        return convertToARRAY(arr, "TASKINFO_ARRAY");
    }


    /**
     * Always throws UnsupportedOperationException; none of the parameters are read.
     */
    public static String calcValueFromRowid(
        final String rid,
        final String params,
        final String method,
        final String idxSchema,
        final String idxName,
        final String idxPartition,
        final String tblSchema,
        final String tblName) throws Exception {

        throw new UnsupportedOperationException();
    }


    /**
     * Reads the "usrOpId" option; null when the option is absent.
     */
    public static final String getUserAssignedOpId(final CxOptions cxOptions) {
        return cxOptions.getStringValue("usrOpId");
    }


    /**
     * Builds the result set for one domain index scan. A null query yields an empty result set and
     * an ispectview option only records metadata. Otherwise the scan context is registered, and
     * the operator decides the path: search operators go to the search server or an in-transaction
     * search, JC_EVALUATE operators to an evaluation result set, and anything else is looked up as
     * a user-defined operator in JC_IDX_UDOP.
     */
    private static JccResultSet indexScanUc(
        String idxSchema, String idxName, String idxPartition,
        String tblSchema, String tblName, String colName, String colType,
        String jccOperator, String optypeFlavor,
        Double start, Double stop, int opFlag,
        InputData query, String options,
        long scanId) throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendBatch BEGIN");
        }

        // The null check comes before the ispectview check, which is why the view lookup query
        // passes a non-null query value.
        if (query == null) {
            return new NullResultSet();
        }

        if (options == null) {
            options = "";
        }

        final CxOptions cxOptions =
            new CxOptions(options);

        // Detected by substring anywhere in the options; the id then comes from parsing,
        // defaulting to -1. Example: "t:s ispectview:3" stores the index details under 3 and
        // returns an empty result.
        if (options != null && options.indexOf(ISPECTVIEW_OPTION) != -1) {
            final int id =  cxOptions.getIntValue(ISPECTVIEW_OPTION, -1);
            ispectViewIdxSnc.
                put(
                    id,
                    new String[] { 
                        idxSchema, idxName, colName, colType } );
                    
            return new NullResultSet();
        }

        final JccIndexDescriptor idxDesc = JccIndexDescriptor.get(
            JavaStoredProcSession.instance(),
            idxSchema, idxName, idxPartition);

        // The returned context is not needed here; the call sets up the context for scanId that
        // later execFunction calls with the same scanId use.
        ScanContext.getCreateScanContext(
            idxDesc, scanId, null,
            new Date(), jccOperator, query, options, null,
            false);

        // A non-numeric maxTime makes this throw before any remote call is made.
        final long termTime = getTermTime(cxOptions);

        PreparedStatement ps = null;

        final SessionInfo userInfo = createSessionInfo();

        // 0 is passed on when threadCnt is absent; the server interprets it.
        final int threadCount = cxOptions.getIntValue("threadCnt", 0);

        if (isSearchOperator(jccOperator)) {

            boolean earlyResults = true;
            // earlyResults defaults to 100 and any non-zero value turns early results on;
            // "earlyResults:0" makes sendSearchInfo fetch all hits at once.
            final int earlyResultsInc = 
                cxOptions.getIntValue("earlyResults", 100);

            earlyResults = (earlyResultsInc != 0);

            SearchInfo searchInfo =
                new SearchInfo(scanId, idxDesc, userInfo,
                               getUserAssignedOpId(cxOptions),
                               threadCount,
                               new PredicateInfo(start, stop, opFlag),
                               query, jccOperator, options,
                               earlyResults, profileId);

			boolean inTxPerfectSearch = false;
            // Search type "p" or "d" (case-insensitive) together with requireCommit:false selects
            // the in-transaction search; requireCommit defaults to true, so both options are
            // needed.
            String searchType = cxOptions.getStringValue("t");
			if (searchType != null) {
			    if (
                    searchType.equalsIgnoreCase("p")
                    ||
                    searchType.equalsIgnoreCase("d")
                ) {
				    inTxPerfectSearch = ! cxOptions.getBoolValue("requireCommit", true);
                }
			}
            
            if (inTxPerfectSearch) {
                // The in-transaction path gets the time limit but not the usrOpId mapping done by
                // sendSearchInfo.
                return JCartSearch.perfectSearchInTx(searchInfo, termTime);
                
            } else {
                return sendSearchInfo(searchInfo, termTime,
                                      cxOptions.getStringValue("usrOpId"));
            }

        } else if (jccOperator.startsWith("JC_EVALUATE")) {

            EvalChemTermInfo info =
                new EvalChemTermInfo(
                    scanId, idxDesc, userInfo,
                    getUserAssignedOpId(cxOptions), threadCount,
                    new PredicateInfo(start, stop, opFlag),
                    query, options);

            // Evaluation result sets get no time limit; sendEvalInfo always uses Long.MAX_VALUE.
            return sendEvalInfo(info);

        } else {

            // The schema is concatenated into the SQL text because identifiers cannot be bound;
            // the operator name is bound as a parameter.
            final String stmt =
                "SELECT * FROM " + idxSchema + "." + "JC_IDX_UDOP" +
                    " WHERE op_name = ?";

            String className = null;
            String delim = null;

            ps = JavaStoredProcSession.instance().prepareStatement(stmt);

            try {

                // For user-defined operators the whole options string is the operator name looked
                // up in op_name.
                ps.setString(1, options);

                final ResultSet rset = ps.executeQuery();

                try {
                    if (rset.next()) {
                        // Columns are read by position from SELECT *, so this relies on the class
                        // name being the second and the delimiter the third column of JC_IDX_UDOP.
                        className = rset.getString(2);
                        delim = rset.getString(3);
                    } else {
                        throw new Exception("Operator not registered: " + options);
                    }
                } finally {
                    rset.close();
                }

            } finally {
                // Closed through the session's close method, which is how statements from
                // prepareStatement are released throughout this class.
                JavaStoredProcSession.instance().close(ps);
            }

            final UserDefFuncInfo info = new UserDefFuncInfo(
                scanId, idxDesc, userInfo,
                getUserAssignedOpId(cxOptions),
                new PredicateInfo(start, stop, opFlag),
                className, query.getAsString(), delim);

            // User-defined operators get no time limit and no thread count; the query is passed as
            // a string.
            return new EarlyCdIdResultSet(info, Long.MAX_VALUE);
        }
    }


    /**
     * Prefix match against SEARCH_OPERATORS: "JC_COMPARE" and names starting with it match,
     * "JC_EVALUATE" does not.
     */
    private static boolean isSearchOperator(String jccOperator) {
        for (int i = 0; i < JFunctions.SEARCH_OPERATORS.length; ++i) {
            if (jccOperator.startsWith(JFunctions.SEARCH_OPERATORS[i]))
                return true;
        }
        return false;
    }


    /**
     * Returns the current session's SessionInfo, which identifies the caller in the transfer
     * objects sent to the servers.
     */
    private static SessionInfo createSessionInfo() throws SQLException {

        return JavaStoredProcSession.instance().getSessionInfo();
    }


    /**
     * Wraps the query in InputData and delegates to the InputData overload.
     */
    public static String indexScan(
        final String idxSchema,
        final String idxName,
        final String idxPartition,
        final String tblSchema,
        final String tblName,
        final String colName,
        final String colType,
        final String jccOperator,
        final String optypeFlavor,
        final Double start, final Double stop, final int opFlag,
        final String query,
        final String options,
        final long scanId) throws Exception {

        return indexScan(
            idxSchema, idxName, idxPartition, tblSchema, tblName, colName, colType, jccOperator,
            optypeFlavor, start, stop, opFlag, new InputData(query), options, scanId);
    }


    /**
     * Builds the scan's result set and registers it under scanId, replacing any earlier entry,
     * then returns null on success. Even an empty result set from a null query is registered, so
     * the fetch calls that follow find an entry.
     */
    public static String indexScan(
        final String idxSchema,
        final String idxName,
        final String idxPartition,
        final String tblSchema,
        final String tblName,
        final String colName,
        final String colType,
        final String jccOperator,
        final String optypeFlavor,
        final Double start, final Double stop, final int opFlag,
        final InputData query,
        final String options,
        final long scanId) throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendBatch outer BEGIN");
        }

        try {
            final JccResultSet jcCartResultSet =
                indexScanUc(
                    idxSchema, idxName, idxPartition,
                    tblSchema, tblName, colName, colType,
                    jccOperator, optypeFlavor,
                    start, stop, opFlag, query,
                    options, scanId);

            addScanResult(scanId, jcCartResultSet);

            if (logger.isDebugEnabled()) {
                logger.debug("JFunctions.sendBatch outer END");
            }

            return null;

        } catch (Exception exception) {
            // A NoSuchObjectException means the remote object is gone, so it is reported as a
            // killed task with a fixed message instead of the raw RMI exception.
            if (exception instanceof NoSuchObjectException) {
                return
                    JavaStoredProcExceptionHandler.handleTopLevelError(
                        new KilledTaskException("No such object"));
            } else {
                return
                    JavaStoredProcExceptionHandler.handleTopLevelError(exception);
            }
        }

    }


    /**
     * Asks the JChem server to hit-color and align the structures of the
     * given rowids of the indexed column against the query, and returns
     * the resulting structures.
     */
    public static String[] hitColorAlign(
        String tblSchema,
        String tblName,
        String colName,
        InputData query,
        String rowids,
        String options,
        String hitColorAlignOptions,
        long scanId,
        String structureColumnTypeName)
        throws Exception {

        // A null schema means the caller's own schema, taken from the session's real user.
        if (tblSchema == null) {
            tblSchema = JavaStoredProcSession.instance().getRealUser();
        }

        // The array holds index schema, index name, column name and column type, in that order.
        String[] idxSnc = getIdxSchemaIdxNameIdxCol(
            tblSchema, tblName, colName);

        String idxSchema = idxSnc[0];
        String idxName   = idxSnc[1];
        // A null partition means the descriptor covers the whole index.
        String idxPartition = null;

        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(
            JavaStoredProcSession.instance(),
            idxSchema, idxName, idxPartition);

        SessionInfo userInfo = createSessionInfo();
        CxOptions  jcOpts = new CxOptions(options);

        int threadCount = jcOpts.getIntValue("threadCnt", 0);

        // No predicate and no operator are given and early results are off, since only the listed
        // rowids are processed, not a full search.
        SearchInfo searchInfo = new SearchInfo(
            scanId, idxDesc, userInfo,
            getUserAssignedOpId(jcOpts),
            threadCount,
            null,
            query,
            null,
            options,
            false,
            profileId);

        JChemSearch js =
            (JChemSearch)RmiDirectory.instance().
            getServer("JchemSearchServer");

        return js.hitColorAndAlign(
            searchInfo, rowids, hitColorAlignOptions);
    }

    /**
     * Like hitColorAlign, but converts the resulting structures to
     * elements of the given structure column type (VARCHAR, CLOB or BLOB).
     */
    public static Object[] hitColorAlignObjectArr(
        String tblSchema,
        String tblName,
        String colName,
        InputData query,
        String rowids,
        String options,
        String hitColorAlignOptions,
        String structureColumnTypeName,
        long scanId
        ) throws Exception {

        // The argument order differs from hitColorAlign: scanId comes last here. A type name that
        // maps to none of VARCHAR, BLOB or CLOB makes the conversion throw
        // IllegalArgumentException.
        String stringArr[] = hitColorAlign(
            tblSchema,
            tblName,
            colName,
            query,
            rowids,
            options,
            hitColorAlignOptions,
            scanId,
            structureColumnTypeName);
        
        return stringArrToTmpLobArr(stringArr,
                                    JccIndexDescriptor.
                                    getColumnTypeByName(structureColumnTypeName));
    }


    /**
     * Returns the number of records matching the search parameters.
     */
    public static int getHitCount(
        String tblSchema,
        String tblName,
        String colName,
        String query,
        String options) throws Exception {

        // Prepare the parameters needed by the second getHitCount
        // function.

        String idxPartition = null;
        // JC_COMPARE passes isSearchOperator, so the count goes to the search server.
        String jccOperator  = "JC_COMPARE";
        String optypeFlavor = null;

        String[] idxSchemaIdxNameIdxCol =
            getIdxSchemaIdxNameIdxCol(
                tblSchema,
                tblName,
                colName);

        String idxSchema  = idxSchemaIdxNameIdxCol[0];
        String idxName    = idxSchemaIdxNameIdxCol[1];
        // Index 3 of the lookup array is the column type; index 2, the column name, is already
        // known from the arguments.
        String idxColType = idxSchemaIdxNameIdxCol[3];

        // The property table name is resolved for the whole index, since no partition is given.
        String jpName = JavaStoredProcSession.getJcMetaDataFunctions().
            getPropertyTableName(
                idxSchema, idxName,
                idxPartition);

        // Delegate the harder work to the other getHitCount
        // function.

        return getHitCount(
            idxSchema, idxName, idxPartition,
            tblSchema, tblName, colName, idxColType,
            jpName, jccOperator, optypeFlavor, null, null, 13,
            new InputData(query),
            options, generateScanId());
    }


    /**
     * Fetches the next value from the owner package's get_next_scanId function, so each call gets
     * a new scan id; no returned row makes the method throw.
     */
    public static long generateScanId() throws SQLException {

        final String sql =
            "select jchem_defright_pkg.get_next_scanId from dual";

        long scanId;

        DbSession dbSession = JavaStoredProcSession.instance();
        PreparedStatement pstmt = dbSession.prepareStatement(sql);

        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                if (rs.next()) {
                    scanId = rs.getLong(1);
                } else {
                    throw new RuntimeException("Baj van koepecen!!!");
                }
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(pstmt);
        }

        return scanId;
    }





    /**
     * Delegates to the metadata functions; evenIfJChemTable is passed through as an int flag.
     */
    public static String getIdxTableQName(
        String idxSchema,
        String idxName,
        String idxPartition,
        int evenIfJChemTable)
        throws Exception {

        return
            JavaStoredProcSession.getJcMetaDataFunctions().
            getIdxTableQName(
                idxSchema, idxName, idxPartition, evenIfJChemTable);
    }


    /**
     * Returns the schema of the index, the name of the index, the name
     * of the indexed column and its type for the chemical index on the
     * column specified with the parameters tblSchema, tblName, and
     * colName.  If the specified table is not actually a table, but rather
     * a view, then is called the function
     * <CODE>getIdxSchemaIdxNameIdxColFromView(tblSchema,
     * tblName, colName)</CODE> to get the values.
     */
    private static String[] getIdxSchemaIdxNameIdxCol(
        String tblSchema,
        String tblName,
        String colName) throws SQLException, Exception {

        // Only real tables are resolved through the metadata; any other object, such as a view, is
        // resolved by running a query against it.
        if (isTable(tblSchema, tblName)) {

            final String[] sn = 
                JavaStoredProcSession.getJcMetaDataFunctions().
                getIdxSchemaAndName(
                    tblSchema,
                    tblName,
                    colName,
                    JavaStoredProcSession.instance().getJccOwner());

            // Reorders the metadata result {schema, name, type} into {schema, name, column, type};
            // the column name is the caller's argument as given.
            return new String[] { sn[0], sn[1], colName, sn[2] };
            
        } else {
            return getIdxSchemaIdxNameIdxColFromView(
                tblSchema, tblName, colName);
        }
    }



    /**
        Returns true if tblName is a table,
        else returns false.
    */
    private static boolean isTable (String tblSchema, String tblName)
        throws SQLException {

        // count(*) always returns exactly one row, so the two exceptions below guard cases the
        // query itself rules out.
        final String sql =
            "select count(*) from all_tables where owner = ? and table_name = ?";
        final PreparedStatement pstmt =
            JavaStoredProcSession.instance().prepareStatement(sql);

        try {
            // Names are upper-cased before binding, so a table whose stored name has lower-case
            // letters counts as not found and is treated as a view.
            pstmt.setString(1, tblSchema.toUpperCase());
            pstmt.setString(2, tblName.toUpperCase());
            final ResultSet rs = pstmt.executeQuery();
            try {
                if (rs.next()) {
                    boolean isTable = rs.getInt(1) > 0;

                    if (rs.next()) {
                        throw new RuntimeException("Too many rows returned");

                    } else {
                        return isTable;
                    }
                } else {
                    throw new RuntimeException("No rows returned.");
                }
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(pstmt);
        }
    }


    /**
        Runs a jc_compare query with the ispectview option on the view;
        the index scan records the index schema, index name, column name
        and column type under the generated id, which are returned here.
    */
    private static String[] getIdxSchemaIdxNameIdxColFromView(String tblSchema,
                                                               String tblName,
                                                               String colName)
        throws Exception {


        // The names are validated because they are concatenated into the SQL text below and cannot
        // be bound as parameters.
        JCFunctionsClob.assertSqlName(tblSchema + "." + tblName, "qualified_sql_name");
        JCFunctionsClob.assertSqlName(colName, "simple_sql_name");
        final int id = lastIspectViewId++;

        // Example: schema S, view V, column C and id 5 give "select count(*) from S.V where
        // jc_compare(C, 'c', 't:s ispectview:5') = 1". The query value 'c' is non-null so
        // indexScanUc reaches its ispectview branch instead of returning early.
        final String sql =
            "select count(*) from " + tblSchema + "." + tblName +
            " where jc_compare(" + colName + ", 'c', 't:s " +
            JFunctions.ISPECTVIEW_OPTION + ":" + id + "') = 1";

        PreparedStatement pstmt =
            JavaStoredProcSession.
            instance().getConnection().prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                // Fetching the row drives the domain index scan that records the entry; the count
                // itself is ignored. remove returns null when no scan recorded anything under this
                // id.
                rs.next();
                return ispectViewIdxSnc.remove(id);
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }


    /**
     * Returns the number of records matching the search parameters.
     */
    public static int getHitCount(
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName,
        String colName,
        String colType,
        String jpName, // the name of the JChemProperties table
        String jccOperator,
        String optypeFlavor,
        Double start,
        Double stop,
        int opFlag,
        final InputData query,
        String options,
        long scanId) throws Exception {

        // Resolves the descriptor and delegates; only the index identity and the search arguments
        // affect the count.
        final JccIndexDescriptor idxDesc = JccIndexDescriptor.get(
            JavaStoredProcSession.instance(),
            idxSchema,
            idxName,
            idxPartition);

        return 
            getHitCount(
                idxDesc, jccOperator, optypeFlavor,
                start, stop, opFlag,
                query, options, scanId);

    }


    /**
     * Counts hits without fetching rowids. A null query, or one holding a null value, gives 0
     * without any remote call. Search operators go to the search server, JC_EVALUATE operators to
     * the evaluation scanner, and any other operator is rejected with IllegalArgumentException.
     */
    public static int getHitCount(
        final JccIndexDescriptor idxDesc,
        final String jccOperator,
        final String optypeFlavor,
        final Double start,
        final Double stop,
        final int opFlag,
        final InputData query,
        final String options,
        final long scanId) throws Exception {

        if ((query != null && !query.isNull())) {

            // The initial -1 is replaced in both successful branches; the third branch throws.
            int hitCount = -1;

            final SessionInfo userInfo = createSessionInfo();
            final CxOptions jcOpts = new CxOptions(options);
            final int threadCount = jcOpts.getIntValue("threadCnt", 0);

            if (isSearchOperator(jccOperator)) {

                boolean earlyResults = true;
                // Unlike indexScanUc, which parses the earlyResults value, this looks for the
                // substring "earlyResults:0" ignoring case.
                if (
                    options !=
                    null &&
                    options.toLowerCase().
                    indexOf("earlyResults:0".toLowerCase()) != -1
                ) {
                    earlyResults = false;
                }

                SearchInfo searchInfo = new SearchInfo(
                    scanId, idxDesc, userInfo,
                    getUserAssignedOpId(jcOpts),
                    threadCount,
                    new PredicateInfo(start, stop, opFlag),
                    query, jccOperator, options,
                    earlyResults, profileId);

                final JChemSearch jcsearch =
                    (JChemSearch)RmiDirectory.instance().
                    getServer("JchemSearchServer");

                hitCount = jcsearch.getHitCount(searchInfo);

            } else if (jccOperator.startsWith("JC_EVALUATE")) {

                final EvalChemTermInfo info = 
                    new EvalChemTermInfo(
                        scanId, idxDesc, userInfo,
                        getUserAssignedOpId(jcOpts), threadCount,
                        new PredicateInfo(start, stop, opFlag),
                        query, options);

                final EvalTableScanner evalScanner =
                    (EvalTableScanner)RmiDirectory.instance().
                    getServer("EvalTableScanner");

                hitCount = evalScanner.getHitCount(info);

            } else {
                throw new IllegalArgumentException(jccOperator);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("getHitCount: hitCount=" + hitCount);
            }

            return hitCount;

        } else {
            return 0;
        }
    }


    /**
     * Always throws UnsupportedOperationException; none of the parameters are read.
     */
    public static ARRAY prepareCdIdArray(final Connection conn,
                                         final int[] data,
                                         final String idxTblQName,
                                         final boolean isJChemTable)
        throws Exception {

        throw new UnsupportedOperationException();
    }


    /**
     * Sends the specified search info to the server.  If early results
     * are requested, a result set is returned that fetches the hits
     * lazily from the server until termTime is reached.  Otherwise the
     * hits are fetched from the server at once.
     */
    static JccResultSet sendSearchInfo(
        final SearchInfo searchInfo,
        final long termTime,
        final String usrOpId) throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendQueryForCached BEGIN");
        }

        // The send time is stamped before the request leaves so the profile covers the full round
        // trip.
        if (JFunctions.isProfiling()) {
            JFunctions.searchProfile.sentFromOracle =
                System.currentTimeMillis();
        }

        // With early results the returned set fetches hits lazily until termTime; no remote call
        // happens in this method.
        if (searchInfo.isEarlyResults()) { // CdIdResultSet

            final JccResultSet jccResultSet =
                new EarlyCdIdResultSet(searchInfo, termTime, usrOpId);

            if (logger.isDebugEnabled()) {
                logger.debug("JFunctions.sendQueryForCached earlyResults END");
            }
            return jccResultSet;

        } else { // rowidArray

            byte[][] hits = null;

            JChemSearch jchemSearch =
                (JChemSearch)RmiDirectory.instance().
                getServer("JchemSearchServer");

            if (logger.isDebugEnabled()) {
                logger.debug("About to sending search request to server...");
            }

            // The try starts after the search returns, so if the search call throws, the finally
            // block (mapping, dispose, receive time) does not run.
            TableScan scanResult = jchemSearch.search(searchInfo);

            if (logger.isDebugEnabled()) {
                logger.debug("Hits received from server.");
            }

            try {
                 // Only the first batch from getNextHits is used; a null batch yields an empty
                 // result set.
                 hits = scanResult.getNextHits();
                 if (hits != null) {
                     return new RowidArrayJccResultSet(hits);
                 } else {
                     return new NullResultSet();
                 }

            } finally {
                // The user operation id is mapped to the remote scan id before the scan object is
                // disposed.
                if (usrOpId != null) {
                    SearchExInfoSupport.instance.
                        map(usrOpId, new Long(scanResult.getId()));
                }

                // Disposed in the finally so the remote scan is released whether or not building
                // the result set succeeded.
                scanResult.dispose();

                if (JFunctions.isProfiling()) {
                    JFunctions.searchProfile.receivedByOracle =
                        System.currentTimeMillis();
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("JFunctions.sendQueryForCached rowidArray END");
                }
            }
        }
    }


    /**
     * Evaluation results are always fetched lazily and without a time limit.
     */
    private static JccResultSet sendEvalInfo(EvalChemTermInfo evalInfo)
        throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendEvalInfo BEGIN");
        }

        JccResultSet jcrs =
            new EarlyCdIdResultSet(evalInfo, Long.MAX_VALUE);

        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendEvalInfo END");
        }

        return jcrs;
    }


    /**
     * If jcOpts contain the key "maxTime", its value is numerical, and
     * not zero, then the returned value is that value (parsed as a time)
     * added to the current milisecond in Unix epoch time.  If the
     * parsing fails, then a RuntimeException is thrown.  If the
     * completed timeout parameter is zero, then Long.MAX_VALUE is
     * returned instead.
     */
    static long getTermTime(CxOptions cxOptions) {

        // The clock is read before parsing, so the limit counts from the start of this call.
        // Example: maxTime 5000 at time T gives T + 5000; absent or 0 gives Long.MAX_VALUE. A
        // negative value gives a time already in the past.
        final long startTime = System.currentTimeMillis();
        long timeLimit = 0;
        String sval = cxOptions.getStringValue("maxTime");

        if (sval != null) {
            timeLimit = Long.parseLong(sval); // could throw exception
        }

        if (timeLimit == 0) {
            return Long.MAX_VALUE;
        }

        return startTime + timeLimit;
    }


    /**
     * Converts a structure string to canonical form with respect to
     * the specified standardizer config.  If not null, the cleaning
     * template is also applied.  The configuration and the template
     * can be set via an SQL query which should return a single row/column.
     *
     * @param structure Input structure
     * @param param configuration parameters
     *        (sql and config are mutually exclusive,
     *         and 'config' takes precedence over 'sql')
     * <ul>
     * <li><code>config</code> = XML configuration</li>
     * <li><code>sql</code> = sql command to get XML configuration</li>
     * <li><code>cleaningTemplate</code> = sql command to get structure cleaning template</li>
     * <li><code>outFormat</code> = output format</li>
     * <li><code>onError</code> one of
     * <ul>
     * <li><code>inputStructure</code> = return the input structure (no error)</li>
     * <li><code>null</code> = return <code>null</code> (no error)</li>
     * <li><code>halt</code> = throw an exception (default)</li>
     * </ul>
     * </li></ul>
     */
    public static String standardize(
        final String structure,
        final String param)
        throws Exception {

        // Wraps the string in InputData and delegates.
        return standardize(new InputData(structure), param);

    }


    /**
     * @param structure Input structure
     * @param param configuration parameters, see
     *        {@link #standardize(String, String)}
     */
    public static String standardize(final InputData structure,
                                     final String param)
        throws Exception {

        // Only the listed option keys are accepted by CxOptions. The onError value is validated
        // before the try, so an invalid value throws directly and is not itself subject to onError
        // handling.
        String stdrConfig    = null;
        String cleaningTemplate = null;
        String outFormat = null;

        final String allowedOptions[] = new String[] {
            "config", "sql", "cleaningTemplate", "outFormat", ON_ERROR_KEY }; 

        final CxOptions jcOptions = new CxOptions(allowedOptions, param);

        // Defaults to "halt"; the comparison ignores case, so "NULL" and "Null" also select
        // returning null.
        final String onErrorConfig =
            jcOptions.getStringValue(ON_ERROR_KEY, "halt");

        if (
            ! (
                onErrorConfig.equalsIgnoreCase("halt")
                ||
                onErrorConfig.equalsIgnoreCase("null")
                ||
                onErrorConfig.equalsIgnoreCase("inputStructure")
            )
        ) {
            throw new IllegalArgumentException(
                "Not allowed option for " + ON_ERROR_KEY + ": " +
                onErrorConfig);
        }

        // Everything inside the try, including failures of the config and template SQL and a
        // missing config, is handled according to onError.
        try {

            stdrConfig = jcOptions.getStringValue("config");

            // config takes precedence: the sql option is only run when no config is given.
            if (stdrConfig == null) {
                final String sql = jcOptions.getStringValue("sql");
                if (sql != null) {
                    stdrConfig = getFirstStringResult(sql);
                } else {
                    throw new IllegalArgumentException(
                        "Either the 'config' or the 'sql' " +
                        "option must be specified");
                }
            }

            {
                // The cleaning template is optional; without it null is passed to the server.
                final String sql = jcOptions.getStringValue("cleaningTemplate");
            
                if (sql != null) {
                    cleaningTemplate = getFirstStringResult(sql);
                }
            }

            outFormat = jcOptions.getStringValue("outFormat");

            final Miscellanious m =
                (Miscellanious)RmiDirectory.instance().
                getServer("MiscellaniousServer");

            return
                m.standardize(structure,
                              stdrConfig, cleaningTemplate, outFormat);

        } catch (Exception e) {

            // In the two non-halting modes the stack trace is stored in the ErrorCache under the
            // cartridge session id with scan id -1 before the substitute value is returned.
            if (onErrorConfig.equalsIgnoreCase("null")) {
                if (logger.isWarningEnabled()) {
                    logger.warning("Standardize error, returning null");
                }
                ((ErrorCache)RmiDirectory.instance().
                 getServer("ErrorCache")).addErrorRecord(
                     JavaStoredProcSession.instance().getJccSessionId(),
                     new ErrorRecord(-1L, null, 0,
                                     JCartLogFunctions.stackTrace(e), null));

                return null;

            } else if (onErrorConfig.equalsIgnoreCase("inputStructure")) {
                if (logger.isWarningEnabled()) {
                    logger.warning("Standardize error, returning i");
                }
                ((ErrorCache)RmiDirectory.instance().
                 getServer("ErrorCache")).addErrorRecord(
                     JavaStoredProcSession.instance().getJccSessionId(),
                     new ErrorRecord(-1L, null, 0,
                                     JCartLogFunctions.stackTrace(e), null));

                // The substitute is the input structure converted to a string.
                return structure.getAsString();

            } else {

                if (logger.isWarningEnabled()) {
                    JCartLogFunctions.logServerSide(
                        JCartLogger.stackTrace(e),
                        Level.WARNING);
                }

                // In halt mode the warning is logged on the server side and the original exception
                // is rethrown.
                throw e;
            }
        }

    }


    /**
     * Byte results are turned into a String with ByteArrayConverterUtil; a null result stays null.
     */
    public static String fuse(
        final String first_molecule,
        final String second_molecule,
        final String inputFormat)
        throws Exception {

        final byte[] result =
            fuseStructures(
                new InputData(first_molecule),
                new InputData(second_molecule), inputFormat);

        return
            result == null ? null : ByteArrayConverterUtil.convertToString(result);
    }

    
    /**
     * Sends both structures to the remote fuse call and returns its bytes. On failure it logs,
     * calls handleTopLevelError, ignores its return value and rethrows the original exception.
     */
    public static byte[] fuseStructures(
        final InputData first_molecule,
        final InputData second_molecule,
        final String inputFormat)
        throws Exception {

        try {

            final Miscellanious m =
                (Miscellanious)RmiDirectory.instance().
                getServer("MiscellaniousServer");

            if (logger.isDebugEnabled()) {
                logger.debug(
                    "fuseBytes sending " + first_molecule.getAsByteArray().length +
                    second_molecule.getAsByteArray().length + " bytes..."
                );
            }

            final byte[] result =
                m.fuse(first_molecule, second_molecule, inputFormat);

            if (logger.isDebugEnabled()) {
                logger.debug("fuseBytes received " + result.length + " bytes");
            }
            return result;
            
        } catch (Exception e) {

            if (logger.isWarningEnabled()) {
                JCartLogFunctions.logServerSide(
                    JCartLogger.stackTrace(e),
                    Level.WARNING);
            }

            JavaStoredProcExceptionHandler.handleTopLevelError(e);

            throw e;
        }
    }
    

    /**
     * Runs the given SQL text and returns column 1 of the first row read through readInputData.
     * Extra rows are ignored; no row, or a null value in the first row, throws
     * IllegalArgumentException quoting the SQL.
     */
    public static String getFirstStringResult(final String sql)
        throws Exception {
        
        final PreparedStatement ps =
            JavaStoredProcSession.instance().prepareStatement(sql);

        try {

            final ResultSet rs = ps.executeQuery();

            try {

                if (rs.next()) {

                    final InputData inputData =
                        JCartBasicSqlFunctions.readInputData(rs, 1);
                    
                    if (inputData.getAsString() != null) {
                        return inputData.getAsString();
                        
                    } else {
                        throw new IllegalArgumentException(
                            "Empty string was returned from '" + sql + "'");
                    }
                } else {
                    throw new IllegalArgumentException(
                        "Nothing was returned from '" + sql + "'");
                }

            } finally {
                rs.close();
            }

        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }


    /**
     * Returns "true" or "false" as text for SQL callers; the extra dictionary check is not done
     * here.
     */
    public static String isJChemTable(
        final String idxSchema,
        final String idxName,
        final String idxPartition,
        final String tblSchema,
        final String tblName)
        throws Exception {

        return
            isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)
            ? "true" : "false";
    }


    /**
     * If the metadata reports a separate index table, the indexed table is not one where
     * isJChemTable holds and false is returned. Otherwise true is returned, after an optional
     * lookup of the index's property record in the master table when doubleCheck is set. That
     * lookup either confirms with true or throws, so it never yields false.
     */
    static boolean isJChemTable(final String idxSchema,
                                final String idxName,
                                final String idxPartition,
                                final String tblSchema,
                                final String tblName,
                                final boolean doubleCheck)
        throws Exception {

        final String idxTableQName =
            JavaStoredProcSession.getJcMetaDataFunctions().
            getIdxTableQName(
                idxSchema, idxName, idxPartition);

        if (idxTableQName != null) {
            return false;
        }
    
        if (doubleCheck) {

            final String stmt =
                "SELECT prop_value FROM " +
                JavaStoredProcSession.getJcMetaDataFunctions().
                getMasterIdxTableName(idxSchema) + " WHERE prop_name = ?";

            final String idxQName =
                JavaStoredProcSession.getJcMetaDataFunctions().
                getIdxQName(idxSchema, idxName, idxPartition);
        
            final boolean exists;

            {
                final PreparedStatement ps =
                    JavaStoredProcSession.instance().prepareStatement(stmt);

                try {

                    // The property name is the upper-cased index name plus ".JChemProperties",
                    // e.g. "s.i" becomes "S.I.JChemProperties".
                    ps.setString(1, idxQName.toUpperCase() + ".JChemProperties");

                    final ResultSet rset = ps.executeQuery();
                    try {
                        if (rset.next()) {
                            exists = true;
                        } else {
                            throw new Exception("There is no index defined on " + tblSchema + "." + tblName);
                        }
                    } finally {
                        rset.close();
                    }
                } finally {
                    JavaStoredProcSession.instance().close(ps);
                }
            }
            
            return exists;
        }
        
        return true;
    }




    /**
     * Builds an SQL query returning the rid (or rowid) values whose stored formula matches the
     * query. predicate "0" selects "!=", any other number "="; non-numeric text makes parseInt
     * throw. Example: query "C6H6" with predicate "1" gives " cd_formula = 'C6H6'".
     */
    public static String getSqlForFormulaScan(
        String idxSchema, String idxName, String idxPartition,
        String query, String predicate) throws Exception {

        // escape quotes so the query stays a single SQL string literal
        final String quotedQuery =
            query == null ? null : query.replace("'", "''");

        if (Integer.parseInt(predicate) == 0) {
            predicate = " cd_formula != \'"  + quotedQuery + "\'";
        } else {
            predicate = " cd_formula = \'"  + quotedQuery + "\'";
        }

        return
            getSqlForIndexScan(
                idxSchema, idxName, idxPartition,
                predicate);
    }


    /**
     * Builds the molecular-weight range condition from start, stop and opFlag. With only stop,
     * opFlag 8 makes the bound inclusive; with only start, opFlag 4 does. With both, 13 means
     * equality with start, 12 both inclusive, 8 stop inclusive, 4 start inclusive, and any other
     * value both exclusive. Example: start "100", stop "200", opFlag 12 gives "cd_molweight <= 200
     * AND cd_molweight >= 100".
     */
    public static String getSqlForMolweightScan(
        String idxSchema, String idxName, String idxPartition,
        String start, String stop, int opFlag) throws Exception {

        final String columnToScan = "cd_molweight";
        String predicate = null;

        // When start and stop are both null this branch still runs and compares against the text
        // null.
        if (start == null) {
            predicate = (opFlag == 8)
                ? (columnToScan + " <= " + stop)
                : (columnToScan + " < " + stop);

        } else if (stop == null) {
            predicate =
                ((opFlag == 4) ? (columnToScan + " >= " + start)
                 : (columnToScan + " > " + start));
        } else {
            predicate =
                (
                    (opFlag == 13)
                    ? (columnToScan + " = " + start)
                    : (
                        (opFlag == 12)
                        ? (
                            columnToScan + " <= " + stop +
                            " AND " + columnToScan + " >= " + start)
                        : (opFlag == 8) ? (
                            columnToScan +
                            " <= " + stop +
                            " AND " + columnToScan +
                            " > " + start)
                        : ((opFlag == 4) ? (
                            columnToScan +
                            " < " + stop +
                            " AND " + columnToScan +
                            " >= " + start) : (
                                columnToScan +
                                " < " + stop +
                                " AND " + columnToScan +
                                " > " + start))
                    )
                );
        }
         
        return
            getSqlForIndexScan(
                idxSchema, idxName, idxPartition,
                predicate);
    }


    /**
     * Returns SQL text without running it. Tables where isJChemTable holds are scanned directly
     * and return rowid; other indexes return the rid column of their separate index table.
     */
    private static String getSqlForIndexScan(
        final String idxSchema,
        final String idxName,
        final String idxPartition,
        final String predicate) throws Exception {

        JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(
            JavaStoredProcSession.instance(),
            idxSchema,
            idxName,
            idxPartition);

        String ridColName = idxDescriptor.isJChemTable() ? "rowid" : "rid";

        String sql =
            "select " + ridColName +
            " from " + idxDescriptor.getIdxTableQName() +
            " where " + predicate;

        if (logger.isDebugEnabled()) {
            logger.debug("getSqlForIndexScan is returning sql=" + sql + "...");
        }

        return sql;
    }


    /**
     * Wraps the query in InputData and delegates.
     */
    public static String calcMolProp(String query,
                                     String type,
                                     String rid,
                                     String idxSchema,
                                     String idxName,
                                     String idxPartition,
                                     String tblSchema,
                                     String tblName) throws Exception {

        return
            calcMolProp(new InputData(query), type, rid,
                        idxSchema, idxName, idxPartition,
                        tblSchema, tblName);
    }


    /**
     * Only "molformula" is accepted and mapped to the cd_formula column; every other type throws
     * before any lookup.
     */
    public static String calcMolProp(InputData query,
                                     String type,
                                     String rid,
                                     String idxSchema,
                                     String idxName,
                                     String idxPartition,
                                     String tblSchema,
                                     String tblName) throws Exception {

        String colName = null;

        if (type.equals("molformula")) {
            colName = "cd_formula";
            
        } else {
            throw new IllegalArgumentException(
                "Not a property of string type: " + type);
        }

        return (String)
            calcMolPropObj(query, colName, rid,
                           idxSchema, idxName, idxPartition,
                           tblSchema, tblName);
    }


    /**
     * Wraps the query in InputData and delegates.
     */
    public static Double calcMolPropNum(String query,
                                        String type,
                                        String rid,
                                        String idxSchema,
                                        String idxName,
                                        String idxPartition,
                                        String tblSchema,
                                        String tblName) throws Exception {

        return
            calcMolPropNum(new InputData(query), type, rid,
                           idxSchema, idxName, idxPartition,
                           tblSchema, tblName);
    }


    /**
     * Only "molweight" is accepted. A null value stays null; NaN, as a Double or after conversion
     * from BigDecimal, is returned as null, so SQL sees NULL rather than NaN.
     */
    public static Double calcMolPropNum(InputData query,
                                        String type,
                                        String rid,
                                        String idxSchema,
                                        String idxName,
                                        String idxPartition,
                                        String tblSchema,
                                        String tblName) throws Exception {

        String colName = null;
        if (type.equals("molweight")) {
            colName = "cd_molweight";
            Object retval = calcMolPropObj(query, colName, rid, idxSchema, idxName,
                                           idxPartition, tblSchema, tblName);
            Double result = null;

            if (retval != null) {
                if (retval instanceof Double) {
                    if (!((Double)retval).isNaN()) {
                        result = (Double)retval;
                    }
                    
                } else {
                    double d = ((BigDecimal)retval).doubleValue();
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("calcMolPropNum: retval=" + retval + ", d=" + d);
                    }
                    
                    if (Double.isNaN(d)) {
                        result = null;
                    } else {                    
                        result = new Double(d);
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("calcMolPropNum returning " + result);
            }

            return result;
        }
        
        throw new IllegalArgumentException(
            "Unexpected property type: " + type);
    }


    /**
     * With a rid, reads the precomputed column for that row: from the table itself by rowid when
     * isJChemTable holds, else from the index table by rid. Without a rid, the property is
     * calculated remotely for the query using the default standardizer configuration.
     */
    public static Object calcMolPropObj(InputData query,
                                        String colName,
                                        String rid,
                                        String idxSchema,
                                        String idxName,
                                        String idxPartition,
                                        String tblSchema,
                                        String tblName) throws Exception {

        final DbSession dbSession = JavaStoredProcSession.instance();
        String fromTable = tblSchema + "." + tblName;
        String keyName = "rowid";

        
        if (rid != null) {

            boolean isJChemTable = isJChemTable(
                idxSchema, idxName, idxPartition, tblSchema, tblName, false);
            
            if (!isJChemTable) {

                fromTable = JavaStoredProcSession.getJcMetaDataFunctions().
                    getIdxTableQName(idxSchema, idxName, idxPartition);

                keyName = "rid";
            }

            // Assigned exactly once inside the inner try, so it is set whenever the return below
            // is reached.
            final Object retval;

            PreparedStatement ps = null;
            final StringBuffer stmt = new StringBuffer("SELECT ");
            stmt.append(colName).append(" FROM ").append(fromTable);
            stmt.append(" WHERE ").append(keyName).append(" = ?");
            ps =
                JavaStoredProcSession.
                instance().prepareStatement(stmt.toString());

            try {
                ps.setString(1, rid);
                final ResultSet rset = ps.executeQuery();

                try {
                    // The result of next is not checked; if no row matches the rid, getObject
                    // fails and the exception propagates.
                    rset.next();
                    // The value is returned as given by getObject(1),
                    // numbers are not converted here.

                    retval = rset.getObject(1);
                    if (logger.isDebugEnabled()) {
                        logger.debug("calcMolProp: molProp=" + colName +
                                     ", retval=" + retval);
                    }

                } finally {
                    rset.close();
                }
            } finally {
                JavaStoredProcSession.instance().close(ps);
                ps = null;
            }

            return retval;

        } else {
            final String stdrConfig =
                JccDefaultProperties.getInstance(dbSession).getStandardizerConfig();

            final Miscellanious m =
                (Miscellanious)RmiDirectory.instance().
                getServer("MiscellaniousServer");
                    
            final Object retval = m.getMolProperty(query, stdrConfig, colName);
                
            if (logger.isDebugEnabled()) {
                logger.debug("calcMolPropObj: retval=" + retval);
            }

            return retval;
        }
    }
                                               

    /**
     * Casts the stored value to String; for a molweight type the cast would fail on a numeric
     * value.
     */
    public static String calcMolPropFromRowid(String rid,
                                              String type,
                                              String idxSchema,
                                              String idxName,
                                              String idxPartition,
                                              String tblSchema,
                                              String tblName)
        throws Exception {

        return (String)
            calcMolPropObjFromRowid(rid, type, idxSchema, idxName,
                                 idxPartition, tblSchema, tblName);
    }


    /**
     * Expects the column value as BigDecimal; null, including the null returned for tables where
     * isJChemTable is false, is passed through as null.
     */
    public static Double calcMolPropNumFromRowid(String rid,
                                                 String type,
                                                 String idxSchema,
                                                 String idxName,
                                                 String idxPartition,
                                                 String tblSchema,
                                                 String tblName)
        throws Exception {

        final BigDecimal bd = (BigDecimal)
            calcMolPropObjFromRowid(rid, type, idxSchema, idxName,
                                 idxPartition, tblSchema, tblName);

        if (bd == null) {
            return null;
        }

        final double result = bd.doubleValue();

        if (Double.isNaN(result)) {
            return null;
        } else {
            return new Double(result);
        }
    }


    /**
     * Reads a stored property directly by rowid, only for tables where isJChemTable holds;
     * otherwise returns null without any index-table fallback. Any type other than "molformula"
     * selects cd_molweight.
     */
    public static Object calcMolPropObjFromRowid(String rid,
                                                 String type,
                                                 String idxSchema,
                                                 String idxName,
                                                 String idxPartition,
                                                 String tblSchema,
                                                 String tblName)
        throws Exception {

        boolean isJChemTable = 
            isJChemTable(idxSchema, idxName, idxPartition,
                         tblSchema, tblName, false);

        if (!isJChemTable) {
            return null;
        }
        
        final String stmt = new StringBuilder().
            append("SELECT ").
            append(type.equals("molformula")
                   ? "cd_formula"
                   : "cd_molweight"
                   ).
            append(" FROM ").
            append(tblSchema).
            append(".").
            append(tblName).
            append(" WHERE ").
            append("rowid").
            append(" = ?").
            toString();

        PreparedStatement ps = null;
        
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);

        try {
            ps.setString(1, rid);
            final ResultSet rset = ps.executeQuery();

            try {
                rset.next();
                return rset.getObject(1);
            } finally {
                rset.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }


    /**
     * Reads the structure column of the row by rowid and converts it to the given format, only for
     * tables where isJChemTable holds; other tables give null. The format is passed as the
     * conversion options with no input format and no other options, so haltOnError keeps its
     * default of true.
     */
    public static String molconvertFromRowid(String rid,
                                             String format,
                                             String idxSchema,
                                             String idxName,
                                             String idxPartition,
                                             String tblSchema,
                                             String tblName)
        throws Exception {

        boolean isJChemTable =
            isJChemTable(idxSchema, idxName, idxPartition,
                         tblSchema, tblName, false);

        if (!isJChemTable) {
            return null;
        }

        final String stmt = new StringBuilder().
            append("SELECT ").
            append(IndexTableStruct.getStructureColumnName(isJChemTable)).
            append(" FROM ").
            append(tblSchema).
            append(".").
            append(tblName).
            append(" WHERE ").
            append("rowid").
            append(" = ?").
            toString();

        PreparedStatement ps =
            JavaStoredProcSession.instance().prepareStatement(stmt);

        try {

            ps.setString(1, rid);
            ResultSet rset = ps.executeQuery();

            try {
                rset.next();

                final InputData inputData =
                    JCartBasicSqlFunctions.readInputData(
                        rset,
                        IndexTableStruct.getStructureColumnName(isJChemTable));

                final byte[] result =
                    molConvertToBytes(inputData, null, format, null);

                return
                    result == null ? null : ByteArrayConverterUtil.convertToString(result);
                
            } finally {
                rset.close();
            }
            
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
        
    }


    /**
     * The suffix letters name the result and query types (String result, String query); only the
     * query, format and option arguments take part in the conversion.
     */
    public static String molConvertVV(
        String query,
        String inputFormat,
        String options,
        String otherOptions,
        String rid,
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName)
        throws Exception {

        final byte[] result =
            molConvertToBytes(new InputData(query), inputFormat, options, otherOptions);

        return
            result == null ? null : ByteArrayConverterUtil.convertToString(result);
    }


    /**
     * BLOB query variant; the BLOB is read into InputData before the same conversion.
     */
    public static String molConvertVB(
        BLOB query,
        String inputFormat,
        String options,
        String otherOptions,
        String rid,
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName)
        throws Exception {

        final byte[] result =
            molConvertToBytes(
                JCartBasicSqlFunctions.blobToInputData(query),
                inputFormat, options, otherOptions);

        return
            result == null ? null : ByteArrayConverterUtil.convertToString(result);
    }


    /**
     * CLOB query variant; the CLOB is read into InputData before the same conversion.
     */
    public static String molConvertVC(
        CLOB query,
        String inputFormat,
        String options,
        String otherOptions,
        String rid,
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName)
        throws Exception {

        final byte[] result =
            molConvertToBytes(
                JCartBasicSqlFunctions.clobToInputData(query),
                inputFormat, options, otherOptions);

        return
            result == null ? null : ByteArrayConverterUtil.convertToString(result);
    }


    /**
     * Creates an uncached temporary BLOB that lasts for the database session.
     */
    public static BLOB createTemporaryBlob() throws Exception {
        return 
            oracle.sql.BLOB.createTemporary(
                JavaStoredProcSession.instance().getConnection(),
                false,
                oracle.sql.BLOB.DURATION_SESSION);
    }


    /**
     * Converts a structure through the remote molconvertb call. otherOptions accepts only
     * haltOnError and newLine; it is parsed before the try, so invalid options throw directly.
     * With haltOnError:false a conversion failure is stored in the ErrorCache and null is
     * returned; otherwise it is logged and rethrown.
     */
    public static byte[] molConvertToBytes(
        final InputData query,
        final String inputFormat,
        final String options,
        final String otherOptions) throws Exception {

        final String[] allowedOptions = { "haltOnError", NEW_LINE_AT_END };

        final CxOptions cxOptions = new CxOptions(allowedOptions, otherOptions);

        try {
            final Miscellanious m =
                (Miscellanious)RmiDirectory.instance().
                getServer("MiscellaniousServer");

            if (logger.isDebugEnabled()) {
                logger.debug(
                    "molconvertToBytes sending " + query.getAsByteArray().length + " bytes...");
            }

            // Name export options may get an ascii flag added first, depending on the database
            // character set.
            String newOptions = addCharacterSetSpecificExportOptions(options);

            final Boolean newLineAtEnd = cxOptions.getBoolValue(NEW_LINE_AT_END);

            final byte[] result = m.molconvertb(query, inputFormat, newOptions, newLineAtEnd);

            if (logger.isDebugEnabled()) {
                logger.debug(
                    "molconvertToBytes received " +
                    (result == null ? 0 : result.length) +
                    " bytes");
            }
            return result;

        } catch (Exception e) {

            final boolean deferErrorHandling =
                ! cxOptions.getBoolValue("haltOnError", true);

            if (deferErrorHandling) {
                ((ErrorCache)RmiDirectory.instance().
                 getServer("ErrorCache")).
                    addErrorRecord(
                        JavaStoredProcSession.instance().getSessionInfo().
                        getSessionId(),
                        new ErrorRecord(-1L, null, 0,
                                        JCartLogFunctions.stackTrace(e), null)
                    );
                if (logger.isDebugEnabled()) {
                    logger.debug("execFunction: returning null");
                }

                return null;
            }

            if (logger.isWarningEnabled()) {
                JCartLogFunctions.logServerSide(
                    JCartLogger.stackTrace(e),
                    Level.WARNING);
            }

            throw e;
        }

    }

    /**
     * For name export options that do not already request ascii output,
     * appends the ascii option when the database character set is not
     * Unicode.
     */
    private static String addCharacterSetSpecificExportOptions(
        String options) throws Exception {

        // Example on a non-Unicode database: "name" becomes "name:ascii", "name:x" becomes
        // "name:x,ascii", while "name:ascii" and "smiles" stay unchanged. On a Unicode database
        // the options are returned as given.
        if (
            options != null &&
            options.startsWith("name")
            &&
            ! (
                options.contains(":ascii") ||
                options.contains(",ascii")
            )
        ) {
            final Connection conn =
                JavaStoredProcSession.instance().getConnection();

            if (! JCartBasicSqlFunctions.isOracleCharacterSetUnicode(conn)) {
                if (options.contains(":")) {
                    return options + ",ascii";
                } else {
                    return options + ":ascii";
                }
            }
        }

        return options;
    }



    /**
     * Calls the remote user-defined function server once with the function name, delimiter and
     * parameter text, returning its string result.
     */
    public static String sendUserFunc(String name,
                                      String delim,
                                      String params)
        throws Exception {

        final UserDefFunc u =
            (UserDefFunc)RmiDirectory.instance().
            getServer("UserDefFuncServer");

        return u.single(name, delim, params);
    }


    /**
     * Fetches the next batch of up to nrows rowids for a scan into rowidHolder[0]. On any error
     * the scan's result set is removed and cleaned up, so later fetches for that scanId find
     * nothing. If no result set is registered, the call on null throws, which is handled like any
     * other error.
     */
    public static String getRowidsArray(
        final long scanId,
        final int nrows,
        final ARRAY[] rowidHolder)
        throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug("getRowids: scanId=" + scanId);
        }

        try {

            boolean hasError = false;
            
            try {

                rowidHolder[0] = getScanResult(scanId).getRowidsArray(nrows);
                
                return null;
                
            } catch (Exception e) {

                hasError = true;
                throw e;

            } catch (Throwable t) {

                // Throwables that are not Exceptions are logged, then rethrown as an Exception
                // carrying only their message, so the outer handler can process them.
                hasError = true;
                logger.error(t);
                throw new Exception(t.getMessage());

            } finally {

                if (hasError)
                    closeScanResultSet(scanId);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            
            return
                JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }


    /**
     * Same as getRowidsArray but delivers the batch as a ResultSet; here non-Exception throwables
     * are wrapped without being logged first.
     */
    public static String getRowidsResultSet(
        final long scanId,
        final int nrows,
        final ResultSet[] rowidHolder)
        throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug("getRowids: scanId=" + scanId);
        }

        try {

            boolean hasError = false;
            
            try {

                rowidHolder[0] = getScanResult(scanId).getRowidsResultSet(nrows);
                
                return null;
                
            } catch (Exception e) {

                hasError = true;
                throw e;

            } catch (Throwable t) {

                hasError = true;
                throw new Exception(t.getMessage());

            } finally {

                if (hasError)
                    closeScanResultSet(scanId);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            
            return
                JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }




    /**
     * Writes the number of rowids still to fetch into nr[0]. An unregistered scan counts as 0.
     * When 0 remain the result set is cleaned up, but it stays registered until closeScanResultSet
     * is called.
     */
    public static String nrRemainingRowids(final long scanId,
                                           final long[] nr) throws Exception {
        Throwable error = null;
        try {
            final JccResultSet jcrs = getScanResult(scanId);
            
            try {
				
                if (jcrs == null) {
                    nr[0] = 0;
                    return null;
                }
                final int l_nr = jcrs.getNrRemainingRowids();
                if (l_nr == 0) {
                    jcrs.cleanup();
                }
                nr[0] = l_nr;
            } catch (NoSuchObjectException nsoe) {
                error = nsoe;
                throw new NoSuchObjectException("Results are no more available due to idle timeout");
            } finally {
                if (error != null) {
                    closeScanResultSet(scanId, ! (error instanceof NoSuchObjectException));
                }
            }
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }

        return null;

    }



    /**
     * A synchronized Hashtable keyed by scanId; entries are added by addScanResult and removed
     * only through closeScanResultSet.
     */
    private static final Hashtable<Long, JccResultSet> scanResultMap =
        new Hashtable<Long, JccResultSet>();


    public static void addScanResult(final long scanId,
                                     final JccResultSet resultSet) {

        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.addScanResult: scanId=" + scanId);
        }

        // A second result set under the same scanId replaces the first without cleaning it up.
        scanResultMap.put(scanId, resultSet);
    }


    public static JccResultSet getScanResult(final long scanId) {

        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.getScanResult: scanId=" + scanId);
        }
        
        // Returns null when nothing is registered under scanId.
        return scanResultMap.get(scanId);
    }


    /**
     * Public closing entry: removes and cleans up the scan's result set, then returns null, or the
     * handler's string on failure.
     */
    public static String closeScanResultSet(final long scanId)
        throws Exception {

        try {
            closeScanResultSet(scanId, true);
            return null;
            
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }

    }


    private static void closeScanResultSet(final long scanId,
                                           final boolean dispose)
        throws Exception {

        // Removal happens first, so the entry is gone even if cleanup throws. An unknown scanId is
        // a no-op.
        final JccResultSet jcResultSet = scanResultMap.remove(scanId);

        if (logger.isDebugEnabled()) {
            String s = null;

            if (jcResultSet != null) {
                s = "[" + jcResultSet.getClass().getName() + "]" + jcResultSet;
            }

            logger.debug("JFunctions.closeScanResult: scanId=" + scanId +
                         ", jcResultSet=" + s);
        }
		
		if (jcResultSet != null && dispose) 
			jcResultSet.cleanup();
    }


    /**
     * Expects time_b as "H.M.S:ms", e.g. "10.15.30:250"; at 10:15:31.000 the result is 750. Only
     * the time of day is compared, so when time_b falls on the previous day the result is
     * negative.
     */
    public static long getTimeDiff(final String time_b) {
        // Time diff in millisec from time_b to now
        Calendar cal = Calendar.getInstance();

        StringTokenizer st = new StringTokenizer(time_b, ".");

        final int hour_b    = new Integer(st.nextToken()).intValue();
        final int min_b     = new Integer(st.nextToken()).intValue();

        StringTokenizer st_ = new StringTokenizer(st.nextToken(), ":");
        final int sec_b     = new Integer(st_.nextToken()).intValue();
        final int millsec_b = new Integer(st_.nextToken()).intValue();

        final int hour      = cal.get(Calendar.HOUR_OF_DAY);
        final int min       = cal.get(Calendar.MINUTE);
        final int sec       = cal.get(Calendar.SECOND);
        final int millsec   = cal.get(Calendar.MILLISECOND);

        return
            (3600000*hour + 60000*min + 1000*sec + millsec) -
            (3600000*hour_b + 60000*min_b + 1000*sec_b + millsec_b);

    }


    /**
     * Increments the update counter of the given table, stored in the
     * given JChem properties table under
     * '&lt;prefix&gt;&lt;qualifTblName&gt;.updateCounter' (table name in
     * upper case), using the next value of the table's _USQ sequence.
     */
    public static void incrementUpdateCounter(String qualifTblName,
                                              String jcptName,
                                              boolean isJChemTable)
        throws SQLException {

        // Uses the next value of the "<table>_USQ" sequence as the new counter. Example: table
        // "S.T" where isJChemTable holds updates property "table.S.T.updateCounter" with
        // S.T_USQ.nextval; other tables use the "idxtable." prefix.
        String incUpdateSequence = qualifTblName + "_USQ.nextval";
        String stmt = "UPDATE " + jcptName +
            " SET prop_value = " + incUpdateSequence +
            " WHERE prop_name = ?";

        String prefix = "idxtable.";

        if (isJChemTable) {
            prefix = "table.";
        }

        PreparedStatement ps =
            JavaStoredProcSession.instance().prepareStatement(stmt);

        try {
            ps.setString(1, prefix + qualifTblName.toUpperCase() + ".updateCounter");
            ps.execute();
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }



    /**
     * Uses the same selector rule as getTaskInfos: null when the real user is the cartridge owner,
     * the user's name otherwise.
     */
    public static void purgeConnectionCache() throws Exception {

        RmiTunnel t = (RmiTunnel)RmiDirectory.instance().
            getServer("Tunnel");

        final String realUser =
            JavaStoredProcSession.instance().getRealUser();
        final String cartOwner =
            JavaStoredProcSession.instance().getJccOwner();

        final String userSelector =
            realUser.equals(cartOwner) ? null : realUser;

        t.purgeConnectionCache(userSelector);

    }


    // ---------------------------------------
    // search profiling

    public static boolean isProfiling() {
        // Profiling is active exactly while profileId is non-null.
        return profileId != null;
    }


    /**
     * Fails if a profile is already active; otherwise obtains a new profile id from the remote
     * profiler and starts a fresh profile record carrying that id.
     */
    public static long startSearchProfiling() throws Exception {
        if (profileId != null) {
            throw new IllegalStateException("Profiling has already been started");
        }

        JCartProfiler pref =
            (JCartProfiler)RmiDirectory.instance().
            getServer("Profiler");

        long pid = pref.startSearchProfiling();
        profileId = new Long(pid);
        searchProfile = new OraSearchProfile();
        searchProfile.profileId = pid;
        return pid;
    }


    /**
     * Hands the collected profile to the remote profiler. The state is cleared in the finally, so
     * a failed remote stop still allows profiling to be started again.
     */
    public static void stopSearchProfiling() throws Exception {
        if (profileId == null) {
            throw new IllegalStateException("Profiling not started");
        }

        try {
            JCartProfiler pref =
                (JCartProfiler)RmiDirectory.instance().
                getServer("Profiler");

            pref.stopSearchProfiling(profileId, searchProfile);
        } finally {
            profileId = null;
            searchProfile = null;
        }
    }

    
    public static OraSearchProfile getSearchProfile() {
        return searchProfile;        
    }


    /**
     * Returns the integer stored at the given position of the fingerprint.
     * Each integer occupies 4 bytes, the first of them being the most
     * significant one; only that byte is taken as signed.
     **/
    public static int getFingerprintInInt(final byte[] fingerprint,
                                          final int position) {

        int part = 0;
        int multiplier = 1;

        for (int j = 3; j >= 0; --j) {
            final byte b = fingerprint[4 * position + j];
            int value;

            // Lower bytes are turned into 0..255; the first byte keeps its sign, which reproduces
            // the two's complement value of the whole int.
            if (b < 0 && j > 0) {
                value = b + 256;

            } else {
                value = b;
            }

            part += value * multiplier;
            multiplier *= 256; // shift 1 byte
        }

        return part;
    }



    /**
     * Sends the specified search info to the server without a time limit.
     */
    public static JccResultSet sendSearchInfo(final SearchInfo searchInfo,
                                              final String usrOpId) throws Exception {

        return 
            sendSearchInfo(searchInfo, Long.MAX_VALUE, usrOpId);        
    }



    /**
     * Reads a file and returns its content as a string, converted only when inputFormat or options
     * is given. When options is null the input format doubles as the output options. Failures
     * follow haltOnError from otherOptions: with false they go to the ErrorCache and null is
     * returned, otherwise they are logged and rethrown.
     */
    public static String readMol(
        final String fileName,
        final String inputFormat,
        final String options,
        final String otherOptions)
        throws Exception {

        try {

            if (logger.isDebugEnabled()) {
                logger.debug(
                    "readMol called with parameters " +
                    "filename=" + fileName + ", " +
                    "inputFormat=" + inputFormat + ", " +
                    "options=" + options + ", " +
                    "otherOptions=" + otherOptions
                );
            }

            final byte[] molFromFile = FileUtil.readBytesFromFile(fileName);
            final byte[] result;

            if (
                inputFormat == null &&
                options == null
            ) { // No conversion needed in this case.
                result = molFromFile;

            } else {
                // Conversion errors are already handled inside molConvertToBytes with the same
                // haltOnError rule; this catch mostly sees file reading errors.
                result =
                    molConvertToBytes(
                        new InputData(molFromFile), inputFormat,
                        options == null ? inputFormat : options, otherOptions);
            }

            return result == null ? null : ByteArrayConverterUtil.convertToString(result);

        } catch (Exception e) {

            // Parsed here without an allowed-option list, unlike in molConvertToBytes.
            final CxOptions cxOptions = new CxOptions(otherOptions);

            final boolean deferErrorHandling =
                ! cxOptions.getBoolValue("haltOnError", true);

            if (deferErrorHandling) {
                ((ErrorCache) RmiDirectory.instance().
                 getServer("ErrorCache")).
                    addErrorRecord(
                        JavaStoredProcSession.instance().getSessionInfo().
                        getSessionId(),
                        new ErrorRecord(-1L, null, 0,
                                        JCartLogFunctions.stackTrace(e), null)
                    );
                if (logger.isDebugEnabled()) {
                    logger.debug("readMol error: " + e.getMessage());
                }

                return null;
            }

            if (logger.isWarningEnabled()) {
                JCartLogFunctions.logServerSide(
                    JCartLogger.stackTrace(e),
                    Level.WARNING);
            }

            throw e;
        }
    }



    /**
     * Wraps the structure string in InputData and delegates.
     */
    public static void writeMol(
        final String fileName,
        final String query,
        final String inputFormat,
        final String options,
        String otherOptions
    )
        throws Exception {

        writeMol(fileName, new InputData(query), inputFormat, options, otherOptions);
    }


    /**
     * Writes a structure to a file, converting first when inputFormat or options is given, with
     * the same option defaulting and haltOnError handling as readMol. With haltOnError:false a
     * failure is recorded and the method returns normally.
     */
    public static void writeMol(
        final String fileName,
        final InputData query,
        final String inputFormat,
        final String options,
        final String otherOptions
    )
        throws Exception {

        try {

            if (logger.isDebugEnabled()) {
                logger.debug(
                    "writeMol called with parameters " +
                    "filename=" + fileName + ", " +
                    "query=" + query + ", " +
                    "inputFormat=" + inputFormat + ", " +
                    "options=" + options + ", " +
                    "otherOptions=" + otherOptions
                );
            }

            final byte[] molToFile;

            if (
                inputFormat == null &&
                options == null
            ) { // No conversion needed.
                molToFile = query.getAsByteArray();

            } else {
                molToFile =
                    molConvertToBytes(
                        query, inputFormat,
                        options == null ? inputFormat : options, otherOptions);
            }

            // A null result, from a deferred conversion failure, writes no file at all.
            if (molToFile != null) {
                FileUtil.writeToFile(fileName, molToFile);
            }

        } catch (Exception e) {
            final CxOptions cxOptions = new CxOptions(otherOptions);

            final boolean deferErrorHandling =
                ! cxOptions.getBoolValue("haltOnError", true);

            if (! deferErrorHandling) {
                if (logger.isWarningEnabled()) {
                    JCartLogFunctions.logServerSide(
                        JCartLogger.stackTrace(e),
                        Level.WARNING);
                }

                throw e;
            }

            ((ErrorCache)RmiDirectory.instance().getServer("ErrorCache")).
                addErrorRecord(
                    JavaStoredProcSession.instance().getSessionInfo().
                    getSessionId(),
                    new ErrorRecord(-1L, null, 0,
                                    JCartLogFunctions.stackTrace(e), null)
                );

            if (logger.isDebugEnabled()) {
                logger.debug("writeMol error: " + e.getMessage());
            }
        }
    }


    /**
     * Returns the chem term column names of the index as CHAR_ARRAY; the descriptor is found by
     * the qualified index name alone.
     */
    public static ARRAY getAutoCalcCtsARR(String idxSchema,
                                          String idxName,
                                          String idxPartition)
        throws Exception {

        JccIndexDescriptor indexDescriptor = null;
        indexDescriptor =
            JccIndexDescriptor.get(
                JavaStoredProcSession.instance(),
                idxSchema + "." + idxName);

        return
            convertToARRAY(indexDescriptor.getChemTermColumns(), "CHAR_ARRAY");
    }


    /**
     * Finds the index on the given column through the metadata, then returns its chem term column
     * names like getAutoCalcCtsARR.
     */
    public static ARRAY getAutoCalcCtsByColARR(String tableSchema,
                                               String tableName,
                                               String colName)
        throws Exception {

        final String installSchema = JavaStoredProcSession.instance().getJccOwner();

        String[] idxSchemaAndName =
            JavaStoredProcSession.getJcMetaDataFunctions().
            getIdxSchemaAndName(
                tableSchema, tableName, colName, installSchema);

        JccIndexDescriptor indexDescriptor = null;
        indexDescriptor =
            JccIndexDescriptor.get(
                JavaStoredProcSession.instance(),
                idxSchemaAndName[0] + "." + idxSchemaAndName[1]);
        return convertToARRAY(indexDescriptor.getChemTermColumns(), "CHAR_ARRAY");
    }


    /**
     * Builds a collection of the named owner-schema type over objArray; the elements must suit
     * that type. Unlike struct descriptors, the array descriptor is created again on each call.
     */
    public static ARRAY convertToARRAY(Object[] objArray,
                                       String arrayTypeInJccOwnerSchema)
        throws SQLException {

        final String installSchema = JavaStoredProcSession.instance().getJccOwner();

        Connection conn = JavaStoredProcSession.instance().getConnection();

        ArrayDescriptor arraydesc = ArrayDescriptor.createDescriptor(
            installSchema + "." + arrayTypeInJccOwnerSchema, conn);
        return new oracle.sql.ARRAY(arraydesc, conn, objArray);
    }


    /**
     * Explicit options win over the property default, checked in order: tdf, then tautomer, then
     * tautomerSearch, where "y" and "is" mean true and "n" false (case-insensitive). Any other or
     * missing value falls back to jp.isDuplicateSearchTautomer(). Example: "tautomerSearch:is"
     * gives true.
     */
    public static boolean isTautomerDuplicateSearch(JChemProperties jp, CxOptions cxOptions)
        throws Exception {

        Boolean tdf = null;
        if (cxOptions != null) {
            tdf = cxOptions.getBoolValue("tdf");

            if (tdf == null) {
                tdf = cxOptions.getBoolValue("tautomer"); // for backward compatibility
            }

            if (tdf == null) {
                final String tsearch = cxOptions.getStringValue("tautomerSearch");
                //for backward compatibility
                if ("y".equalsIgnoreCase(tsearch)) {
                    tdf = new Boolean(true);
                } else if ("n".equalsIgnoreCase(tsearch)) {
                    tdf = new Boolean(false);
                } else if ("is".equalsIgnoreCase(tsearch)) {
                    tdf = new Boolean(true);
                }
            }
        }

        if (tdf != null) {
            return tdf.booleanValue();
        } else {
            return jp.isDuplicateSearchTautomer();
        }
    }


    /**
     * The mode comes from the index when a descriptor is given, even if that value is null, and
     * from the options otherwise. Giving both a descriptor and a tautomerEqualityMode option is
     * rejected with IllegalArgumentException.
     */
    public static String getTautomerEqualityMode(
        JccIndexDescriptor jccIndexDescriptor,
        final CxOptions cxOptions
        ) throws Exception {

        final String optionFromCxOptions;

        if (cxOptions == null) {
            optionFromCxOptions = null;
        } else {
            optionFromCxOptions = cxOptions.getStringValue("tautomerEqualityMode");
        }

        final String optionFromIndexParameter;

        if (jccIndexDescriptor != null) {
            optionFromIndexParameter =
                jccIndexDescriptor.getTautomerEqualityMode();
        } else {
            optionFromIndexParameter = null;
        }

        if (
            jccIndexDescriptor != null &&
            optionFromCxOptions != null
        ) {
            throw new IllegalArgumentException(
                "Invalid option: " + "tautomerEqualityMode");
        }

        if (jccIndexDescriptor != null) {
            return optionFromIndexParameter;
        } else {
            return optionFromCxOptions;
        }
    }
}
