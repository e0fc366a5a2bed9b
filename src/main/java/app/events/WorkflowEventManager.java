/*
 * Queues named events with parameter maps and delivers them, on the main thread, to callbacks
 * registered under the same name. sendEvent may be called from any thread; it adds a NodeEvent to
 * the queue and posts message 1. DispatchHandler is bound to the main looper and responds by
 * calling drainQueue. drainQueue empties the whole queue and calls onData on each callback listed
 * for each event's name, in queue order.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import app.listener.DataCallback;
import app.log.LogUtil;
import app.workflow.NodeEvent;

public class WorkflowEventManager implements EventManager {

    protected Handler handler = new DispatchHandler(Looper.getMainLooper());
    protected Map<String, List<DataCallback>> listenersByName = new HashMap<String, List<DataCallback>>();
    /**
     * Shared between sending threads and the main thread, and every access holds its own lock.
     */
    protected Queue<NodeEvent> eventQueue = new LinkedList<NodeEvent>();

    public WorkflowEventManager() {
        super();
    }

    private void drainQueue() {
        // Get the next event in the queue
        synchronized (eventQueue) {
            // One drain takes every queued event, so later messages whose events were already
            // delivered find the queue empty and do nothing. The queue lock stays held while
            // callbacks run. A callback on this thread that calls sendEvent re-enters the lock,
            // and its event is handled in this same loop.
            while (!eventQueue.isEmpty()) {
                NodeEvent e = eventQueue.poll();
                LogUtil.debug("DefaultWorkflowEventManager", "Notify event listener for event: " + e.name);
                // For each listener registered for this event, notify!
                synchronized (listenersByName) {
                    List<DataCallback> list = listenersByName.get(e.name);
                    if (list != null) {
                        for (DataCallback c : list) {
                            c.onData(e.name, e.params);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addListener(String event, DataCallback callback) {
        synchronized (listenersByName) {
            List<DataCallback> list = listenersByName.get(event);
            // Callbacks are not de-duplicated, so a callback added twice runs twice per event.
            if (list == null) {
                list = new ArrayList<DataCallback>();
                listenersByName.put(event, list);
            }
            list.add(callback);
        }
    }

    @Override
    public void sendResult(String workflowName, int result) {
        Map<String, Object> map = new HashMap<String, Object>();
        // For example, sendResult("w", 3) sends event "w" with params {_result=3}, and callbacks
        // registered for "w" receive onData("w", {_result=3}).
        map.put("_result", result);
        sendEvent(workflowName, map);
    }

    @Override
    public void removeListener(String event, DataCallback callback) {
        synchronized (listenersByName) {
            List<DataCallback> list = listenersByName.get(event);
            if (list != null) {
                // Removes one occurrence. An emptied list stays in the map.
                list.remove(callback);
            }
        }
    }

    public void sendEvent(String event, Map<String, Object> params) {
        LogUtil.info("DefaultWorkflowEventManager", "Sending event: " + event);
        // Add the event to the queue
        synchronized (eventQueue) {
            eventQueue.add(new NodeEvent(event, params));
            // Signal that a new event is available
            handler.sendEmptyMessage(1);
        }
    }

    class DispatchHandler extends Handler {
        public DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    drainQueue();
                    break;
            }
        }
    }
}
