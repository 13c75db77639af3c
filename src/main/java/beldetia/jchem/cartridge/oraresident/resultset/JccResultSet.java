/*
 * Common contract for rowid result sets: count the remaining rowids, take them in chunks as an
 * Oracle ARRAY or a JDBC ResultSet, then release resources.
 */
package beldetia.jchem.cartridge.oraresident.resultset;

import java.sql.ResultSet;

import oracle.sql.ARRAY;

public interface JccResultSet {

    ARRAY getRowidsArray(int count) throws Exception;
    
    ResultSet getRowidsResultSet(int count) throws Exception;
    
    int getNrRemainingRowids() throws Exception;
    
    void cleanup() throws Exception;
}
