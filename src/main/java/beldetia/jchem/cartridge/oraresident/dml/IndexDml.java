/*
 * Writes one row of a structure index table from an InsertRespData result, and writes its md
 * fingerprint rows too. Each insert or update first clears and refills the shared fieldList,
 * values and types through setUpFieldsAndValues. It then hands them, through anonymous
 * SqlModificationFields and SqlModificationValues adapters, to a SqlModificationStatement that
 * executes the SQL and then runs updateBigLOBs. After that, if the descriptor has md metadata, it
 * writes one md row per md table. Because calls on one instance share these three collections,
 * they must not overlap.
 */
package beldetia.jchem.cartridge.oraresident.dml;

import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationDbParameters;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationFields;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationStatement;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationValues;
import beldetia.jchem.base.persist.impl.sql.modification.SqlStructureCollectionMdData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * See {@link IndexTableDml}.
 *
 */
public class IndexDml implements IndexTableDml {
    /**
     * Supplies the connection for the modification statement and the md data writers. The smiles
     * length query and the cd_id sequence query go through JavaStoredProcSession.instance()
     * instead.
     */
    private final DbSession dbSession;
    private final JccIndexDescriptor indexDescriptor;
    
    /**
     * Rebuilt on every insert or update. fieldList keeps the column order, and values and types
     * are looked up by the same upper-case name stored in each field entry.
     */
    private final List<SqlCollectionFieldType> fieldList;  
    private final Map<String, Object> values;
    private final Map<String, Integer> types;  
    /**
     * -1 means not yet known. setUpFieldsAndValues fills it on its first call and keeps it for the
     * life of the instance, so a later change to the column width is not seen.
     */
    private int smilesOrSmartsColLength = -1;

    /**
     * Only stores the references and creates empty raw collections; no database work happens until
     * the first insert or update.
     */
    public IndexDml(DbSession dbSession, JccIndexDescriptor indexDescriptor) throws Exception {
        this.dbSession = dbSession;
		this.indexDescriptor = indexDescriptor;
        fieldList = new ArrayList();
        values = new HashMap();
        types = new HashMap();
    }
    
    /**
     * Adds a column to the field list (see {@link SqlModificationFields#getFieldList()})
     * and stores its value and SQL type under the upper case column name.
     */
    private void addToLists(String columnName, Object value, int sqlType) {
        // Adding the same name twice leaves two entries in fieldList, while values and types keep
        // only the last value and type for that name.
        SqlCollectionFieldType collectionFieldType = new SqlCollectionFieldType();
        collectionFieldType.setAutoIncrement(false);
        collectionFieldType.setName(columnName.toUpperCase());
        collectionFieldType.setStoreType(sqlType);
        fieldList.add(collectionFieldType);
        values.put(columnName.toUpperCase(), value);
        types.put(columnName.toUpperCase(), sqlType);
    }
   
    
    /**
     * This is true both for a missing string and for one too long for the column. For example,
     * with a column length of 4000, a 4001-character string returns true, so cd_smiles gets null
     * and the structure goes to cd_structure_ext instead. It relies on smilesOrSmartsColLength
     * already being set; with -1, any non-null string counts as too long.
     */
    private boolean isSmilesNull(InsertRespData responseData) {         
        if (responseData.smilesOrSmarts == null) {             
            return true;         
        }         
        if (responseData.smilesOrSmarts.length() > smilesOrSmartsColLength) {             
            return true;         
        }         
        return false;     
    }
    
