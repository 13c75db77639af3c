package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JChemProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MolSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.TautomerSearchParams;

/**
 * Structure search operation for non-indexed scans.
 * 
 */
public class NisStructureSearch extends NisOperationBase {
    /**
     * Set by the factory to SUBSTRUCTURE for CONTAINS and MATCHCOUNT and to DUPLICATE for EQUALS.
     * Operations made for COMPARE leave it null.
     */
    private String searchType = null;
    
    /**
     * True only for MATCHCOUNT. execute then returns a count instead of "1"/"0".
     */
    private boolean reportMatchCount;
    
    public NisStructureSearch() { }
    
    /**
     * Checks for the existence of at least one target structure that is in the 
     * desired relation to the query molecule.
     * @param jp The JChem properties for the table that is being searched.
     * @param target The table that is being searched.
     * @param query The query structure.
     * @return &quot;0&quot; if the table doesn't contain any structure that is 
     * in the desired relation to the query molecule, &quot;1&quot; otherwise.
     * @throws java.lang.Exception If anything goes wrong
     */
    public Object execute(JChemProperties jp, InputData target, InputData query)
    throws Exception {
        // Only Java nulls are checked here, not SQL-null InputData. This path returns "0" where
        // the index-based path returns null.
        if (target != null && query != null) { // allow only non-null argument doSearchs
            int structureType = NisDissimilarity.getStructureType(cxOptions, true);
                
            // A plain-table target is always standardized, because no index holds a
            // pre-standardized copy.
            boolean targetStdrNeeded = true;
            MolSearchParams molSearchInfo = createMolSearchInfo(
                    structureType,
                    query,
                    target,
                    targetStdrNeeded, // table assumed not index
                    jp,
                    jp.isAbsoluteStereo(getIsAbsoluteStereoChar(cxOptions)),
                    null, // screening parameters doesn't make sense in non-idx-scan search mode
                    JFunctions.isTautomerDuplicateSearch(jp, cxOptions), // tautomer duplicate search 
                    null, // use default query flags (assume aromatization)
                    null, // use default target flags
                    JFunctions.getTautomerEqualityMode(null, cxOptions),
                    jp.getFingerPrintProps());

            MolSearch molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");

            // Both branches return a string: the match count in decimal, or "1"/"0".
            if (this.reportMatchCount) {
                return String.valueOf(molSearch.matchCount(molSearchInfo));
            } else {
                boolean matching = molSearch.search(molSearchInfo); // fire search... 
                return matching ? "1" : "0";
            }
        } else { // invalid or no query and / or target molecule: return with 'false'
            return "0";
        }
    }

    /**
     * Returns the first character of the "absoluteStereo" option. Returns null when there are no
     * options or the option is absent.
     */
    private static Character getIsAbsoluteStereoChar(CxOptions cxOptions) {
        return (
                cxOptions != null && 
                cxOptions.getStringValue("absoluteStereo") != null) ?
                    cxOptions.getValue("absoluteStereo")[0] : 
                    null;
    }
    
    /**
     * The index descriptor decides first. If it says no but the option denotes the table-level
     * setting, the row's 'c' flag decides.
     */
    public static boolean isAbsoluteStereo(
            CxOptions cxOptions, 
            JccIndexDescriptor indexDescriptor, 
            String flags) throws Exception {
        Character isAbsoluteStereoChar = getIsAbsoluteStereoChar(cxOptions);
        boolean absoluteStereo = indexDescriptor.isAbsoluteStereo(isAbsoluteStereoChar);
        if (!absoluteStereo &&
                JccIndexDescriptor.isAbsoluteStereoTableOption(
                    getIsAbsoluteStereoChar(cxOptions))) {
            // A row with no flags is treated as not absolute-stereo.
            absoluteStereo = flags != null && flags.indexOf('c') != -1;
        }
        return absoluteStereo;
    }
    
    /**
     * Checks for the existence of at least one target structure that is in the 
     * desired relation to the query molecule.
     * @param target The JChem target in the form of a row of an index.
     * @param query The query structure.
     * @return &quot;0&quot; if the table doesn't contain any structure that is 
     * in the desired relation to the query molecule, &quot;1&quot; otherwise.
     * @throws java.lang.Exception If anything goes wrong
     */
    public Object execute(IdxBasedTarget target, InputData query)
    throws Exception {    
        // Unlike the plain-table path, SQL-null inputs are also rejected here, and null, not "0",
        // is returned.
        if (query != null && !query.isNull() && target.getTarget() != null && !target.getTarget().isNull() ) {
            int structureType = target.getStructureType();
            
            // Targets read from the index are already standardized. Only targets from elsewhere
            // are standardized again.
            boolean targetStdrNeeded = ! target.isTargetFromIndex();
                        
            boolean absoluteStereo = isAbsoluteStereo(cxOptions, target.getJccIdxDesc(), target.getFlags());
            
            ScreenParams screenParams = null;
            
            // Markush screening applies only to Markush structure columns.
            if (structureType == SharedTableTypeConstants.getMarkush()) {
                // 'MSCR' option can be overwritten by markushScreening option 
                
                if (doMarkushScreen(cxOptions)) {
                    // This changes the shared options object. "descriptorName" stays MSCR for
                    // later calls and is included in the option string sent with this search.
                    cxOptions.setOptionValue("descriptorName", "MSCR");
                    try {
                        screenParams = target.getSceenParams(cxOptions);
                    } catch (IllegalArgumentException iae) {
                        // Only MSCR-related argument errors are swallowed. screenParams then stays
                        // null and the search runs without screening.
                        if (iae.getMessage().indexOf("MSCR") == -1) { // not MSCR related message
                            throw iae;
                        } 
                    }
                }
            }
            
            MolSearchParams molSearchInfo = createMolSearchInfo(
                    structureType,
                    query,
                    target.getTarget(),
                    targetStdrNeeded,
                    target.getJccIdxDesc(),
                    absoluteStereo,
                    screenParams,
                    JFunctions.isTautomerDuplicateSearch(target.getJccIdxDesc(), cxOptions), // tautomer duplicate search 
                    null, // use default query flags (assume aromatization)
                    target.getFlags(), // target flags from the index
                    JFunctions.getTautomerEqualityMode(target.getJccIdxDesc(), cxOptions),
                    target.getJccIdxDesc().getFingerPrintProps());

            MolSearch molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");
            if (this.reportMatchCount) {
                return String.valueOf(molSearch.matchCount(molSearchInfo));
            } else {
                boolean matching = molSearch.search(molSearchInfo); // fire search... 

                return matching ? "1" : "0";
            }
        } else { // invalid or no query or target molecule: return null
            return null;
        }
    }

