// Replaces CacheRegistrationInfo of the JChem base library (not available here), written from its callers.
package beldetia.jchem.db.cache;

/** One structure cache registered in a JChemProperties table. */
public class CacheRegistrationInfo {
    private final String cacheId;

    CacheRegistrationInfo(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheId() {
        return cacheId;
    }
}
