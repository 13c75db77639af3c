package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

// A similarity (dissimilarity) search; the server tells it from other searches by its class
public class DissimilaritySearchInfo extends SearchInfo {
    public DissimilaritySearchInfo(long scanId, JccIndexDescriptor idxDesc, SessionInfo sessionInfo, String usrOpId, int threadCount,
            PredicateInfo predInfo, InputData query, String jccOperator, String searchOptions, boolean earlyResults, Long profileId) {
        super(scanId, idxDesc, sessionInfo, usrOpId, threadCount, predInfo, query, jccOperator, searchOptions, earlyResults, profileId);
    }
}
