package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

// ALTER INDEX: the auto-calculated chemical terms columns to drop and add, and the molecular descriptor operations
public class AlterIndexInfo extends IndexingInfo {
    public final String[] delCts;
    public final String[] addCts;
    public final String[] delCtsWcn;
    public final String[] addCtsWcn;
    public final MolDescriptorOpsInfo mdOps;

    public AlterIndexInfo(JccIndexDescriptor idesc, SessionInfo sessionInfo, String usrOpId, int threadCount, String errorHandlingMode,
            int insertSessionCount, String[] delCts, String[] addCts, String[] delCtsWcn, String[] addCtsWcn,
            MolDescriptorOpsInfo mdOps, String errorTableName) {
        super(idesc, sessionInfo, usrOpId, threadCount, errorHandlingMode, insertSessionCount, errorTableName);
        this.delCts = delCts;
        this.addCts = addCts;
        this.delCtsWcn = delCtsWcn;
        this.addCtsWcn = addCtsWcn;
        this.mdOps = mdOps;
    }
}
