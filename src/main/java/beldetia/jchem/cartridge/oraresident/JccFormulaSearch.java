/*
 * Matches target against query through the remote server registered as FormulaSearch, using option
 * t as the search type.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.FormulaSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;

public class JccFormulaSearch {
    //sets result[0] to "1" if target matches query, "0" otherwise;
    //returns null on success, the error message otherwise
    public static String isMatching(String target, String query
            , String options, String[] result) throws Exception {
        try {
            FormulaSearch fs = (FormulaSearch)RmiDirectory.instance().
                    getServer("FormulaSearch");
            CxOptions cxOptions = new CxOptions(options);
            String searchType = cxOptions.getStringValue("t");
            // result[0] receives 1 or 0 only when the call succeeds. Catching Throwable routes
            // even Errors through the top-level handler.
            result[0] = fs.isMatching(target, query, searchType
                    ) ? "1" : "0";
            return null;
        } catch (Throwable error) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(error);
        }        
    }
}
