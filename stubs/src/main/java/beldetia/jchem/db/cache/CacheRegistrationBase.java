// Replaces CacheRegistrationBase of the JChem base library (not available here), written from its callers.
package beldetia.jchem.db.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The structure cache registrations of a JChemProperties table: one row per cache,
 * prop_name "cache.registration.&lt;cacheId&gt;", prop_value the registration time (ms).
 * Registering also renews "cache.validity_timestamp", which readers poll for changes.
 */
public class CacheRegistrationBase {
    private static final String PREFIX = "cache.registration.";

    private final Connection conn;
    private final String jchemPropertiesTableName;

    public CacheRegistrationBase(Connection conn, String jchemPropertiesTableName) {
        this.conn = conn;
        this.jchemPropertiesTableName = jchemPropertiesTableName;
    }

    public List<CacheRegistrationInfo> getCacheRegistrationInfos() throws SQLException {
        List<CacheRegistrationInfo> infos = new ArrayList<CacheRegistrationInfo>();
        PreparedStatement ps = conn.prepareStatement("SELECT prop_name FROM " + jchemPropertiesTableName
                + " WHERE prop_name LIKE ? ORDER BY prop_name");
        try {
            ps.setString(1, PREFIX + "%");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                infos.add(new CacheRegistrationInfo(rs.getString(1).substring(PREFIX.length())));
            }
        } finally {
            ps.close();
        }
        return infos;
    }

    /** Registers a cache (used by the JChem server replacement's Admin.registerCacheIds). */
    public void register(String cacheId) throws SQLException {
        String now = String.valueOf(System.currentTimeMillis());
        setProperty(conn, jchemPropertiesTableName, PREFIX + cacheId, now);
        // readers compare for equality only: make two registrations in one millisecond differ
        setProperty(conn, jchemPropertiesTableName, "cache.validity_timestamp", now + "." + System.nanoTime());
    }

    /** Sets a property of a (prop_name, prop_value) table, inserting it if missing (also for JcMetaDataFunctions). */
    public static void setProperty(Connection conn, String table, String name, String value) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE " + table + " SET prop_value = ? WHERE prop_name = ?");
        try {
            ps.setString(1, value);
            ps.setString(2, name);
            if (ps.executeUpdate() > 0) {
                return;
            }
        } finally {
            ps.close();
        }
        ps = conn.prepareStatement("INSERT INTO " + table + " (prop_name, prop_value) VALUES (?, ?)");
        try {
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
