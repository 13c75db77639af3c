// Replaces the JChem server: starts an RMI registry on localhost at the port setting and binds every service the
// cartridge looks up, and itself as "JChemServer" (what RmiDirectory.locate() returns); the services reach the
// cartridge's database through one ServerSession over the JDBC URL setting.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.orahost.OraHostDriver;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemServer;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings (system properties): jcserver.rmi.port (default 1099), jcserver.db.url (default the stand-in's
 * database URL, orahost.db.url). Services of other files are bound when their class exists; a service's
 * public constructor takes this JcServerMain, the ServerSession (or a DbSession) or nothing.
 */
public class JcServerMain implements JChemServer {

    private static final String[][] SERVICES = {
        {"MiscellaniousServer", "MiscService"}, {"MolSearchServer", "MolSearchService"},
        {"EvaluatorServer", "EvaluatorService"}, {"Reactor", "ReactorService"}, {"FormulaSearch", "FormulaSearchService"},
        {"IndexServer", "IndexService"}, {"DmlServer", "DmlService"}, {"JchemSearchServer", "JChemSearchService"},
        {"EvalTableScanner", "EvalTableScannerService"}};
    private static final RMIServerSocketFactory LOCALHOST =
        port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    private static JcServerMain running;

    final int port;
    final ServerSession session;
    final ServerTasks tasks = new ServerTasks();
    private final String dbUrl;
    private final Registry registry;
    /** Strong references: a registry in the same JVM does not keep its objects from being collected. */
    private final List<Remote> services = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        JcServerMain server = start(Integer.getInteger("jcserver.rmi.port", Registry.REGISTRY_PORT),
            System.getProperty("jcserver.db.url", OraHostDriver.DB_URL));
        System.out.println("JChem server replacement at rmi://localhost:" + server.port + ", database "
            + server.dbUrlText() + ", services: " + String.join(", ", server.registry.list()));
    }

    public static synchronized JcServerMain start(int port, String dbUrl) throws Exception {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost"); // the stubs call back on localhost
        }
        running = new JcServerMain(port, dbUrl);
        return running;
    }

    /** The task registry of the running server, for the long operations of every service. */
    public static ServerTasks tasks() {
        return running.tasks;
    }

    private JcServerMain(int port, String dbUrl) throws Exception {
        this.port = port;
        this.dbUrl = dbUrl;
        session = new ServerSession(dbUrl);
        registry = LocateRegistry.createRegistry(port, null, LOCALHOST);
        bind("JChemServer", this);
        bind("AdminServer", new AdminService(this));
        bind("Tunnel", new TunnelService(this));
        bind("ErrorCache", new ErrorCacheService());
        bind("Profiler", new ProfilerService());
        bind("UserDefFuncServer", new UserDefFuncService(this));
        for (String[] s : SERVICES) {
            Class<?> c;
            try {
                c = Class.forName(getClass().getPackageName() + "." + s[1]);
            } catch (ClassNotFoundException e) {
                continue; // not written yet
            }
            for (Constructor<?> k : c.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                Object[] a = p.length == 0 ? new Object[0] : p.length > 1 ? null
                    : p[0].isInstance(this) ? new Object[] {this} : p[0].isInstance(session) ? new Object[] {session} : null;
                if (a != null) {
                    bind(s[0], (Remote) k.newInstance(a));
                    break;
                }
            }
        }
    }

    private void bind(String name, Remote service) throws Exception {
        services.add(service);
        // a UnicastRemoteObject exported itself when it was made
        registry.rebind(name, service instanceof UnicastRemoteObject ? service
            : UnicastRemoteObject.exportObject(service, 0, null, LOCALHOST));
    }

    private String dbUrlText() {
        return dbUrl.replaceAll("(?i)(;PASSWORD=)[^;]*", "$1***");
    }

    @Override
    public String getEnvironment(UserInfo userInfo) {
        Runtime rt = Runtime.getRuntime();
        return "JChem Server: the replacement in stubs/ (beldetia.jchem.cartridge.jcserver.JcServerMain), no licences\n"
            + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
            + "Operating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
            + System.getProperty("os.arch") + ")\n"
            + "Processors: " + rt.availableProcessors() + "\n"
            + "JVM memory (total / free / max bytes): " + rt.totalMemory() + " / " + rt.freeMemory() + " / "
            + rt.maxMemory() + "\n"
            + "RMI registry port: " + port + "\n"
            + "Database: " + dbUrlText() + "\n"
            + "Services: " + services.size() + " bound\n"
            + "User: " + (userInfo == null || userInfo.getUserName() == null ? "(default account)" : userInfo.getUserName())
            + "\n";
    }
}
