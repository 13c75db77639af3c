// Replaces SqlModificationStatement of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.impl.sql.modification;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs an INSERT, or an UPDATE keyed by the id field, of the fields given. LOB values
 * longer than SQL allows inline are first written empty, then by {@link #updateBigLOBs} as streams.
 */
public class SqlModificationStatement {
    private static final int MAX_INLINE = 4000;

    private final SqlModificationDbParameters dbParams;
    private final SqlModificationFields fields;
    private final String tableName;
    private final boolean insert;
    private final Map<String, Object[]> bigLobs = new LinkedHashMap<String, Object[]>();
    private SqlModificationValues values;
    private PreparedStatement ps;

    private SqlModificationStatement(SqlModificationDbParameters dbParams, SqlModificationFields fields,
            String tableName, boolean insert) {
        this.dbParams = dbParams;
        this.fields = fields;
        this.tableName = tableName;
        this.insert = insert;
    }

    // The last three arguments (null, an empty list, false at every call) carry nothing used here.
    public static SqlModificationStatement getModificationStatementForInsert(SqlModificationDbParameters dbParams,
            SqlModificationFields fields, String tableName, Object unused, List unusedList, boolean unusedFlag) {
        return new SqlModificationStatement(dbParams, fields, tableName, true);
    }

    public static SqlModificationStatement getModificationStatementForUpdate(SqlModificationDbParameters dbParams,
            SqlModificationFields fields, String tableName, Object unused, List unusedList, boolean unusedFlag) {
        return new SqlModificationStatement(dbParams, fields, tableName, false);
    }

    public void setValues(SqlModificationValues values) {
        this.values = values;
    }

    public void execute() throws SQLException {
        close();
        bigLobs.clear();
        for (Object name : values.getRequiredFieldNameList()) {
            if (values.getValue((String) name) == null) {
                throw new SQLException("Field " + name + " of " + tableName + " must not be NULL");
            }
        }
        String idField = fields.getIdFieldName();
        StringBuilder cols = new StringBuilder();
        StringBuilder exprs = new StringBuilder();
        List<Object[]> binds = new ArrayList<Object[]>();
        for (Object o : fields.getFieldList()) {
            SqlCollectionFieldType field = (SqlCollectionFieldType) o;
            String name = field.name;
            if (insert ? field.autoIncrement : name.equals(idField) || values.isUnchanged(name)) {
                continue;
            }
            int type = typeOf(field);
            Object value = values.getValue(name);
            String expr = "?";
            if (value == null && name.equals(fields.getDateFieldName())) {
                expr = dbParams.getTimestamp();
            } else if (isBigLob(name, type, value)) {
                bigLobs.put(name, new Object[] {value, type});
                expr = isCharType(type) ? "EMPTY_CLOB()" : "EMPTY_BLOB()";
            } else {
                binds.add(new Object[] {value, type});
            }
            String sep = cols.length() == 0 ? "" : ", ";
            if (insert) {
                cols.append(sep).append(name);
                exprs.append(sep).append(expr);
            } else {
                cols.append(sep).append(name).append(" = ").append(expr);
            }
        }
        if (cols.length() == 0 && !insert) {
            return;
        }
        String sql;
        if (insert) {
            sql = "INSERT INTO " + tableName + " (" + cols + ") VALUES (" + exprs + ")";
        } else {
            sql = "UPDATE " + tableName + " SET " + cols + " WHERE " + idField + " = ?";
            binds.add(new Object[] {values.getValue(idField), Types.VARCHAR});
        }
        ps = dbParams.getConnection().prepareStatement(sql);
        for (int i = 0; i < binds.size(); i++) {
            bind(ps, i + 1, binds.get(i)[0], (Integer) binds.get(i)[1]);
        }
        ps.executeUpdate();
    }

    public void updateBigLOBs(Integer cdId) throws SQLException {
        updateBigLOBs((Object) cdId);
    }

    public void updateBigLOBs(String rowid) throws SQLException {
        updateBigLOBs((Object) rowid);
    }

    private void updateBigLOBs(Object id) throws SQLException {
        if (bigLobs.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        for (String name : bigLobs.keySet()) {
            sql.append(name).append(" = ?, ");
        }
        sql.setLength(sql.length() - 2);
        sql.append(" WHERE ").append(fields.getIdFieldName()).append(" = ?");
        PreparedStatement lobPs = dbParams.getConnection().prepareStatement(sql.toString());
        try {
            int i = 1;
            for (Object[] lob : bigLobs.values()) {
                if (isCharType((Integer) lob[1])) {
                    String s = lob[0] instanceof byte[] ? new String((byte[]) lob[0], StandardCharsets.UTF_8) : (String) lob[0];
                    lobPs.setCharacterStream(i++, new StringReader(s), s.length());
                } else {
                    byte[] b = lob[0] instanceof String ? ((String) lob[0]).getBytes(StandardCharsets.UTF_8) : (byte[]) lob[0];
                    lobPs.setBinaryStream(i++, new ByteArrayInputStream(b), b.length);
                }
            }
            lobPs.setObject(i, id);
            lobPs.executeUpdate();
        } finally {
            lobPs.close();
        }
        bigLobs.clear();
    }

    public void close() throws SQLException {
        if (ps != null) {
            ps.close();
            ps = null;
        }
    }

    private int typeOf(SqlCollectionFieldType field) {
        Object type = values.getType(field.name);
        return type == null ? field.storeType : ((Number) type).intValue();
    }

    private boolean isBigLob(String name, int type, Object value) {
        int length = value instanceof byte[] ? ((byte[]) value).length : value instanceof String ? ((String) value).length() : 0;
        boolean lob = type == Types.BLOB || type == Types.CLOB || type == Types.NCLOB || type == Types.LONGVARBINARY
                || type == Types.LONGVARCHAR || name.equals(fields.getDescriptorFieldName());
        return lob && length > MAX_INLINE;
    }

    private static boolean isCharType(int type) {
        switch (type) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    private static void bind(PreparedStatement ps, int i, Object value, int type) throws SQLException {
        if (value == null) {
            ps.setNull(i, type);
        } else if (value instanceof byte[] && isCharType(type)) {
            ps.setString(i, new String((byte[]) value, StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            ps.setBytes(i, (byte[]) value);
        } else {
            ps.setObject(i, value);
        }
    }
}
