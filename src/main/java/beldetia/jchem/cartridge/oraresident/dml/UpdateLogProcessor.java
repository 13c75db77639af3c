package beldetia.jchem.cartridge.oraresident.dml;

import beldetia.jchem.base.persist.cache.impl.UpdateLogCache;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for directing index update logs to buffer,
 * dumping the buffer into the update log table when a cache comes online,
 * and writing index update logs to the update log table
 *
 */
public class UpdateLogProcessor {
    /**
     * Both maps are static, so registration caches and buffers are shared by all instances in this
     * JVM. Registration caches are keyed by jcpt name and buffers by update log table name.
     */
    private static final Map<String, CacheRegistrationCache> cacheRegistrationCachesByJcpt = new HashMap();
    private static final Map<String, UpdateLogBuffer> updateLogBuffersByLogTableName = new HashMap();
    private static final JCartLogger logger = JCartLogger.getLogger(UpdateLogProcessor.class);
    
    public static final int BUFFER_SIZE = 10000;
    
    /**
     * Records one index change in three steps. Newly registered caches first get the buffered
     * history, online caches get this change directly, and the buffer keeps it for caches that
     * register later.
     */
    public void addLog(Connection connection, JccIndexDescriptor idxDescriptor, byte updateType, int cdId)
            throws Exception {
        try {
            CacheRegistrationCache cacheRegistrationCache = getCacheRegistrationCache(idxDescriptor);
            CacheRegistrationSnapshot cacheRegSnapshot = cacheRegistrationCache.getCacheRegistrationSnapshot();
            List<String> newlyRegisteredCaches = cacheRegSnapshot.getNewlyRegisteredCaches();
            if (newlyRegisteredCaches.size() > 0) {
                //A cache has appeared which was previously unknown,
                //so the buffered update logs can be dumped       
                //into the update log table.
                //(new cache on-line => dump the buffer)
                dumpBuffer(connection, newlyRegisteredCaches);
            }
            
            List<String> allCaches = cacheRegSnapshot.onLineCaches();
            for (String cacheId : allCaches) {
                //Current update cache is online: 
                //Write the new update log to the update log table
                writeBufferNewLogs(connection, idxDescriptor, cacheId, updateType, cdId);    
            }
            // Stored only after the dump above, so this change is not part of the dumped history.
            // Caches online now get it through the direct writes instead.
            getUpdateLogBuffer(idxDescriptor).storeUpdate(updateType, cdId);
        } catch (CacheNotRegisteredException e) {
            //No cache is registered: this is an error only if the table has an index
            if (JavaStoredProcSession.getJcMetaDataFunctions().hasIndex(
                    idxDescriptor.getBaseTableSchema(), idxDescriptor.getBaseTableName())) {
                // Once the table has an index, a cache registration is required.
                throw new IllegalStateException(e.getMessage());
            } else {
                // Without an index a missing registration is expected, so it is only logged.
                if (logger.isDebugEnabled()) {
                    logger.debug("No index is created on the table, therefore no ul table row created, "
                            +"table="+idxDescriptor.getBaseTableName()+", updateType="
                            +updateType+", cdID="+cdId);
                }

            }
        }
    }
    
    private CacheRegistrationCache getCacheRegistrationCache(JccIndexDescriptor idxDescriptor) throws Exception {
        String jcptName = idxDescriptor.getJcptName();
        CacheRegistrationCache cacheRegistrationCache = cacheRegistrationCachesByJcpt.get(jcptName);
        if (cacheRegistrationCache == null) {
            // Created on first use and never removed by this class.
            cacheRegistrationCache = new CacheRegistrationCache(JavaStoredProcSession.instance(), jcptName);
            cacheRegistrationCachesByJcpt.put(jcptName, cacheRegistrationCache);
        }
        return cacheRegistrationCache;
    }
    
    private UpdateLogBuffer getUpdateLogBuffer(JccIndexDescriptor idxDescriptor) throws Exception {
        String updateLogTableName = idxDescriptor.getUpdateLogTableName();
        UpdateLogBuffer buffer = updateLogBuffersByLogTableName.get(updateLogTableName);
        if (buffer == null) {
            // The sequence name is kept with the buffer because dumpBuffer later has only the
            // table name and the buffer.
            buffer = new UpdateLogBuffer(idxDescriptor.getUpdateLogSeqName());
            updateLogBuffersByLogTableName.put(updateLogTableName, buffer);
        }
        return buffer;
    }
        
    private void  writeBufferNewLogs(Connection connection, 
            JccIndexDescriptor idxDesc, String cacheId, byte updateType, int cdId)
            throws Exception {          
        
        writeLog(idxDesc, cacheId, UpdateLogCache.createLogInfo(updateType, cdId, true));
    }
    
