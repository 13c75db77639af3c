/*
 * Serves a fixed array of raw rowids in consecutive slices. It converts each rowid to a string and
 * packs the slice into an Oracle ARRAY of type RIDARRAY.
 */
package beldetia.jchem.cartridge.oraresident.resultset;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.cartridge.oraresident.JFunctions;

import java.sql.ResultSet;

import oracle.sql.ARRAY;

public class RowidArrayJccResultSet implements JccResultSet {

    final byte[][] rowidArray;
    
    /**
     * Index of the next unread rowid, from 0 up to the array length.
     */
    int currentId;
    
    
    public RowidArrayJccResultSet(byte[][] rowidArray) {

        this.rowidArray = rowidArray;
        currentId = 0;
    }
    
    public ResultSet getRowidsResultSet(int count) throws Exception {

        // The slice is read through the ARRAY's JDBC result set, so the same cursor advance
        // applies.
        return getRowidsArray(count).getResultSet();
    }

    public ARRAY getRowidsArray(int count) throws Exception {
        
        // Clamps the slice to the end of the array, and a count of 0 means all remaining rows.
        // Example: with length 10, currentId 8 and count 5, max becomes 13 and is clamped to 10,
        // so 2 rowids are returned.
        int max = currentId + count;
        if(max > rowidArray.length || count == 0) {
            max = rowidArray.length;
        }
        String[] stringResult = new String[max - currentId];
        for(int i = currentId;i < max;i++) {
            stringResult[i - currentId] = ByteArrayConverterUtil.convertToString(rowidArray[i]);
        }
        currentId = max;
        return JFunctions.convertToARRAY(stringResult, "RIDARRAY");
    }

    public int getNrRemainingRowids() throws Exception {
        return rowidArray.length - currentId;
    }

    public void cleanup() throws Exception {
        // nothing to do
    }

}
