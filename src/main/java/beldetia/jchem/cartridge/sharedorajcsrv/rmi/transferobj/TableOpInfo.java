package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

// An operation of the JChem server on one index: the index, the calling session, the user-assigned operation id and the thread count.
public class TableOpInfo implements Serializable {
    public final JccIndexDescriptor idxDesc;
    public final SessionInfo sessionInfo;
    public final String usrOpId;
    public final int threadCount;

    public TableOpInfo(JccIndexDescriptor idxDesc, SessionInfo sessionInfo, String usrOpId, int threadCount) {
        this.idxDesc = idxDesc;
        this.sessionInfo = sessionInfo;
        this.usrOpId = usrOpId;
        this.threadCount = threadCount;
    }
}
