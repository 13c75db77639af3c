/*
 * Computes a dissimilarity score between a query and a target without an index scan, by calling
 * getChemFpDissimilarity on the remote MiscellaniousServer, and returns the score formatted as a
 * string. One execute takes raw target and query data with settings from JChemProperties and
 * cxOptions. The other takes an IdxBasedTarget and uses the fingerprints stored in that index row.
 * The fields diss and dissimThreshold are set through setters and cleared by reset. In
 * getReturnValue they decide whether the raw value, its complement 1 - dissimilarity, or a 0/1
 * threshold result is returned.
 */
package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.Indexing;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedJchemBaseOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JChemProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Miscellanious;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;

/**
 * Dissimilarity operator evaluated without index scan.
 */
public class NisDissimilarity extends NisOperationBase {
    
    private static final JCartLogger logger = JCartLogger.getLogger(
            NisDissimilarity.class);
    
    /**
     * When null, the default number format is used; otherwise only its first character is used as
     * the decimal separator.
     */
    private String decimalSeparator;

    /** true: the dissimilarity is returned, false: the similarity (1 - dissimilarity). */
    private boolean diss;

    /**
     * -1.0 means no threshold; any other value turns the result into 1.0 or 0.0.
     */
    protected double dissimThreshold = -1.0;

