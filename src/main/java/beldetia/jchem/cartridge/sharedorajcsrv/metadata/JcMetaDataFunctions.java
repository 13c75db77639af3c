package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.db.cache.CacheRegistrationBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Cartridge metadata. The master table <SCHEMA>.JC_IDX_PROPERTY holds per index (key prefix <IDXQNAME>.,
 * upper case) JChemProperties (the JChemProperties table), idxTable (index table, absent for JChem tables)
 * and debuglevel, plus jchem.service.endPoint.url.<n> and the cartridge defaults (jchem.default.<name>)
 * in the owner's table. A JChemProperties table holds the properties of each index table under
 * idxtable.<TABLE>.<name> and of each JChem table under table.<TABLE>.<name>.
 * Domain indexes are found in ALL_INDEXES / ALL_IND_COLUMNS (indextype JC_IDXTYPE).
 */
public class JcMetaDataFunctions {

    private static final String MASTER_TABLE = "JC_IDX_PROPERTY";
    private static final String UDOP_TABLE = "JC_IDX_UDOP";
    private static final String DEFAULT_PREFIX = "jchem.default.";
    private static final String PROPERTY_TABLE_COLUMNS = " (prop_name VARCHAR2(4000) PRIMARY KEY, prop_value VARCHAR2(4000))";
    private static final int TABLE_NOT_FOUND = 942;

    private static JcMetaDataFunctions jspInstance;

    private final DbSession session;

    public JcMetaDataFunctions(DbSession session) {
        this.session = session;
    }

    public static synchronized JcMetaDataFunctions getJspInstance(DbSession session) {
        if (jspInstance == null || jspInstance.session != session) {
            jspInstance = new JcMetaDataFunctions(session);
        }
        return jspInstance;
    }

    private String schemaOrOwner(String schema) throws SQLException {
        return (schema == null ? session.getJccOwner() : schema).toUpperCase();
    }

    public String getMasterIdxTableName(String schema) throws SQLException {
        return schemaOrOwner(schema) + "." + MASTER_TABLE;
    }

    public String getIdxQName(String idxSchema, String idxName, String idxPartition) {
        return (idxSchema + "." + idxName + (idxPartition == null ? "" : "." + idxPartition)).toUpperCase();
    }

    /** The master property, or null if it (or the master table) is missing. */
    public String getMasterProperty(String schema, String propName) throws SQLException {
        try {
            return queryString("SELECT prop_value FROM " + getMasterIdxTableName(schema) + " WHERE prop_name = ?", propName);
        } catch (SQLException e) {
            if (e.getErrorCode() == TABLE_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    public void setMasterProperty(String schema, String propName, String value) throws SQLException {
        initMetadataMaybe(schema);
        CacheRegistrationBase.setProperty(session.getConnection(), getMasterIdxTableName(schema), propName, value);
    }

    public void setDefaultProperty(String name, String value) throws SQLException {
        setMasterProperty(null, DEFAULT_PREFIX + name, value);
    }

    /** The cartridge defaults (name without prefix to value). */
    Map<String, String> getDefaultProperties() throws SQLException {
        try {
            return getProperties(getMasterIdxTableName(null), DEFAULT_PREFIX);
        } catch (SQLException e) {
            if (e.getErrorCode() == TABLE_NOT_FOUND) {
                return new HashMap<String, String>();
            }
            throw e;
        }
    }

    /** Creates the owner's master table if missing. */
    public void checkMasterTable() throws SQLException {
        initMetadataMaybe(null);
    }

    /** Creates the master and user-defined-operator tables of the schema (the owner's if null) if missing. */
    public void initMetadataMaybe(String schema) throws SQLException {
        String s = schemaOrOwner(schema);
        if (!tableExists(s + "." + MASTER_TABLE)) {
            execDDLStatement("CREATE TABLE " + s + "." + MASTER_TABLE + PROPERTY_TABLE_COLUMNS);
        }
        if (!tableExists(s + "." + UDOP_TABLE)) {
            execDDLStatement("CREATE TABLE " + s + "." + UDOP_TABLE
                    + " (op_name VARCHAR2(128) PRIMARY KEY, class_name VARCHAR2(4000), delimiter VARCHAR2(100))");
        }
    }

    public void execDDLStatement(String ddl) throws SQLException {
        Statement stmt = session.getConnection().createStatement();
        try {
            stmt.execute(ddl);
        } finally {
            stmt.close();
        }
    }

    public boolean tableExists(String qualifiedTableName) throws SQLException {
        int dot = qualifiedTableName.indexOf('.');
        String owner = dot < 0 ? session.getRealUser() : qualifiedTableName.substring(0, dot);
        return !"0".equals(queryString("SELECT count(*) FROM all_tables WHERE owner = ? AND table_name = ?",
                owner.toUpperCase(), qualifiedTableName.substring(dot + 1).toUpperCase()));
    }

    public boolean hasIndex(String tableSchema, String tableName) throws SQLException {
        return !"0".equals(queryString("SELECT count(*) FROM all_indexes WHERE table_owner = ? AND table_name = ?"
                + " AND ityp_owner = ? AND ityp_name = 'JC_IDXTYPE'",
                tableSchema.toUpperCase(), tableName.toUpperCase(), session.getJccOwner().toUpperCase()));
    }

    /** {idxSchema, idxName, column data type} of the JChem index on the column, or null. */
    public String[] getIdxSchemaAndName(String tableSchema, String tableName, String columnName, String indextypeOwner)
            throws SQLException {
        return queryRow("SELECT i.owner, i.index_name, c.data_type FROM all_indexes i, all_ind_columns ic, all_tab_columns c"
                + " WHERE i.table_owner = ? AND i.table_name = ? AND i.ityp_owner = ? AND i.ityp_name = 'JC_IDXTYPE'"
                + " AND ic.index_owner = i.owner AND ic.index_name = i.index_name AND ic.column_name = ?"
                + " AND c.owner = i.table_owner AND c.table_name = i.table_name AND c.column_name = ic.column_name",
                tableSchema.toUpperCase(), tableName.toUpperCase(), indextypeOwner.toUpperCase(), columnName.toUpperCase());
    }

    /** {table owner, table name, column name} of the index, or null. */
    String[] getIndexedColumn(String idxSchema, String idxName) throws SQLException {
        return queryRow("SELECT i.table_owner, i.table_name, ic.column_name FROM all_indexes i, all_ind_columns ic"
                + " WHERE i.owner = ? AND i.index_name = ? AND ic.index_owner = i.owner AND ic.index_name = i.index_name",
                idxSchema.toUpperCase(), idxName.toUpperCase());
    }

    /** The index table, or null if the index is on a JChem structure table. */
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition) throws SQLException {
        return getMasterProperty(idxSchema, getIdxQName(idxSchema, idxName, idxPartition) + ".idxTable");
    }

    /** The index table, or the JChem table itself if evenIfJChemTable. */
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition, boolean evenIfJChemTable)
            throws SQLException {
        String name = getIdxTableQName(idxSchema, idxName, idxPartition);
        if (name == null && evenIfJChemTable) {
            String[] col = getIndexedColumn(idxSchema, idxName);
            name = col == null ? null : col[0] + "." + col[1];
        }
        return name;
    }

    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition, int evenIfJChemTable)
            throws SQLException {
        return getIdxTableQName(idxSchema, idxName, idxPartition, evenIfJChemTable != 0);
    }

