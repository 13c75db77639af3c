// Replaces the JChem server's search profiler ("Profiler"): starts and stops search profiles and logs the
// Oracle-side timings each stop hands over, with the profile's time on the server.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JCartProfiler;

import java.util.HashMap;
import java.util.Map;

public class ProfilerService implements JCartProfiler {

    private static final JCartLogger logger = JCartLogger.getLogger(ProfilerService.class);

    private final Map<Long, Long> running = new HashMap<>();
    private long lastId;

    @Override
    public synchronized long startSearchProfiling() {
        running.put(++lastId, System.currentTimeMillis());
        return lastId;
    }

    @Override
    public synchronized void stopSearchProfiling(long profileId, OraSearchProfile oraProfile) {
        Long started = running.remove(profileId);
        if (started == null) {
            throw new IllegalStateException("No search profile " + profileId + " is running");
        }
        logger.info("search profile " + profileId + ": " + (System.currentTimeMillis() - started) + " ms, last search sent from Oracle at "
                + oraProfile.sentFromOracle + ", its results received by Oracle at " + oraProfile.receivedByOracle);
    }
}
