package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// An illegal option or option value.
public class IllegalOptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalOptionException(String message) {
        super(message);
    }
}
