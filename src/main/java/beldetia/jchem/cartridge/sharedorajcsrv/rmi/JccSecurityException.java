package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// A failed login or a missing password.
public class JccSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public JccSecurityException(String message) {
        super(message);
    }
}
