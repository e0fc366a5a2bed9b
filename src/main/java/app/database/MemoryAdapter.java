/*
 * Keeps ContentValues rows in a process-wide map keyed by row key. It supports insert, get and
 * delete by key, plus a query that returns one package's setting rows as a cursor. All access goes
 * through the single, lazily created instance; only getInstance is synchronized.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import app.log.LogUtil;

import java.util.HashMap;

/**
 * Singleton in-memory store of <code>ContentValues</code> by key.
 */
@SuppressWarnings("WeakerAccess")
public final class MemoryAdapter {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MemoryAdapter instance = null;
    /**
     * One entry per row key; inserting under an existing key replaces the earlier values.
     */
    private HashMap<String, ContentValues> dataMap;


    /**
     * Get an instance of the adapter
     *
     * @return the shared instance
     */
    public static synchronized MemoryAdapter getInstance() {
        if (instance == null) {
            instance = new MemoryAdapter();
        }
        return instance;
    }

    private MemoryAdapter() {
        dataMap =  new HashMap<>();
    }

    /**
     * Returns a row count in the style of a database delete: 1 if the key was present, otherwise
     * 0.
     */
    public int deleteData(String rowKey) {
        LogUtil.debug("MemoryAdapter", "deleteData key: " + rowKey);
        if (dataMap.remove(rowKey) != null) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns null for an unknown key; otherwise returns the stored instance itself, not a copy
     * made here.
     */
    public ContentValues getData(String rowKey) {
        LogUtil.debug("MemoryAdapter", "getData:key " + rowKey);
        return dataMap.get(rowKey);
    }

    public void insertData(String rowKey, ContentValues data) {
        LogUtil.debug("MemoryAdapter", "insertData:key " +rowKey);
        dataMap.put(rowKey, data);
    }

    /**
     * Scans all stored rows and keeps those whose packagename equals bundleId; a null bundleId
     * throws NullPointerException. Row order follows the map's iteration and is not sorted, e.g.
     * not by timestamp.
     */
    public Cursor querySettingChanges(String bundleId) {
        LogUtil.debug("MemoryAdapter", "queryAppSettingChange: " + bundleId);
        String[]   columnNames = new String[] { "id", "setting_key", "setting_value", "packagename", "timestamp" };
        MatrixCursor cursor = new MatrixCursor(columnNames);

        for (ContentValues cv: dataMap.values()) {
            String name = cv.getAsString("packagename");
            if (bundleId.equals(name)) {
                // Missing entries in a row become null cells rather than failing.
                cursor.addRow(
                        new Object[]{
                                cv.getAsLong("id"),
                                cv.getAsString("setting_key"),
                                cv.getAsString("setting_value"),
                                name,
                                cv.getAsLong("timestamp")
                        }
                );
            }
        }
        return cursor;
    }

    public void clear() {
        if (dataMap != null) {
            dataMap.clear();
        }
    }
}
