// Replaces SqlStructureCollectionMdData of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.impl.sql.modification;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Writes the molecular descriptor data (md_data) of one structure, keyed by cd_id, into an MD table.
 * The cd_id is given, or found from a rowid by the cdIdSelector subquery (which holds one '?').
 */
public class SqlStructureCollectionMdData {
    private final Connection conn;
    private final String mdTableName;
    private final String cdIdSelector;
    private PreparedStatement ps;

    // The two flags (true, false at every call) carry nothing used here.
    public SqlStructureCollectionMdData(Connection conn, String mdTableName, boolean unused1, boolean unused2) {
        this(conn, mdTableName, "?", unused1, unused2);
    }

    public SqlStructureCollectionMdData(Connection conn, String mdTableName, String cdIdSelector,
            boolean unused1, boolean unused2) {
        this.conn = conn;
        this.mdTableName = mdTableName;
        this.cdIdSelector = cdIdSelector;
    }

    public void insertMdData(int cdId, byte[] mdData) throws SQLException {
        write("INSERT INTO " + mdTableName + " (cd_id, md_data) VALUES (?, ?)", cdId, mdData, 1, 2);
    }

    public void updateMdData(String rowid, byte[] mdData) throws SQLException {
        write("UPDATE " + mdTableName + " SET md_data = ? WHERE cd_id = " + cdIdSelector, rowid, mdData, 2, 1);
    }

    public void updateMdData(Integer cdId, byte[] mdData) throws SQLException {
        write("UPDATE " + mdTableName + " SET md_data = ? WHERE cd_id = " + cdIdSelector, cdId, mdData, 2, 1);
    }

    private void write(String sql, Object key, byte[] mdData, int keyIndex, int dataIndex) throws SQLException {
        close();
        ps = conn.prepareStatement(sql);
        ps.setObject(keyIndex, key);
        if (mdData == null) {
            ps.setNull(dataIndex, Types.BLOB);
        } else {
            ps.setBinaryStream(dataIndex, new ByteArrayInputStream(mdData), mdData.length);
        }
        ps.executeUpdate();
    }

    public void close() throws SQLException {
        if (ps != null) {
            ps.close();
            ps = null;
        }
    }
}
