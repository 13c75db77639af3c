// Replaces the JChem server's error cache ("ErrorCache"): the deferred errors of each Jcc session, kept in
// memory with the expiry, clean-up interval and remove-on-access settings the calls set.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The clean-up runs on the first call after each interval: it drops the records older than their session's
 * expiration time, and the sessions without records not accessed for their empty-session expiration time
 * (with their settings). Times are in milliseconds.
 */
public class ErrorCacheService implements ErrorCache {

    private static class Session {
        /** Record -> the time it was added, oldest first. */
        final Map<ErrorRecord, Long> records = new LinkedHashMap<>();
        long recordExpiration = 3600000;
        long emptyExpiration = 600000;
        boolean removeOnAccess;
        long lastAccess;
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private long cleanUpInterval = 60000;
    private long lastCleanUp = System.currentTimeMillis();

    @Override
    public synchronized void setCleanUpInterval(long millis) {
        cleanUpInterval = millis;
    }

    @Override
    public synchronized ErrorRecord[] getErrors(String jccSessionId, Long scanId, int count) {
        Session s = session(jccSessionId);
        List<ErrorRecord> errors = new ArrayList<>();
        for (Iterator<ErrorRecord> i = s.records.keySet().iterator(); i.hasNext() && errors.size() < count;) {
            ErrorRecord r = i.next();
            if (scanId == null || r.getScanId() == scanId) {
                errors.add(r);
                if (s.removeOnAccess) {
                    i.remove();
                }
            }
        }
        return errors.toArray(new ErrorRecord[0]);
    }

    @Override
    public synchronized int getErrorCount(String jccSessionId) {
        return session(jccSessionId).records.size();
    }

    @Override
    public synchronized void clearCache(String jccSessionId) {
        session(jccSessionId).records.clear();
    }

    @Override
    public synchronized void setErrorRecordExpirationTime(String jccSessionId, long millis) {
        session(jccSessionId).recordExpiration = millis;
    }

    @Override
    public synchronized void setEmptySessionErrorsExpirationTime(String jccSessionId, long millis) {
        session(jccSessionId).emptyExpiration = millis;
    }

    @Override
    public synchronized void setRemoveRecordsOnAccess(String jccSessionId, boolean remove) {
        session(jccSessionId).removeOnAccess = remove;
    }

    @Override
    public synchronized void addErrorRecord(String jccSessionId, ErrorRecord record) {
        session(jccSessionId).records.put(record, System.currentTimeMillis());
    }

    /** The session (new if missing) after the clean-up if due; marks it accessed. */
    private Session session(String jccSessionId) {
        long now = System.currentTimeMillis();
        if (now - lastCleanUp >= cleanUpInterval) {
            lastCleanUp = now;
            for (Iterator<Session> i = sessions.values().iterator(); i.hasNext();) {
                Session s = i.next();
                s.records.values().removeIf(added -> now - added >= s.recordExpiration);
                if (s.records.isEmpty() && now - s.lastAccess >= s.emptyExpiration) {
                    i.remove();
                }
            }
        }
        Session s = sessions.computeIfAbsent(jccSessionId, id -> new Session());
        s.lastAccess = now;
        return s;
    }
}
