package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

// A started indexing task of the server; its progress is polled by taskId through Index
public class IndexingTask implements Serializable {
    public long taskId;
    public int totalWork;
    public String taskName;
}
