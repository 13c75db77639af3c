/*
 * Keeps the cache registrations listed in a JChem properties table and reports which caches have
 * come on line since the previous check. The constructor first verifies that every cache id known
 * to the AdminServer is registered in the table, and fails otherwise. getCacheRegistrationSnapshot
 * rereads the registrations only when the table's cache validity timestamp property has changed,
 * comparing the new list with the previous snapshot to find newcomers. On unchanged calls it
 * empties the newcomer list, so each newcomer is reported by a single call.
 */
package beldetia.jchem.cartridge.oraresident.dml;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.cache.CacheRegistrationInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CacheRegistrationCache {

	/**
	 * all existing caches at runtime.
	 */
	private CacheRegistrationSnapshot snapshot;

	private static final JCartLogger logger = JCartLogger.getLogger(CacheRegistrationCache.class);

	private CacheRegistrationBase cacheRegistrationUtil;
	private String jchemPropertiesTableName;
	private String timeStamp;

	public CacheRegistrationCache(DbSession dbSession, String jchemPropertiesTableName) throws Exception {
		this.jchemPropertiesTableName = jchemPropertiesTableName;
		Connection conn = dbSession.getConnection();
		cacheRegistrationUtil = new CacheRegistrationBase(conn, jchemPropertiesTableName);
		checkMyCacheIdIsRegistrered(dbSession);
	}


	/**
	 * Collects every admin-known id that is absent from the table into one comma-separated
	 * message; with ids a, b and c and only b registered, it reports "a, c".
	 */
	private void checkMyCacheIdIsRegistrered(DbSession dbSession) throws SQLException, Exception {
		StringBuffer notFoundList = new StringBuffer();
		Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
		String[] cacheIds = admin.getAllJccCacheIds(dbSession.getUserInfo(), dbSession.getJccOwner());
		// A null array is treated as a broken setup, while an empty array passes without any
		// check.
		if (cacheIds == null)
			throw new CacheNotRegisteredException("No cache id registered internally to JChem Cartridge. (Failed upgrade?)");
		List<CacheRegistrationInfo> infos = cacheRegistrationUtil.getCacheRegistrationInfos();
		for (int i = 0; i < cacheIds.length; i++) {
			String cacheId = cacheIds[i];
			boolean found = false;
			for (CacheRegistrationInfo cacheRegistrationInfo : infos) {
				if (cacheRegistrationInfo.getCacheId().equals(cacheId)) {
					found = true;
					break;
				}
			}
			if (!found) {
				if (notFoundList.length() > 0)
					notFoundList.append(", ");
				notFoundList.append(cacheId);
			}
		}
		if (notFoundList.length() > 0)
			throw new CacheNotRegisteredException("The following cache ids are not registered for "
					+ jchemPropertiesTableName + ": " + notFoundList.toString());
	}


	public CacheRegistrationSnapshot getCacheRegistrationSnapshot() throws Exception {
		if (cacheIsDirty(cacheRegistrationUtil)) {
				List<CacheRegistrationInfo> infos = cacheRegistrationUtil.getCacheRegistrationInfos();
				List<String> onLineCaches = new ArrayList<String>();
				// processNewInfos runs before the snapshot field is replaced, so isNewCache
				// compares against the previous snapshot. onLineCaches is filled in as an output
				// argument.
				List<String> newlyRegisteredCaches = processNewInfos(jchemPropertiesTableName, infos, onLineCaches);
				snapshot = new CacheRegistrationSnapshot(onLineCaches, newlyRegisteredCaches);
			} else { //cache is current with DB
				// The list is cleared in place, so a list a caller obtained from an earlier call
				// also becomes empty.
				if (snapshot.getNewlyRegisteredCaches().size() > 0)
					snapshot.getNewlyRegisteredCaches().clear();
			}
		return snapshot;
	}

	/**
	 * Returns true if no timestamp has been read yet or the cache validity timestamp
	 * property has changed since the last time.
	 * Side effect: If true then updates instance structure holding last timeStamp.
	 * @param cacheRegistrationUtil 
	 * @return true if no timestamp has been read yet or the cache validity
	 *         timestamp has changed since the last time.
	 * @throws Exception 
	 */
	private boolean cacheIsDirty(CacheRegistrationBase cacheRegistrationUtil) throws Exception {
		boolean dirty = false;
		// The property is read through the stored-procedure singleton's metadata functions, not
		// through the session given to the constructor.
		String vTimeStamp = JavaStoredProcSession.getJcMetaDataFunctions().getProperty(
				jchemPropertiesTableName, "cache.validity_timestamp");
		// A null stored timestamp counts as dirty even when the property is also null, so the
		// first call always rereads.
		if ((timeStamp == null) || !timeStamp.equals(vTimeStamp)) {
			dirty = true;
			timeStamp = vTimeStamp;
		}
		return dirty;
	}

	private List<String> processNewInfos(String jchemPropertiesTableName, List<CacheRegistrationInfo> infos,
									List<String> onLineCaches) {
		List<String> newCacheList = new ArrayList<String>();
		for (CacheRegistrationInfo cacheRegistrationInfo : infos) {
			String cacheId = cacheRegistrationInfo.getCacheId();
			onLineCaches.add(cacheId);
			if (isNewCache(cacheId)) {
				newCacheList.add(cacheId);
			}
		}
		if ((newCacheList.size() > 0) && logger.isInfoEnabled())
			logger.info("The following structure caches have recently come on line: " + newCacheList);
		return newCacheList;
	}

	/**
	 * Without a previous snapshot nothing counts as new, so the caches found by the first reload
	 * are not reported as newcomers.
	 */
	private boolean isNewCache(String cacheId) {
		boolean isNew = true;
		if (snapshot != null) {
			for (String onlineCache : snapshot.onLineCaches())
				if (cacheId.equals(onlineCache)) {
					isNew = false;
					break;
				}
		} else { //No previous snapshot
			isNew = false;
		}
		if (logger.isDebugEnabled())
			logger.debug("isNewCache: snapshot=" + snapshot + ", previous onLineCaches=" + (snapshot == null ? "none" : snapshot.onLineCaches().toString()) + ", cacheId=" + cacheId);
		return isNew;
	}

}
