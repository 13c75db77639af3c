package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;

public class SearchInfo extends TableScanInfo {
    private final InputData query;
    public final String jccOperator;
    private final boolean earlyResults;
    public final Long profileId;

    public SearchInfo(long scanId, JccIndexDescriptor idxDesc, SessionInfo userInfo, String usrOpId, int threadCount,
            PredicateInfo predInfo, InputData query, String jccOperator, String options, boolean earlyResults, Long profileId) {
        super(scanId, idxDesc, userInfo, usrOpId, threadCount, predInfo, options);
        this.query = query;
        this.jccOperator = jccOperator;
        this.earlyResults = earlyResults;
        this.profileId = profileId;
    }

    public InputData getQuery() {
        return query;
    }

    public boolean isEarlyResults() {
        return earlyResults;
    }
}
