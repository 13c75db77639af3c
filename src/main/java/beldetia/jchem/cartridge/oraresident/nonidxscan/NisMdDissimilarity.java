package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.MdMetaDataSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JChemProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Miscellanious;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MdScreenParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;

import java.sql.SQLException;

/**
 *
 * Similarity (actually, dissimilarity) operator used for non-indexed search 
 * with molecular descriptors.
 * 
 */
public class NisMdDissimilarity extends NisDissimilarity {   
    
    /**
     * The decimal separator is handled by NisDissimilarity.
     */
    public NisMdDissimilarity(String decimalSeparator) {
        super(decimalSeparator);
    }
        
    // <editor-fold defaultstate="collapsed" desc="private fields">
    
    private static final JCartLogger logger = JCartLogger.getLogger(NisMdDissimilarity.class);
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="execute">
    /**
     * Executes a similarity search operation.
     * @param target The structure to search in.
     * @param query The query structure.
     * @param stdrConfig The standardizer configuration for standardizing the 
     * target and the query
     * @param screenParams The screening parameters with the MD settings.
     * @return The JChem compatible similarity measure. If the <code>dissim</code>
     * flag is <code>true</code>, then the returned value is the query to target 
     * dissimilarity, the target to query dissimilarity otherwise.
     * @throws java.lang.Exception If anything goes wrong.
     */
    private Object execute(InputData target, InputData query, String stdrConfig,
            ScreenParams screenParams) throws Exception {
        // The server is looked up even when the inputs are missing and the result does not depend
        // on it.
        Miscellanious misc = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
        
        // Only Java null and SQL-null inputs are screened out. Empty structures are passed through
        // to the server.
        if (target != null && query != null && !target.isNull() && !query.isNull()) {
            double dissim = misc.getMdDissimilarity(target, query, stdrConfig, screenParams);

            return getReturnValue(dissim);
        } else { 
            // A missing query or target counts as complete dissimilarity (1.0) before
            // getReturnValue converts it.
            return getReturnValue(1.0);
        }
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="public execute()s">
    /**
     * Executes a similarity scan operation.
     * @param jcp The JChem properties for the table that is being searched.
     * @param target The table that is being searched.
     * @param query The query
     * @return The similarity measure of the target and the query 
     * (dissimilarity if the dissim flag is <code>true</code>).
     * @throws NonIdxScanException If anything goes wrong.
     * @throws java.sql.SQLException If anything goes wrong.
     */
    @Override
    public Object execute(JChemProperties jcp, InputData target, InputData query) 
    throws NonIdxScanException, SQLException {
        // Throwable, not just Exception, is caught here, so Errors are also logged and surfaced as
        // NonIdxScanException.
        try { 
            // get the index descriptor named in the options
            JccIndexDescriptor idxDesc = JccIndexDescriptor.get(
                    JavaStoredProcSession.instance(),
                    cxOptions.getStringValue("idxName"));
        
            // fill up the data structure needed to transfer the MD parameters
            MdScreenParams mdScreenParams = MdMetaDataSupport.getMdScreenParams(
                    idxDesc, 
                    cxOptions);
            
            // Only the MD part of ScreenParams is filled. The index named by the "idxName" option
            // supplies the descriptor settings.
            return execute(
                    target, 
                    query, 
                    jcp.getStandardizerConfig(),
                    new ScreenParams(null, mdScreenParams));
        } catch (Throwable t) {
            logger.error(t);
            throw new NonIdxScanException(t);
        }
    }
    
    /**
     * Executes a similarity search operation.
     * @param target The structure to search in.
     * @param query The query structure.
     * @return The JChem compatible similarity measure. If the <code>dissim</code>
     * flag is <code>true</code>, then the returned value is the query to target 
     * dissimilarity, the target to query dissimilarity otherwise.
     * @throws NonIdxScanException If anything goes wrong.
     * @throws java.sql.SQLException If anything goes wrong.
     */
    @Override
    public Object execute(IdxBasedTarget target, InputData query)
    throws NonIdxScanException, SQLException {
        try {        
            // Index rows supply both the standardizer config and the screen params, the latter
            // built from the current options.
            return execute(
                    target.getTarget(), 
                    query, 
                    target.getJccIdxDesc().getStandardizerConfig(),
                    target.getSceenParams(cxOptions));
        } catch (Exception e) {
            logger.error(e);
            throw new NonIdxScanException(e);
        }
    }
    // </editor-fold>
}
