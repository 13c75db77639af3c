package beldetia.jchem.cartridge.oraresident.jcservcli;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

// One JChem server end point: the URL of its RMI registry, e.g. rmi://localhost:1099.
public class ServiceEndPoint {

    private final String host;
    private final int port;

    public ServiceEndPoint(String endPointUrl) throws URISyntaxException {
        URI uri = new URI(endPointUrl.trim());
        if (!"rmi".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new URISyntaxException(endPointUrl, "Not an rmi://host:port end point URL");
        }
        host = uri.getHost();
        port = uri.getPort() < 0 ? Registry.REGISTRY_PORT : uri.getPort();
    }

    public String getConnectionString() {
        return host + ":" + port;
    }

    public Registry getRegistry() throws RemoteException {
        return LocateRegistry.getRegistry(host, port);
    }

    // true when the registry of the end point answers
    public boolean isStatus() {
        try {
            getRegistry().list();
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }
}
