package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

public class IndexRebuildInfo extends IndexingInfo {
    public final String tablespaceName;
    public final String storageClause;
    public final String stdConfig;
    public final boolean skipRecalc;
    public final boolean skipAutoCalcCt;
    public final boolean loadCache;

    public IndexRebuildInfo(JccIndexDescriptor idxDescriptor, SessionInfo sessionInfo, String usrOpId, int threadCount,
            String haltOnError, int insertSessionCount, String tablespaceName, String storageClause, String stdConfig,
            boolean skipRecalc, boolean skipAutoCalcCt, String errorTableName, boolean loadCache) {
        super(idxDescriptor, sessionInfo, usrOpId, threadCount, haltOnError, insertSessionCount, errorTableName);
        this.tablespaceName = tablespaceName;
        this.storageClause = storageClause;
        this.stdConfig = stdConfig;
        this.skipRecalc = skipRecalc;
        this.skipAutoCalcCt = skipAutoCalcCt;
        this.loadCache = loadCache;
    }
}
