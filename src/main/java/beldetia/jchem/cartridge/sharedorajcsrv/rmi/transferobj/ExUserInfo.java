package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

// Login and password to register with the JChem server, with the database host and instance they belong to.
public class ExUserInfo extends UserInfo {
    public final String dbHostName;
    public final String dbInstanceName;

    public ExUserInfo(String login, String password, String dbHostName, String dbInstanceName) {
        super(login, password);
        this.dbHostName = dbHostName;
        this.dbInstanceName = dbInstanceName;
    }
}
