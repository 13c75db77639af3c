/*
 * Declares a scan operation over an index row that takes the query as a string and returns a
 * string result.
 */
package beldetia.jchem.cartridge.oraresident.nonidxscan;

import java.sql.SQLException;

public interface NonIdxScanOperationIdx {

    public String execute(
            IdxBasedTarget target,
            String   query)
            throws NonIdxScanException, SQLException;
}
