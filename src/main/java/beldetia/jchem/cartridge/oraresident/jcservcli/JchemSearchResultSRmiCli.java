/*
 * Runs a search on a remote server found in the RMI directory under "JchemSearchServer" and
 * exposes it as a TableScan. The constructor starts the search and keeps the search id the server
 * returns, and getNextHits and dispose pass that id back on each call. If the constructor or
 * getNextHits fails with NoSuchObjectException, checkRemoteException clears the reference cache
 * and looks the server up again, and the call is then repeated once. Any other RemoteException, or
 * a failed lookup, goes to the caller.
 */
package beldetia.jchem.cartridge.oraresident.jcservcli;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

public class JchemSearchResultSRmiCli implements TableScan {

    private static JCartLogger logger = JCartLogger.getLogger(
            JchemSearchResultSRmiCli.class);

    /**
     * Replaced by reInitRemoteJcSearch when the remote object is gone, so every call reads this
     * field again rather than holding a local copy.
     */
    private JChemSearch remoteJcSearch;
    /**
     * Set once in the constructor and sent with every later remote call to name this search on the
     * server.
     */
    private Long id;

    public JchemSearchResultSRmiCli(SearchInfo searchInfo)
            throws UnknownHostException, IOException, Exception {
        remoteJcSearch = (JChemSearch)
                RmiDirectory.instance().getServer("JchemSearchServer");
        try {
            id = new Long(remoteJcSearch.searchReturnSearchId(searchInfo));
        } catch (RemoteException re) {
            checkRemoteException(re);
            // Only one retry: if this second call also fails, the exception leaves the
            // constructor.
            id = new Long(remoteJcSearch.searchReturnSearchId(searchInfo));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed using " + remoteJcSearch);
        }
    }

    public void dispose() throws RemoteException {
        try {
            // Unlike getNextHits, there is no retry here, so a stale reference fails the dispose
            // at once.
            remoteJcSearch.disposeSearch(id);
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept; the original exception is printed but not attached as a
            // cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    public byte[][] getNextHits() throws RemoteException {
        try {
            return remoteJcSearch.getNextHits(id);
        } catch (RemoteException re) {
            checkRemoteException(re);
            // A RemoteException from this retry is not caught by the next clause and reaches the
            // caller unchanged.
            return remoteJcSearch.getNextHits(id);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    // Returns normally only if the remote reference was stale and could be
    // re-acquired, so that the caller may retry; otherwise rethrows.
    private void checkRemoteException(RemoteException re)
            throws RemoteException {
        if (logger.isDebugEnabled()) {
            logger.debug("handleRemoteException: "
                    + remoteJcSearch + ": " + re.toString());
        }
        if (!(re instanceof NoSuchObjectException)
                || !reInitRemoteJcSearch()) {
            throw re;
        }
    }

    /**
     * Returns false rather than throwing, so that checkRemoteException rethrows the original
     * RemoteException instead of the lookup error.
     */
    private boolean reInitRemoteJcSearch() {
        if (logger.isInfoEnabled()) {
            logger.info("Trying to reinitialize remoteJcSearch...");
        }
        try {
            RmiDirectory.clearRemoteRefCache();
            remoteJcSearch = (JChemSearch)
                    RmiDirectory.instance().getServer("JchemSearchServer");
            if (logger.isInfoEnabled()) {
                logger.info("remoteJcSearch reinitialized.");
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    public Long getMemoryUsage() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cannot fail on the client side, because id is always set before the constructor returns.
     */
    public long getId() throws RemoteException {
        return id.longValue();
    }
}
