package beldetia.jchem.cartridge.oraresident.dml;

import java.util.List;

/**
 * Holds information regarding JChem Cache registration at runtime.
 * 
 */
public class CacheRegistrationSnapshot {

	private List<String> onLineCaches;

	/**
	 * If empty list, no new cache has gone on line.
	 */
	private List<String> newlyRegisteredCaches;

	/**
	 * @param allActiveCaches
	 * @param newlyRegisteredCaches
	 */
	public CacheRegistrationSnapshot(List<String> allActiveCaches, List<String> newlyRegisteredCaches) {
		// The lists are kept as given, not copied; CacheRegistrationCache clears
		// newlyRegisteredCaches in place after it has been reported.
		this.onLineCaches = allActiveCaches;
		this.newlyRegisteredCaches = newlyRegisteredCaches;
	}

	/**
	 * All caches on line when this snapshot was taken.
	 * 
	 * @return all caches on line when this snapshot was taken.
	 */
	public List<String> onLineCaches() {
		return onLineCaches;
	}

	/**
	 * @return the newlyRegisteredCaches
	 */
	public List<String> getNewlyRegisteredCaches() {
		return newlyRegisteredCaches;
	}
}
