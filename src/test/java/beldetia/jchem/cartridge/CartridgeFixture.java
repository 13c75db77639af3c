package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.jcserver.JcServerMain;
import beldetia.jchem.cartridge.oraresident.JFunctions;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The shared test fixture (@ExtendWith(CartridgeFixture.class)): once per JVM it points orahost.db.url at a fresh
 * H2 database under target/, starts the JChem server replacement on a free port over the same database and sets
 * the master property jchem.service.endPoint.url.1 to it. Tests then call the entry methods as the start does.
 */
public final class CartridgeFixture implements BeforeAllCallback {

    private static String dbUrl;
    private static int port;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (dbUrl != null) {
            return;
        }
        Path dir = Paths.get("target", "test-db", ProcessHandle.current().pid() + "-" + System.currentTimeMillis());
        dbUrl = "jdbc:h2:file:" + dir.toAbsolutePath().resolve("jcc") + ";MODE=Oracle;AUTO_SERVER=TRUE";
        System.setProperty("orahost.db.url", dbUrl);
        connection(); // the stand-in installs the cartridge schema in the new database
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        JcServerMain.start(port, dbUrl);
        JFunctions.setMasterProperty(null, "jchem.service.endPoint.url.1", "rmi://localhost:" + port);
        connection().commit();
    }

    public static int port() {
        return port;
    }

    /** The Oracle session's connection, the one the cartridge code uses. */
    public static Connection connection() throws SQLException {
        return DriverManager.getConnection("jdbc:default:connection:");
    }

    public static void sql(String sql) throws SQLException {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        }
    }

    /** The first column of the first row, or null if there is no row. */
    public static String query(String sql) throws SQLException {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The attributes of each record of a collection of SQL objects. */
    public static List<Object[]> records(Array array) throws SQLException {
        List<Object[]> records = new ArrayList<>();
        for (Object o : (Object[]) array.getArray()) {
            records.add(((Struct) o).getAttributes());
        }
        return records;
    }

    /** Runs the start (orahost.Start) in a new JVM as another database user, on the same database; its output. */
    public static String runStart(String user, String password, String script) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                "-Dorahost.db.url=" + dbUrl + ";USER=" + user + ";PASSWORD=" + password,
                "beldetia.jchem.cartridge.orahost.Start").redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(script.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroy();
        }
        return out;
    }
}
