package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// An illegal option or option value.
public class IllegalOptionException extends Exception {
    public IllegalOptionException(String message) {
        super(message);
    }
}
