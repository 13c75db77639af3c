package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

// CREATE INDEX: the index, its base table and column, and the index parameters
public class IndexCreateInfo implements Serializable {
    public final String tblSchema;
    public final String tblName;
    public final String idxSchema;
    public final String idxName;
    public final String idxPartition;
    public final String idxTableName; // null: the server names the index table
    public final int idxSubType;
    public final String jcptName;
    public final SessionInfo sessionInfo;
    public final String usrOpId;
    public final int threadCount;
    public final String colName;
    public final boolean duplicateFiltering;
    public final boolean exclusiveDuplicateFiltering;
    public final boolean duplicateSearchTautomer;
    public final int insertSessionCount;
    public final String tablespaceName;
    public final String stdConfig;
    public final int[] fpProps;
    public final String tblPartition;
    public final String structFpConfig;
    public final boolean absoluteStereo;
    public final String storageClause;
    public final String haltOnError;
    public final String tableTypeString;
    public final String[] ctArray;
    public final String[] ctWcnArray;
    public final int refreshPeriod;
    public final int structureColumnType;
    public final String errorTableName;
    public final boolean loadCache;
    public final String tautomerEqualityMode;

    public IndexCreateInfo(String tblSchema, String tblName, String idxSchema, String idxName, String idxPartition,
            String idxTableName, int idxSubType, String jcptName, SessionInfo sessionInfo, String usrOpId, int threadCount,
            String colName, boolean duplicateFiltering, boolean exclusiveDuplicateFiltering, boolean duplicateSearchTautomer,
            int insertSessionCount, String tablespaceName, String stdConfig, int[] fpProps, String tblPartition,
            String structFpConfig, boolean absoluteStereo, String storageClause, String haltOnError, String tableTypeString,
            String[] ctArray, String[] ctWcnArray, int refreshPeriod, int structureColumnType, String errorTableName,
            boolean loadCache, String tautomerEqualityMode) {
        this.tblSchema = tblSchema;
        this.tblName = tblName;
        this.idxSchema = idxSchema;
        this.idxName = idxName;
        this.idxPartition = idxPartition;
        this.idxTableName = idxTableName;
        this.idxSubType = idxSubType;
        this.jcptName = jcptName;
        this.sessionInfo = sessionInfo;
        this.usrOpId = usrOpId;
        this.threadCount = threadCount;
        this.colName = colName;
        this.duplicateFiltering = duplicateFiltering;
        this.exclusiveDuplicateFiltering = exclusiveDuplicateFiltering;
        this.duplicateSearchTautomer = duplicateSearchTautomer;
        this.insertSessionCount = insertSessionCount;
        this.tablespaceName = tablespaceName;
        this.stdConfig = stdConfig;
        this.fpProps = fpProps;
        this.tblPartition = tblPartition;
        this.structFpConfig = structFpConfig;
        this.absoluteStereo = absoluteStereo;
        this.storageClause = storageClause;
        this.haltOnError = haltOnError;
        this.tableTypeString = tableTypeString;
        this.ctArray = ctArray;
        this.ctWcnArray = ctWcnArray;
        this.refreshPeriod = refreshPeriod;
        this.structureColumnType = structureColumnType;
        this.errorTableName = errorTableName;
        this.loadCache = loadCache;
        this.tautomerEqualityMode = tautomerEqualityMode;
    }
}
