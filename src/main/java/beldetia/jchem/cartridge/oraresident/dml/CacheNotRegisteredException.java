package beldetia.jchem.cartridge.oraresident.dml;

/**
 * Thrown when cache ids known to JChem Cartridge are not registered
 * in the JChem properties table.
 */
public class CacheNotRegisteredException extends IllegalStateException {

	/**
	 * Unchecked, since it extends IllegalStateException, so callers need not declare it.
	 */
	public CacheNotRegisteredException(String msg) {
		super(msg);
	}
}
