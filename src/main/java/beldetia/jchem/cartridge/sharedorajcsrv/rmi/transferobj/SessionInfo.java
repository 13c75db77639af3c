package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

// The credentials of a database session plus its JChem session id ("oraSid_seq"); null user means the default account.
public class SessionInfo extends UserInfo {
    private final String sessionId;

    public SessionInfo(String sessionId, String userName, String password) {
        super(userName, password);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
