/*
 * Runs a perfect-match structure search inside the current database transaction. The query is
 * turned into one or more molecule property records, and each record becomes its own result set;
 * the sets are combined into one. A null or empty query yields an empty result set instead.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.JccResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.MultiResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.NullResultSet;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;

public class JCartSearch {
   /**
     * Evaluates perfect search on an IndexDescriptor in the current
     * transaction.
    **/
    public static JccResultSet perfectSearchInTx(SearchInfo searchInfo
            , long termTime) throws Exception { 
        InsertReqData requestData = new InsertReqData(searchInfo.getQuery());
        requestData.haltOnError = true;
        // The descriptor is looked up before the query is checked, so it is fetched even when the
        // query turns out to be empty.
        JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), searchInfo);
        if(searchInfo.getQuery() != null
            && !JCartBasicSqlFunctions.isEmptySmiles(searchInfo.getQuery())
        ) {
            // The single-slot holder acts as an out-parameter: getMolProps stores its response
            // array in holder[0].
            InsertRespData[][] holder = new InsertRespData[1][];
            JCartDml.getMolProps(idxDescriptor, requestData, holder);
            MultiResultSet multiSet = new MultiResultSet();
            InsertRespData[] resp = holder[0];
            // One EarlyCdIdResultSet is built per response. Each carries that response's SMILES or
            // SMARTS text, flags and both hash codes, together with the shared deadline termTime.
            for(int i = 0; i < resp.length; i++) {
                InsertRespData responseData = resp[i];
                multiSet.add(new EarlyCdIdResultSet(searchInfo,
                        requestData.getStructure(), responseData.smilesOrSmarts
                        , responseData.flags, Integer.MAX_VALUE, termTime
                        , responseData.hashCode, responseData.tautomerHashCode));
            }
            return multiSet;
        }
        return new NullResultSet();
    }
}
