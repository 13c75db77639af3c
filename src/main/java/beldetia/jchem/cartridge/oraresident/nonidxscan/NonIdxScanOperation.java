package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JChemProperties;

/**
 * Common methods all non-indexed scan operations must implement.
 * 
 */
public interface NonIdxScanOperation {
    
    /**
     * Executes the scan operation and returns the operation dependent results.
     * 
     * @param jcp The JChem properties for the table that is being searched.
     * @param target The target.
     * @param query The query.
     * 
     * @return Operation dependent.
     * 
     * @throws Exception If anything goes wrong...
     */
    public Object execute(JChemProperties jcp, InputData target, InputData query) 
    throws Exception;

    
    /** For index based search.
     * @param target The target.
     * @param query The query.
     * @return Operation dependent.
     * 
     * @throws Exception If anything goes wrong.
     */
    public Object execute(
            IdxBasedTarget target,
            InputData   query)
            throws Exception;    
    
}
