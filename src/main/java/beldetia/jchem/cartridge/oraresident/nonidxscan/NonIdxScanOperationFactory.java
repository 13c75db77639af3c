package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.cartridge.oraresident.ScanContext;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;

import java.sql.Connection;

/*
 * Returns operations for a scan search operation. Depending on the operator 
 * and the arguments, specialized instances might be returned for the operation.
 */
public class NonIdxScanOperationFactory {
    
    /**
     * Created lazily. Access goes through the synchronized instance().
     */
    private static NonIdxScanOperationFactory instance = null;
    
    private static final String SUBSTRUCTURE = "SUBSTRUCTURE";
    private static final String DUPLICATE = "DUPLICATE";

    
    /**
     * Returns a operation instance, depending on the operator and the search options.
     * @param scanId Scan Id
     * @param sqlOperator The operator.
     * @param options The options parameter 
     * @return The operation instance.
     * @throws java.lang.Exception If anything goes wrong.
     */
    public NonIdxScanOperation get(long scanId, String sqlOperator, String options) throws Exception {

        NisOperationBase operation = null;
        CxOptions cxOptions = null;
         
        // For EVALUATE the third argument is the chem terms expression, not an option string, so
        // it is not parsed and cxOptions stays null.
        if (!sqlOperator.equals("EVALUATE")) { // evaluate is an exception, chem terms are passed as third argument here
            try { 
                // Options cached in the scan context take precedence. The options string is parsed
                // only when the context gives none.
                ScanContext sc = ScanContext.getScanContext(scanId);
                if (sc != null) {
                    // get soft data from scan context
                    ScanContext.SoftData softData = sc.getSoftData();

                    if (softData != null) { 
                        cxOptions = softData.getCxOptions();
                    }
                }                 

                if (cxOptions == null && options != null) {
                    cxOptions = getParseDoSearchOptions(options);
                }
            } catch (IllegalArgumentException iae) {
                // Parse failures, including rejected filter options, reach the caller as
                // IllegalOptionException. Later failures in this method are not converted.
                throw new IllegalOptionException(iae.getMessage());
            }
        }
        
        // The connection is used only to read the session's decimal separator.
        Connection conn = JavaStoredProcSession.instance().getConnection();
        
        if (sqlOperator.equals("CONTAINS")) {
            operation = new NisStructureSearch();
            setSearchType(operation, SUBSTRUCTURE);
        } else if (sqlOperator.equals("EQUALS")) {
            operation = new NisStructureSearch();
            setSearchType(operation, DUPLICATE);
        } else if (sqlOperator.equals("MATCHCOUNT")) {
            operation = new NisStructureSearch();
            setSearchType(operation, SUBSTRUCTURE);
            ((NisStructureSearch)operation).setReportMatchCount(true);
        } else if (sqlOperator.equals("COMPARE")) {
              // COMPARE chooses the operation from the 't' option; see getGeneric.
              operation = getGeneric(cxOptions, JCartBasicSqlFunctions.getOracleDecimalSeparator(conn));
        } else if (sqlOperator.equals("SIMILARITY") || sqlOperator.equals("TANIMOTO") || 
              sqlOperator.equals("TVERSKY")) {
            // These three operators return similarity. DISSIMILARITY differs only in the diss
            // flag.
            operation = getDissimilarity(cxOptions, false, JCartBasicSqlFunctions.getOracleDecimalSeparator(conn));
        } else if (sqlOperator.equals("DISSIMILARITY")) {
            operation = getDissimilarity(cxOptions, true, JCartBasicSqlFunctions.getOracleDecimalSeparator(conn));
        } else if (sqlOperator.equals("EVALUATE")) {
            operation = new NisEvaluate(JCartBasicSqlFunctions.getOracleDecimalSeparator(conn));
            ((NisEvaluate)operation).setChemTerm(options);
        } else if (sqlOperator.equals("EVALUATE_X")) {
            operation = new NisEvaluate(JCartBasicSqlFunctions.getOracleDecimalSeparator(conn));
            setResultType(operation, NisEvaluate.RESULT_TYPE_STRING);
        } else if (sqlOperator.equals("T_EVALUATE")) {
            operation = new NisEvaluate(JCartBasicSqlFunctions.getOracleDecimalSeparator(conn));
            setResultType(operation, NisEvaluate.RESULT_TYPE_ARRAY);
        } else {
            // Unknown operators fail here, before any options are attached.
            throw new IllegalArgumentException("Unexpected operation type: " + sqlOperator);
        }
        // Every operation gets the options, which may be null.
        operation.setCxOptions(cxOptions);
        
        return operation;
    }
    
    /**
     * Callers must pass a NisEvaluate, or the cast fails with ClassCastException.
     */
    private void setResultType(NisOperationBase operation, int resultType) {
        ((NisEvaluate)operation).setResultType(resultType);
    }        

    /**
     * Sets the search type of a structure search operation.
     * @param operation The structure search operation.
     * @param searchType The search type.
     */
    private void setSearchType(NisOperationBase operation, String searchType) {
        ((NisStructureSearch)operation).setSearchType(searchType);
    }

