package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// A failed login or a missing password.
public class JccSecurityException extends Exception {
    public JccSecurityException(String message) {
        super(message);
    }
}
