package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

// Request for the statistics of an index (all, or those of the operation userAssignedId).
public class FetchIndexStats extends TableOpInfo {
    public FetchIndexStats(JccIndexDescriptor idxDesc, SessionInfo sessionInfo, String userAssignedId) {
        super(idxDesc, sessionInfo, userAssignedId, 0);
    }
}
