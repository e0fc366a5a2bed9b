package app.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.core.Operation;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.LogUtil;

public final class AppManagementUtil
{
    private static final String TAG = "AppManagementUtil";
    /**
     * Queued wrappers wait here until syncPendingSettings runs. Only that method clears the list.
     */
    private static List<NSDictionary> pendingSettings = new ArrayList<NSDictionary>();

    static public synchronized void addPendingSettings(NSDictionary hashmapWrapper) {
        pendingSettings.add(hashmapWrapper);
    }

    /**
     * For each queued wrapper, this diffs against the provider rows of its package. It inserts new
     * keys, updates changed values and deletes keys that are gone. It notifies at most once per
     * package, and only if something changed.
     */
    public static synchronized void syncPendingSettings()
    {
        if (pendingSettings.size() > 0)
        {
            for (NSDictionary settingsWrapper:pendingSettings)
            {
                // Each wrapper is expected to carry "appPackageId" and a "content" map keyed by
                // setting name.
                String packagename = settingsWrapper.objectForKey("appPackageId").toString();
                HashMap<String, String> oldSettings = querySettings(packagename);

                NSDictionary newSettingsWrapper = (NSDictionary) settingsWrapper.objectForKey("content");
                String[] keys = newSettingsWrapper.allKeys();
                boolean bChanged = false;
                for (String key:keys)
                {
                    // Each setting is itself a map, and only its "Value" entry is stored, as a
                    // string.
                    String value = ((NSDictionary) newSettingsWrapper.objectForKey(key)).objectForKey("Value").toString();
                    LogUtil.debug(TAG, packagename + ":" + key + ":" + value);
                    ContentValues values = new ContentValues();
                    values.put("setting_key", key);
                    values.put("setting_value", value);
                    values.put("packagename", packagename);

                    if (oldSettings.containsKey(key))
                    {
                        // The comparison ignores case, so "True" replacing "true" is not written
                        // and does not trigger a notification.
                        if (!oldSettings.get(key).equalsIgnoreCase(value))
                        {
                            updateSetting(values, packagename);
                            bChanged = true;
                        }
                        // Removing matched keys leaves only stale settings in oldSettings for the
                        // delete loop below.
                        oldSettings.remove(key);
                    }
                    else
                    {
                        insertSetting(values, packagename);
                        bChanged = true;
                    }
                }

                for (Map.Entry<String, String> m:oldSettings.entrySet())
                {
                    deleteSetting(m.getKey(), packagename);
                    bChanged = true;
                }

                if (bChanged)
                    notifySettingsChanged(packagename);
            }
            // The list is cleared only after every entry is processed. An exception part way
            // through keeps the whole queue, so entries already done are diffed again on the next
            // run.
            pendingSettings.clear();
        }
    }
   
    /**
     * Inserts go to the config URI, while updates and deletes target the keys URI.
     */
    private static void insertSetting(ContentValues values, final String packagename) {
        Uri uri = AppConfigUriBuilder.getInstance().configUri(packagename);
        IdentityApplication.getInstance().getContentResolver().insert(uri, values);
    }

    private static void updateSetting(ContentValues values, final String packagename) {
        Uri uri = AppConfigUriBuilder.getInstance().keysUri(packagename);
        IdentityApplication.getInstance().getContentResolver().update(uri, values, null, null);
    }

    private static void deleteSetting(final String key, final String packagename) {
        Uri uri = AppConfigUriBuilder.getInstance().keysUri(packagename);
        IdentityApplication.getInstance().getContentResolver().delete(uri, "packagename=? and setting_key=?", new String[]{packagename, key});
    }

    private static void notifySettingsChanged(final String packagename) {
        Uri uri = AppConfigUriBuilder.getInstance().changesUri(packagename);
        IdentityApplication.getInstance().getContentResolver().notifyChange(uri, null);
    }

    @SuppressLint("Range")
    private static HashMap<String, String> querySettings(final String packagename) {
        HashMap<String, String> settings = new HashMap<String, String>();
        Uri uri = AppConfigUriBuilder.getInstance().configUri(packagename);
        Cursor cursor = IdentityApplication.getInstance().getContentResolver().query(uri, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    String key = cursor.getString(cursor.getColumnIndex("setting_key"));
                    String value = cursor.getString(cursor.getColumnIndex("setting_value"));
                    settings.put(key, value);
                }while (cursor.moveToNext());
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }
        return settings;
    }

    public static void deleteSettings(final String packagename) {
        Uri uri = AppConfigUriBuilder.getInstance().configUri(packagename);
        IdentityApplication.getInstance().getContentResolver().delete(uri, "packagename=?", new String[]{packagename});
    }

    /**
     * The command stored is op.getActionName(), sent to the commands URI of op's package.
     */
    public static void sendCommand(String actionName, Operation op) {
        String packagename = op.getPackageName();

        ContentValues values = new ContentValues();
        values.put("command", op.getActionName());
        values.put("packagename", packagename);

        Uri uri = AppConfigUriBuilder.getInstance().commandsUri(packagename);
        IdentityApplication.getInstance().getContentResolver().insert(uri, values);
    }
}
