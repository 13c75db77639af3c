// Replaces the JChem server's tunnel ("Tunnel"): checks a login against the cartridge's database and keeps
// each checked account's connection (the connection cache purgeConnectionCache empties); JChem table
// requests (JcTableInfo) are for JcTables.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JccSecurityException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.RmiTunnel;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.ExUserInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TunnelService implements RmiTunnel {

    private static class Account {
        final String password;
        final Connection conn;

        Account(String password, Connection conn) {
            this.password = password;
            this.conn = conn;
        }
    }

    private final JcServerMain server;
    /** Upper-case login -> its checked account. */
    private final Map<String, Account> connections = new HashMap<>();

    public TunnelService(JcServerMain server) {
        this.server = server;
    }

    @Override
    public Object process(Object request) throws RemoteException {
        if (request instanceof ExUserInfo) {
            login((ExUserInfo) request);
            return null;
        }
        if (request instanceof JcTableInfo) {
            return new JcTables(server).process((JcTableInfo) request);
        }
        throw new IllegalArgumentException("Unknown tunnel request: " + request);
    }

    /** A cached connection of the login with the same password stands for a checked login. */
    private synchronized void login(ExUserInfo user) throws RemoteException {
        String login = user.getUserName().toUpperCase();
        Account cached = connections.get(login);
        try {
            if (cached != null && cached.password.equals(user.getPassword()) && cached.conn.isValid(0)) {
                return;
            }
            Connection conn = server.session.connect(user.getUserName(), user.getPassword());
            purgeConnectionCache(login);
            connections.put(login, new Account(user.getPassword(), conn));
        } catch (SQLException e) {
            throw new RemoteException("Login refused", new JccSecurityException(
                    "Wrong login or password for " + user.getUserName() + " (" + e.getMessage() + ")"));
        }
    }

    @Override
    public synchronized void purgeConnectionCache(String userSelector) {
        for (Iterator<Map.Entry<String, Account>> i = connections.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, Account> e = i.next();
            if (userSelector == null || userSelector.equalsIgnoreCase(e.getKey())) {
                close(e.getValue().conn);
                i.remove();
            }
        }
    }

    private static void close(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            // closing a dropped connection: nothing to keep
        }
    }
}
