package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

/**
 * The named JChem index is not registered.
 */
public class NoSuchJccIndexException extends Exception {
    public NoSuchJccIndexException(String message) {
        super(message);
    }
}
