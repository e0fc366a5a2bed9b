/*
 * Static access to the app's default SharedPreferences, built from the application context stored
 * by init. init must be called once before any other method, otherwise every call throws
 * IllegalStateException. Each setter writes through its own editor with commit, so the write is
 * synchronous and the return value reports whether it was persisted. The getters pass the default
 * value straight through when a key is absent.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

public class PrefUtils {

	private static Context appContext;

	/**
	 * Keeps the application context rather than the caller's context, so an activity passed in is
	 * not retained by this static field.
	 */
	public static void init(Context appContext) {
		PrefUtils.appContext = appContext.getApplicationContext();
	}

	public static boolean contains(String key) {
		return getPrefs().contains(key);
	}

	public static boolean setBoolean(String key, boolean value) {
		return edit().putBoolean(key, value).commit();
	}

	public static boolean setInt(String key, int value) {
		return edit().putInt(key, value).commit();
	}

	public static boolean setLong(String key, long value) {
		return edit().putLong(key, value).commit();
	}

	public static boolean setString(String key, String value) {
		return edit().putString(key, value).commit();
	}

	public static boolean setStringSet(String key, Set<String> value) {
		return edit().putStringSet(key, value).commit();
	}

	public static boolean remove(String key) {
		return edit().remove(key).commit();
	}

	public static Map<String, ?> getAll() {
		return getPrefs().getAll();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static long getLong(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public static Set<String> getStringSet(String key, Set<String> defValue) {
		return getPrefs().getStringSet(key, defValue);
	}

	/**
	 * SharedPreferences holds listeners weakly, so the caller must keep its own reference for
	 * callbacks to continue.
	 */
	public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getPrefs().registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Returns a new editor each call; changes made through it persist only after the caller
	 * commits or applies it.
	 */
	public static SharedPreferences.Editor edit() {
		return getPrefs().edit();
	}

	// The forms the licence code uses for the members above.
	public static boolean hasKey(String key) {
		return contains(key);
	}

	public static boolean remove2(String key) {
		return remove(key);
	}

	public static boolean getBoolean2(String key, boolean defValue) {
		return getBoolean(key, defValue);
	}

	public static String getString2(String key, String defValue) {
		return getString(key, defValue);
	}

	public static int getInt2(String key, int defValue) {
		return getInt(key, defValue);
	}

	/**
	 * Looks up the default preferences on every call instead of caching them.
	 */
	private static SharedPreferences getPrefs() {
		if (appContext == null) {
			throw new IllegalStateException("Please init the Utils with an application context.");
		}
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}
}
