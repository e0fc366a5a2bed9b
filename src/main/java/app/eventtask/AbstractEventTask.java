/*
 * Runs a task and then blocks the calling thread until a named event arrives through the event
 * registry, merging the event's data into this node. waitForEvent registers the listener before
 * calling runTask, so an event raised during the task is not missed. The listener and the waiting
 * thread share eventReceived under waitLock. A non-zero runTask result returns at once; otherwise
 * the outcome is read from the "_result" value in the node's data.
 */
package app.eventtask;

import java.util.Map;

import app.events.EventManager;
import app.listener.DataCallback;
import app.log.LogUtil;
import app.workflow.WorkflowManager;

public abstract class AbstractEventTask extends BoundEventTask {
    private final String eventName;
    private final long timeoutMillis;
    /**
     * Taken from the workflow manager's executor when the object is built.
     */
    private EventManager eventRegistry = WorkflowManager.getInstance().getExecutor();
    private final Object waitLock = new Object();
    private boolean eventReceived;
    private DataCallback eventListener = new DataCallback() {
        @Override
        public void onData(String eventName, Map<String, Object> data) {
            // The parameter shadows the field, so the outer field is named explicitly; other
            // events are ignored.
            if (eventName.equals(AbstractEventTask.this.eventName)) {
                if (data != null) {
                    // Data is merged before the waiter wakes, so getResult can already see
                    // "_result".
                    AbstractEventTask.this.putAll(data);
                }
                synchronized (waitLock) {
                    eventReceived = true;
                    waitLock.notifyAll();
                }
            }
        }
    };

    public AbstractEventTask(String name) {
        this.eventName = name;
        this.timeoutMillis = 0;
    }

    protected abstract int runTask();

    @Override
    public int waitForEvent() {
        LogUtil.info("AbstractEventTask", "Pause task, wait for event:" + this.eventName);
        synchronized (this.waitLock) {
            // Cleared before registering so a flag left from an earlier wait cannot end this one
            // early.
            eventReceived = false;
        }
        this.eventRegistry.addListener(this.eventName, this.eventListener);
        int taskResult = runTask();
        if (taskResult != 0) {
            this.eventRegistry.removeListener(this.eventName, this.eventListener);
            return taskResult;
        }
        boolean receivedTimeout = false;
        synchronized (this.waitLock) {
            try {
                if (timeoutMillis > 0) {
                    if (!eventReceived) {
                        waitLock.wait(timeoutMillis);
                        receivedTimeout = true;
                    }
                } else {
                    // The loop guards against spurious wakeups; an interrupt ends the wait and
                    // restores the thread's interrupt flag.
                    while (!eventReceived) {
                        waitLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LogUtil.warnException("AbstractEventTask", e);
            }
        }
        this.eventRegistry.removeListener(this.eventName, this.eventListener);
        if (receivedTimeout) {
            LogUtil.info("AbstractEventTask", "Received event timeout, continue task.");
            return getTimeoutResult();
        }
        LogUtil.info("AbstractEventTask", "Received event:" + this.eventName + ", continue task.");
        return getResult();
    }

    protected int getResult() {
        // Gives -1 when the event carried no "_result".
        return getInt("_result", -1);
    }

    protected int getTimeoutResult() {
        return 4;
    }
}
