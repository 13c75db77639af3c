package beldetia.jchem.cartridge.sharedorajcsrv.errorhandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Rows of an index error table (index_name, rid, error_message).
 */
public class ErrorTableSupport {

    private static final int MAX_MESSAGE_LENGTH = 4000;

    private ErrorTableSupport() {
    }

    public static void deleteLog(Connection conn, String errorTableName, String indexQName, String rid) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("DELETE FROM " + errorTableName + " WHERE index_name = ? AND rid = ?");
        try {
            ps.setString(1, indexQName.toUpperCase());
            ps.setString(2, rid);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public static void insertErrorLog(Connection conn, String indexQName, String rid, String errorMessage,
            String errorTableName) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO " + errorTableName + " (index_name, rid, error_message) VALUES (?, ?, ?)");
        try {
            ps.setString(1, indexQName.toUpperCase());
            ps.setString(2, rid);
            ps.setString(3, errorMessage != null && errorMessage.length() > MAX_MESSAGE_LENGTH
                    ? errorMessage.substring(0, MAX_MESSAGE_LENGTH) : errorMessage);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
