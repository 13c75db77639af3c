package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// A scan or task that was killed or has timed out on the server.
public class KilledTaskException extends Exception {
    public KilledTaskException(String message) {
        super(message);
    }
}
