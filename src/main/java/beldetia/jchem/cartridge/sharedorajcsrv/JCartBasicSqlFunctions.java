package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.base.persist.impl.InputData;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * JDBC and LOB helpers: column values into InputData, temporary LOBs from strings, NLS settings.
 */
public class JCartBasicSqlFunctions {

    private JCartBasicSqlFunctions() {
    }

    /** True if the SMILES denotes the empty structure. */
    public static boolean isEmptySmiles(String smiles) {
        return smiles != null && smiles.trim().isEmpty();
    }

    public static boolean isEmptySmiles(InputData data) {
        return data != null && !data.isNull() && isEmptySmiles(data.getAsString());
    }

    /** True for an empty LOB as Oracle passes it before the LOB is written (EMPTY_BLOB/EMPTY_CLOB seed). */
    public static boolean mayBeLobSeed(InputData data) {
        return data != null && !data.isNull() && data.isEmpty();
    }

    /** First column of the first row of the query, or null. */
    public static String getStringResult(Connection conn, String sql) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                return rs.next() ? readInputData(rs, 1).getAsString() : null;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    public static InputData readInputData(ResultSet rs, String columnLabel) throws SQLException {
        return readInputData(rs, rs.findColumn(columnLabel));
    }

    /** A VARCHAR, CLOB or BLOB column of the current row; SQL NULL gives a null InputData (isNull()). */
    public static InputData readInputData(ResultSet rs, int columnIndex) throws SQLException {
        switch (rs.getMetaData().getColumnType(columnIndex)) {
            case Types.BLOB:
                return blobToInputData(rs.getBlob(columnIndex));
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new InputData(rs.getBytes(columnIndex));
            case Types.CLOB:
            case Types.NCLOB:
                return clobToInputData(rs.getClob(columnIndex));
            default:
                return new InputData(rs.getString(columnIndex));
        }
    }

    public static InputData blobToInputData(Blob blob) throws SQLException {
        return new InputData(blob == null ? null : blob.getBytes(1, (int) blob.length()));
    }

    public static InputData clobToInputData(Clob clob) throws SQLException {
        return new InputData(clob == null ? null : clob.getSubString(1, (int) clob.length()));
    }

    /** Writes s into tempClob, or into a new temporary CLOB if tempClob is null; null for a null s. */
    public static CLOB stringToTmpClob(Connection conn, String s, CLOB tempClob) throws SQLException {
        if (s == null) {
            return null;
        }
        CLOB clob = tempClob != null ? tempClob : CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
        clob.setString(1, s);
        clob.truncate(s.length());
        return clob;
    }

    /** Writes s (UTF-8) into tempBlob, or into a new temporary BLOB if tempBlob is null; null for a null s. */
    public static BLOB stringToTmpBlob(Connection conn, String s, BLOB tempBlob) throws SQLException {
        if (s == null) {
            return null;
        }
        BLOB blob = tempBlob != null ? tempBlob : BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        blob.setBytes(1, bytes);
        blob.truncate(bytes.length);
        return blob;
    }

    /** The session's decimal separator (first of NLS_NUMERIC_CHARACTERS), or null. */
    public static String getOracleDecimalSeparator(Connection conn) throws SQLException {
        String v = getStringResult(conn,
                "SELECT value FROM nls_session_parameters WHERE parameter = 'NLS_NUMERIC_CHARACTERS'");
        return v == null || v.isEmpty() ? null : v.substring(0, 1);
    }

    public static boolean isOracleCharacterSetUnicode(Connection conn) throws SQLException {
        String v = getStringResult(conn,
                "SELECT value FROM nls_database_parameters WHERE parameter = 'NLS_CHARACTERSET'");
        return v != null && v.toUpperCase().contains("UTF");
    }
}
