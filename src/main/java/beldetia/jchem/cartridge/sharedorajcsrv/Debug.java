package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Marker of classes with debug tracing.
 */
public interface Debug {
}
