/*
 * Caches installed packages by package name and turns each managed app's offered version into a
 * status that is stored in the mobileapp table. When the Knox API level is at least 11 and a
 * container is active, the cache is split: PackageManager results go into containerApps, and the
 * container's ApplicationPolicy list goes into deviceApps. Otherwise only deviceApps is filled
 * from PackageManager. Status methods read only the cache, so a reload must come first. The static
 * helpers start install, uninstall, launch, browser and Play Store activities and show an alert
 * dialog when that cannot be done.
 */
package app.appmanager;

import app.broadcast.LocalBroadcaster;
import app.cert.DerivedCredentialManager;
import app.database.DBAdapter;
import app.database.DbUtils;
import app.database.ParserUtils;
import app.knox.KnoxContainerController;
import app.knox.aidl.AgentService;
import app.knox.aidl.KnoxAgentService;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy4.TaskQueue;
import app.policy6.SamsungAgentManager;
import app.policy7.KlmsActivator;
import app.policy7.KnoxContainerRemover;
import app.prefs.PrefUtils;
import app.security.MdmState;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.mdm.samsung.R;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Held as one lazily created instance. Both maps are plain HashMaps, and only the full reloads are
 * synchronized, so a per-app reload can run alongside them.
 */
public final class AppsManager {

    private static AppsManager instance;

    private static final String TAG = "AppsManager";
    /**
     * Context from the first getInstance call, used for PackageManager lookups and for comparing
     * against this app's own package name.
     */
    private Context context;
    /**
     * Without an active Knox container this holds full PackageInfo from PackageManager. With one,
     * it holds stub PackageInfo objects built from the container's ApplicationPolicy, with only
     * packageName, versionCode and versionName set.
     */
    private Map<String, PackageInfo> deviceApps = new HashMap<>();
    /**
     * Filled only on the Knox path, from PackageManager; findPackageInfo reads it for apps whose
     * installTarget is 0.
     */
    private Map<String, PackageInfo> containerApps = new HashMap<>();

    private AppsManager(Context context) {
        this.context = context;
    }

    /**
     * This Knox gate matches the one in findPackageInfo, so statuses are read from the maps this
     * reload actually filled.
     */
    private void reloadAllApps() {
        if ((KnoxApiLevel.isApiLevelAtLeast11()) && KnoxContainerRemover.isContainerActive()) {
            reloadContainerApps();
            reloadKnoxDeviceApps();
        } else {
            reloadDeviceApps();
        }
    }

    /**
     * Refreshes the cache entry of one app only, using the same Knox gate as reloadAllApps to pick
     * the source.
     */
    private void reloadAppInfo(MobileApp item) {
        if ((KnoxApiLevel.isApiLevelAtLeast11()) && KnoxContainerRemover.isContainerActive()) {
            reloadKnoxAppInfo(item);
        } else {
            reloadDeviceAppInfo(item);
        }
    }