    /** The JChemProperties table of the index, or null. */
    public String getPropertyTableName(String idxSchema, String idxName, String idxPartition) throws SQLException {
        return getMasterProperty(idxSchema, getIdxQName(idxSchema, idxName, idxPartition) + ".JChemProperties");
    }

    /** Whether the table is a JChem structure table registered in the JChemProperties table. */
    public boolean isJChemTable(String jcptName, String tableQName) throws SQLException {
        try {
            return !getProperties(jcptName, tablePrefix(tableQName, true)).isEmpty();
        } catch (SQLException e) {
            if (e.getErrorCode() == TABLE_NOT_FOUND) {
                return false;
            }
            throw e;
        }
    }

    /** The property of the index table or JChem table; throws if it is not set. */
    public String getJChemPropertyForIndex(String jcptName, String tableQName, boolean isJChemTable, String propName)
            throws SQLException {
        String key = tablePrefix(tableQName, isJChemTable) + propName;
        String value = getProperty(jcptName, key);
        if (value == null) {
            throw new IllegalArgumentException("Property " + key + " is not set in " + jcptName);
        }
        return value;
    }

    public void setJChemPropertyForIndex(String jcptName, String tableQName, boolean isJChemTable, String propName,
            String value) throws SQLException {
        CacheRegistrationBase.setProperty(session.getConnection(), jcptName, tablePrefix(tableQName, isJChemTable) + propName,
                value);
    }

    /** One property of a JChemProperties table, or null. */
    public String getProperty(String jcptName, String propName) throws SQLException {
        return queryString("SELECT prop_value FROM " + jcptName + " WHERE prop_name = ?", propName);
    }

    public String[] getHostAndInstanceName() throws SQLException {
        return queryRow("SELECT SYS_CONTEXT('USERENV', 'SERVER_HOST'), SYS_CONTEXT('USERENV', 'INSTANCE_NAME') FROM dual");
    }

    static String tablePrefix(String tableQName, boolean isJChemTable) {
        return (isJChemTable ? "table." : "idxtable.") + tableQName.toUpperCase() + ".";
    }

    /** The properties of the table whose names start with prefix (name without prefix to value). */
    Map<String, String> getProperties(String table, String prefix) throws SQLException {
        Map<String, String> props = new HashMap<String, String>();
        PreparedStatement ps = session.getConnection().prepareStatement(
                "SELECT prop_name, prop_value FROM " + table + " WHERE prop_name LIKE ? ESCAPE '\\'");
        try {
            ps.setString(1, prefix.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") + "%");
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    props.put(rs.getString(1).substring(prefix.length()), rs.getString(2));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        return props;
    }

    private String queryString(String sql, String... params) throws SQLException {
        String[] row = queryRow(sql, params);
        return row == null ? null : row[0];
    }

    /** The columns of the first row, or null if there is no row. */
    private String[] queryRow(String sql, String... params) throws SQLException {
        PreparedStatement ps = session.getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return null;
                }
                String[] row = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getString(i + 1);
                }
                return row;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }
}
