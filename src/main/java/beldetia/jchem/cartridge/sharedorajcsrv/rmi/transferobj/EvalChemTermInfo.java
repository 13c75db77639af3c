package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

// A JC_EVALUATE index scan: query is the chemical terms expression.
public class EvalChemTermInfo extends TableScanInfo {
    public final InputData query;

    public EvalChemTermInfo(long scanId, JccIndexDescriptor idxDesc, SessionInfo userInfo, String usrOpId, int threadCount,
            PredicateInfo predInfo, InputData query, String options) {
        super(scanId, idxDesc, userInfo, usrOpId, threadCount, predInfo, options);
        this.query = query;
    }
}
