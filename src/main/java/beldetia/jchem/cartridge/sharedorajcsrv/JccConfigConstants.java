package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.base.persist.impl.InputData;

/**
 * Configuration constants of the cartridge.
 */
public class JccConfigConstants {

    /** Value stored for a missing (empty) structure. */
    public static final InputData EMPTY_STRUCTURE_AS_INPUTDATA = new InputData("");

    private JccConfigConstants() {
    }
}
