/*
 * Delivers string results on the main thread to listeners registered under a key. A message with
 * code 1 carries a two-element array of key and data. The handler turns both into strings and
 * calls onResult on each listener in that key's list.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.listener.ResultListener;

public class ResultEventManager implements ResultEventRegistry {
    protected Map<String, List<ResultListener>> listenersByKey = new HashMap<String, List<ResultListener>>();

    /**
     * Bound to the main looper, so notifyListeners runs on the UI thread whichever thread sent the
     * message. Other codes get the default Handler behaviour.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Object[] arr = (Object[]) msg.obj;
                    // notify all listeners.
                    notifyListeners(arr[0].toString(), arr[1].toString());
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public ResultEventManager() {
        super();
    }

    /**
     * A key with no list is ignored. Listeners run in list order while the map's lock is held.
     */
    private void notifyListeners(String key, String data) {
        // A result changed. Get the list of listeners for the name and notify
        synchronized (listenersByKey) {
            List<ResultListener> list = listenersByKey.get(key);
            if (list != null) {
                for (ResultListener l : list) {
                    l.onResult(data);
                }
            }

        }
    }

}
