/*
 * Provides the singleton database session for Java code running inside the Oracle server, wrapping
 * the server's default connection with an optional statement cache. When caching is on,
 * prepareStatement serves statements from a map keyed by SQL text, and a parallel map of last-use
 * times lets the least recently used entry be evicted. Callers must release statements through
 * close(PreparedStatement) so that cached ones stay open. setCaching, or the static
 * cacheStatements entry point, switches caching and empties the cache when turning it off. A
 * session id combining the Oracle session id with a sequence value is computed once and then
 * reused.
 */
package beldetia.jchem.cartridge.oraresident.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.OracleConnection;

/**
 * Database session used by the Java stored procedures running inside Oracle.
 */
public class JavaStoredProcSession extends DbSessionBase {
	
	/**
	 * Per-thread session that getCurrent consults first; when this thread has none, getCurrent
	 * falls back to the shared singleton.
	 */
	private static final ThreadLocal<JavaStoredProcSession> threadLocalSession = new ThreadLocal<JavaStoredProcSession>();
	
	private static final JCartLogger logger = JCartLogger.getLogger(JavaStoredProcSession.class);

	
	/**
	 * Computed lazily by getJccSessionId and then kept for the life of this session.
	 */
	private String jccSessionId;
	/** SQL text -> cached PreparedStatement */
	private final Map<String, PreparedStatement> stmtMap;
	/**
	 * Last-use time in milliseconds for each SQL text; it holds the same keys as stmtMap and
	 * drives LRU eviction.
	 */
	private final Map<String, Long> timeStampMap;
	private Connection conn;
	private String password;
	/**
	 * Off by default, so until setCaching(true) each prepareStatement call creates a new
	 * statement, which the caller's close(ps) then releases.
	 */
	private boolean caching = false;
	
	/**
	 * private constructor
	 * @param cacheSize
	 */
	private JavaStoredProcSession(int cacheSize, String realJccOwner) {
		super(realJccOwner);
		if (logger.isDebugEnabled())
			JCartLogFunctions.traceKarg("JavaStoredProcSession(" + cacheSize + ", " + realJccOwner + ")");
		stmtMap = new HashMap<String, PreparedStatement>(cacheSize);
		timeStampMap = new HashMap<String, Long>(cacheSize);
		conn = getJspConnectionReflect();
		if (conn == null)
			throw new IllegalArgumentException("Oracle runtime returned null for default connection!!!!!!!!!!!!");
		// The cast assumes the Oracle driver's connection class. The driver's own implicit and
		// explicit statement caches are switched off so the map in this class is the only cache in
		// play.
		OracleConnection oconn = (OracleConnection) conn;
		try {
			oconn.setImplicitCachingEnabled(false);
			oconn.setExplicitCachingEnabled(false);
		} catch (SQLException e) {
			logger.error(e);
			// The error aborts construction, and instance() assigns its field only after the
			// constructor returns, so no half-configured session is stored.
			throw new RuntimeException(e);
		}
		if (logger.isDebugEnabled())
			JCartLogFunctions.traceKarg("JavaStoredProcSession(...) completing...");
	}
	// end of constructor


	
	public void close() {
	}

	
    /**
     * Closes the statement unless statement caching is on.
     * @param ps
     * @throws java.sql.SQLException
     */
    public void close(PreparedStatement ps) throws SQLException {
        // While caching is on, the statement belongs to the cache and is left open so later
        // prepareStatement calls can reuse it. Closing it here would let the cache hand out a
        // closed statement.
        if (!caching) {
        	if (ps!= null)
        		ps.close();
        }
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Returns a cached statement if caching is on, a new one otherwise.
     * @param stmt
     * @return the prepared statement
     * @throws java.sql.SQLException
     */
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        if (caching)
            return cacheStatement(stmt);
        else
            return conn.prepareStatement(stmt);
    }

    /**
     * Returns the cached statement for this exact SQL text and refreshes its timestamp. Otherwise
     * it evicts the oldest entry once 100 statements are held, then prepares and caches a new one.
     */
    private PreparedStatement cacheStatement(String stmt) throws SQLException {
        PreparedStatement ps = stmtMap.get(stmt);
        if (ps != null) {
            timeStampMap.put(stmt, System.currentTimeMillis());
            return ps;
        } else {
            if (stmtMap.size() >= 100)
                removeLRU();
            try {
            	return newPreparedStatement(stmt);
            } catch (SQLException sqlE) {
            	int errCode = sqlE.getErrorCode();
            	// Oracle error code 1000 signals too many open cursors, which a full statement
            	// cache can cause, so it is reported as a configuration hint. Any other SQL error
            	// is rethrown unchanged.
            	if (errCode == 1000) {
            		throw new RuntimeException("Please, set the values of the initialization parameter 'open_cursors' to at least 250.");
            	} else {
            		throw sqlE;
            	}
            }
        }
    }

