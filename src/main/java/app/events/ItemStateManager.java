/*
 * Keeps a WorkflowResult for each item name and relays lifecycle changes to listeners on the main
 * thread. Each mark method first updates the item's stored state on the calling thread, under the
 * itemStates lock. It then posts a message to a handler bound to the main looper. handleMessage
 * picks the matching dispatch method, which notifies that item's listeners first and then the
 * global listeners. markStarted is the only call that creates a state entry, so completed, failed
 * and cancelled change stored state only for items already started, though their messages are
 * posted either way.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.listener.LogListener;
import app.workflow.WorkflowNode;
import app.workflow.WorkflowResult;

public class ItemStateManager implements ItemStateNotifier {

    /**
     * Global listeners, kept free of duplicates by addListener. They are notified after the
     * per-item listeners for every event, whatever the item.
     */
    protected List<LogListener> listeners = new ArrayList<LogListener>();

    /**
     * Per-item listener lists keyed by item name. A name with no list is skipped during dispatch.
     */
    protected Map<String, List<LogListener>> listenersByItem = new HashMap<String, List<LogListener>>();

    /**
     * Last known state for each item: code 1 is started, 2 completed, 3 failed and 4 cancelled, as
     * set by the mark methods.
     */
    protected Map<String, WorkflowResult> itemStates = new HashMap<String, WorkflowResult>();

    /**
     * Posting through this handler moves listener callbacks onto the main thread, so they run
     * after the mark method returns, in the order they were posted.
     */
    protected Handler handler = new ItemMessageHandler(Looper.getMainLooper());

    public ItemStateManager() {
        super();
    }

    private void dispatchUpdate(WorkflowNode node, Object data) {
        // First notify item listeners, then global listeners
        synchronized (listenersByItem) {
            List<LogListener> list = listenersByItem.get(node.getName());
            if (list != null) {
                for (LogListener l : list) {
                    l.logEvent(node.getName(), node, data);
                }
            }
        }
        // Each list is locked only while it is walked, so per-item and global listeners are not
        // notified as one atomic step.
        synchronized (listeners) {
            for (LogListener l : listeners) {
                l.logEvent(node.getName(), node, data);
            }
        }
    }

    private void dispatchCompleted(WorkflowNode node) {
        // First notify item listeners, then global listeners
        synchronized (listenersByItem) {
            List<LogListener> list = listenersByItem.get(node.getName());
            if (list != null) {
                for (LogListener l : list) {
                    l.logData(node.getName(), node);
                }
            }
        }
        synchronized (listeners) {
            for (LogListener l : listeners) {
                l.logData(node.getName(), node);
            }
        }
    }

    private void dispatchCancelled(String itemName) {
        // First notify item listeners, then global listeners
        synchronized (listenersByItem) {
            List<LogListener> list = listenersByItem.get(itemName);
            if (list != null) {
                for (LogListener l : list) {
                    l.logInfo(itemName);
                }
            }
        }
        synchronized (listeners) {
            for (LogListener l : listeners) {
                l.logInfo(itemName);
            }
        }
    }

    private void dispatchFailed(String itemName) {
        // First notify item listeners, then global listeners
        synchronized (listenersByItem) {
            List<LogListener> list = listenersByItem.get(itemName);
            if (list != null) {
                for (LogListener l : list) {
                    l.logWarning(itemName);
                }
            }
        }
        synchronized (listeners) {
            for (LogListener l : listeners) {
                l.logWarning(itemName);
            }
        }
    }

    private void dispatchStarted(String itemName) {
        // First notify item listeners, then global listeners
        synchronized (listenersByItem) {
            List<LogListener> list = listenersByItem.get(itemName);
            if (list != null) {
                for (LogListener l : list) {
                    l.logError(itemName);
                }
            }
        }
        synchronized (listeners) {
            for (LogListener l : listeners) {
                l.logError(itemName);
            }
        }
    }

    @Override
    public void addListener(LogListener listener) {
        synchronized (listeners) {
            // A listener already present is not added again, so it hears each event once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(LogListener listener) {
        synchronized (listeners) {
            // Removes that single entry, and does nothing for a listener that was never added.
            listeners.remove(listener);
        }
    }

    @Override
    public void postUpdate(String itemName, WorkflowNode node, Object data) {
        // Only the node and data travel in the message. itemName is not used, and dispatchUpdate
        // finds per-item listeners by node.getName().
        Message msg = handler.obtainMessage(LogItemMessage.MSG_UPDATED);
        msg.obj = new Object[] {
                node, data
        };
        handler.sendMessage(msg);
    }

    @Override
    public void markStarted(String itemName) {
        // Restarting an item reuses its entry and resets it: the code goes back to 1 and any
        // failure data is cleared.
        synchronized (itemStates) {
            WorkflowResult log = itemStates.get(itemName);
            if (log == null) {
                log = new WorkflowResult();
                itemStates.put(itemName, log);
            }
            log.name = itemName;
            log.code = 1;
            log.data = null;
        }
        Message msg = handler.obtainMessage(LogItemMessage.MSG_STARTED);
        msg.obj = itemName;
        handler.sendMessage(msg);
    }

    @Override
    public void markCompleted(String program, WorkflowNode node) {
        synchronized (itemStates) {
            WorkflowResult log = itemStates.get(program);
            // Without an earlier markStarted there is no entry, so nothing is stored, but
            // listeners are still told.
            if (log != null) {
                log.code = 2;
            }
        }
        Message msg = handler.obtainMessage(LogItemMessage.MSG_COMPLETED);
        msg.obj = node;
        handler.sendMessage(msg);
    }

    @Override
    public void markCancelled(String itemName) {
        synchronized (itemStates) {
            WorkflowResult log = itemStates.get(itemName);
            if (log != null) {
                log.code = 4;
                log.data = null;
            }
        }
        Message msg = handler.obtainMessage(LogItemMessage.MSG_CANCELLED);
        msg.obj = itemName;
        handler.sendMessage(msg);
    }

    @Override
    public void markFailed(String program, Map<String, Object> data) {
        synchronized (itemStates) {
            WorkflowResult log = itemStates.get(program);
            // The failure map stays on the entry until the item is restarted or cancelled, both of
            // which set data back to null.
            if (log != null) {
                log.code = 3;
                log.data = data;
            }
        }
        Message msg = handler.obtainMessage(LogItemMessage.MSG_FAILED);
        // Message codes differ from state codes: a failure stores code 3 but posts MSG_FAILED,
        // which is 4.
        msg.obj = program;
        handler.sendMessage(msg);
    }

    /**
     * Values of Message.what passed between the mark methods and ItemMessageHandler. They are
     * independent of the state codes kept in itemStates.
     */
    static class LogItemMessage {
        static final int MSG_STARTED = 1;
        static final int MSG_COMPLETED = 2;
        static final int MSG_UPDATED = 3;
        static final int MSG_FAILED = 4;
        static final int MSG_CANCELLED = 5;

    }

    class ItemMessageHandler extends Handler {

        public ItemMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Object[] arr;
            switch (msg.what) {
                case LogItemMessage.MSG_UPDATED:
                    // Update messages carry a two-element array of node then data, the order
                    // postUpdate builds.
                    arr = (Object[]) msg.obj;
                    dispatchUpdate((WorkflowNode) arr[0], arr[1]);
                    break;
                case LogItemMessage.MSG_STARTED:
                    // Name-only messages carry the item name as obj, which is turned back into a
                    // string here.
                    dispatchStarted(msg.obj.toString());
                    break;
                case LogItemMessage.MSG_COMPLETED:
                    dispatchCompleted((WorkflowNode) msg.obj);
                    break;
                case LogItemMessage.MSG_FAILED:
                    dispatchFailed(msg.obj.toString());
                    break;
                case LogItemMessage.MSG_CANCELLED:
                    dispatchCancelled(msg.obj.toString());
                    break;
                default:
                    // Unknown codes fall through to Handler's default handling.
                    super.handleMessage(msg);

            }
        }
    }
}
