// Replaces GlobalMemoryInfo of the JChem base library (not available here), written from its callers.
package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/** The memory use of one JChem server node. */
public class GlobalMemoryInfo implements Serializable {
    /** Node name; null on a single-node setup. */
    public String node;
    public long totalJvmMemory;
    public long freeJvmMemory;
    public long maxJvmMemory;
    /** Rows of {table name, cached bytes as a decimal string}. */
    public String[][] cachedTables;
}
