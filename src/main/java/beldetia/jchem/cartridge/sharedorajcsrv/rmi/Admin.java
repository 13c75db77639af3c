package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Administration of the JChem server, bound as "AdminServer".
// A userSelector of null means all users, otherwise the tasks of that user only.
public interface Admin extends Remote {

    int killTask(String userSelector, long taskId) throws RemoteException;

    void removeZombies(String userSelector) throws RemoteException;

    void loadCache(TableOpInfo op, boolean haltOnError, boolean pinCache) throws RemoteException;

    void unLoadCache(TableOpInfo op) throws RemoteException;

    void changeNode(String oldNodeConfig, String newNodeConfig) throws RemoteException;

    void restartNewNodes(UserInfo userInfo) throws RemoteException;

    void changeCache(String tableName, long cdId, String cdStructure, long event) throws RemoteException;

    LicenseList getLicenses() throws RemoteException;

    GlobalMemoryInfo[] getGlobalMemoryInfo() throws RemoteException;

    TaskInfo[] getTaskInfos(String userSelector) throws RemoteException;

    void registerCacheIds(UserInfo userInfo, String jccOwner, String jchemPropertiesTableName) throws RemoteException;

    // null when no cache id is registered
    String[] getAllJccCacheIds(UserInfo userInfo, String jccOwner) throws RemoteException;
}
