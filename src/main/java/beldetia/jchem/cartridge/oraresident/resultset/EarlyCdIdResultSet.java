/*
 * Runs a chemical search or table scan and hands its hits out as rowids, one batch at a time. Each
 * constructor picks a source: a remote search server over RMI, an SRMI search client, a remote
 * evaluation scanner, or a local duplicate search. No hits are fetched at construction.
 * getNrRemainingRowids pulls batches from the scan on demand and wraps each batch in a
 * RowidArrayJccResultSet, which then serves the rows. When the scan returns an empty batch,
 * cleanup disposes of it. From then on the result set reports zero remaining rows.
 */
package beldetia.jchem.cartridge.oraresident.resultset;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.jcservcli.JchemSearchResultSRmiCli;
import beldetia.jchem.cartridge.oraresident.jcservcli.LocalDuplicateSearchResult;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.KilledTaskException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;

import java.rmi.NoSuchObjectException;
import java.sql.ResultSet;

import oracle.sql.ARRAY;

public class EarlyCdIdResultSet implements JccResultSet {

    public static final JCartLogger logger = JCartLogger.getLogger(EarlyCdIdResultSet.class);

    
    /**
     * Source of hit batches. cleanup sets it to null once it is disposed, and every later call
     * then treats the whole result set as exhausted.
     */
    private TableScan tableScanResult;


    /**
     * The current batch. A new one replaces it on each successful fetch, and the last one stays
     * here, used up, after the scan ends.
     */
    private JccResultSet cdIdResultSet;
    
    
    /**
     * When this is non-null, cleanup records the scan id under this key in SearchExInfoSupport.
     * Only the SearchInfo constructor sets it.
     */
    private String usrOpId;
    
    
    
    public EarlyCdIdResultSet(SearchInfo searchInfo, long termTime, String usrOpId) throws Exception{
        String searchOptions = searchInfo.getOptions();
        // The text "transport:rmi" counts if it appears anywhere in the options string. Null
        // options, or options without it, choose the SRMI client instead.
        if(searchOptions != null && searchOptions.indexOf("transport:rmi") > -1) {
            if(logger.isDebugEnabled()) {
                logger.debug("Using RMI for transport.");
            }
            JChemSearch remoteJcSearch = (JChemSearch) RmiDirectory.instance().getServer("JchemSearchServer");
            tableScanResult = remoteJcSearch.search(searchInfo);
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("Using SRMI for transport.");
            }
            tableScanResult = new JchemSearchResultSRmiCli(searchInfo);
        }
        this.usrOpId = usrOpId;
        init();
    }

    public EarlyCdIdResultSet(EvalChemTermInfo evalChemTermInfo, long termTime) throws Exception{
        EvalTableScanner evalScanner = (EvalTableScanner) RmiDirectory.instance().getServer("EvalTableScanner");
        tableScanResult = evalScanner.scan(evalChemTermInfo, 100);
        init();
    }
    

    public EarlyCdIdResultSet(UserDefFuncInfo userDefFuncInfo, long termTime) throws Exception{
        EvalTableScanner evalScanner = (EvalTableScanner) RmiDirectory.instance().getServer("EvalTableScanner");
        tableScanResult = evalScanner.scan(userDefFuncInfo, 100);
        init();
    }
    
    public EarlyCdIdResultSet(TableScanInfo perfectSearchInfo, 
            InputData queryStructure, 
            String querySmiles, 
            String queryFlags, 
            int maxHitCount, 
            long termTime,
            int cdHashCode,
            int cdTautomerHashCode) throws Exception {

        // The index descriptor is looked up through the current stored-procedure session, then
        // passed to the local duplicate search with the query data and hash codes.
        JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), perfectSearchInfo);
        
        tableScanResult = new LocalDuplicateSearchResult(idxDescriptor, queryStructure,
                querySmiles, queryFlags, maxHitCount, perfectSearchInfo.getOptions(),
                cdHashCode, cdTautomerHashCode);
         init();
    }
    
    
    private void init() throws Exception{
    }
    
    

    /**
     * Returns how many unread rows are left in the current batch, loading the next batch when none
     * is loaded or the current one is used up. Example: after a 50-row batch is read fully, the
     * call to the batch returns 0, so a new fetch runs and returns, say, 30. An empty fetch
     * disposes of the scan and returns 0.
     */
    public int getNrRemainingRowids() throws Exception {
        
        // Every call after cleanup ends here.
        if(tableScanResult == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult = null: no more results");
            }
            // no more results
            return 0;
        }
        
        int nrRemainingRowids = 0;

        if(cdIdResultSet == null) {
            nrRemainingRowids = fetchNextHits();
            // The first fetch was empty and fetchNextHits has already run cleanup, so there is
            // nothing more to check.
            if(nrRemainingRowids == 0) {
                return 0;
            }
        } else {
            nrRemainingRowids = cdIdResultSet.getNrRemainingRowids();
        }

        if(logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids(): cdIdResultSet.getNrRemainingRowids()=" + nrRemainingRowids);
        }

        if(nrRemainingRowids == 0) {
            nrRemainingRowids = fetchNextHits();
        }
        return nrRemainingRowids;
    }

    
    
    /**
     * Pulls one batch from the scan. A null or empty batch means the scan is finished and triggers
     * cleanup. Otherwise the batch becomes the current result set and its length is returned.
     */
    private int fetchNextHits() throws Exception {

        byte[][] result = tableScanResult.getNextHits();
        if(result == null ||  result.length == 0) {
            if(logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() returns null: no more results.");
            }
            cleanup();
            return 0;
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() returns " + result.length + " hit(s).");
        }
        
        cdIdResultSet = new RowidArrayJccResultSet(result);
        
        return result.length;
    }
    
    
    
 
    
    /**
     * Disposes of the scan at most once, first mapping the user operation id to the scan id so the
     * caller can later ask for search statistics.
     */
    public void cleanup() throws Exception {
        if (tableScanResult != null) {
            try {
                if(usrOpId != null) {
                    //
                    // let caller obtain search meta info for user data:
                    //
                    SearchExInfoSupport.instance.map(usrOpId,new Long(tableScanResult.getId()));
                }
                tableScanResult.dispose();
                
            } catch (NoSuchObjectException nsoe) {
                // A missing remote object is reported to callers as a killed task.
                throw new KilledTaskException("Task has been killed");
            } finally {
                // Nulling the field in finally makes repeated cleanup calls do nothing, even when
                // dispose throws.
                tableScanResult = null;
            }
        } 
    }

    

    /**
     * Loads a non-empty batch first, so one call returns rows from a single batch only: at most
     * count rows, or the rest of that batch when count is 0.
     */
    public ARRAY getRowidsArray(int count) throws Exception {
        
        int nrRemainingRowids = getNrRemainingRowids();
        
        if (nrRemainingRowids == 0) {
            throw new IllegalStateException(
                    "getRowids called on empty result set");
        }
        return cdIdResultSet.getRowidsArray(count);
    }


    /**
     * Same batch rules as getRowidsArray, but the rows come back as a JDBC ResultSet.
     */
    public ResultSet getRowidsResultSet(int count) throws Exception {
        
        int nrRemainingRowids = getNrRemainingRowids();
        
        if (nrRemainingRowids == 0) {
            throw new IllegalStateException(
                    "getRowids called on empty result set");
        }
        return cdIdResultSet.getRowidsResultSet(count);
    }
    
}