    public NisDissimilarity(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    //-------------------------------------------------------------------------
    //                       getReturnValue
    //-------------------------------------------------------------------------

    protected String getReturnValue(final double dissim) throws Exception {
        final double retval;
        // The threshold is compared with whichever value diss selects. For example, with diss
        // false and a dissimilarity of 0.3 the value is 0.7. That gives 0.7 with no threshold, 1.0
        // with a threshold of 0.8 because 0.7 <= 0.8, and 0.0 with a threshold of 0.5.
        if (dissimThreshold == -1.0) {
            retval = (diss ? dissim : 1.0-dissim);
        } else {
            // value is less or equal to threshold, then retval is 1.0
            retval = ((diss ? dissim : 1.0-dissim) <= dissimThreshold
                    ? 1.0 : 0.0);
        }
        final String result;
        if (decimalSeparator == null) {
            result = StringAndIntAndFormatterUtils.getNumberFormat().format(retval);
        } else {
            result = StringAndIntAndFormatterUtils.
                    getDecimalFormat(decimalSeparator.charAt(0)).
                        format(retval);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(
                "getReturnValue: diss=" + diss +
                ", dissimThreshold=" + dissimThreshold +
                ", dissim=" + dissim +
                ", retval=" + retval +
                ", result=" + result);
        }

        return result;
    }
    
    //--------------------------------------------------------------------------
    //                                 execute
    //--------------------------------------------------------------------------
    /**
     * Scan for the target smiles.
     */
    public Object execute(
            final JChemProperties jcp,
            final InputData target, final InputData query) throws Exception {
        
        int structureType = -1;
        int[] fpProps = null;

        // No stored fingerprint exists on this path, so the server is given the target data
        // itself.
        final int[] targetFp = null;
        final String standardizerConfig = jcp.getStandardizerConfig();

        final int idxSubType = Indexing.getIdxSubType(cxOptions);

        // Subtype 1 uses structure type 10000 and leaves fpProps null. Other subtypes take the
        // structure type from the options and the fingerprint properties from jcp, with {-1, -1,
        // -1} when jcp has none.
        if (idxSubType == 1) {
            structureType = 10000;
        } else {
            structureType = getStructureType(cxOptions, false);

            fpProps = jcp.getFingerPrintProps();
            if (fpProps == null) {
                // no fingerprint properties: pass invalid values
                fpProps = new int[] { -1, -1, -1 };
            }
        }
        
        // The remote server is looked up on every call.
        final Miscellanious m = (Miscellanious)RmiDirectory.instance()
                .getServer("MiscellaniousServer");
        
        // The metric comes from the dissimilarityMetric option and is null when there are no
        // options. This overload passes true as the fourth argument, while the IdxBasedTarget
        // overload passes false.
        final double dissim = m.getChemFpDissimilarity(
                structureType, targetFp, target,
                true, query, fpProps, standardizerConfig,
                cxOptions == null ? null : cxOptions.getStringValue("dissimilarityMetric"));

        final Object obj = getReturnValue(dissim);
        if (logger.isDebugEnabled()) {
            logger.debug("getSimilarityValue returning " + obj);
        }
        return obj;
    }

    //--------------------------------------------------------------------------
    //                             IdxBasedTarget
    //--------------------------------------------------------------------------
    /**
     * @param idxBasedTarget the index based target
     * @param query the query structure
     */
    public Object execute(
            final IdxBasedTarget idxBasedTarget, final InputData query)
            throws Exception {
        final InputData origTarget;
        final int structureType;
        final int[] fpProps;
        final int[] targetFp;
        final String standardizerConfig;
            
        final int idxSubType = idxBasedTarget.getJccIdxDesc().getIdxSubType();
        // For subtype 1, only the original query target is sent, and a null target returns null
        // without calling the server. Other subtypes send no target data; they send the row's
        // stored fingerprints with the index's table type, fingerprint properties and standardizer
        // configuration.
        if (idxSubType == 1) {
            origTarget = idxBasedTarget.getOriginalTarget();
            if (origTarget.isNull()) {
                return null;
            }
            
            structureType = 10000;
            fpProps = null;
            targetFp = null;
            standardizerConfig = null;
        } else {
            origTarget = null;
            structureType = idxBasedTarget.getJccIdxDesc().getTableType();
            fpProps = idxBasedTarget.getJccIdxDesc().getFingerPrintProps();
            targetFp = idxBasedTarget.getFingerprintsFromTable();
            standardizerConfig =
                    idxBasedTarget.getJccIdxDesc().getStandardizerConfig();
        }
        
        final Miscellanious m = (Miscellanious)RmiDirectory.instance()
                .getServer("MiscellaniousServer");
        if (logger.isDebugEnabled()) {
            logger.debug(
                "m=" + m +
                ", query=" + query +
                ", target=" + origTarget +
                ", cxOptions=" + cxOptions);
        }
        final double dissim;
        
        dissim = m.getChemFpDissimilarity(
                structureType, targetFp, origTarget,
                false, query, fpProps, standardizerConfig,
                cxOptions == null ? null : cxOptions.getStringValue("dissimilarityMetric"));

        final Object obj = getReturnValue(dissim);
        if (logger.isDebugEnabled()) {
            logger.debug("getSimilarityValue returning " + obj);
        }
        return obj;
    }

    //-------------------------------------------------------------------------
    //                       getDissimThreshold
    //-------------------------------------------------------------------------

    public double getDissimThreshold() {
        return dissimThreshold;
    }
    
    //-------------------------------------------------------------------------
    //                       setDissimThreshold
    //-------------------------------------------------------------------------

    public void setDissimThreshold(double dissimThreshold) {
        this.dissimThreshold = dissimThreshold;
    }
    
    //-----------------------------------------------------------------------
    //                                  reset
    //-----------------------------------------------------------------------

    @Override
    public void reset() {
        // Returns the fields to no threshold and similarity output, the same state as a new
        // instance.
        dissimThreshold = -1.0;
        diss = false;
    }
    
    //-----------------------------------------------------------------------
    //                                  setDiss
    //-----------------------------------------------------------------------

    public void setDiss(boolean diss) {
        this.diss = diss;
    }
    
    //-----------------------------------------------------------------------
    //                          getStructureType
    //-----------------------------------------------------------------------

    /**
     * 
     * @param cxOptions Options for the similarity operator.
     * @param remove    Indicates if option should be removed after retrieving
     * @return the structure type
     */
    public static int getStructureType(
            CxOptions cxOptions, boolean remove) {
        // The default type is returned when there are no options or the structureType option is
        // absent. The option is removed only when it is present and remove is true.
        if(cxOptions == null) {
            return SharedTableTypeConstants.getDefault();
        }

        final String tableTypeString =
                cxOptions.getStringValue("structureType");

        if (tableTypeString == null) {
            return SharedTableTypeConstants.getDefault();
        }
        if(remove) {
            cxOptions.removeOption("structureType");
        }

        // The option string is mapped to its table type code by SharedJchemBaseOptions.
        return SharedJchemBaseOptions.tableTypeStringToInt(tableTypeString);
    }
}
