package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JChemProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Evaluator;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;

import java.sql.SQLException;

/**
 * Non-Indexed Search
 */
public class NisEvaluate extends NisOperationBase {
    
    private static final JCartLogger logger = JCartLogger.getLogger(NisEvaluate.class);
        
    
    /**
     * Result type selected by the factory: EVALUATE keeps NUMERIC, EVALUATE_X sets STRING and
     * T_EVALUATE sets ARRAY.
     */
    public static final int RESULT_TYPE_NUMERIC = 0;
    public static final int RESULT_TYPE_STRING = 1;
    public static final int RESULT_TYPE_ARRAY = 2;

    /**
     * NUMERIC is the default; reset() restores it.
     */
    private int resultType = RESULT_TYPE_NUMERIC;

    /**
     * Set only through setChemTerm, by the EVALUATE operator. When null, the expression is read
     * from the "chemTerms" option instead.
     */
    private String plainChemTerms;

    /**
     * Passed unchanged to every evaluator call so that numbers are formatted for the database
     * session.
     */
    private String decimalSeparator;

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    
    /**
     * Creates a new instance of NisEvaluate.
     * @param decimalSeparator The decimal separator used in the Database.
     */
    public NisEvaluate(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="execute">
    /**
     * Evaluates chemical terms on the target structure.
     * @param target The structure to evaluate.
     * @param chemTerms The chemical terms expression.
     * @param standardizerConfig The standardizer configuration for standardizing the 
     * target
     * @param flags The target flags.
     * @return The evaluation result, depending on the result type.
     * @throws java.lang.Exception If anything goes wrong.
     */
    private Object execute(InputData target, String chemTerms, String standardizerConfig, String flags) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("execute(non-idx-based): " 
                    + "chemTerms=" + chemTerms
                    + ", standardizerConfig=" + standardizerConfig
                    + ", resultType=" + resultType);
        }
        // A null, empty or empty-SMILES target is reduced to Java null, so the evaluator receives
        // a single form for "no structure".
        if (target != null) {
            if (target.isNull() || target.isEmpty() || JCartBasicSqlFunctions.isEmptySmiles(target)) {
                target = null;
            }
        }

        // The evaluator server is looked up again on every call.
        Evaluator evaluator = (Evaluator)RmiDirectory.instance().getServer("EvaluatorServer");
        
        // Only the NUMERIC form sends the chemTerms expression. STRING and ARRAY send the whole
        // option string instead, so they need cxOptions to be set.
        switch (resultType) {
            case RESULT_TYPE_NUMERIC:
                return evaluator.evaluateToNumeric(
                        target, 
                        standardizerConfig,
                        chemTerms,
                        decimalSeparator,
                        flags);
            case RESULT_TYPE_STRING:
                return evaluator.evaluate(
                        target, 
                        standardizerConfig,
                        cxOptions.toString(),
                        decimalSeparator,
                        flags);
            case RESULT_TYPE_ARRAY:
                return evaluator.evaluateToArray(
                        target, 
                        standardizerConfig,
                        cxOptions.toString(),
                        decimalSeparator,
                        flags);
            default:
                // Reached only when setResultType was given a value other than the three
                // constants.
                throw new IllegalArgumentException("Unexpected result type: " + resultType);

        }
    }
    // </editor-fold>

    private String getChemTerms() {
        // A value from setChemTerm takes precedence. The option lookup needs cxOptions, which the
        // factory leaves null for EVALUATE, where plainChemTerms is always set.
        if (plainChemTerms == null) {
            return cxOptions.getStringValue("chemTerms");
        }
        return plainChemTerms;
    }
    
    // <editor-fold defaultstate="collapsed" desc="public execute()s">
    /**
     * Evaluates chemical terms on a target that is not based on an index.
     * @param jcp The JChem properties for the table that is being searched.
     * @param target The target structure.
     * @param query The query (not used)
     * @return The evaluation result, depending on the result type.
     * @throws NonIdxScanException If anything goes wrong.
     * @throws java.sql.SQLException If anything goes wrong.
     */
    public Object execute(JChemProperties jcp, InputData target, InputData query) 
    throws NonIdxScanException, SQLException {
        try { 
            // the query argument is not needed here but part of the consistent 
            // interface of all possible NIS operations
            
            String chemTerms = getChemTerms();
            
            // Standardization follows the searched table's properties. No target flags exist
            // outside an index, so null is passed.
            String standardizerConfig = jcp.getStandardizerConfig();
            
            return execute(target, chemTerms, standardizerConfig, null);
        } catch (Exception e) {
            // Every exception, SQLException included, is logged and wrapped, so callers see only
            // NonIdxScanException.
            logger.error(e);
            throw new NonIdxScanException(e);
        }
    }
    
    /**
     * Evaluates chemical terms on an index based target. If the chemical terms
     * expression is stored in a column of the index, its value is returned.
     * @param target The target in the form of a row of an index.
     * @param query The query (not used).
     * @return The evaluation result, depending on the result type.
     * @throws NonIdxScanException If anything goes wrong.
     * @throws java.sql.SQLException If anything goes wrong.
     */
    public Object execute(IdxBasedTarget target, InputData query)
    throws NonIdxScanException, SQLException {
        try {        
            // the query argument is not needed here but part of the consistent 
            // interface of all possible NIS operations

            String chemTerms = getChemTerms();
            
            // check if chemterms corresponds to one of the cts
            String ctColName = target.getJccIdxDesc().getChemTermColumn(chemTerms);
            
            // If the index has no precomputed column for this expression, it is evaluated live,
            // using the index's standardizer config and the row's flags.
            if (ctColName == null) {
                return execute(
                        target.getTarget(), 
                        chemTerms,
                        target.getJccIdxDesc().getStandardizerConfig(),
                        target.getFlags());
            } else {
                switch (resultType) {
                    case RESULT_TYPE_NUMERIC:
                        // The stored column value is returned as the string read from the index
                        // row, without conversion.
                        return target.getChemTermValue(ctColName);
                    case RESULT_TYPE_STRING:
                        String value = target.getChemTermValue(ctColName);
                        String outFormat = cxOptions.getStringValue("outFormat");
                        // Without an "outFormat" option the stored value is returned as is. With
                        // one, it is run through molConvert and returned as a string.
                        if (outFormat == null) {
                            return value;
                        } else {
                            byte[] molConvertResult = JFunctions.molConvertToBytes(
                                    new InputData (value), 
                                    null, 
                                    outFormat, 
                                    null);
                            
                            return ByteArrayConverterUtil.convertToString(molConvertResult);
                            
                        }
                    case RESULT_TYPE_ARRAY:
                        // Precomputed columns are never used for the array form; an index-based
                        // array request with a matching column always fails.
                        throw new IllegalArgumentException("Auto calculated fields cannot currently be used with table functions");
                    default:
                        throw new IllegalArgumentException("Unexpected result type: " + resultType);

                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new NonIdxScanException(e);
        }
    }
    // </editor-fold>   

    /**
     * Resets the parameters of this Search to default values.
     */
    @Override
    public void reset () {
        // Only this class's fields are reset. cxOptions keeps its value because the base reset()
        // is not called.
        resultType = RESULT_TYPE_NUMERIC;
        plainChemTerms = null;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Setter methods for search modifiers">

    public void setResultType(int resultType) {
        // Not validated here. An unknown value fails only at execute time, wrapped in
        // NonIdxScanException.
        this.resultType = resultType;
    }

    public void setChemTerm(String chemTerm) {
        // A non-null value overrides the "chemTerms" option; reset() clears it.
        plainChemTerms = chemTerm;
    }
    // </editor-fold>
}
