package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Domain index maintenance on the JChem server, bound as "IndexServer".
public interface Index extends Remote {

    IndexingTask createIndex(IndexCreateInfo info) throws RemoteException;

    IndexingTask alterIndex(AlterIndexInfo info) throws RemoteException;

    // null when there is nothing to rebuild
    IndexingTask rebuildIndex(IndexRebuildInfo info) throws RemoteException;

    void truncateIndex(IndexingInfo info) throws RemoteException;

    void truncateUpdateLogTable(IndexingInfo info) throws RemoteException;

    void deleteAllMolDesc(TableOpInfo op) throws RemoteException;

    String fetchIndexStats(FetchIndexStats info) throws RemoteException;

    // blocks until the progress of the task changes; true when the task has ended
    boolean waitForProgressRefresh(long taskId) throws RemoteException;

    int getLongopStatusSofar(long taskId) throws RemoteException;

    void disposeLongop(long taskId) throws RemoteException;
}
