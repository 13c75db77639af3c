package beldetia.jchem.cartridge.sharedorajcsrv.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One database session of the cartridge: its connection, cartridge owner, user and JChem server credentials.
 */
public interface DbSession {

    Connection getConnection();

    PreparedStatement prepareStatement(String sql) throws SQLException;

    /** The cartridge owner schema. */
    String getJccOwner() throws SQLException;

    /** The session user (the default schema). */
    String getRealUser() throws SQLException;

    UserInfo getUserInfo() throws SQLException;

    SessionInfo getSessionInfo() throws SQLException;
}
