/*
 * Turns an admin payload that lists system packages into enabled or hidden packages through the
 * device policy service, and keeps a status per package under policy key 2004 in the database.
 * handleEnableSystemApp builds a PENDING map from the payload. mergeSystemAppPolicy folds in the
 * saved statuses, updateSystemAppStatus applies each change on the device, and saveSystemAppPolicy
 * rewrites the stored rows. A default list, captured once by initDefaultSystemApps from
 * launcher-visible system packages, decides whether a package dropped from the payload is restored
 * or hidden. On Android P under a profile owner, one hard-coded package is suspended instead of
 * hidden, and enableChromeIfNeeded handles that package.
 */
package afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.database.DBAdapter;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class AfwSystemAppManager {

    private static AfwSystemAppManager instance = null;
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * The context, policy service and admin component are fixed here, so every instance method
     * acts for the admin receiver of the context given to the first getInstance call.
     */
    private AfwSystemAppManager(Context context) {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = DAReceiver.getComponentName(context);
    }

    /**
     * Changes the merged map in place, so saveSystemAppPolicy afterwards stores exactly what is
     * left. System packages marked PENDING are enabled and become APPLIED or ERROR. DELETED ones
     * are re-enabled if they are in the default list, otherwise hidden, and are then dropped from
     * the map. APPLIED and ERROR entries are left untouched. Example: {A: PENDING, B: DELETED},
     * with B not a default app, ends as {A: APPLIED} if enabling A succeeds, and B is hidden.
     */
    private void updateSystemAppStatus(Map<String, Integer> systemApps) {
        Set<String> allSystemApps = getAllSystemAppPackages();
        Set<String> defaultSystemApps = getDefaultSystemApps();
        for (Iterator<Map.Entry<String, Integer>> iterator = systemApps.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Integer> entry = iterator.next();
            String pkgName = entry.getKey();
            int status = entry.getValue();
            // Membership is checked against the set taken once before the loop, which includes
            // packages that are not installed for this user.
            if(allSystemApps.contains(pkgName)) { // Only process system app here
                if (status == AfwManager.ProfileStatus.PENDING.ordinal()) {
                    entry.setValue((setSystemAppEnabled(pkgName, true) ? AfwManager.ProfileStatus.APPLIED : AfwManager.ProfileStatus.ERROR).ordinal());
                } else if (status == AfwManager.ProfileStatus.DELETED.ordinal()) {
                    // check if it was default enabled system app, if yes then re-enable again.
                    boolean enable = defaultSystemApps.contains(pkgName);
                    boolean result = setSystemAppEnabled(pkgName, enable);
                    LogUtil.info("AfwSystemAppManager", "System apps removed by admin:" + pkgName + " enable:" + enable + " result:" + result);
                    // Removing through the iterator is required while walking entrySet; calling
                    // Map.remove here would break the iteration.
                    iterator.remove();
                }
            } else {
                LogUtil.debug("AfwSystemAppManager", "package: " + pkgName + " is not a system app");
                // A package that is not a system app on this device can't be enabled or hidden
                // here. A dropped one is forgotten, and any other status is recorded as ERROR so
                // that it is saved.
                if (status == AfwManager.ProfileStatus.DELETED.ordinal()) {
                    iterator.remove();
                } else {
                    entry.setValue(AfwManager.ProfileStatus.ERROR.ordinal());
                }
            }
        }
    }

    /**
     * Scans packages including those uninstalled for the current user
     * (MATCH_UNINSTALLED_PACKAGES). A system package that is on the image but not enabled for this
     * user therefore still counts. Updated system packages count too, and packages with a null
     * applicationInfo are skipped.
     */
    private Set<String> getAllSystemAppPackages() {
        Set<String> systemApps = new HashSet<>();
        PackageManager packageManager = context.getPackageManager();
        LogUtil.info("AfwSystemAppManager", "getAllSystemApp-getInstalledPackages: thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        List<PackageInfo> installedApps = packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        LogUtil.info("AfwSystemAppManager", "getAllSystemApp-result: size=" + installedApps.size() + ", thread=" +  Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        for (PackageInfo packageInfo : installedApps) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (appInfo != null && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
                systemApps.add(packageInfo.packageName);
            }
        }
        return systemApps;
    }

    /**
     * Reads the JSON array saved by initDefaultSystemApps; blank entries are skipped and
     * duplicates collapse in the set. If the preference does not parse as a JSON array, a warning
     * is logged and an empty set is returned, so no dropped package is treated as a default.
     */
    private Set<String> getDefaultSystemApps() {
        Set<String> apps = new HashSet<>();
        String jsonString = PrefUtils.getString("pref_afw_default_system_apps", "");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                String app = jsonArray.optString(i);
                if (StringUtils.isNotEmpty(app)) {
                    apps.add(app);
                }
            }
        } catch (JSONException e) {
            LogUtil.warn("AfwSystemAppManager", "No default system apps found.");
        }
        return apps;
    }

    /**
     * Collects the package of each launcher activity whose app has the system or updated-system
     * flag. A package with several launcher activities is put in the array once per activity, and
     * getDefaultSystemApps later folds these into a set. A package that vanishes between the query
     * and the lookup is logged and skipped.
     */
    private JSONArray getLauncherApps() {
        JSONArray jsonArray = new JSONArray();

        PackageManager pm = context.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {
            try {
                int flags = pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0).flags;
                if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    //put package name
                    jsonArray.put(resolveInfo.activityInfo.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.warnWithCause("AfwSystemAppManager", "NameNotFound : ", e);
            }
        }

        return jsonArray;
    }

    /**
     * Casts the payload to NSArray, so a value that is not an array throws ClassCastException,
     * while a null value yields an empty map. The string form of each item becomes a key set to
     * PENDING, and a repeated item simply overwrites itself.
     */
    private Map<String, Integer> buildPendingMap(NSObject payload) {
        Map<String, Integer> systemApps = new HashMap<>();
        if (payload != null) {
            NSObject[] items = ((NSArray) payload).getArray();
            for (NSObject item : items) {
                systemApps.put(item.toString(), AfwManager.ProfileStatus.PENDING.ordinal());
            }
        }
        LogUtil.debug("AfwSystemAppManager", "number of apps in payload" + systemApps.size());
        return systemApps;
    }

    /**
     * Lazily creates the shared instance from the application object. Whichever getInstance
     * overload runs first fixes the context for all callers.
     */
    public static AfwSystemAppManager getInstance() {
        if (instance == null) {
            instance = new AfwSystemAppManager(IdentityApplication.getInstance());
        }
        return instance;
    }

    /**
     * Once the instance exists, the context argument is ignored.
     */
    public static AfwSystemAppManager getInstance(Context context) {
        if (instance == null) {
            instance = new AfwSystemAppManager(context);
        }
        return instance;
    }

    /**
     * Combines the new PENDING map with the statuses stored for policy key 2004. A package in both
     * keeps APPLIED if it was APPLIED before, so it isn't reapplied; any other saved status gives
     * way to PENDING and is retried. A saved package missing from the new payload becomes DELETED.
     * Example: saved {A: APPLIED, B: APPLIED} and payload [A, C] give {A: APPLIED, C: PENDING, B:
     * DELETED}. A null map acts as an empty payload and marks every saved package DELETED.
     */
    private Map<String, Integer> mergeSystemAppPolicy(Map<String, Integer> systemApps, int policyKey) {
        if (systemApps == null) {
            systemApps = new HashMap<>();
        }
        Map<String, Integer> savedSystemApps = DBAdapter.getInstance().getPolicySubValueStatus(policyKey);
        for (Map.Entry<String, Integer> app : savedSystemApps.entrySet()) {
            if (systemApps.containsKey(app.getKey())) {
                if (app.getValue() == AfwManager.ProfileStatus.APPLIED.ordinal()) {
                    systemApps.put(app.getKey(), AfwManager.ProfileStatus.APPLIED.ordinal());//Update system app status to applied as save: if a pkgName has applied in db but pending in the new profile, system should set status to applied.
                }
            } else {
                systemApps.put(app.getKey(), AfwManager.ProfileStatus.DELETED.ordinal());
            }
        }
        LogUtil.debug("AfwSystemAppManager", "number of system app to be applied: " + systemApps.size());
        return systemApps;
    }

    /**
     * Device changes run only in AFW mode, but the merged map is saved either way.
     */
    private void applySystemAppPayload(Map<String, Integer> enabledList) {
        enabledList = mergeSystemAppPolicy(enabledList, 2004);

        if (AfwUtils.isAfwMode(this.context)) {
            updateSystemAppStatus(enabledList);
        }

        saveSystemAppPolicy(enabledList);
    }

    /**
     * Suspends or unsuspends one package and reports whether it ends in that state. It reads the
     * current state first and calls setPackagesSuspended only on a change. That call returns the
     * packages it could not update, so an empty array means success. It builds its own admin
     * component from the DAReceiver class instead of using the instance fields.
     */
    private static boolean setPackageSuspended(Context context, String pkgName, boolean suspend) {
        LogUtil.info("AfwSystemAppManager", "setPackageSuspended " + pkgName +  " suspend: " + suspend);
        ComponentName adminComponent = new ComponentName(context, DAReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean result = false;
        try {
            boolean isSuspend = devicePolicyManager.isPackageSuspended(adminComponent, pkgName);
            if (isSuspend != suspend) {
                String[] errorPkgs = devicePolicyManager.setPackagesSuspended(adminComponent, new String[]{pkgName}, suspend);
                LogUtil.info("AfwSystemAppManager", "setPackageSuspended " + Arrays.asList(errorPkgs));
                result = errorPkgs.length == 0;
            } else {
                LogUtil.info("AfwSystemAppManager", pkgName + " already suspended.");
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.errorWithCause("AfwSystemAppManager", "setPackageSuspended", e);
        } catch (SecurityException ssException) {
            LogUtil.errorWithCause("AfwSystemAppManager", "setPackageSuspended", ssException);
        }
        // Returns false when the call throws or lists the package in errorPkgs.
        return result;
    }

    /**
     * Reports success by re-reading the hidden flag after the change, not by trusting the setter's
     * return value. Enabling calls enableSystemApp and then unhides, because a package can be
     * installed for the user yet still hidden; any exception gives false. Disabling only hides the
     * package.
     */
    private boolean setSystemAppEnabled(String pkgName, boolean enable) {
        LogUtil.info("AfwSystemAppManager", "setSystemAppEnable " + pkgName + " enable: " + enable);
        boolean applyResult = false;
        // All three conditions must hold; on any other release, package or owner type, the
        // enable/hide path below is used.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && StringUtils.equalsIgnoreCase(pkgName, "com.android.chrome") && AfwUtils.isProfileOwner(context)) {
            // Android P: chrome is suspended instead of hidden.
            LogUtil.info("AfwSystemAppManager", "Workaround for chrome");
            return setPackageSuspended(context, pkgName, !enable);
        } else {
            if (enable) {
                try {
                    devicePolicyManager.enableSystemApp(adminComponent, pkgName);

                    if(devicePolicyManager.isApplicationHidden(adminComponent, pkgName)) {
                        devicePolicyManager.setApplicationHidden(adminComponent, pkgName, false);
                    }
                    applyResult = !devicePolicyManager.isApplicationHidden(adminComponent, pkgName);
                } catch (NullPointerException e) {
                    LogUtil.errorWithCause("AfwSystemAppManager", "application enable failed: " + pkgName + " No a system app", e);
                } catch (IllegalArgumentException e) {
                    LogUtil.errorWithCause("AfwSystemAppManager", "application enable failed: " + pkgName + " No a system app", e);
                } catch (Exception e) {
                    LogUtil.errorWithCause("AfwSystemAppManager", "application enable failed: " + pkgName + " No a system app", e);
                }
            } else {
                // Unlike the enable branch, exceptions from these hide calls are not caught here
                // and reach the caller.
                if (!devicePolicyManager.isApplicationHidden(adminComponent, pkgName)) {
                    devicePolicyManager.setApplicationHidden(adminComponent, pkgName, true);
                }
                applyResult = devicePolicyManager.isApplicationHidden(adminComponent, pkgName);
            }
        }
        LogUtil.debug("AfwSystemAppManager", "application " + pkgName + " enable "  + enable + " result: " + applyResult);
        return applyResult;
    }

    /**
     * Suspends only when the saved 2004 policy does not list the package, or lists it as DELETED,
     * and the package is also missing from the default list. Example: a saved status of APPLIED
     * gives false; no saved row and no entry in the defaults gives true.
     */
    private boolean shouldSuspendPackage(String pkgName) {
        boolean shouldSuspend = false;
        Map<String,Integer> systemApps = DBAdapter.getInstance().getPolicySubValueStatus(2004);
        Integer status = systemApps.get(pkgName);
        if (status == null || status == AfwManager.ProfileStatus.DELETED.ordinal()) {
            Set<String> defaultSystemApps = getDefaultSystemApps();
            if (!defaultSystemApps.contains(pkgName)) {
                shouldSuspend = true;
            }
        }
        LogUtil.info("AfwSystemAppManager", "shouldSuspendPackage: " + pkgName + " shouldSuspend: " + shouldSuspend);
        return shouldSuspend;
    }

    /**
     * Replaces every stored row for policy key 2004 with the map's entries, so the table mirrors
     * the last merged map; an empty map leaves no rows.
     */
    private void saveSystemAppPolicy(Map<String, Integer> systemApps) {
        DBAdapter.getInstance().deletePolicySubValues(2004);
        for (Map.Entry<String, Integer> entry : systemApps.entrySet()) {
            ContentValues v = new ContentValues();
            v.put("policykey", 2004);
            v.put("policy_subvalue", entry.getKey());
            v.put("policy_subvalue_status", entry.getValue());
            DBAdapter.getInstance().insertPolicySubValue(v);
        }
    }

    /**
     * Runs only on Android P under a profile owner, and uses its context parameter rather than the
     * instance field. It makes the package installed for this user, blocks its uninstall and
     * unhides it, each only when the current state differs. It then hands the suspend decision to
     * the task executor.
     */
    public void enableChromeIfNeeded(Context context) {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk != Build.VERSION_CODES.P) {
            LogUtil.debug("AfwSystemAppManager", "return as Android SDK: " + sdk + " is not " + Build.VERSION_CODES.P);
            return;
        }
        if(!AfwUtils.isProfileOwner(context)) {
            LogUtil.debug("AfwSystemAppManager", "return as AFW is not yet enabled.");
            return;
        }
        LogUtil.info("AfwSystemAppManager", "Try to enable chrome if it's not enabled");
        final String pkgName = "com.android.chrome";
        final ComponentName adminComponent = new ComponentName(context, DAReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        try {
            // make sure system app is installed for this user
            boolean systemInstalled = (context.getPackageManager().getPackageInfo(pkgName, PackageManager.MATCH_UNINSTALLED_PACKAGES).applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
            if(!systemInstalled) {
                devicePolicyManager.enableSystemApp(adminComponent, pkgName);

                LogUtil.debug("AfwSystemAppManager", "Enable package: " + pkgName);
            }
            if (!devicePolicyManager.isUninstallBlocked(adminComponent, pkgName)) {
                devicePolicyManager.setUninstallBlocked(adminComponent, pkgName, true);
                LogUtil.debug("AfwSystemAppManager", "Set package to uninstall Blocked: " + pkgName);
            }
            if (devicePolicyManager.isApplicationHidden(adminComponent, pkgName)) {
                boolean unhiden = devicePolicyManager.setApplicationHidden(adminComponent, pkgName, false);
                LogUtil.info("AfwSystemAppManager", "Set application to unhidden " + unhiden);
            }
            // The suspend check reads the saved policy and the default list when the task runs, so
            // it sees the state at that time.
            TaskExecutor.getInstance().submit(new Runnable() {
                @Override
                @BackgroundTask
                public void run() {
                    if (shouldSuspendPackage(pkgName)) {
                        setPackageSuspended(context, pkgName, true);
                    }
                }
            });
            LogUtil.debug("AfwSystemAppManager", "pkgName: " + pkgName + " enabled end.");
        } catch (Exception e) {
            LogUtil.errorWithCause("AfwSystemAppManager", "Enable package: " + pkgName, e);
        }
    }

    /**
     * Accepts the payload only when it is non-null and the device is in AFW mode; otherwise
     * returns false and leaves stored statuses untouched. A payload without EnabledSystemAppList
     * yields an empty map, which marks every saved package DELETED.
     */
    public boolean handleEnableSystemApp(NSDictionary pyload) {
        LogUtil.debug("AfwSystemAppManager", "handleEnableSystemApp");
        boolean afwMode = AfwUtils.isAfwMode(context);
        if (pyload != null && afwMode) {
            applySystemAppPayload(buildPendingMap(pyload.objectForKey("EnabledSystemAppList")));
            LogUtil.debug("AfwSystemAppManager", "handleEnableSystemApp End");
            return true;
        } else {
            LogUtil.error("AfwSystemAppManager", "handleEnableSystemApp payload shouldn't be null " + pyload + " or afw is not created.");
            return false;
        }
    }

    // Init default system apps, then later when ENABLE system app profile is removed, it can be recovered.
    public void initDefaultSystemApps() {
        // Writes only when the preference is blank, so the first snapshot of launcher system apps
        // persists and later calls don't overwrite it.
        String appsString = PrefUtils.getString("pref_afw_default_system_apps", "");
        if (StringUtils.isBlank(appsString)) {
            PrefUtils.setString("pref_afw_default_system_apps", getLauncherApps().toString());
        }
    }

}
