// Replaces the JChem server: starts an RMI registry on localhost at the port setting and binds every service the
// cartridge looks up, and itself as "JChemServer" (what RmiDirectory.locate() returns); the services reach the
// cartridge's database through one ServerSession over the JDBC URL setting.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.orahost.OraHostDriver;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemServer;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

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
 * database URL, orahost.db.url).
 */
public class JcServerMain implements JChemServer {

    static final RMIServerSocketFactory LOCALHOST =
        port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    private static JcServerMain running;

    final int port;
    final ServerSession session;
    final ServerTasks tasks = new ServerTasks();
    final AdminService admin;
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
        admin = new AdminService(this);
        session = new ServerSession(dbUrl);
        registry = LocateRegistry.createRegistry(port, null, LOCALHOST);
        bind("JChemServer", this);
        bind("AdminServer", admin);
        bind("Tunnel", new TunnelService(this));
        bind("ErrorCache", new ErrorCacheService());
        bind("Profiler", new ProfilerService());
        bind("UserDefFuncServer", new UserDefFuncService(this));
        bind("MiscellaniousServer", new MiscService());
        bind("MolSearchServer", new MolSearchService());
        bind("EvaluatorServer", new EvaluatorService());
        bind("Reactor", new ReactorService());
        bind("FormulaSearch", new FormulaSearchService());
        bind("IndexServer", new IndexService(this));
        bind("DmlServer", new DmlService(session));
        bind("JchemSearchServer", new JChemSearchService(this));
        bind("EvalTableScanner", new EvalTableScannerService(this));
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
