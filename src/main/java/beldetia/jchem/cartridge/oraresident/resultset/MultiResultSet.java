/*
 * Chains several result sets and serves them in the order they were added. The iterator is created
 * lazily by the first getNrRemainingRowids or cleanup call. Any add after that breaks the
 * ArrayList iterator, so all add calls must come first. Members that run out of rows are cleaned
 * up as iteration moves past them.
 */
package beldetia.jchem.cartridge.oraresident.resultset;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sql.ARRAY;

public class MultiResultSet implements JccResultSet {

    private final List<JccResultSet> resultSetList;
    
    private Iterator<JccResultSet> iterator;
    
    private JccResultSet current;
    
    
    
    public MultiResultSet() {
        resultSetList = new ArrayList<JccResultSet>();
    }
    
    public void add(JccResultSet resultSet) {
        resultSetList.add(resultSet);
    }
    
    
    /**
     * Cleans up the current member and all members not yet reached, or every member if iteration
     * never started. Clearing current makes later counts return 0.
     */
    public void cleanup() throws Exception {
        if (iterator == null) {
            iterator = resultSetList.iterator();
        } else if (current != null) {
            current.cleanup();
        }
        while (iterator.hasNext()) {
            iterator.next().cleanup();
        }
        current = null;
    }

    public int getNrRemainingRowids() throws Exception {

        if (iterator == null) {
            iterator = resultSetList.iterator();
            if (!iterator.hasNext()) {
                return 0;
            }
            current = iterator.next();
        }
        //
        // If no results
        //
        if (current == null) {
            return 0;
        }
        //
        // If no more results
        //
        int remRowids = current.getNrRemainingRowids();

        // Skips members with no rows, cleaning up each one before moving to the next.
        while (remRowids == 0) {
            current.cleanup();
            if (!iterator.hasNext()) {
                current = null;
                return 0;
            }
            current = iterator.next();
            remRowids = current.getNrRemainingRowids();
        }
        return remRowids;
    }

    /**
     * Precondition: getNrRemainingRowids has returned a non-zero count, otherwise current is null.
     */
    public ARRAY getRowidsArray(int count) throws Exception {
        return current.getRowidsArray(count);
    }

    public ResultSet getRowidsResultSet(int count) throws Exception {
        return current.getRowidsResultSet(count);
    }

}