    /**
     * Dumps the update log buffers into the update log tables for each 
     * update log table, dumping for each buffer the newly identified 
     * caches.
     * 
     * @param connection
     * @param newlyRegisteredCaches
     * @throws SQLException 
     */
    private void dumpBuffer(Connection connection, 
            List<String> newlyRegisteredCaches) throws SQLException {
            // Every buffer is dumped, not only the one for the current index. A missing table is
            // skipped and the loop goes on, but any other SQL error stops the remaining dumps.
            for (Map.Entry<String, UpdateLogBuffer> bufferEntry : updateLogBuffersByLogTableName.entrySet()) {
                String logTableName = bufferEntry.getKey();
                UpdateLogBuffer buffer = bufferEntry.getValue();
                String updateLogSeqName = buffer.getUpdateLogSeqName();
                try {
                    dumpBufferForLogTable(connection, buffer, logTableName, updateLogSeqName, newlyRegisteredCaches);
                } catch (SQLException sqlE) {
                    if (sqlE.getErrorCode() == 942) {
                        //ORA-00942: table or view does not exist
                        //It is possible that the table for the log table 
                        //was not found: Since the update logs are only 
                        //necessary if an update log cache was already 
                        //built for the log table in question, and thus the update logs
                        //can be removed, this does not cause any problems
                        if (logger.isDebugEnabled()) {
                            logger.debug("Table for log table"
                                + logTableName
                                + " was not found while trying to dump update logs for "
                                + "newly registered caches");
                        }
                    } else {
                        throw sqlE;
                    }
                }
            }
    }
    
    /**
     * The next addLog for this table starts a fresh, empty buffer.
     */
    public void removeLogBuffer(String updateLogTableName) {
        updateLogBuffersByLogTableName.remove(updateLogTableName);
    }
    
    /**
     * Writes the update log buffer into the update log table for each newly 
     * registered cache.
     * 
     * @param connection
     * @param buffer the update log buffer
     * @param logTableName the update log table to write to
     * @param updateLogSeqName the related sequence of the update log tables
     * @param newlyRegisteredCaches the caches for which buffer has to be 
     *                              transferred in the log table
     * @throws SQLException 
     */
    private void dumpBufferForLogTable(Connection connection, UpdateLogBuffer buffer,
            String logTableName, String updateLogSeqName,
            List<String> newlyRegisteredCaches) throws SQLException {
        
        if (logger.isInfoEnabled()) {
            logger.info("Dumping buffered update logs to log table '"+logTableName
                    +"' for "+newlyRegisteredCaches.size()
                    +" structure caches having recently come on line...");
        }    
        // On failure the statement is invalidated by the same SQL text that prepared it, so both
        // must be built by createInsertSql.
        PreparedStatement pstmt = prepareWriteLog(logTableName, updateLogSeqName);
        try {
            buffer.logsForNewCaches(newlyRegisteredCaches, pstmt);
        } catch (SQLException sqlE) {
            JavaStoredProcSession.instance().invalidate(createInsertSql(logTableName, updateLogSeqName));
            throw sqlE;
        } finally {
            JavaStoredProcSession.instance().close(pstmt);
        }
    }
    
    private static String createInsertSql(String updateLogTableName, String updateLogSeqName) {
        // Example: table UL with sequence UL_SQ gives INSERT INTO UL
        // (update_id,update_info,cache_id) values(UL_SQ.NEXTVAL, ?, ?). Parameter 1 is update_info
        // and parameter 2 is cache_id, the order in which writeLog binds them.
        return new StringBuilder().append("INSERT INTO ")
            .append(updateLogTableName)
            .append(" (")
            .append("update_id")
            .append(",")
            .append("update_info")
            .append(",")
            .append("cache_id")
            .append(") values(")
            .append(updateLogSeqName)
            .append(".NEXTVAL, ?, ?)")
            .toString();
    }
    
    /**
     * Prepares the insert statement of the update log table through the session
     * 
     * @param logTableName
     * @param updateLogSeqName
     * @throws SQLException 
     */
    private static PreparedStatement prepareWriteLog(String logTableName, String updateLogSeqName) throws SQLException {
        String sql = createInsertSql(logTableName, updateLogSeqName);
        return JavaStoredProcSession.instance().prepareStatement(sql);
    }
        
    private void writeLog(
            JccIndexDescriptor idxDesc, 
            String cacheId, String updateInfo) throws SQLException {
        String logTableName = idxDesc.getUpdateLogTableName();
        String updateLogSeqName = idxDesc.getUpdateLogSeqName();
        // Prepared for each log row and closed right after. The same invalidate rule as in
        // dumpBufferForLogTable applies.
        PreparedStatement pstmt = prepareWriteLog(logTableName, updateLogSeqName);
        try {
            writeLog(pstmt, updateInfo, cacheId);
        } catch (SQLException sqlE) {
            JavaStoredProcSession.instance().invalidate(createInsertSql(logTableName, updateLogSeqName));
            throw sqlE;
        } finally {
            JavaStoredProcSession.instance().close(pstmt);
        }
    }
    
    private void writeLog(PreparedStatement pstmt, String updateInfo, String cacheId) throws SQLException {
        pstmt.setString(1, updateInfo);
        pstmt.setString(2, cacheId);
        pstmt.execute();
    }
    
}
