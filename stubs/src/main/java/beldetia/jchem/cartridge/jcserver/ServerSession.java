// Replaces the JChem server's own database session: a DbSession over a JDBC connection to the cartridge's
// database, so that the server reuses the shared own classes (JcMetaDataFunctions, JccIndexDescriptor, ...).
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.orahost.OraHostDriver;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The connection logs in as the URL's USER/PASSWORD, else as the stand-in's cartridge owner (as the
 * stand-in itself does). The cartridge owner and the user come from SYS_CONTEXT like on the Oracle side.
 */
public class ServerSession extends DbSessionBase {

    private final String url;
    private final String password;
    private final Connection conn;

    ServerSession(String url) throws SQLException {
        super(null);
        this.url = url;
        if (url.toUpperCase().contains(";USER=")) {
            password = null;
            conn = OraHostDriver.client(DriverManager.getConnection(url));
        } else {
            password = "";
            conn = OraHostDriver.client(connect(OraHostDriver.OWNER, password));
        }
    }

    /** A new connection to the same database as the given account (fails on a wrong login or password). */
    public Connection connect(String user, String password) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        return DriverManager.getConnection(url.replaceAll("(?i);(USER|PASSWORD)=[^;]*", ""), p);
    }

    @Override
    public Connection getConnection() {
        return conn;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public SessionInfo getSessionInfo() throws SQLException {
        return new SessionInfo(null, getRealUser(), password);
    }
}