    /**
     * Returns the appopriate similarity operation.
     * @param cxOptions CxOptions
     * @param diss diss
     * @param decimalSeparator decimal separator char
     * @return the appopriate similarity operation
     */
    private NisDissimilarity getDissimilarity(CxOptions cxOptions, boolean diss, String decimalSeparator) {
        NisDissimilarity nisSimilarity = null;
        // A "descriptorName" option switches to the molecular-descriptor variant.
        if ((cxOptions != null) && (cxOptions.getStringValue("descriptorName") != null)) {
            nisSimilarity = new NisMdDissimilarity(decimalSeparator);
        } else {
            nisSimilarity = new NisDissimilarity(decimalSeparator);
        }
        nisSimilarity.setDiss(diss);
        
        return nisSimilarity;
    }

    // <editor-fold defaultstate="collapsed" desc="getGeneric() and sub methods">
    /**
     * Depending on cxOption settings, returns one of 
     * <ul>
     * <li>    superstructure search operation (not yet defined);</li>
     * <li>    substructure search operation;</li>
     * <li>    similarity search operation; or</li>
     * <li>    defaults to substructure search operation, if 't' option is not defined.</li>
     * </ul>
     * @param cxOptions CxOptions
     * @param decimalSeparator decimal separator char
     * @return one of 
     *      superstructure search operation (not yet defined), 
     *      substructure search operation, 
     *      similarity search operation, or 
     *      defaults to substructure search operation, if 't' option is not defined.
     * @throws NonIdxScanException see {@link #getSuperStructureSearchForGeneric(beldetia.jchem.cartridge.oraresident.util.CxOptions) }
     */
    private NisOperationBase getGeneric(CxOptions cxOptions, String decimalSeparator) throws NonIdxScanException {
        NisOperationBase operation = new NisStructureSearch();
        String searchTypeOptionValue = cxOptions == null ? null : cxOptions.getStringValue("t");
        
        // No search type is set on structure searches created here; the 't' value travels only
        // inside the options.
        if (searchTypeOptionValue == null) {
            operation = new NisStructureSearch();
        } else {
            // Matching of the 't' value is case-insensitive, so "R" and "T" work too.
            searchTypeOptionValue = searchTypeOptionValue.toLowerCase();           
            if (searchTypeOptionValue.equals("r")) {               
                // 'r' always throws: superstructure search is refused outside indexed tables.
                operation = getSuperStructureSearchForGeneric(cxOptions);
            } else if (searchTypeOptionValue.equals("t")) {
                operation = getDissimilarityForGeneric(cxOptions, decimalSeparator);                                
            } else { // default 
                operation = new NisStructureSearch();
            }
        }
        
        return operation;
    }

    private NisOperationBase getSuperStructureSearchForGeneric(CxOptions cxOptions) throws NonIdxScanException {
        throw new NonIdxScanException("The 't:r' option for superstructure "
                + "search can be used only for search in indexed tables. "
                + "Use substructure search with inverted query and target "
                + "arguments instead.");
    }

    private NisOperationBase getDissimilarityForGeneric(CxOptions cxOptions, String decimalSeparator) {
        // The threshold is read first, so a missing or malformed threshold fails before any
        // operation is created.
        double dissimThreshold = getDissimThreshold(cxOptions);
        // Generic similarity always runs in dissimilarity mode.
        NisDissimilarity operation = getDissimilarity(cxOptions, true, decimalSeparator);
        operation.setDissimThreshold(dissimThreshold);
        return operation;
    }

    
    private double getDissimThreshold(CxOptions cxOptions) {
        String dissimThresholdValue = cxOptions.getStringValue("dissimilarityThreshold");
        
        // "dissimilarityThreshold" wins over "simThreshold". The latter is converted, e.g.
        // simThreshold 0.8 gives 1.0 - 0.8 ≈ 0.2.
        if (dissimThresholdValue == null) { // let's check 'simThreshold' option (old option) 
            String simThresholdValue = cxOptions.getStringValue("simThreshold");
            
            if (simThresholdValue == null) {
                // This is thrown outside the option-parsing try block, so it reaches the caller as
                // a plain IllegalArgumentException.
                throw new IllegalArgumentException(
                        "'t:t' option requires either the 'simThreshold' "
                        + "or the 'dissimilarityThreshold' option");
            } else {
                return 1.0 - Double.parseDouble(simThresholdValue);
            }
        } else {               
            // A non-numeric value throws NumberFormatException.
            return Double.parseDouble(dissimThresholdValue);
        }
    }
    // </editor-fold>

    private CxOptions getParseDoSearchOptions(String options) {
        CxOptions jcOptions = new CxOptions(options);

        // These checks apply only to options parsed from the string. Options taken from the scan
        // context are not checked here.
        if (jcOptions.getStringValue("CTFILTER") != null) {
            throw new IllegalArgumentException("To use chemical terms filter in non-scan access mode, use jc_evaluate");
        }

        if (jcOptions.getStringValue("QUERYFILTER") != null) {
            throw new IllegalArgumentException("query filter cannot be used in non-scan access mode");
        }

        return jcOptions;
    }
   
    
    /**
     * Releases the search operation obtained from the NonIdxScanOperationFactory
     * with a previous call of {@link #get(long, String, String) get}.
     * @param nisOperation The operation to be released.
     */
    public void release(NonIdxScanOperation nisOperation) {
    }
    
    /**
     * Returns the NonIdxScanOperationFactory instance.
     * @return The NonIdxScanOperationFactory instance.
     */
    public synchronized static NonIdxScanOperationFactory instance() {
        if (instance == null) {
            instance = new NonIdxScanOperationFactory();
        }
        return instance;
    }
}
