package beldetia.jchem.cartridge.sharedorajcsrv.jctable;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * String values of the chemical-terms columns of index tables and JChem tables.
 */
public class ColumnTypeHandler {

    private ColumnTypeHandler() {
    }

    /** The value of the column in the current row as text (numbers in plain notation), or null. */
    public static String getValue(DbSession session, String idxTableQName, String jcptName, boolean isJChemTable,
            String columnName, ResultSet rs, int columnIndex) throws SQLException {
        Object value = rs.getObject(columnIndex);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : rs.getString(columnIndex);
    }
}
