package beldetia.jchem.cartridge.oraresident.nonidxscan;

//==============================================================================
//                          InvalidStructureException
//==============================================================================
/**
 * Thrown if a structure is considered as invalid.
 * 
 */
public class InvalidStructureException extends Exception {

    /**
     * Raised by IdxBasedTarget.getColByRowid when the row's validity column equals 1.
     */
    public InvalidStructureException(String message) {
        super(message);
    }
}
