package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

// A scan of an index for an operator: scan id, operator bounds and flags, options.
public abstract class TableScanInfo extends TableOpInfo {
    public final long scanId;
    public final PredicateInfo predInfo;
    private final String options;

    protected TableScanInfo(long scanId, JccIndexDescriptor idxDesc, SessionInfo sessionInfo, String usrOpId, int threadCount,
            PredicateInfo predInfo, String options) {
        super(idxDesc, sessionInfo, usrOpId, threadCount);
        this.scanId = scanId;
        this.predInfo = predInfo;
        this.options = options;
    }

    public String getOptions() {
        return options;
    }
}
