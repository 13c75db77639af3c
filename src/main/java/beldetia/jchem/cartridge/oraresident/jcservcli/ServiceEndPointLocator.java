/*
 * Picks a service end point whose status is up from a numbered list of master properties,
 * "jchem.service.endPoint.url.1", ".2" and so on, read for the cartridge owner schema. The list is
 * cached and read again once at least endPointsRefreshIval milliseconds have passed. Because
 * lastCall starts at 0, the first getEndPoint call always reads it. getInstance keeps one shared
 * object built from the first session passed in.
 */
package beldetia.jchem.cartridge.oraresident.jcservcli;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;

import java.util.ArrayList;
import java.util.List;

public class ServiceEndPointLocator {

    public static final String MASTER_PROPERTY_KEY =
            "jchem.service.endPoint.url";

    private static ServiceEndPointLocator instance;
    private DbSession dbSession;
    private String jcartOwnerSchema;
    private List<ServiceEndPoint> srvEndPointCache =
            new ArrayList<ServiceEndPoint>();
    /**
     * Ten minutes, in milliseconds.
     */
    private long endPointsRefreshIval = 600000L;
    private long lastCall = 0;

    public ServiceEndPointLocator(DbSession dbSession) throws Exception {
        this.dbSession = dbSession;
        jcartOwnerSchema = dbSession.getJccOwner();
    }

    // Reads the numbered end point properties until the first missing one.
    private void readServiceEndPoints() throws Exception {
        String endPoint;
        srvEndPointCache.clear();
        // Stops at the first index with no value, so a gap hides later entries. For example, with
        // .1, .2 and .4 set, only two end points are cached.
        for (int ix = 1; ix < Integer.MAX_VALUE; ix++) {
            endPoint = readServiceEndPoint(ix);
            if (endPoint == null) {
                return;
            }
            srvEndPointCache.add(new ServiceEndPoint(endPoint));
        }
    }

    private String readServiceEndPoint(int ix) throws Exception {
        return new JcMetaDataFunctions(dbSession).getMasterProperty(
                jcartOwnerSchema, MASTER_PROPERTY_KEY + "." + ix);
    }

    public ServiceEndPoint getEndPoint() throws Exception {
        long now = System.currentTimeMillis();
        if (now - lastCall >= endPointsRefreshIval) {
            readServiceEndPoints();
            lastCall = now;
        }
        ServiceEndPoint endPoint = null;
        // Returns the first end point in property order whose status is true, or null if none is
        // up or the list is empty.
        for (int ix = 0; ix < srvEndPointCache.size(); ix++) {
            endPoint = srvEndPointCache.get(ix);
            if (endPoint.isStatus()) {
                return endPoint;
            }
        }
        return null;
    }

    /**
     * Ignores status. It throws IndexOutOfBoundsException if no end points are cached, for example
     * before any getEndPoint call.
     */
    public ServiceEndPoint fallback() {
        return srvEndPointCache.get(0);
    }

    /**
     * Later calls return the existing instance and ignore their dbSession argument.
     */
    public static ServiceEndPointLocator getInstance(DbSession dbSession) {
        if (instance == null) {
            try {
                instance = new ServiceEndPointLocator(dbSession);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        return instance;
    }

}
