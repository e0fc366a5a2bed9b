/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.application.ApplicationPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Context;
import java.util.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.io.File;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

public class ApplicationPolicy {
    private final Map<String, Object> state = new HashMap<>();
    @SuppressWarnings("unchecked") private List<String> list(String key) { return (List<String>) state.computeIfAbsent(key, x -> new ArrayList<String>()); }
    private final Map<String, List<ComponentName>> homeShortcuts = new HashMap<>();
    private final Set<String> batteryOptimizationWhiteList = new LinkedHashSet<>();
    private final Set<String> disabledApps = new HashSet<>();
    private final Set<String> uninstallBlocked = new HashSet<>();
    private final Map<ComponentName, Boolean> componentStates = new HashMap<>();
    private final Map<String, AppInfoLastUsage> usage = new HashMap<>();
    private boolean newAdminInstallationPrevented;
    /** Packages installed through this policy, and packages of the device uninstalled through it. */
    private final Map<String, PackageInfo> installed = new HashMap<>();
    private final Set<String> uninstalled = new HashSet<>();

    private static PackageManager pm() {
        Context context = EnterpriseDeviceManager.getContext();
        return context != null ? context.getPackageManager() : null;
    }

    private PackageInfo info(String packageName) {
        PackageManager pm = pm();
        if (uninstalled.contains(packageName) || installed.containsKey(packageName)) {
            return installed.get(packageName);
        }
        if (pm == null || packageName == null) {
            return null;
        }
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static List<AppControlInfo> controlInfo(List<String> entries) {
        List<AppControlInfo> result = new ArrayList<>();
        if (!entries.isEmpty()) {
            AppControlInfo info = new AppControlInfo();
            Context context = EnterpriseDeviceManager.getContext();
            info.adminPackageName = context != null ? context.getPackageName() : null;
            info.entries = new ArrayList<>(entries);
            result.add(info);
        }
        return result;
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() { return controlInfo(list("apppackagenameblacklist")); }
    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() { return controlInfo(list("apppackagenamewhitelist")); }
    public List<AppControlInfo> getAppSignaturesAllBlackLists() { return controlInfo(list("appsignatureblacklist")); }
    public List<AppControlInfo> getAppSignaturesAllWhiteLists() { return controlInfo(list("appsignaturewhitelist")); }

    public boolean addHomeShortcut(String packageName, String homePackage) {
        PackageManager pm = pm();
        Intent launch = pm != null ? pm.getLaunchIntentForPackage(packageName) : null;
        if (launch == null || launch.getComponent() == null) {
            return false;
        }
        List<ComponentName> l = homeShortcuts.computeIfAbsent(String.valueOf(homePackage), k -> new ArrayList<>());
        if (!l.contains(launch.getComponent())) l.add(launch.getComponent());
        return true;
    }

    public boolean deleteHomeShortcut(String packageName, String homePackage) {
        List<ComponentName> l = homeShortcuts.get(String.valueOf(homePackage));
        return l != null && l.removeIf(c -> c.getPackageName().equals(packageName));
    }

    public List<ComponentName> getHomeShortcuts(String homePackage, boolean includeHotSeat) {
        List<ComponentName> l = homeShortcuts.get(String.valueOf(homePackage));
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** Adds the app to the white list of the given kind; 0 on success, -1 without a package name. */
    public int addPackageToWhiteList(int type, AppIdentity app) {
        if (app == null || app.getPackageName() == null) return -1;
        List<String> l = list("whitelist:" + type);
        if (!l.contains(app.getPackageName())) l.add(app.getPackageName());
        return 0;
    }

    public int addPackageToBatteryOptimizationWhiteList(AppIdentity app) { return batteryOptimizationWhiteList.add(app.getPackageName()) ? 0 : -1; }
    public int removePackageFromBatteryOptimizationWhiteList(AppIdentity app) { return batteryOptimizationWhiteList.remove(app.getPackageName()) ? 0 : -1; }

    /** Usage kept per package: a launch through startApp counts. */
    public AppInfoLastUsage[] getAllAppLastUsage() { return usage.values().toArray(new AppInfoLastUsage[0]); }
    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() { return usage.values().toArray(new AppInfoLastUsage[0]); }

    public String getApplicationName(String packageName) {
        PackageManager pm = pm();
        PackageInfo info = info(packageName);
        return info == null || info.applicationInfo == null ? null : String.valueOf(pm.getApplicationLabel(info.applicationInfo));
    }
    public String getApplicationVersion(String packageName) { PackageInfo info = info(packageName); return info == null ? null : info.versionName; }
    public int getApplicationVersionCode(String packageName) { PackageInfo info = info(packageName); return info == null ? -1 : info.versionCode; }
    public boolean isApplicationInstalled(String packageName) { return info(packageName) != null; }
    public String[] getInstalledApplicationsIDList() {
        PackageManager pm = pm();
        List<String> ids = new ArrayList<>();
        if (pm != null) {
            for (PackageInfo info : pm.getInstalledPackages(0)) if (!uninstalled.contains(info.packageName)) ids.add(info.packageName);
        }
        for (String id : installed.keySet()) if (!ids.contains(id)) ids.add(id);
        return ids.toArray(new String[0]);
    }
    private long apkSize(String packageName) {
        PackageInfo info = info(packageName);
        return info == null || info.applicationInfo == null || info.applicationInfo.sourceDir == null ? 0 : new File(info.applicationInfo.sourceDir).length();
    }
    private static long dirSize(File dir) {
        long size = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) for (File f : files) size += f.isDirectory() ? dirSize(f) : f.length();
        return size;
    }
    public long getApplicationCodeSize(String packageName) { return apkSize(packageName); }
    public long getApplicationDataSize(String packageName) {
        PackageInfo info = info(packageName);
        return info == null || info.applicationInfo == null || info.applicationInfo.dataDir == null ? 0 : dirSize(new File(info.applicationInfo.dataDir));
    }
    public long getApplicationCacheSize(String packageName) {
        PackageInfo info = info(packageName);
        return info == null || info.applicationInfo == null || info.applicationInfo.dataDir == null ? 0 : dirSize(new File(info.applicationInfo.dataDir, "cache"));
    }
    public long getApplicationTotalSize(String packageName) { return getApplicationCodeSize(packageName) + getApplicationDataSize(packageName); }
    public long getApplicationCpuUsage(String packageName) { return 0; }

    public boolean getApplicationStateEnabled(String packageName) { return info(packageName) != null && !disabledApps.contains(packageName); }
    public boolean setDisableApplication(String packageName) { if (info(packageName) == null) return false; disabledApps.add(packageName); return true; }
    public boolean setEnableApplication(String packageName) { if (info(packageName) == null) return false; disabledApps.remove(packageName); return true; }
    public String[] setApplicationStateList(String[] packages, boolean enable) {
        List<String> done = new ArrayList<>();
        for (String p : packages) if (enable ? setEnableApplication(p) : setDisableApplication(p)) done.add(p);
        return done.toArray(new String[0]);
    }
    public boolean getApplicationComponentState(ComponentName component) { return componentStates.getOrDefault(component, true); }
    public boolean setApplicationComponentState(ComponentName component, boolean enable) { componentStates.put(component, enable); return true; }
    public void setApplicationUninstallationDisabled(String packageName) { uninstallBlocked.add(packageName); }
    public void setApplicationUninstallationEnabled(String packageName) { uninstallBlocked.remove(packageName); }
    public boolean getApplicationUninstallationEnabled(String packageName) { return !uninstallBlocked.contains(packageName); }
    public boolean preventNewAdminInstallation(boolean prevent) { newAdminInstallationPrevented = prevent; return true; }
    public boolean isNewAdminInstallationEnabled(boolean showMsg) { return !newAdminInstallationPrevented; }

    /** Installs the package file at the path: the file of a package that the device holds, or a package archive. */
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        PackageManager pm = pm();
        PackageInfo info = null;
        if (pm != null && apkPath != null) {
            for (PackageInfo held : pm.getInstalledPackages(0)) if (held.applicationInfo != null && apkPath.equals(held.applicationInfo.sourceDir)) info = held;
            if (info == null && new File(apkPath).isFile()) info = pm.getPackageArchiveInfo(apkPath, 0);
        }
        return install(info);
    }
    /** Installs a package that the device holds. */
    public boolean installApplication(String packageName) {
        PackageManager pm = pm();
        try {
            return install(pm == null || packageName == null ? null : pm.getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /** The package is listed as installed from then on. */
    private boolean install(PackageInfo info) {
        if (info == null) return false;
        uninstalled.remove(info.packageName);
        installed.put(info.packageName, info);
        return true;
    }
    public boolean updateApplication(String apkPath) { return false; }
    public boolean uninstallApplication(String packageName, boolean keepData) {
        if (info(packageName) == null) return false;
        installed.remove(packageName);
        uninstalled.add(packageName);
        return true;
    }

    public boolean startApp(String packageName, String className) {
        if (info(packageName) == null || disabledApps.contains(packageName)) return false;
        AppInfoLastUsage u = usage.computeIfAbsent(packageName, k -> { AppInfoLastUsage n = new AppInfoLastUsage(); n.packageName = k; return n; });
        u.lastLaunchTime = System.currentTimeMillis();
        u.lastAppUsage = u.lastLaunchTime;
        u.launchCountPerMonth++;
        return true;
    }
    public boolean stopApp(String packageName) { return info(packageName) != null; }
    public boolean wipeApplicationData(String packageName) {
        PackageInfo info = info(packageName);
        return info != null && info.applicationInfo != null && info.applicationInfo.dataDir != null && wipe(new File(info.applicationInfo.dataDir));
    }
    private static boolean wipe(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) { if (f.isDirectory()) wipe(f); f.delete(); }
        return true;
    }
    public boolean addAppPackageNameToBlackList(String a0) {  java.util.List<String> l = list("apppackagenameblacklist"); if (!l.contains(a0)) l.add(a0);  return true; }
    public boolean addAppPackageNameToWhiteList(String a0) {  java.util.List<String> l = list("apppackagenamewhitelist"); if (!l.contains(a0)) l.add(a0);  return true; }
    public boolean addAppPermissionToBlackList(String a0) {  java.util.List<String> l = list("apppermissionblacklist"); if (!l.contains(a0)) l.add(a0);  return true; }
    public boolean addAppSignatureToBlackList(String a0) {  java.util.List<String> l = list("appsignatureblacklist"); if (!l.contains(a0)) l.add(a0);  return true; }
    public boolean addAppSignatureToWhiteList(String a0) {  java.util.List<String> l = list("appsignaturewhitelist"); if (!l.contains(a0)) l.add(a0);  return true; }
    public boolean addPackagesToClearCacheBlackList(List<String> a0) {  java.util.List<String> l = list("packageclearcacheblacklist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToClearCacheWhiteList(List<String> a0) {  java.util.List<String> l = list("packageclearcachewhitelist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToClearDataBlackList(List<String> a0) {  java.util.List<String> l = list("packagecleardatablacklist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToClearDataWhiteList(List<String> a0) {  java.util.List<String> l = list("packagecleardatawhitelist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToForceStopBlackList(List<String> a0) {  java.util.List<String> l = list("packageforcestopblacklist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToForceStopWhiteList(List<String> a0) {  java.util.List<String> l = list("packageforcestopwhitelist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToNotificationBlackList(List<String> a0) {  java.util.List<String> l = list("packagenotificationblacklist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToNotificationWhiteList(List<String> a0) {  java.util.List<String> l = list("packagenotificationwhitelist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToWidgetBlackList(List<String> a0) {  java.util.List<String> l = list("packagewidgetblacklist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addPackagesToWidgetWhiteList(List<String> a0) {  java.util.List<String> l = list("packagewidgetwhitelist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public String[] getAppPermissionsBlackList() { return list("apppermissionblacklist").toArray(new String[0]); }
    public int getApplicationUninstallationMode() { return (Integer) state.getOrDefault("applicationuninstallationmode", 0); }
    public List<String> getPackagesFromClearCacheBlackList() { return new java.util.ArrayList<>(list("packageclearcacheblacklist")); }
    public List<String> getPackagesFromClearCacheWhiteList() { return new java.util.ArrayList<>(list("packageclearcachewhitelist")); }
    public List<String> getPackagesFromClearDataBlackList() { return new java.util.ArrayList<>(list("packagecleardatablacklist")); }
    public List<String> getPackagesFromClearDataWhiteList() { return new java.util.ArrayList<>(list("packagecleardatawhitelist")); }
    public boolean removeAppPackageNameFromBlackList(String a0) { list("apppackagenameblacklist").remove(a0); return true; }
    public boolean removeAppPackageNameFromWhiteList(String a0) { list("apppackagenamewhitelist").remove(a0); return true; }
    public boolean removeAppPermissionFromBlackList(String a0) { list("apppermissionblacklist").remove(a0); return true; }
    public boolean removeAppSignatureFromBlackList(String a0) { list("appsignatureblacklist").remove(a0); return true; }
    public boolean removeAppSignatureFromWhiteList(String a0) { list("appsignaturewhitelist").remove(a0); return true; }
    public boolean removePackagesFromClearCacheBlackList(List<String> a0) { list("packageclearcacheblacklist").removeAll(a0); return true; }
    public boolean removePackagesFromClearCacheWhiteList(List<String> a0) { list("packageclearcachewhitelist").removeAll(a0); return true; }
    public boolean removePackagesFromClearDataBlackList(List<String> a0) { list("packagecleardatablacklist").removeAll(a0); return true; }
    public boolean removePackagesFromClearDataWhiteList(List<String> a0) { list("packagecleardatawhitelist").removeAll(a0); return true; }
    public boolean removePackagesFromForceStopBlackList(List<String> a0) { list("packageforcestopblacklist").removeAll(a0); return true; }
    public boolean removePackagesFromForceStopWhiteList(List<String> a0) { list("packageforcestopwhitelist").removeAll(a0); return true; }
    public boolean removePackagesFromNotificationBlackList(List<String> a0) { list("packagenotificationblacklist").removeAll(a0); return true; }
    public boolean removePackagesFromNotificationWhiteList(List<String> a0) { list("packagenotificationwhitelist").removeAll(a0); return true; }
    public boolean removePackagesFromWidgetBlackList(List<String> a0) { list("packagewidgetblacklist").removeAll(a0); return true; }
    public boolean removePackagesFromWidgetWhiteList(List<String> a0) { list("packagewidgetwhitelist").removeAll(a0); return true; }
    public void setApplicationInstallationMode(int a0) { state.put("applicationinstallationmode", a0); }
    public boolean setApplicationNotificationMode(int a0) { state.put("applicationnotificationmode", a0); return true; }
    public boolean setApplicationUninstallationMode(int a0) { state.put("applicationuninstallationmode", a0); return true; }
}