    /**
     * The "markushScreening" option overrides the admin-level default.
     */
    private boolean doMarkushScreen(CxOptions cxOptions) throws Exception {
        return cxOptions.getBoolValue(
                    "markushScreening", 
                    isMarkushScreeningEnabled());
    }

    private boolean isMarkushScreeningEnabled() throws Exception {
        // True only when the property text is "true" in any case. A missing property gives false.
        return new Boolean(AdminProperties.getProperty("markush.screening.enabled"));
    }
    
    /** Creates {@link MolSearchParams} used to transfer MolSearch related 
     * parameters to the search server.
     * @param structureType Type of table sturcture column.
     * @param query The query structure.
     * @param target The target structure.
     * @param jp  The JChem properties for the table that is being searched.
     * @param screenParams Parameters for pre-screening 
     *      (information used to search a fingerprint index column)
     * @param isTautomerSearch The boolean value indicating 
     * (non-tautomer-class based tautomer-duplicate search).
     * 
     * @throws Exception If anything goes wrong.
     */
    private MolSearchParams createMolSearchInfo(
            int structureType, 
            InputData query, 
            InputData target, 
            boolean targetStdrNeeded,
            JChemProperties jp,
            boolean absoluteStereo,
            ScreenParams screenParams,
            boolean isTautomerSearch, 
            String queryFlags,
            String targetFlags,
            String tautomerEqualityMode,
            int[] fingerprintProps)
    throws Exception {
        // With no options, a null option string is sent to the server.
        String searchOptions = cxOptions == null ? null  : cxOptions.toString();

        // The query is always standardized; only target standardization varies by caller.
        boolean queryStandardizationNeeded = true;
        return createMolSearchInfo(
                searchType,
                searchOptions,
                queryStandardizationNeeded,
                absoluteStereo,
                structureType,
                query,
                target,
                targetStdrNeeded,
                jp,
                screenParams,
                isTautomerSearch,
                queryFlags,
                targetFlags,
                tautomerEqualityMode,
                fingerprintProps);
    }

    public static final MolSearchParams createMolSearchInfo(
            String searchType,
            String searchOptions,
            boolean queryStandardizationNeeded,
            boolean absoluteStereo,
            int structureType, 
            InputData query, 
            InputData target, 
            boolean targetStdrNeeded,
            JChemProperties jp,
            ScreenParams screenParams,
            boolean isTautomerSearch, 
            String queryFlags,
            String targetFlags,
            String tautomerEqualityMode,
            int[] fingerprintProps)
    throws Exception {
        String standardizerConfig = jp.getStandardizerConfig();
        
        // Fallback when the table has no standardizer config: query tables are only aromatized,
        // other tables also lose explicit hydrogens.
        if (standardizerConfig == null) { // depends on the table type (query / target)
            if (structureType == SharedTableTypeConstants.getQuery()) {
                standardizerConfig = "aromatize";
            } else {
                standardizerConfig = "aromatize..removeexplicitH";
            }
        }
        
        // isTautomerSearch fills both leading flags of TautomerSearchParams.
        return new MolSearchParams(
                structureType, 
                query, 
                target,
                searchType, 
                searchOptions, 
                absoluteStereo,
                new SearchStandardizationParams (
                    standardizerConfig,
                    queryStandardizationNeeded,
                    targetStdrNeeded
                    ),
                new TautomerSearchParams (isTautomerSearch, isTautomerSearch, tautomerEqualityMode),
                screenParams,
                queryFlags,
                targetFlags,
                fingerprintProps);
    }    
    
    /**
    * Sets the search type.
    * @param searchType The type of the search to be carried out,
    * e.g. "SUBSTRUCTURE" or "DUPLICATE".
    */
    public void setSearchType(String searchType) {
	this.searchType = searchType;
    }
    
    public void setReportMatchCount(boolean reportMatchCount) {
        this.reportMatchCount = reportMatchCount;
    }

    @Override
    public void reset () {
        // cxOptions is kept; only the search type and the count mode return to their defaults.
        searchType = null;
        reportMatchCount = false;
    }
    
}
