/*
 * Defines a checked exception for failures on the direct Oracle connection path.
 */
package beldetia.jchem.cartridge.oraresident;

/**
 * Exception specialization for direct (Oracle) connection.
 */
public class OracleResidentException extends Exception {

    public OracleResidentException() {
        super();
    }

    public OracleResidentException(String message) {
        super(message);
    }

    /**
     * Reuses the cause's message so that getMessage shows it directly.
     */
    public OracleResidentException(Throwable throwable) {
        super(throwable.getMessage(), throwable);
    }
}
