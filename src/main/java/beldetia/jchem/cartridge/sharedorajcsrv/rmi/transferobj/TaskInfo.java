package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;
import java.util.Date;

// A running task of the JChem server, as Admin.getTaskInfos reports it.
public class TaskInfo implements Serializable {
    public long id;
    public String userName;
    public String description;
    public long memoryUsed;
    public long timeout;
    public String jccSessionId;
    public String userAssignedOpId;
    public Date startTime;
    public Date lastRescheduled;
}
