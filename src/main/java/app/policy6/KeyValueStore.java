/*
 * Process-wide store of arbitrary objects keyed by string. It is backed by a synchronized
 * Hashtable that rejects null keys and values.
 */
package app.policy6;

import java.util.Hashtable;

public final class KeyValueStore {
	private static Hashtable<String, Object> store = new Hashtable<>();

	public static Object get(String key) {
		return store.get(key);
	}

	public static void clear() {
		store.clear();
	}

	public static void remove(String key) {
		store.remove(key);
	}


	public static void put(String key, Object value) {
		store.put(key, value);
	}
}
