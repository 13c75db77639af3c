/*
 * Forwards table administration requests to the server as JcTableInfo objects over the RMI tunnel.
 * Each method fills only the fields its request needs, plus the session info and an operation
 * code. listJChemTablesArr also turns the string reply into a CHAR_ARRAY collection.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;

import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;

public class JcTableFunctions {
    
    // creates a (JChem) table on the server
    public static void createJChemTable(String tableName
                , String jcPropTable, int numberOfInts, int numberOfOnes
                , int numberOfEdges, String colDefs, String standardizerConfig,
                    int absStereo, String options) throws Exception {

        // A null column definition list is sent as an empty string.
        if(colDefs == null) {
            colDefs = "";
        }

        // Any nonzero absStereo counts as true.
        boolean absoluteStereo = absStereo != 0;

        // The int count is converted to bits, so 16 ints give 512. A -1 in any of the three inputs
        // sends null fingerprint properties instead.
        int[] fpProps = { numberOfInts*Integer.SIZE, numberOfOnes, numberOfEdges };
        if(fpProps[2]==-1 || fpProps[1]==-1 || numberOfInts==-1){
            fpProps = null;
        }
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.tableName = tableName;
        jcTableInfo.fpProps = fpProps;
        jcTableInfo.colDefs = colDefs;
        jcTableInfo.standardizerConfig = standardizerConfig;
        jcTableInfo.absoluteStereo = absoluteStereo;
        jcTableInfo.options = options;
        jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        jcTableInfo.operation = 1;

        JFunctions.getRmiTunnel().process(jcTableInfo);
    }

    // drops a (JChem) table
    public static void dropJChemTable(String tableName
                                      , String jcPropTable) throws Exception {
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.tableName = tableName;
        jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        jcTableInfo.operation = 3;

        JFunctions.getRmiTunnel().process(jcTableInfo);
    }

    public static ARRAY listJChemTablesArr(String jcPropTable) throws Exception {
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        jcTableInfo.operation = 4;

        String resp = (String)JFunctions.getRmiTunnel().process(jcTableInfo);

        List<String> list = new ArrayList<String>();

        final String sep = "{sep}";
        // Each name is followed by the separator: T1{sep}T2{sep} yields T1 and T2, and text after
        // the last separator is not added.
        int idxStart = 0, idxEnd = resp.indexOf(sep, idxStart);

        while(idxEnd != -1) {
            list.add(resp.substring(idxStart, idxEnd));
            idxStart = idxEnd+sep.length();
            idxEnd = resp.indexOf(sep, idxStart);
        }

        Object[] objArray = new Object[list.size()];
        objArray = list.toArray(objArray);

        // The names are built into a value of the SQL collection type CHAR_ARRAY for return to the
        // caller.
        return JFunctions.convertToARRAY(objArray, "CHAR_ARRAY");
    }
}
