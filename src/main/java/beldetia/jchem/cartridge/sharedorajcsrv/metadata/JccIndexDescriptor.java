package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a JChem domain index, or of a JChem structure table, as the master table, the dictionary
 * and its JChemProperties table hold it. Properties of the index table (idxtable.<TABLE>.) or JChem table
 * (table.<TABLE>.): tableType, structureColumnType, idxSubType, tableVersion, duplicateFiltering,
 * exclusiveDF, tdf, errorTableName, indexErrorHandling, haltOnError (obsolete), tautomerEqualityMode,
 * ct.<n>.column / ct.<n>.expression, md.<n>.name / md.<n>.tableName / md.<n>.config.<k> ("name=config")
 * and those of JChemProperties.
 */
public class JccIndexDescriptor extends JChemProperties {
    private transient DbSession session;
    private String idxSchema;
    private String idxName;
    private String idxPartition;
    private String baseTableSchema;
    private String baseTableName;
    private String colName;
    private String idxTableQName;
    private String jcptName;
    private boolean jchemTable;
    private Map<String, String> props;

    private JccIndexDescriptor(DbSession session, String jcptName, String tableQName, boolean jchemTable)
            throws SQLException {
        this.session = session;
        this.jcptName = jcptName;
        this.idxTableQName = tableQName.toUpperCase();
        this.jchemTable = jchemTable;
        props = new JcMetaDataFunctions(session).getProperties(jcptName,
                JcMetaDataFunctions.tablePrefix(tableQName, jchemTable));
    }

    public static JccIndexDescriptor get(DbSession session, String idxSchema, String idxName, String idxPartition)
            throws Exception {
        JcMetaDataFunctions md = new JcMetaDataFunctions(session);
        String jcpt = md.getPropertyTableName(idxSchema, idxName, idxPartition);
        String[] col = md.getIndexedColumn(idxSchema, idxName);
        if (jcpt == null || col == null) {
            throw new NoSuchJccIndexException("No JChem index " + md.getIdxQName(idxSchema, idxName, idxPartition));
        }
        String idxTable = md.getIdxTableQName(idxSchema, idxName, idxPartition);
        JccIndexDescriptor d = new JccIndexDescriptor(session, jcpt,
                idxTable == null ? col[0] + "." + col[1] : idxTable, idxTable == null);
        d.idxSchema = idxSchema.toUpperCase();
        d.idxName = idxName.toUpperCase();
        d.idxPartition = idxPartition;
        d.baseTableSchema = col[0];
        d.baseTableName = col[1];
        d.colName = col[2];
        return d;
    }

    /** The index "SCHEMA.NAME" (the session user's schema if unqualified). */
    public static JccIndexDescriptor get(DbSession session, String qualifiedIdxName) throws Exception {
        int dot = qualifiedIdxName.indexOf('.');
        return dot < 0 ? get(session, session.getRealUser(), qualifiedIdxName, null)
                : get(session, qualifiedIdxName.substring(0, dot), qualifiedIdxName.substring(dot + 1), null);
    }

    /** The JChem structure table registered in the JChemProperties table. */
    public static JccIndexDescriptor get(DbSession session, String tableQName, String jcptName) throws Exception {
        JccIndexDescriptor d = new JccIndexDescriptor(session, jcptName, tableQName, true);
        if (d.props.isEmpty()) {
            throw new IllegalArgumentException("Table " + tableQName + " is not registered in " + jcptName);
        }
        int dot = d.idxTableQName.indexOf('.');
        d.baseTableSchema = dot < 0 ? session.getRealUser().toUpperCase() : d.idxTableQName.substring(0, dot);
        d.baseTableName = d.idxTableQName.substring(dot + 1);
        d.colName = IndexTableStruct.getStructureColumnName(true);
        return d;
    }

    /** The descriptor of the index (or JChem table) a scan refers to, read again in this session. */
    public static JccIndexDescriptor get(DbSession session, TableScanInfo info) throws Exception {
        JccIndexDescriptor d = info.idxDesc;
        return d.idxName == null ? get(session, d.idxTableQName, d.jcptName)
                : get(session, d.idxSchema, d.idxName, d.idxPartition);
    }

    /** The java.sql.Types code of an Oracle column type name (VARCHAR2, CHAR, CLOB, BLOB). */
    public static int getColumnTypeByName(String sqlTypeName) {
        String t = sqlTypeName == null ? "" : sqlTypeName.trim().toUpperCase();
        if (t.equals("BLOB")) {
            return Types.BLOB;
        } else if (t.equals("CLOB") || t.equals("NCLOB")) {
            return Types.CLOB;
        } else if (t.startsWith("VARCHAR") || t.startsWith("NVARCHAR") || t.startsWith("CHAR") || t.startsWith("NCHAR")) {
            return Types.VARCHAR;
        }
        throw new IllegalArgumentException("Unsupported structure column type: " + sqlTypeName);
    }

    /** True if the absoluteStereo option 't' asks for the table setting. */
    public static boolean isAbsoluteStereoTableOption(Character absoluteStereoOption) {
        return absoluteStereoOption != null && Character.toLowerCase(absoluteStereoOption.charValue()) == 't';
    }

    @Override
    Map<String, String> getProps() {
        return props;
    }

