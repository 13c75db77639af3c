package beldetia.jchem.cartridge.oraresident.nonidxscan;

import beldetia.jchem.cartridge.oraresident.OracleResidentException;

/**
 * Exception thrown when something goes wrong in a non-indexed scan search.
 * 
 */
public class NonIdxScanException extends OracleResidentException {
    
    /**
     * Constructor.
     */
    public NonIdxScanException() {
    }
    
    /**
     * Constructor.
     * 
     * @param message The message.
     */
    public NonIdxScanException(String message) {
        // Message-only form, used for option combinations the non-indexed scan refuses.
        super(message);
    }
    
    /**
     * Constructor.
     * 
     * @param cause The exception that caused this exception to be thrown
     */
    public NonIdxScanException(Throwable cause) {
        // Keeps the original failure as the cause when the execute methods wrap any exception.
        super(cause);
    }
}