    private Object getValue(ColumnDescriptor columnDescriptor, InsertRespData responseData) throws UnsupportedEncodingException {  
        //we need in lowercase        
        String fieldName = columnDescriptor.colName.toLowerCase();
        
        if (fieldName.equals("cd_smiles") || fieldName.equals("cd_smarts")) {
            if (isSmilesNull(responseData)) { 
                return null; 
            }            
            // This is returned only when the text fits the column width read by
            // getSmilesColLength.
            return responseData.smilesOrSmarts;
        }

        if (fieldName.equals("cd_structure_ext")) {
            // Takes the structure only when the smiles did not fit or is absent. So with smiles
            // present and fitting, cd_smiles holds the text and cd_structure_ext is null; with
            // smiles too long, cd_smiles is null and cd_structure_ext holds the bytes.
            if (responseData.structure != null && isSmilesNull(responseData)) {
                return responseData.structure.getAsByteArray();
            }
            return null;
        } else if (fieldName.equals("cd_structure")) {
            if (responseData.structure == null) {
                // cd_structure is never left null; a missing structure is stored as the
                // empty-structure constant.
                return JccConfigConstants.EMPTY_STRUCTURE_AS_INPUTDATA.getAsByteArray();
            } else {
                return responseData.structure.getAsByteArray();
            }
        } else if (fieldName.equals("cd_invalid")) {
            return new Integer(responseData.invalid); 
        } else if (fieldName.equals("cd_taut_hash")) {
            return new Integer(responseData.tautomerHashCode);
        } else if (fieldName.equals("cd_taut_frag_hash")) {
            return responseData.tautomerFragmentHashCode;
        } else if (fieldName.equals("cd_screen_descriptor")) {
            return responseData.screenDescriptor;
        } else if (fieldName.equals("cd_markush")) {
            return responseData.markushData;
        } else if (fieldName.equals("cd_formula")) {
            return responseData.formula;
        } else if (fieldName.equals("cd_sortable_formula")) {
            return responseData.sortableFormula;
        } else if (fieldName.equals("cd_molweight")) {
            return responseData.mass;
        } else if (fieldName.equals("cd_hash")) {
            return new Integer(responseData.hashCode);
        } else if (fieldName.equals("cd_flags")) {
            return responseData.flags;
        } else if (fieldName.equals("cd_pre_calculated")) {
            // Newly written rows are always marked as not pre-calculated.
            return new Integer(0);
        } else if (fieldName.equals("cd_timestamp")) {
            // No value is supplied here; getFields reports this column as the date field.
            return null;
        }
        // An unknown column aborts setUpFieldsAndValues, so no SQL is run for this row.
        throw new IllegalArgumentException("Invalid column: " + columnDescriptor);
    }  
    
