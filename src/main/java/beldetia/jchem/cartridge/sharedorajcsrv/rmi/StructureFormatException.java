package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// A structure the server cannot read (bad format).
public class StructureFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public StructureFormatException(String message) {
        super(message);
    }
}
