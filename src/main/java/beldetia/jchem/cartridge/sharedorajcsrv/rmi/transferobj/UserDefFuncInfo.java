package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

// An index scan with a user-defined operator, registered in JC_IDX_UDOP with its class and argument delimiter.
public class UserDefFuncInfo extends TableScanInfo {
    public final String className;
    public final String query;
    public final String delim;

    public UserDefFuncInfo(long scanId, JccIndexDescriptor idxDesc, SessionInfo userInfo, String usrOpId, PredicateInfo predInfo,
            String className, String query, String delim) {
        super(scanId, idxDesc, userInfo, usrOpId, 0, predInfo, null);
        this.className = className;
        this.query = query;
        this.delim = delim;
    }
}
