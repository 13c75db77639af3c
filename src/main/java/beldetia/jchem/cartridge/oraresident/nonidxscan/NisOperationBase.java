/*
 * Holds the parsed search options that every non-indexed scan operation shares; the factory sets
 * them right after it builds an operation.
 */
package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.cartridge.oraresident.util.CxOptions;

public abstract class NisOperationBase implements NonIdxScanOperation {
    
    /**
     * Null until setCxOptions is called; subclasses read it while executing.
     */
    protected CxOptions cxOptions;
    // <editor-fold defaultstate="collapsed" desc="Setter methods for search modifiers">

    public void setCxOptions(CxOptions cxOptions) {
        this.cxOptions = cxOptions;
    }
    // </editor-fold>

    public void reset() {
        cxOptions = null;
    }
}