    private int getSmilesColLength() throws SQLException {         
        StringBuffer buffer = new StringBuffer("SELECT cd_smiles FROM ");         
        // The always-false condition returns no rows, so only the result set metadata is read, and
        // its display size gives the declared width of cd_smiles.
        buffer.append(indexDescriptor.getIdxTableQName()).append(" WHERE 1 = 2");                  
        String sql = buffer.toString();                   
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql); 
        try {             
            ResultSet rs = pstmt.executeQuery();             
            try {                 
                ResultSetMetaData rsmd = rs.getMetaData();                 
                return rsmd.getColumnDisplaySize(1);             
            } finally {                 
                rs.close();             
            }                     
        } catch (SQLException sqlE) {             
            // Any other SQL error is rethrown, and the statement is still closed by the finally
            // block.
            if (sqlE.getErrorCode() == 904) {                 
                //Note: If the cd_smiles column doesn't exist,                 
                //that means that we use the cd_structure column for storing the structures.                 
                //The length is needed only for the cd_smiles and not for the cd_structure column,                 
                //which is a CLOB...                 
                return 4000;             
            } else {                 
                throw sqlE;             
            }         
        } finally {             
            JavaStoredProcSession.instance().close(pstmt);         
        }     
    }
    
    private void setUpFieldsAndValues(InsertRespData responseData, String rowid, Integer id) throws Exception {
        // Clearing first stops columns from the previous call leaking into this statement.
        fieldList.clear(); 
        values.clear();
        types.clear();
        // Update by rowid passes null, so no cd_id column is written and the row is found through
        // RID instead.
        if (id != null) {
            this.addToLists("cd_id", id, java.sql.Types.INTEGER);
        }
        // Only non-JChem index tables carry the base-table rowid in a rid column.
        if (!indexDescriptor.isJChemTable()) {
            this.addToLists("rid", rowid, java.sql.Types.VARCHAR);
        }
        
        
        ColumnDescriptor[] colDefs =    
            IndexTableStruct.getMiscColumnDefs(     
                    indexDescriptor.getTableType(), indexDescriptor.getStructureColumnType(), indexDescriptor.isJChemTable());
        
        // The width is queried only when the primary structure column is cd_smiles; otherwise 4000
        // is used as the limit.
        if (this.smilesOrSmartsColLength == -1) {        
            //the length of the cd_smiles/cd_smarts column matters,            
            //that is why we are interested in obtaining it.         
            if (IndexTableStruct.getPrimaryStructureColumnDef(indexDescriptor.getTableType(),                 
                    indexDescriptor.getStructureColumnType(), indexDescriptor.isJChemTable()).colName.equals("cd_smiles")) {                
                this.smilesOrSmartsColLength = this.getSmilesColLength();             
            } else {                 
                this.smilesOrSmartsColLength = 4000;             
            }         
        }          
        
        for (int i = 0; i < colDefs.length; i++) {
            // Each column's value comes from getValue and its SQL type from the column descriptor,
            // in the order IndexTableStruct returns them.
            this.addToLists(colDefs[i].colName, getValue(colDefs[i], responseData), colDefs[i].colType); 
        }
        
        // This writes columns cd_fp1 to cd_fpN, where N is the descriptor's fingerprint length. A
        // null fps writes zeros; otherwise fps must have at least N entries.
        for (int i = 0; i < indexDescriptor.getFingerPrintLength(); i++) {
            this.addToLists("cd_fp" + (i + 1), new Integer(responseData.fps == null ? 0 : responseData.fps[i]), java.sql.Types.INTEGER);
        }
        
        // Each entry is a name/value pair, and every such column is bound as VARCHAR whatever its
        // stored type.
        if (responseData.ctColNamesAndValues != null) {
            for (int i = 0; i < responseData.ctColNamesAndValues.length; i++) {
                this.addToLists(responseData.ctColNamesAndValues[i][0], responseData.ctColNamesAndValues[i][1], java.sql.Types.VARCHAR); 
            }
        }
        
        if (responseData.xColNamesAndValues != null) {
            for (int i = 0; i < responseData.xColNamesAndValues.length; i++) {
                this.addToLists(responseData.xColNamesAndValues[i][0], responseData.xColNamesAndValues[i][1], java.sql.Types.VARCHAR); 
            }
        }
    }

    @Override  
    public int insert(InsertRespData responseData, String rowid) throws Exception {
        // The cd_id is drawn from the sequence before the row exists, so the md rows and the
        // returned id use the same value.
        int cdId = getNextFreeCdId();
        Integer cdIdInteger = new Integer(cdId);
        //fieldList, values, types fillupp
        setUpFieldsAndValues(responseData, rowid, cdIdInteger);
        
		SqlModificationStatement sqlModificationStatement = SqlModificationStatement.getModificationStatementForInsert(
                this.getSqlModificationDbParameters(), this.getFields(false), indexDescriptor.getIdxTableQName(), null, Collections.emptyList(), false);
		try {
			sqlModificationStatement.setValues(getModificationValues());
			sqlModificationStatement.execute();
			// This must come after execute, because the large LOB values are written into the row
			// that the insert created, keyed by cd_id.
			sqlModificationStatement.updateBigLOBs(cdIdInteger);
		} finally {
			sqlModificationStatement.close();
		}
        
        //mddata
		MdMetaData[] allMdMetaData = indexDescriptor.getAllMdMetaData();
        // Without md tables, the index row alone is the result.
        if (allMdMetaData == null || allMdMetaData.length <= 0) {
            return cdId;
        }
        if (responseData.mdFps == null) {
            // A missing md fingerprint array becomes an array of nulls, one per md table, so the
            // loop below can index it; each md table then receives a null fingerprint.
            responseData.mdFps = new byte[allMdMetaData.length][];
        }
        
        for (int i = 0; i < allMdMetaData.length; i++) {
            // A new writer per md table is closed in finally, so a failure on one table still
            // releases that writer before the exception propagates.
            SqlStructureCollectionMdData sqlStructureCollectionMdData = new SqlStructureCollectionMdData(dbSession.getConnection(), 
                        allMdMetaData[i].tableName, true, false);
            try {
                sqlStructureCollectionMdData.insertMdData(cdId, responseData.mdFps[i]);
            } finally {
                sqlStructureCollectionMdData.close();
            }
        }
        
        return cdId;
    }
    
    
    @Override  
    public void update(InsertRespData responseData, String rowid) throws Exception {
        // With no id, getFields(true) makes RID the key, and the big LOBs are then located by the
        // rowid.
        setUpFieldsAndValues(responseData, rowid, null);
        
        SqlModificationStatement sqlModificationStatement = SqlModificationStatement.
                getModificationStatementForUpdate(
                getSqlModificationDbParameters(), this.getFields(true), indexDescriptor.getIdxTableQName(), null, Collections.emptyList(), 
                false);
        try {
            sqlModificationStatement.setValues(this.getModificationValues());
            sqlModificationStatement.execute();
            sqlModificationStatement.updateBigLOBs(rowid);
        } finally {
            sqlModificationStatement.close();
        }
        
        MdMetaData[] allMdMetaData = indexDescriptor.getAllMdMetaData();
        if (allMdMetaData == null || allMdMetaData.length <= 0) {
            return;
        }
        
        if (responseData.mdFps == null) {
            responseData.mdFps = new byte[allMdMetaData.length][];
        }
        
        // This builds a subquery that maps the base-table rowid to the row's cd_id, for md tables
        // that are keyed by cd_id. For a table Q it yields "(SELECT cd_id FROM Q WHERE rid = ?)".
        String cdIdSelector = new StringBuilder()
                .append("(SELECT cd_id FROM ")
                .append(indexDescriptor.getIdxTableQName()).append(" WHERE ").append("rid")
                .append(" = ?)")
                .toString();
        
        for (int i = 0; i < allMdMetaData.length; i++) {
            SqlStructureCollectionMdData sqlStructureCollectionMdData = new SqlStructureCollectionMdData(dbSession.getConnection(), 
                        allMdMetaData[i].tableName, cdIdSelector, true, false);
            try {
                // The rowid is passed as the key, which the md writer pairs with the cdIdSelector
                // given to its constructor.
                sqlStructureCollectionMdData.updateMdData(rowid, responseData.mdFps[i]);
            } finally {
                sqlStructureCollectionMdData.close();
            }
        }

    }
    
    
    @Override  
    public void update(InsertRespData responseData, int cdId) throws Exception {
        Integer cdIdInteger = new Integer(cdId);
        // The cd_id is put in the field list and serves as the CD_ID key through getFields(false);
        // md rows are updated directly by cd_id, with no subquery.
        setUpFieldsAndValues(responseData, null, cdIdInteger);
        
        SqlModificationStatement sqlModificationStatement = SqlModificationStatement.
                getModificationStatementForUpdate(
                getSqlModificationDbParameters(), this.getFields(false), indexDescriptor.getIdxTableQName(), null, Collections.emptyList(), 
                false);
        try {
            sqlModificationStatement.setValues(this.getModificationValues());
            sqlModificationStatement.execute();
            sqlModificationStatement.updateBigLOBs(cdIdInteger);
        } finally {
            sqlModificationStatement.close();
        }
        
        //mddata
        MdMetaData[] allMdMetaData = indexDescriptor.getAllMdMetaData();
        if (allMdMetaData == null || allMdMetaData.length <= 0) {
            return;
        }

        if (responseData.mdFps == null) {
            responseData.mdFps = new byte[allMdMetaData.length][];
        }
        for (int i = 0; i < allMdMetaData.length; i++) {
            SqlStructureCollectionMdData sqlStructureCollectionMdData = new SqlStructureCollectionMdData(dbSession.getConnection(), 
                        allMdMetaData[i].tableName, true, false);
            try {
                sqlStructureCollectionMdData.updateMdData(cdIdInteger, responseData.mdFps[i]);
            } finally {
                sqlStructureCollectionMdData.close();
            }
        }
        
    }
    
    private SqlModificationDbParameters getSqlModificationDbParameters() {
        // Describes the target as Oracle in compatibility mode, with SYSDATE as the timestamp
        // expression. The connection is fetched from dbSession on each call.
        return new SqlModificationDbParameters() {
            @Override
            public boolean isDbPostGreSQL() {
                return false;
            }
            @Override
            public boolean isDbOracle() {
                return true;
            }
            @Override        
            public boolean isDbMsSqlServer() {                
                return false; 
            }            
            
            @Override        
            public boolean isDbAccess() {                
                return false;
            }            
            @Override         
            public String getTimestamp() {                
                return "SYSDATE";
            }            
            @Override           
            public Connection getConnection() {                
                return dbSession.getConnection();
            }  
            @Override
            public boolean isDbOracleCompatibilityMode() {
                return true;
            }
        };
    }          
    
    /**
     * If onlyRowid is true, the {@link SqlModificationFields#getIdFieldName()}
     * returns rid uppercase, if false, returns cd_id uppercase.
     * 
     * @param onlyRowid
     * @throws java.lang.Exception
     */
    private SqlModificationFields getFields(final boolean onlyRowid) throws Exception {
        // getFieldList returns the live fieldList, so the statement sees whatever
        // setUpFieldsAndValues last put there. CD_MARKUSH is reported as the descriptor field and
        // CD_TIMESTAMP as the date field.
        return new SqlModificationFields() {
            @Override
            public String getIdFieldName() {                
                if (onlyRowid) {                    
                    return "rid".toUpperCase();
                } else {                    
                    return "cd_id".toUpperCase();
                }            
            }             
            @Override           
            public List getFieldList() {
                return fieldList;               
            }            
            @Override
            public String getDescriptorFieldName() {
                return "cd_markush".toUpperCase();
            }
            @Override
            public String getDateFieldName() {
                return "cd_timestamp".toUpperCase(); 
            }

        };
    }
    
    /**
     * Values and types of the fields set up by setUpFieldsAndValues;
     * no field is reported as unchanged.
     */
    private SqlModificationValues getModificationValues() {
        // The values and types maps are read live, and no field is reported as required.
        return new SqlModificationValues() {
            @Override
            public boolean isUnchanged(String fieldName) {
                return false;
            }           
            @Override            
            public Object getValue(String fieldName) {                
                return values.get(fieldName);   
            }             
            @Override          
            public Object getType(String fieldName) {                
                return types.get(fieldName);   
            }        
            @Override           
            public List getRequiredFieldNameList() {
                return Collections.emptyList();
            }           
            @Override
            public String toString() {
                return values.toString();
            }
        };
    }
    
    /**
     * @throws java.sql.SQLException
     */    
    private int getNextFreeCdId() throws SQLException {         
        StringBuffer buffer = new StringBuffer("SELECT ");         
        // The sequence name is the index table's qualified name plus _SQ. For a table S.IDX, the
        // query is "SELECT S.IDX_SQ.nextval FROM dual".
        buffer.append(indexDescriptor.getIdxTableQName()).append("_SQ");
            buffer.append(".nextval FROM dual");                 
        
            String sql = buffer.toString();                 
            
            PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);                 
            try { 
                ResultSet rset = ps.executeQuery();                 
                try {                     
                    // Selecting from dual yields exactly one row, so the result of next() is not
                    // checked.
                    rset.next();                     
                    return rset.getInt(1);                 
                } finally {                     
                    rset.close();                 
                }             
            } finally {                  
                JavaStoredProcSession.instance().close(ps);             
            }           
    }
    
}
