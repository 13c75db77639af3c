// Replaces UserInfo of the JChem base library (not available here), written from its callers.
package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/** The database account (user name and password) sent to the JChem server. */
public class UserInfo implements Serializable {
    private final String userName;
    private final String password;

    public UserInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
