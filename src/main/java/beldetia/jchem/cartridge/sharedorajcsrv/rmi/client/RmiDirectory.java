package beldetia.jchem.cartridge.sharedorajcsrv.rmi.client;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.jcservcli.ServiceEndPoint;
import beldetia.jchem.cartridge.oraresident.jcservcli.ServiceEndPointLocator;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemServer;

import java.rmi.ConnectException;
import java.rmi.Remote;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

// The JChem server's services: found in the RMI registry of the first end point that answers
// (master properties jchem.service.endPoint.url.N), looked up by name and cached.
public class RmiDirectory {

    public static RmiDirectory instance;

    private final Map<String, Remote> stubs = new HashMap<String, Remote>();
    private ServiceEndPoint endPoint;
    private Registry registry;

    public static synchronized RmiDirectory instance() {
        if (instance == null) {
            instance = new RmiDirectory();
        }
        return instance;
    }

    // drops the cached stubs and end point, so that the next getServer looks them up again
    public static synchronized void clearRemoteRefCache() {
        if (instance != null) {
            synchronized (instance) {
                instance.stubs.clear();
                instance.endPoint = null;
                instance.registry = null;
            }
        }
    }

    public synchronized Remote getServer(String name) throws Exception {
        Remote stub = stubs.get(name);
        if (stub == null) {
            stub = registry().lookup(name);
            stubs.put(name, stub);
        }
        return stub;
    }

    public JChemServer locate() throws Exception {
        return (JChemServer) getServer("JChemServer");
    }

    public synchronized String getConnectionString() {
        return endPoint == null ? null : endPoint.getConnectionString();
    }

    private Registry registry() throws Exception {
        if (registry == null) {
            ServiceEndPoint ep = ServiceEndPointLocator.getInstance(JavaStoredProcSession.instance()).getEndPoint();
            if (ep == null) {
                throw new ConnectException(
                        "No JChem Server answers at the end points set in the master properties "
                        + ServiceEndPointLocator.MASTER_PROPERTY_KEY + ".N");
            }
            registry = ep.getRegistry();
            endPoint = ep;
        }
        return registry;
    }
}
