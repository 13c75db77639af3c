// Replaces UpdateLogCache of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.cache.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * In-memory buffer of the latest index update logs (update type, cd_id) of a session,
 * written to the update log table for structure caches that come on line later.
 */
public class UpdateLogCache {
    private static final int CAPACITY = 10000;

    private final Deque<String> logs = new ArrayDeque<String>();

    /**
     * The update_info value of one log: "type;cdId;1" when logged as the change happened,
     * "type;cdId;0" when replayed from the buffer (the cache may already hold the change).
     */
    public static String createLogInfo(byte updateType, int cdId, boolean direct) {
        return updateType + ";" + cdId + ";" + (direct ? 1 : 0);
    }

    public synchronized void storeUpdate(byte updateType, int cdId) {
        if (logs.size() == CAPACITY) {
            logs.removeFirst();
        }
        logs.addLast(createLogInfo(updateType, cdId, false));
    }

    /** Writes every buffered log for each new cache through ps (binds update_info, cache_id). */
    public synchronized void logsForNewCaches(List<String> newCacheIds, PreparedStatement ps) throws SQLException {
        for (String log : logs) {
            for (String cacheId : newCacheIds) {
                ps.setString(1, log);
                ps.setString(2, cacheId);
                ps.execute();
            }
        }
    }
}