    private void reloadDeviceAppInfo(MobileApp mobileApp) {
        if (TextUtils.isEmpty(mobileApp.packageName)) {
            LogUtil.warn(TAG, "packageName is null!");
            return;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(mobileApp.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(TAG, "packageInfo not found, user didn't install the app");
        }
        // A package that is not found drops its cache entry, so computeStatus then returns 0
        // instead of keeping a stale 1 or 2.
        if (packageInfo != null) {
            deviceApps.put(packageInfo.packageName, packageInfo);
        } else {
            if (deviceApps.containsKey(mobileApp.packageName)) {
                deviceApps.remove(mobileApp.packageName);
            }
        }
    }

    /**
     * Rebuilds deviceApps from scratch: clearing before refilling removes packages uninstalled
     * since the last reload. Flag 0 asks for no extra PackageInfo details, which is enough because
     * only the package name and version code are read.
     */
    private synchronized void reloadDeviceApps() {
        LogUtil.info(TAG,
                "reloadDeviceApps-getInstalledPackages: thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        LogUtil.info(TAG,
                "reloadDeviceApps-result: size=" + packages.size() + ", thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        deviceApps.clear();
        for (PackageInfo packageInfo : packages) {
            deviceApps.put(packageInfo.packageName, packageInfo);
        }
    }

    private void reloadKnoxAppInfo(MobileApp mobileApp) {
        if (TextUtils.isEmpty(mobileApp.packageName)) {
            LogUtil.warn(TAG, "packageName is null!");
            return;
        }
        // installTarget 0 is looked up through PackageManager and stored in containerApps.
        // installTarget 1 is looked up in the container and stored in deviceApps. Any other value
        // changes nothing.
        if (mobileApp.installTarget == 0) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(mobileApp.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.debug(TAG, "packageInfo not found, user didn't install the app");
            }
            if (packageInfo != null) {
                containerApps.put(packageInfo.packageName, packageInfo);
            } else {
                if (containerApps.containsKey(mobileApp.packageName)) {
                    containerApps.remove(mobileApp.packageName);
                }
            }
        }
        if (mobileApp.installTarget == 1) {
            try {
                final KnoxContainerController agent =
                        (KnoxContainerController) SamsungAgentManager.getInstance().getPolicyManager();
                final KnoxContainerManager containerManager = agent.getContainerManager();
                // A missing container or a null app list returns early and leaves the cached entry
                // as it was.
                if (containerManager == null) {
                    LogUtil.warn(TAG, "Container no longer exists");
                    return;
                }
                final ApplicationPolicy applicationPolicy = containerManager.getApplicationPolicy();
                String[] installedApps = applicationPolicy.getInstalledApplicationsIDList();
                if (installedApps == null) {
                    LogUtil.debug(TAG, "container app list is null");
                    return;
                }

                final Set<String> knoxAppInfoList = new HashSet<>();
                Collections.addAll(knoxAppInfoList, installedApps);
                // Version name and code are fetched before the membership test but are only used
                // when the package is in the container's list.
                String version = applicationPolicy.getApplicationVersion(mobileApp.packageName);
                int versionCode = applicationPolicy.getApplicationVersionCode(mobileApp.packageName);
                if (knoxAppInfoList.contains(mobileApp.packageName)) {
                    // Stub entry: every other PackageInfo field keeps its default value.
                    PackageInfo info = new PackageInfo();
                    info.packageName = mobileApp.packageName;
                    info.versionCode = versionCode;
                    info.versionName = version;
                    deviceApps.put(info.packageName, info);
                } else {
                    if (deviceApps.containsKey(mobileApp.packageName)) {
                        deviceApps.remove(mobileApp.packageName);
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warnWithCause(TAG, "reloadKnox2AppInfo", e);
            }
        }
    }

    /**
     * Rebuilds deviceApps from the container's installed-app list, one stub PackageInfo per
     * package ID.
     */
    private synchronized void reloadContainerApps() {
        try {
            final KnoxContainerController agent =
                    (KnoxContainerController) SamsungAgentManager.getInstance().getPolicyManager();
            final KnoxContainerManager containerManager = agent.getContainerManager();
            // Cleared before the container checks, so a missing container or a null list leaves
            // deviceApps empty, and apps looked up there then read as status 0.
            deviceApps.clear();
            if (containerManager != null) {
                final ApplicationPolicy applicationPolicy = containerManager.getApplicationPolicy();
                String[] installedApps = applicationPolicy.getInstalledApplicationsIDList();
                if (installedApps == null) {
                    LogUtil.debug(TAG, "container app list is null");
                    return;
                }
                for (String packageName : installedApps) {
                    String version = applicationPolicy.getApplicationVersion(packageName);
                    int versionCode = applicationPolicy.getApplicationVersionCode(packageName);
                    PackageInfo packageInfo = new PackageInfo();
                    packageInfo.packageName = packageName;
                    packageInfo.versionCode = versionCode;
                    packageInfo.versionName = version;
                    deviceApps.put(packageName, packageInfo);
                }
            }
        } catch (SecurityException e) {
            // A SecurityException midway leaves deviceApps holding only the packages added before
            // it.
            LogUtil.warn(TAG, "security exception while getting apps");
        }
    }

    /**
     * Knox-path counterpart of reloadDeviceApps: the same PackageManager listing, but stored in
     * containerApps.
     */
    private synchronized void reloadKnoxDeviceApps() {
        LogUtil.info(TAG,
                "reloadKnox2DeviceApps-getInstalledPackages: thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        LogUtil.info(TAG,
                "reloadKnox2DeviceApps-result: size=" + packages.size() + ", thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        containerApps.clear();

        for (PackageInfo packageInfo : packages) {
            containerApps.put(packageInfo.packageName, packageInfo);
        }
    }

    public static void uninstallApp(Context context, String packageName) {
        // ACTION_DELETE on a package: URI opens the system uninstall confirmation. The call
        // returns at once and reports no outcome.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(uninstallIntent);
    }

    /**
     * Example: packageName com.example.app with versionCode 42 gives com.example.app_42.apk.
     */
    public static String apkFileName(MobileApp mobileApp) {
        return mobileApp.packageName + "_" + mobileApp.versionCode + ".apk";
    }

    // 0 = not installed, 1 = installed, 2 = installed but older than the offered version
    private int computeStatus(MobileApp mobileApp) {
        // Reads only the cache, so the app's entry must have been reloaded before this runs.
        PackageInfo packageInfo = findPackageInfo(mobileApp);
        int status = 0;
        if (packageInfo != null) {
            status = 1;
            // Only type 1 apps can reach status 2, and an installed versionCode of -1 keeps status
            // 1. Example: offered versionCode 12 against installed 10 gives 2; offered 10 against
            // installed 12 gives 1.
            if (mobileApp.type == 1 &&
                    packageInfo.versionCode != -1 && mobileApp.versionCode > packageInfo.versionCode) {
                status = 2;
            }
        }
        return status;
    }

    private PackageInfo findPackageInfo(MobileApp mobileApp) {
        // Knox active with installTarget 0 reads containerApps. Every other case, including any
        // installTarget when Knox is off, reads deviceApps.
        if ((KnoxApiLevel.isApiLevelAtLeast11()) && KnoxContainerRemover.isContainerActive() && mobileApp.installTarget == 0) {
            return containerApps.get(mobileApp.packageName);
        } else {
            return deviceApps.get(mobileApp.packageName);
        }
    }

    /**
     * Returns the status column of the first mobileapp row whose package_name matches. It returns
     * 0 when no row matches or the query returns null, and the cursor is closed either way.
     */
    private int readStatusFromDb(MobileApp appToFind) {
        int status = 0;
        DBAdapter dbAdapter = DBAdapter.getInstance();
        String[] selectionArgs = new String[] { appToFind.packageName };
        Cursor cursor = dbAdapter.queryTable("mobileapp", null, "package_name=?", selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            MobileApp mobileApp = ParserUtils.cursorToApp(cursor);
            status = mobileApp.status;
        }
        if (cursor != null) {
            cursor.close();
        }
        return status;
    }

    /**
     * Lazy singleton: the context passed on the first call is kept, and context arguments on later
     * calls are ignored.
     */
    public static AppsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppsManager(context);
        }
        return instance;
    }

    public static Intent getLaunchIntent(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity;
        // launchApp relies on that to choose its error dialog.
        final PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(packageName);
    }

    public static void installApk(final Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogUtil.info(TAG, "apk path: " + apkPath);
        // The installer reads the APK through a content URI, so it needs this read grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The authority must match the FileProvider declared for this app. A file outside the
            // provider's configured paths throws IllegalArgumentException, which shows the error
            // dialog and skips the install.
            Uri apkUri = FileProvider.getUriForFile(context, "com.telravio.mdm.samsung.provider",
                    new File(apkPath));
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, e.getMessage());
            AlertDialog errorDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.installation_error)
                    .setMessage(R.string.appdetails_alert_download_msg)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> cancelDialog(dialog, which))
                    .create();
            errorDialog.show();
            return;
        }

        context.startActivity(intent);
    }

    /**
     * True only when the web app is pinned, derived credentials are enabled and certificates for
     * authentication are present.
     */
    private static boolean shouldClearCert(WebApp webApp) {
        boolean isCertClearingRequired;
        final DerivedCredentialManager dcManager = DerivedCredentialManager.getInstance();
        boolean isCertificateReq = dcManager.isEnabled();
        isCertClearingRequired = (webApp.pinned && (isCertificateReq && dcManager.hasCertsForAuth()));
        LogUtil.info(TAG, "Clear Cert selection::" + isCertClearingRequired);
        return isCertClearingRequired;
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The dialog arguments are not read; the yes button only starts container creation.
     */
    private static void openContainerSettings(Context context, DialogInterface dialog, int buttonId) {
        new KlmsActivator().userCreateContainer(context);
    }

    private static void cancelPlayStoreDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public static void openBrowser(Activity activity, String url, WebApp webApp, HashMap<String, String> cookie) {
        Intent myIntent = new Intent(activity, BrowserActivity.class);
        myIntent.putExtra("appName", webApp.description);
        myIntent.putExtra("appRowKey", webApp.rowKey);
        myIntent.putExtra("desktopView", webApp.launchable);
        myIntent.putExtra("cookie_string", cookie);
        // certClearingReq is added only when true, so otherwise the extra is absent.
        if (shouldClearCert(webApp)) {
            myIntent.putExtra("certClearingReq", true);
        }
        myIntent.putExtra("appUrl", url);
        // setFlags replaces any earlier flags: the browser runs as its own document and is kept
        // out of recent tasks.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivity(myIntent);
    }

    public static void openUrlInComponent(Activity activity, String url, ComponentName component) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // The explicit component sends the URL to that one activity instead of letting the system
        // choose a handler.
        intent.setComponent(component);
        activity.startActivity(intent);
    }

    public static void launchInKioskMode(Context context, MobileApp mobileApp) {
        LogUtil.debug(TAG, "launchAppsInKioskMode called");
        String packageName = mobileApp.packageName;
        // Launching this app's own package is refused, so kiosk mode never starts the MDM app
        // itself.
        if (context.getPackageName().equals(packageName)) {
            LogUtil.info(TAG, "User tried to launch deployed MDM app in kiosk mode");
            return;
        }
        if (mobileApp.installTarget == 0) {
            launchApp(context, packageName);
        } else {
            // Zero means the container is reachable. Any other code is a string resource ID and
            // becomes the dialog message.
            int accessibleCode = KnoxContainerRemover.getContainerAccessibleCode();
            LogUtil.debug(TAG, "container app launch, container accessible code:" + accessibleCode);
            if (0 == accessibleCode) { // container is accessible
                final KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
                // With no agent service available the launch does nothing, and the start result is
                // only logged.
                if (knoxAgentService != null) {
                    try {
                        boolean result = knoxAgentService.startApp(KnoxContainerRemover.containerPackageName(packageName), null);
                        LogUtil.debug(TAG, "container app launch, start app:" + result);
                    } catch (RemoteException e) {
                        LogUtil.warnException(TAG, e);
                    }
                }
            } else {
                // Only the does-not-exist code offers a yes button that starts container creation;
                // every other nonzero code shows a plain OK dialog.
                if (accessibleCode == R.string.appdetails_dialog_container_does_not_exist) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(accessibleCode)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> openContainerSettings(context, dialog, which))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    alertDialog.show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(accessibleCode)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    alertDialog.show();
                }
            }
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent launchIntent = getLaunchIntent(context, packageName);
        // Falls back to an error dialog when the package has no launchable activity.
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.mobileapp_open_failed_title)
                    .setMessage(R.string.mobileapp_open_failed_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            alertDialog.show();
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        String url = "market://details?id=" + packageName;
        Intent i= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Restricting the intent to the Play Store package makes resolveActivity return null when
        // that app is absent, which selects the error dialog instead of any other handler.
        i.setPackage("com.android.vending");
        if (i.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        } else {
            AlertDialog errorDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.installation_error)
                    .setMessage(R.string.no_google_playstore_application)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> cancelPlayStoreDialog(dialog, which))
                    .create();
            errorDialog.show();
        }
    }

    public void refreshAppInfo(MobileApp item) {
        reloadAppInfo(item);
    }

    /**
     * Drops the first entry whose packageName equals this app's own package; each entry needs a
     * non-null packageName.
     */
    public void removeOwnApp(List<MobileApp> mobileApps) {
        MobileApp toRemove = null;
        for (MobileApp mobileApp : mobileApps) {
            if (mobileApp.packageName.equals(context.getPackageName())) {
                toRemove = mobileApp;
                break;
            }
        }
        if (toRemove != null) {
            // List.remove(Object) uses MobileApp.equals, which compares rowKey, so the first
            // element with the same rowKey is the one removed.
            mobileApps.remove(toRemove);
        }
    }

    /**
     * Re-derives one app's status. It reads the app's row, reloads that package into the cache,
     * computes the status and writes it back, then updates the task queue and the badge and
     * notifies listeners. It does nothing when no row matches.
     */
    public void updateAppStatus(String packageName) {
        DBAdapter dbAdapter = DBAdapter.getInstance();
        Cursor cursor = dbAdapter.queryTable("mobileapp", null, "package_name=?",
                new String[]{packageName}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int appType = cursor.getInt(DbUtils.getColumnIndex(cursor, "type"));
            int versionCode = cursor.getInt(DbUtils.getColumnIndex(cursor, "version_code"));
            String versionName = cursor.getString(DbUtils.getColumnIndex(cursor, "version_name"));
            int installTarget = cursor.getInt(DbUtils.getColumnIndex(cursor, "install_target"));
            // Temporary app carrying only the fields that reloadAppInfo and computeStatus read.
            MobileApp app = new MobileApp();
            app.packageName = packageName;
            app.installTarget = installTarget;
            app.type = appType;
            app.versionCode = versionCode;
            app.versionName = versionName;
            // The reload must come before computeStatus, which reads only the cache.
            reloadAppInfo(app);
            int status = computeStatus(app);
            ContentValues values = new ContentValues();
            values.put("status", status);
            dbAdapter.updateTable("mobileapp", values, "package_name=?", new String[]{packageName});
            // Parsed from the same cursor row; the freshly computed status is passed separately to
            // setTaskStatus.
            MobileApp mobileApp = ParserUtils.cursorToApp(cursor);
            TaskQueue.getInstance().setTaskStatus(mobileApp, status);

            updateBadgeNumber();

            // Local broadcast carrying the row key and a true result.
            Intent intent = new Intent("com.telravio.directcontrol.action.ACTION_APP_UPDATED");
            intent.putExtra("row_key", mobileApp.rowKey);
            intent.putExtra("extra_result", true);
            LocalBroadcaster.getInstance(IdentityApplication.getInstance()).sendBroadcast(intent);
            AppsUpdateService.refreshUpdates();
        }

        if (cursor != null)
            cursor.close();
    }

    /**
     * Sets status on each given app from the current cache, without reloading it and without
     * writing to the database.
     */
    public void computeStatuses(List<MobileApp> mobileApps) {
        for (MobileApp mobileApp : mobileApps) {
            int status = computeStatus(mobileApp);
            mobileApp.status = status;
        }
    }

    /**
     * Copies the stored status instead of recomputing it; the status is 0 when the app has no row.
     */
    public void applyStoredStatus(MobileApp mobileApp) {
        int status = readStatusFromDb(mobileApp);
        mobileApp.status = status;
    }

    public void reloadApps() {
        reloadAllApps();
    }

    public void refreshAllStatuses() {
        // Reloads the whole cache once, then recomputes and stores the status for every row from
        // getMobileApps. Unlike updateAppStatus, it sends no broadcast and does not update the
        // badge.
        reloadApps();
        DBAdapter dbAdapter = DBAdapter.getInstance();
        Map<String, MobileApp> appsMap = dbAdapter.getMobileApps(null, null, null, null);
        for (String packageName : appsMap.keySet()) {
            MobileApp mobileApp = appsMap.get(packageName);
            int status = computeStatus(mobileApp);
            ContentValues values = new ContentValues();
            values.put("status", status);
            dbAdapter.updateTable("mobileapp", values, "package_name=?", new String[]{ mobileApp.packageName });
        }
        AppsUpdateService.refreshUpdates();
    }

    public synchronized int countBadgeItems(List<MobileApp> mobileApps) {
        // A null or empty list counts as 0.
        if (mobileApps == null || mobileApps.isEmpty()) {
            LogUtil.debug(TAG, "No mobile apps to claculate the badge  number");
            return 0;
        }
        int count = 0;
        for (final MobileApp mobileApp : mobileApps) {
            // Apps flagged secure never count.
            if (mobileApp.secure) {
                continue;
            }
            final boolean required = mobileApp.required;
            final int status = mobileApp.status;
            final boolean isMarkedForInstallUpdate = (status == 0) || (status == 2);
            final boolean latestVersionInstalled = status == 2;
            // Net effect: any app at status 2 counts, and a required app also counts at status 0.
            // Example: a required app at 0, an optional app at 2 and an optional app at 0 give a
            // count of 2.
            if ((required && (isMarkedForInstallUpdate || latestVersionInstalled)) || (!required && latestVersionInstalled)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Runs the install on TaskExecutor so the caller is not blocked. The agent's result is only
     * logged. A missing agent service, a RemoteException or any other exception all leave the
     * result false.
     */
    public void installAppSilently(final String packageName) {
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                boolean completionCode = false;
                try {
                    AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
                    if (agentService != null) {
                        try {
                            completionCode = agentService.installApplication(packageName, false);
                        } catch (RemoteException e) {
                            LogUtil.debug(TAG, e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, "Unable to install app silently" + e);
                }
                LogUtil.debug(TAG, "installAppSilently result = " + completionCode);
            }
        });
    }

    /**
     * Works only when the app runs as MDM. The count is stored under badge_number, and a null or
     * empty app table leaves the stored value unchanged.
     */
    public void updateBadgeNumber() {
        IdentityApplication.getInstance();
        if (MdmState.isAppAsMdm()) {
            DBAdapter dbAdapter = DBAdapter.getInstance();
            Cursor cursor = dbAdapter.queryTable("mobileapp", null, null, null, "name");
            List<MobileApp> mobileApps = ParserUtils.cursorToAppList(cursor);
            if (mobileApps != null && !mobileApps.isEmpty()) {
                int badgeNumber = countBadgeItems(mobileApps);
                if (badgeNumber > -1) {
                    PrefUtils.setInt("badge_number", badgeNumber);
                }
            }
        }
    }
}
