package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;

// An indexing operation on an existing index; haltOnError is the error handling mode, errorTableName null means the default
public class IndexingInfo extends TableOpInfo {
    public final String haltOnError;
    public final int insertSessionCount;
    public final String errorTableName;

    public IndexingInfo(JccIndexDescriptor idxDesc, SessionInfo sessionInfo, String usrOpId, int threadCount, String haltOnError,
            int insertSessionCount, String errorTableName) {
        super(idxDesc, sessionInfo, usrOpId, threadCount);
        this.haltOnError = haltOnError;
        this.insertSessionCount = insertSessionCount;
        this.errorTableName = errorTableName;
    }

    // <idxSchema>.<idxName>[_<idxPartition>]_ERR, in the index schema; the same for every session
    public static String getDefaultIdxErrorTableName(DbSession session, String idxSchema, String idxName, String idxPartition) {
        return idxSchema + "." + idxName + (idxPartition == null ? "" : "_" + idxPartition) + "_ERR";
    }
}
