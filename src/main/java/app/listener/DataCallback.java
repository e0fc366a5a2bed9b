/*
 * Receives a map of values tagged by a string key.
 */
package app.listener;

import java.util.Map;

public interface DataCallback {
    void onData(String key, Map<String, Object> map);
}
