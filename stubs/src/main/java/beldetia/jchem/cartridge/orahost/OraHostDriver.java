// Stands in for the Oracle host's server-side JDBC driver: serves "jdbc:default:connection:" with the session's
// OracleConnection over H2 in Oracle mode, and holds the Java bodies of the H2 aliases for Oracle built-ins.
package beldetia.jchem.cartridge.orahost;

import java.sql.*;
import java.util.Properties;
import java.util.logging.Logger;
import org.h2.tools.SimpleResultSet;

public final class OraHostDriver implements Driver {

    /** The cartridge owner's schema (definer of the cartridge's objects). */
    public static final String OWNER = "JCC";
    /** The H2 database standing in for the Oracle database. */
    public static final String DB_URL = System.getProperty("orahost.db.url",
        "jdbc:h2:file:./target/orahost/jcc;MODE=Oracle;AUTO_SERVER=TRUE");

    private static OraConnection session;
    private static int longops;

    static {
        try {
            DriverManager.registerDriver(new OraHostDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith("jdbc:default:connection");
    }

    @Override
    public synchronized Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        if (session == null || session.h2.isClosed()) {
            Properties p = new Properties();
            if (!DB_URL.toUpperCase().contains(";USER=")) {
                p.setProperty("user", OWNER);
                p.setProperty("password", "");
            }
            Connection h2 = new org.h2.Driver().connect(DB_URL, p);
            h2.setAutoCommit(false);        // like Oracle: the session's transaction ends on commit/rollback
            OraSchema.install(h2);
            session = new OraConnection(h2);
        }
        return session.proxy;
    }

    /** The connection as an Oracle client's (the JChem server's): it reports Oracle's error numbers. */
    public static Connection client(Connection h2) {
        return (Connection) OraConnection.client(h2, Connection.class);
    }

    // H2 alias bodies for the Oracle built-ins

    public static String sysContext(Connection c, String namespace, String parameter) throws SQLException {
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT CURRENT_USER, SESSION_ID(), DATABASE() FROM DUAL")) {
            rs.next();
            switch (parameter.toUpperCase()) {
            case "CURRENT_SCHEMA":
                return OWNER;                       // the cartridge runs with definer's rights
            case "SESSION_USER":
                return rs.getString(1).toUpperCase();
            case "SID":
                return rs.getString(2);
            case "SERVER_HOST":
                return "localhost";
            case "INSTANCE_NAME":
                return rs.getString(3);
            default:
                return null;
            }
        }
    }

    public static String simpleSqlName(String name) throws SQLException {
        if (name == null || !name.trim().matches("\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*")) {
            throw new SQLException("ORA-44003: invalid SQL name", "44003", 44003);
        }
        return name;
    }

    public static String qualifiedSqlName(String name) throws SQLException {
        String part = "\\s*(\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*)\\s*";
        if (name == null || !name.matches(part + "(\\." + part + ")*(@" + part + ")?")) {
            throw new SQLException("ORA-44004: invalid qualified SQL name", "44004", 44004);
        }
        return name;
    }

    public static ResultSet setSessionLongops(Integer rindex, Integer slno, String opName, Long sofar, Long totalwork,
                                              Long context, String targetDesc, String units) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("RINDEX", Types.INTEGER, 10, 0);
        rs.addColumn("SLNO", Types.INTEGER, 10, 0);
        synchronized (OraHostDriver.class) {
            rs.addRow(rindex == null || rindex < 0 ? ++longops : rindex, slno == null ? 0 : slno);
        }
        return rs;
    }

    public static byte[] emptyBlob() {
        return new byte[0];
    }

    public static Clob emptyClob(Connection c) throws SQLException {
        return c.createClob(); // not '', which Oracle mode reads as NULL
    }

    public static Long numDistinct(Connection c, String schema, String table, String column) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(DISTINCT \"" + column
                + "\") FROM \"" + schema + "\".\"" + table + "\"")) {
            return rs.next() ? rs.getLong(1) : null;
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
