// Replaces the JChem server's administration ("AdminServer"): its tasks, its JVM's memory, its one
// structure cache (index table -> cd_id -> structure) and the registration of that cache. It is a single
// node holding no licence: getLicenses answers an empty list, changeNode and restartNewNodes are refused.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.LicenseList;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdminService implements Admin {

    private static final String NOT_DISTRIBUTED = "The JChem server replacement is a single node, not distributed";

    private final JcServerMain server;
    /** The id of this server's structure cache, as registered in JChemProperties tables. */
    private final String cacheId;
    private final Map<String, Map<Long, String>> caches = new ConcurrentHashMap<>();

    public AdminService(JcServerMain server) {
        this.server = server;
        cacheId = "jcserver_" + server.port;
    }

    @Override
    public int killTask(String userSelector, long taskId) {
        return server.tasks.kill(userSelector, taskId);
    }

    @Override
    public void removeZombies(String userSelector) {
        server.tasks.removeZombies(userSelector);
    }

    @Override
    public TaskInfo[] getTaskInfos(String userSelector) {
        return server.tasks.list(userSelector);
    }

    // pinCache: nothing is evicted here, every cache stays until unloaded
    @Override
    public void loadCache(TableOpInfo op, boolean haltOnError, boolean pinCache) throws RemoteException {
        JccIndexDescriptor idx = op.idxDesc;
        String table = idx.getIdxTableQName();
        TaskInfo task = server.tasks.start(op.sessionInfo, op.usrOpId, "Loading the structure cache of " + table);
        try {
            String col = IndexTableStruct.getPrimaryStructureColumnDef(idx.getTableType(), idx.getStructureColumnType(),
                    idx.isJChemTable()).colName;
            Map<Long, String> cache = new ConcurrentHashMap<>();
            try (PreparedStatement ps = server.session.prepareStatement("SELECT cd_id, " + col + " FROM " + table);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    server.tasks.checkKilled(task);
                    String structure = rs.getString(2);
                    if (structure != null) {
                        cache.put(rs.getLong(1), structure);
                        task.memoryUsed += bytes(structure);
                    } else if (haltOnError) {
                        throw new SQLException("No structure in " + table + " for cd_id " + rs.getLong(1));
                    }
                }
            }
            caches.put(table, cache);
        } catch (Exception e) {
            throw new RemoteException("Loading the structure cache of " + table + " failed", e);
        } finally {
            server.tasks.end(task);
        }
    }

    @Override
    public void unLoadCache(TableOpInfo op) {
        if (caches.remove(op.idxDesc.getIdxTableQName()) == null) {
            throw new IllegalArgumentException("No structure cache loaded for " + op.idxDesc.getIdxTableQName());
        }
    }

    // the event codes are not in the tree: a null structure removes the row, any other is stored
    @Override
    public void changeCache(String tableName, long cdId, String cdStructure, long event) {
        Map<Long, String> cache = caches.get(tableName.toUpperCase());
        if (cache == null) {
            return;
        }
        if (cdStructure == null) {
            cache.remove(cdId);
        } else {
            cache.put(cdId, cdStructure);
        }
    }

    @Override
    public void changeNode(String oldNodeConfig, String newNodeConfig) {
        throw new UnsupportedOperationException(NOT_DISTRIBUTED);
    }

    @Override
    public void restartNewNodes(UserInfo userInfo) {
        throw new UnsupportedOperationException(NOT_DISTRIBUTED);
    }

    @Override
    public LicenseList getLicenses() {
        return new LicenseList(new ArrayList<>());
    }

    @Override
    public GlobalMemoryInfo[] getGlobalMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        GlobalMemoryInfo info = new GlobalMemoryInfo();
        info.totalJvmMemory = rt.totalMemory();
        info.freeJvmMemory = rt.freeMemory();
        info.maxJvmMemory = rt.maxMemory();
        info.cachedTables = caches.entrySet().stream()
                .map(e -> new String[] {e.getKey(), String.valueOf(bytes(e.getValue()))}).toArray(String[][]::new);
        return new GlobalMemoryInfo[] {info};
    }

    @Override
    public void registerCacheIds(UserInfo userInfo, String jccOwner, String jchemPropertiesTableName)
            throws RemoteException {
        try {
            new CacheRegistrationBase(server.session.getConnection(), jchemPropertiesTableName).register(cacheId);
        } catch (SQLException e) {
            throw new RemoteException("Registering cache " + cacheId + " in " + jchemPropertiesTableName + " failed", e);
        }
    }

    // the server's one cache; whether a JChemProperties table registered it is kept in that table
    @Override
    public String[] getAllJccCacheIds(UserInfo userInfo, String jccOwner) {
        return new String[] {cacheId};
    }

    private static long bytes(Map<Long, String> cache) {
        return cache.values().stream().mapToLong(AdminService::bytes).sum();
    }

    /** Estimated bytes of a cached structure: its chars plus the map entry. */
    private static long bytes(String structure) {
        return 2L * structure.length() + 64;
    }
}
