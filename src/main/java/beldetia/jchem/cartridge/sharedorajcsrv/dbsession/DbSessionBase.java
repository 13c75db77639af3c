package beldetia.jchem.cartridge.sharedorajcsrv.dbsession;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Session values read through SYS_CONTEXT('USERENV', ...) and the JChem server credentials.
 */
public abstract class DbSessionBase implements DbSession {

    private static final String JSP_SESSION_CLASS = "beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession";

    /** The Java stored procedure session singleton. */
    protected static DbSession instance;

    private String jccOwner;
    private String realUser;
    private UserInfo userInfo;

    protected DbSessionBase(String realJccOwner) {
        jccOwner = realJccOwner;
    }

    /** The stored procedure session singleton, created if missing. */
    public static DbSession getJspSessionInstance() throws Exception {
        if (instance == null) {
            Class.forName(JSP_SESSION_CLASS).getMethod("instance").invoke(null);
        }
        return instance;
    }

    /** The server-side default connection of the session. */
    protected Connection getJspConnectionReflect() {
        try {
            return DriverManager.getConnection("jdbc:default:connection:");
        } catch (SQLException e) {
            throw new IllegalStateException("No default connection: " + e.getMessage(), e);
        }
    }

    public abstract String getPassword();

    public String getJccOwner() throws SQLException {
        if (jccOwner == null) {
            jccOwner = getUserEnvSysContext("CURRENT_SCHEMA");
        }
        return jccOwner;
    }

    public String getRealUser() throws SQLException {
        if (realUser == null) {
            realUser = getUserEnvSysContext("SESSION_USER");
        }
        return realUser;
    }

    public String getOracleSessionId() throws SQLException {
        return getUserEnvSysContext("SID");
    }

    /** The credentials set with setUserInfo, or the session user with the password given for the session. */
    public UserInfo getUserInfo() throws SQLException {
        return userInfo != null ? userInfo : new UserInfo(getRealUser(), getPassword());
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getUserEnvSysContext(String parameter) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement("SELECT SYS_CONTEXT('USERENV', ?) FROM dual");
        try {
            ps.setString(1, parameter);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next() ? rs.getString(1) : null;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }
}
