/*
 * Keeps a process-wide map from user operation ids to search ids. EarlyCdIdResultSet.cleanup fills
 * it. getSearchExInfo reads each entry once and turns it into search statistics fetched from the
 * remote search server.
 */
package beldetia.jchem.cartridge.oraresident.resultset;

import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;

import java.util.HashMap;
import java.util.Map;

import oracle.sql.STRUCT;

public class SearchExInfoSupport {

    public static final SearchExInfoSupport instance = new SearchExInfoSupport();

    private final Map<String, Long> usrOpId2SearchId = new HashMap<String, Long>();

    /**
     * A second mapping for the same operation id replaces the first.
     */
    public void map(String usrOpId, Long searchId) {
        usrOpId2SearchId.put(usrOpId, searchId);
    }

    /**
     * Removes the entry before the remote call, so each operation id answers only once and a
     * second call returns null. It also returns null when the server has no execution info.
     * Otherwise it returns a SEARCH_EXEC_INFO struct holding the unique and total screened counts.
     */
    public static STRUCT getSearchExInfo(String usrOpId) throws Exception {

        Long searchId = instance.usrOpId2SearchId.remove(usrOpId);
        if (searchId == null) {
            return null;
        }
        JChemSearch jcsearch = (JChemSearch) RmiDirectory.instance()
                .getServer("JchemSearchServer");
        SearchExecInfo sei = jcsearch.getSearchExecInfo(searchId);
        if (sei == null) {
            return null;
        }
        return JFunctions.createSqlStruct("SEARCH_EXEC_INFO", new Object[] {
                new Integer(sei.screenedCountUnique),
                new Integer(sei.screenedCountTotal) });
    }
}
