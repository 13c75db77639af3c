package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

/**
 * Oracle-side timestamps of one profiled search, sent to the JChem server's profiler.
 */
public class OraSearchProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public long profileId;
    public long sentFromOracle;
    public long receivedByOracle;
}