    /**
     * Registers the statement in both maps under the same key so they stay in step for removeLRU.
     */
    private PreparedStatement newPreparedStatement(String stmt) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(stmt);
        stmtMap.put(stmt, ps);
        timeStampMap.put(stmt, System.currentTimeMillis());
        return ps;
    }

    /**
     * Scans every timestamp for the smallest and closes that statement; with {A=5, B=3}, B is
     * evicted. On ties the strict comparison keeps the first entry met in hash order.
     */
    private void removeLRU() throws SQLException {
        String lruStmt = "";
        long lruStmtTime = Long.MAX_VALUE;
        for (Map.Entry<String, Long> timeStamp : timeStampMap.entrySet()) {
            String stmt = timeStamp.getKey();
            long time = timeStamp.getValue();
            if (time < lruStmtTime) {
                lruStmtTime = time;
                lruStmt = stmt;
            }
        }
        // Both maps are updated before the close, so a failing close still leaves the entry out of
        // the cache.
        timeStampMap.remove(lruStmt);
        PreparedStatement ps = stmtMap.remove(lruStmt);
        if (ps == null)
            throw new IllegalArgumentException("Statement not cached: " + lruStmt);
        ps.close();
    }

    /**
     * Always prepares a fresh statement, whatever the caching flag says. The caller owns it and
     * must close it directly, because close(ps) skips it while caching is on.
     */
    public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException{
        return conn.prepareStatement(stmt);
    }

    /**
     * Drops one SQL text from the cache and closes its statement, logging close errors rather than
     * throwing them. With caching off, this does nothing.
     */
    public void invalidate(String stmt) {
        if (caching) {
            timeStampMap.remove(stmt);
            PreparedStatement ps = stmtMap.remove(stmt);
            if (ps != null) {
                try {
                	ps.close();
                } catch (SQLException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Returns a String that uniquely identifies the session on the Java side.
     *
     * @throws java.sql.SQLException
     * @return a String that uniquely identifies the session on the Java side.
     */
    public String getJccSessionId() throws SQLException {
        // The sequence is read only on the first call; for an Oracle session id S and a next value
        // of 42, the id becomes S_42.
        if (jccSessionId == null) {
            String sql = "SELECT " + getJccOwner() + ".jchem_sessionid_sq.nextval FROM dual";
        	// Jcc Session Id: Oracle session id + Sequence value
            Statement stmt = getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    // The result of next() is not checked, since selecting nextval from dual
                    // yields exactly one row.
                    rs.next();
                    jccSessionId = getOracleSessionId() + "_" + String.valueOf(rs.getInt(1));
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }
        return jccSessionId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * When disabling, each statement is removed from the map before it is closed, so a failing
     * close still leaves the map empty. Only the first close error is kept, and it is thrown after
     * the flag has been updated.
     */
    public void setCaching(boolean enabled) throws SQLException {
        SQLException firstError = null;
        if (!enabled) {
            Iterator<PreparedStatement> i = stmtMap.values().iterator();
            while (i.hasNext()) {
                PreparedStatement pstmt = i.next();
                try {
                    i.remove();
                    pstmt.close();
                } catch (SQLException sqlException) {
                    if (firstError == null)
                        firstError = sqlException;
                }
            }
            timeStampMap.clear();
        }
        caching = enabled;
        if (firstError != null) {
            throw firstError;
        }
    }

    /**
     * Combines the lazily computed session id with the user name and password from the inherited
     * user info.
     */
    public SessionInfo getSessionInfo() throws SQLException{
        UserInfo userInfo = getUserInfo();
        return new SessionInfo(getJccSessionId(), userInfo.getUserName(), userInfo.getPassword());
    }

    /**
     * Static entry point that takes the flag as an int: any nonzero value enables caching on the
     * singleton, and zero disables it and empties the cache.
     */
    public static void cacheStatements(int flag) throws SQLException {
        instance().setCaching(flag != 0);
    }

    /**
     * Returns the number of cached statements in the singleton instance.
     *
     * @return The number of cached statements in the singleton instance.
     */
    public static int getCachedStmtCount() {
        // Reads the singleton's map, not the thread's session returned by getCurrent.
        return instance().stmtMap.size();
    }


    /**
     * Passes null as the owner, which matters only if this call is the one that creates the
     * singleton.
     */
    public static JavaStoredProcSession instance() {
        return instance(null);
    }
    
    public static JcMetaDataFunctions getJcMetaDataFunctions() {
    	return JcMetaDataFunctions.getJspInstance(instance());
    }

    public static JavaStoredProcSession getCurrent() {
		JavaStoredProcSession session = threadLocalSession.get();
		if (session == null)
			return instance();
		else
			return session;
    }
    
    /**
     * Lazily creates the shared session under the class lock, so concurrent first calls build only
     * one. The jccOwner argument is used only at creation and is ignored afterwards.
     */
    public static synchronized JavaStoredProcSession instance(String jccOwner) {
        if (instance == null) {
        	instance = new JavaStoredProcSession(DEFAULT_STMT_CACHE_SIZE, jccOwner);
        	// also initialize jccOwner:
        	try {
				instance.getJccOwner();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
        }
        return (JavaStoredProcSession) instance;
    }

    public static String jccSessionId() throws SQLException {
        return instance().getJccSessionId();
    }
    
    public boolean isOnServerSide(){
        return true;
    }

	/**
	 * Used only as the initial capacity of the two maps; eviction in cacheStatement starts at 100
	 * entries.
	 */
	public static final int DEFAULT_STMT_CACHE_SIZE = 200;

	public final static boolean debug = false;

	public final static boolean debugRoles = false;

	public final static int debugLevel = 1;

}
