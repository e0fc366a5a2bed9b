package app.policy7;

import android.content.ContentValues;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps allowed in the Knox container (table app_whitelist): those the profile lists
 * (AlraRo AppWhiteList) and those the agent installed into the container (registerApp).
 */
public class ContainerAppRegistry extends JsonPolicy<List<ContainerAppRegistry.AppEntry>> {
    private static final String TAG = "ContainerAppRegistry";
    /** source of an app that the agent installed into the container */
    public static final int SOURCE_INSTALLED = 1;
    private static ContainerAppRegistry instance;

    public static class AppEntry {
        public String packageName;
        public String appName;
        public int source;
    }

    private ContainerAppRegistry() {
        cache = new ArrayList<>();
    }

    public static synchronized ContainerAppRegistry getInstance() {
        if (instance == null) {
            instance = new ContainerAppRegistry();
        }
        return instance;
    }

    /** Records an app installed into the container, once. */
    public synchronized void registerApp(String appName, String packageName) {
        syncSystemApps();
        for (AppEntry entry : cache) {
            if (entry.packageName != null && entry.packageName.equals(packageName)) {
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("app_name", appName);
        values.put("source", SOURCE_INSTALLED);
        values.put("status", 0);
        List<ContentValues> rows = new ArrayList<>();
        rows.add(values);
        database.insertAll("app_whitelist", rows);
        LogUtil.debug(TAG, "registered container app " + packageName);
        syncSystemApps();
    }

    /** Reloads the registry from the stored whitelist. */
    public synchronized void syncSystemApps() {
        cache = database.getWhitelistedApps(null);
    }

    @Override
    public void countCompliant() {
    }
}
