package beldetia.jchem.cartridge.oraresident.dml;

import beldetia.jchem.base.persist.cache.impl.UpdateLogCache;

/**
 * In memory update log buffer of an update log table, which also
 * keeps the name of the sequence belonging to that table.
 *
 */
public class UpdateLogBuffer extends UpdateLogCache {
    
    /**
     * Sequence that supplies update_id when this buffer is written to its log table.
     */
    private String updateLogSeqName;
    
    
    public UpdateLogBuffer(String updateLogSeqName) {
        this.updateLogSeqName = updateLogSeqName;
    }
    
    public String getUpdateLogSeqName() {
        return updateLogSeqName;
    }

}
