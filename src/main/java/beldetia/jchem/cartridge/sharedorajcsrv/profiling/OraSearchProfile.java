package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

/**
 * Oracle-side timestamps of one profiled search, sent to the JChem server's profiler.
 */
public class OraSearchProfile implements Serializable {
    public long profileId;
    public long sentFromOracle;
    public long receivedByOracle;
}
