package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

/**
 * The named JChem index is not registered.
 */
public class NoSuchJccIndexException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchJccIndexException(String message) {
        super(message);
    }
}
