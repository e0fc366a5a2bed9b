/*
 * Keeps one process-wide list of app tasks, matched by rowKey rather than by object identity.
 * Every public method synchronizes, so lookups, adds, status changes and progress reads do not
 * interleave. Adding skips a task whose rowKey is already queued, and setting status 1 takes the
 * task out of the list.
 */
package app.policy4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.appmanager.AppRecord;
import app.appmanager.MobileApp;

public final class TaskQueue {
    private static TaskQueue instance;
    private List<MobileApp> tasks;

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    private TaskQueue() {
        if (this.tasks == null) {
            this.tasks = new ArrayList<>();
        }
    }

    public synchronized void addTask(MobileApp task) {
        // Duplicates are detected by rowKey, so a second object with an existing rowKey is not
        // queued.
        if (!containsTask(task)) {
            this.tasks.add(task);
        }
    }

    public synchronized boolean removeTask(MobileApp task) {
        boolean isRemoved = false;
        Iterator it = this.tasks.iterator();
        while (it.hasNext()) {
            if (task.rowKey.equals(((AppRecord) it.next()).rowKey)) {
                // The loop breaks right after removing, because advancing an ArrayList iterator
                // after a structural change would throw ConcurrentModificationException.
                // setTaskStatus returns right after its removal for the same reason.
                isRemoved = this.tasks.remove(task);
                break;
            }
        }
        return isRemoved;
    }

    public synchronized boolean containsTask(MobileApp task) {
        boolean contains = false;
        Iterator it = this.tasks.iterator();
        while (it.hasNext()) {
            if (task.rowKey.equals(((AppRecord) it.next()).rowKey)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public synchronized void setTaskStatus(MobileApp entity, int status) {
        Iterator it = this.tasks.iterator();
        while (it.hasNext()) {
            MobileApp item = (MobileApp) it.next();
            if (entity.rowKey.equals(item.rowKey)) {
                item.status = status;
                // Status 1 also drops the task, so later getProgress calls for it return 0.
                if (status == 1) {
                    this.tasks.remove(entity);
                }
                return;
            }
        }
    }

    public synchronized int getProgress(MobileApp entity) {
        Iterator it = this.tasks.iterator();
        while (it.hasNext()) {
            MobileApp item = (MobileApp) it.next();
            if (entity.rowKey.equals(item.rowKey)) {
                // A size of zero or less returns 0 and avoids dividing by zero. Otherwise the
                // percentage is computed in long and truncated: updateTime 250 with size 1000
                // gives 25.
                if (item.size > 0) {
                    return (int) ((item.updateTime * 100L) / item.size);
                }
                return 0;
            }
        }
        return 0;
    }

    public synchronized List<MobileApp> getTasks() {
        // Returns the internal list itself, so changes made through it skip the rowKey check and
        // the synchronization.
        return this.tasks;
    }
}
