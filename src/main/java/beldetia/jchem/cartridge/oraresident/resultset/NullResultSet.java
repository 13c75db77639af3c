/*
 * A result set that is always empty: it reports zero rows, and its rowid getters return null.
 */
package beldetia.jchem.cartridge.oraresident.resultset;

import java.sql.ResultSet;

import oracle.sql.ARRAY;

public class NullResultSet implements JccResultSet {

    public void cleanup() throws Exception {
    }

    public int getNrRemainingRowids() {
        return 0;
    }

    public ARRAY getRowidsArray(int count) throws Exception {
        return null;
    }

    public ResultSet getRowidsResultSet(int count) throws Exception {
        return null;
    }

}
