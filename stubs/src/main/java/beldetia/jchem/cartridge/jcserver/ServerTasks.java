// Replaces the JChem server's task registry: the long operations running in the server, as
// Admin.getTaskInfos lists them and Admin.killTask / removeZombies act on them.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.KilledTaskException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A long operation calls start when it begins, checkKilled as it goes and end in a finally block.
 * killTask marks the task killed (no thread interrupt: it could close H2's files); a killed task that
 * has not ended yet is a zombie until it ends or removeZombies drops it.
 */
public class ServerTasks {

    private static class Task {
        final TaskInfo info;
        boolean killed;

        Task(TaskInfo info) {
            this.info = info;
        }
    }

    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private long lastId;

    /** Registers an operation; session and usrOpId may be null. */
    public synchronized TaskInfo start(SessionInfo session, String usrOpId, String description) {
        TaskInfo info = new TaskInfo();
        info.id = ++lastId;
        info.userName = session == null ? null : session.getUserName();
        info.jccSessionId = session == null ? null : session.getSessionId();
        info.userAssignedOpId = usrOpId;
        info.description = description;
        info.startTime = new Date();
        info.lastRescheduled = info.startTime;
        tasks.put(info.id, new Task(info));
        return info;
    }

    public synchronized void end(TaskInfo info) {
        tasks.remove(info.id);
    }

    public synchronized void checkKilled(TaskInfo info) throws KilledTaskException {
        Task task = tasks.get(info.id);
        if (task == null || task.killed) {
            throw new KilledTaskException("Task has been killed: " + info.id + " " + info.description);
        }
    }

    synchronized TaskInfo[] list(String userSelector) {
        List<TaskInfo> infos = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (visible(task, userSelector)) {
                infos.add(task.info);
            }
        }
        return infos.toArray(new TaskInfo[0]);
    }

    /** 1 if the task was found (for a user: among the user's own), 0 otherwise. */
    synchronized int kill(String userSelector, long id) {
        Task task = tasks.get(id);
        if (task == null || !visible(task, userSelector)) {
            return 0;
        }
        if (!task.killed) {
            task.killed = true;
            task.info.description += " (killed)";
        }
        return 1;
    }

    synchronized void removeZombies(String userSelector) {
        for (Iterator<Task> i = tasks.values().iterator(); i.hasNext();) {
            Task task = i.next();
            if (task.killed && visible(task, userSelector)) {
                i.remove();
            }
        }
    }

    private static boolean visible(Task task, String userSelector) {
        return userSelector == null || userSelector.equalsIgnoreCase(task.info.userName);
    }
}