    public boolean isJChemTable() {
        return jchemTable;
    }

    public boolean isQueryIndex() throws SQLException {
        return SharedTableTypeConstants.isQuery(getTableType());
    }

    public boolean isMarkushIndex() throws SQLException {
        return SharedTableTypeConstants.isMarkush(getTableType());
    }

    public boolean isDuplicateFiltering() throws SQLException {
        return boolProp("duplicateFiltering", false);
    }

    public boolean isDuplicateFilteringExclusive() throws SQLException {
        return boolProp("exclusiveDF", false);
    }

    public String getIdxTableQName() {
        return idxTableQName;
    }

    public String getJcptName() {
        return jcptName;
    }

    public String getStructureColumnName() {
        return IndexTableStruct.getStructureColumnName(jchemTable);
    }

    public String getColName() {
        return colName;
    }

    public String getRecordValidityColumnName() {
        return "cd_invalid";
    }

    public String getIndexSchemaName() {
        return idxSchema;
    }

    public String getIndexName() {
        return idxName;
    }

    public String getBaseTableSchema() {
        return baseTableSchema;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getUpdateLogTableName() {
        return IndexingSqlFunctions.generateUpdateLogTableName(idxTableQName);
    }

    public String getUpdateLogSeqName() {
        return IndexingSqlFunctions.generateUpdateLogSeqName(idxTableQName);
    }

    public String getErrorTableName() throws SQLException {
        return prop("errorTableName");
    }

    public String getDefaultErrorTableName() throws Exception {
        return IndexingInfo.getDefaultIdxErrorTableName(session, idxSchema, idxName, idxPartition);
    }

    public String getIndexErrorHandlingMode() throws SQLException {
        return prop("indexErrorHandling");
    }

    public String getObsoleteErrorHandlingMode() throws SQLException {
        return prop("haltOnError");
    }

    public String getTautomerEqualityMode() throws SQLException {
        return prop("tautomerEqualityMode");
    }

    /** The auto-calculated chemical-terms column computing the expression, or null. */
    public String getChemTermColumn(String chemTermsExpression) {
        for (int i = 1; props.containsKey("ct." + i + ".column"); i++) {
            if (chemTermsExpression.equals(props.get("ct." + i + ".expression"))) {
                return props.get("ct." + i + ".column");
            }
        }
        return null;
    }

    public String[] getChemTermColumns() {
        List<String> cols = new ArrayList<String>();
        for (int i = 1; props.containsKey("ct." + i + ".column"); i++) {
            cols.add(props.get("ct." + i + ".column"));
        }
        return cols.toArray(new String[cols.size()]);
    }

    public int getTableType() throws SQLException {
        return intProp("tableType", SharedTableTypeConstants.getDefault());
    }

    public int getStructureColumnType() throws SQLException {
        return intProp("structureColumnType", Types.VARCHAR);
    }

    /** 1 for the fingerprint subtype, 0 otherwise. */
    public int getIdxSubType() throws SQLException {
        return intProp("idxSubType", 0);
    }

    /** The number of int fingerprint columns cd_fp1..N. */
    public int getFingerPrintLength() throws SQLException {
        return intProp("fingerprint.numberOfBits", 0) / Integer.SIZE;
    }

    /** The table version of the data compared to the cartridge's (jchem_core_pkg.getTableVersion): <0 older, >0 newer. */
    public int getIdxCompatibility() throws SQLException {
        String version = JCartBasicSqlFunctions.getStringResult(session.getConnection(),
                "SELECT " + session.getJccOwner() + ".jchem_core_pkg.getTableVersion() FROM dual");
        return Integer.signum(intProp("tableVersion", -1) - Integer.parseInt(version.trim()));
    }

    public MdMetaData[] getAllMdMetaData() {
        List<MdMetaData> mds = new ArrayList<MdMetaData>();
        for (int i = 1; props.containsKey("md." + i + ".name"); i++) {
            MdMetaData md = new MdMetaData();
            md.name = props.get("md." + i + ".name");
            md.tableName = props.get("md." + i + ".tableName");
            List<String[]> configs = new ArrayList<String[]>();
            for (int k = 1; props.containsKey("md." + i + ".config." + k); k++) {
                String c = props.get("md." + i + ".config." + k);
                int eq = c.indexOf('=');
                configs.add(new String[] {c.substring(0, eq), c.substring(eq + 1)});
            }
            md.configs = configs.toArray(new String[configs.size()][]);
            mds.add(md);
        }
        return mds.toArray(new MdMetaData[mds.size()]);
    }

    public DbSession getDbSession() {
        return session;
    }

    public TableOpInfo createTableOpInfo() throws SQLException {
        return new TableOpInfo(this, session.getSessionInfo(), null, 0);
    }

    /** The cache validity timestamp of the JChemProperties table. */
    public String getValidityTimestamp() throws SQLException {
        return new JcMetaDataFunctions(session).getProperty(jcptName, "cache.validity_timestamp");
    }

    @Override
    public String toString() {
        return "JccIndexDescriptor[index=" + idxSchema + "." + idxName + ", table=" + idxTableQName + ", jcpt=" + jcptName
                + ", jchemTable=" + jchemTable + ", props=" + props + "]";
    }
}
