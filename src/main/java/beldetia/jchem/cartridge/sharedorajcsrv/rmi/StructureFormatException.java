package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// A structure the server cannot read (bad format).
public class StructureFormatException extends Exception {
    public StructureFormatException(String message) {
        super(message);
    }
}
