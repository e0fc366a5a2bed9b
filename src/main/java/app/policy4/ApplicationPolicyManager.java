/*
 * Declares the device-side operations that the policy handlers call: package, signature and
 * permission allow and block lists, force-stop, notification and widget lists, install and
 * uninstall modes, enabling and disabling apps, home shortcuts and the battery-optimization
 * whitelist. The abstract methods report success as a boolean, except setApplicationStateList and
 * getAppPermissionsBlackList, which return arrays. The default methods, the is... checks and
 * uninstallApplication, answer false unless an implementation overrides them.
 */
package app.policy4;

import android.content.Context;

import java.util.List;

/**
 * Device-side policy checks. PolicyManagerProvider returns ApplicationPolicyManagerImpl on SAFE
 * devices and NoOpApplicationPolicyManager otherwise. Callers must handle a null result from
 * setApplicationStateList and getAppPermissionsBlackList, because the no-op implementation returns null for both.
 */
public interface ApplicationPolicyManager {
    public boolean isAdminActive(Context context);

    public boolean clearPackagesFromPermissionWhiteList();

    public boolean clearPackagesFromPermissionBlackList();

    public boolean addAppPackageNameToBlackList(String pkgName);
    /**
     * A false default means that an implementation which does not override a check reports it as
     * not met. NoOpApplicationPolicyManager overrides every default except uninstallApplication,
     * and it also returns false.
     */
    default boolean isPolicyCodeSet(int policyCode) {
        return false;
    }

    public boolean setApplicationUninstallationEnabled(String packageName);

    /**
     * One enable flag applies to every package in the array.
     */
    public String[] setApplicationStateList(String[] packages, boolean enable);

    /**
     * AppBatteryOptPolicyHandler.clearSubvalues calls this for each listed package and ignores the
     * result.
     */
    public boolean removeAppPackageNameFromBatteryOptimizationWhiteList(String pkgName);

    public boolean addPackagesToPermissionBlackList(String permission, List<String> packages);

    public boolean removeAppSignatureFromWhiteList(String signature);

    public boolean removeAppPermissionFromBlackList(String permission);

    public boolean setApplicationUninstallationMode(int mode);

    default boolean isSubvalueEnabled(String policyValue) {
        return false;
    }
    default boolean isSameVersion(String identifier, String policyValue) {
        return false;
    }

    public boolean setEnabledFlag(String identifier, boolean enabled);

    default boolean isSignatureAllowed(String pkgName, String policyValue) {
        return false;
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName);

    public String[] getAppPermissionsBlackList();

    public boolean removeAppPackageNameFromBlackList(String pkgName);

    public boolean setAsManagedApp(String pkg);

    public boolean addAppPermissionToBlackList(String permission);

    public boolean removeAppSignatureFromBlackList(String signature);

    public boolean setApplicationUninstallationDisabled(String pkgName);

    public boolean setEnableApplication(String pkgName);

    public boolean addAppPackageNameToWhiteList(String pkgName);

    public boolean setDisableApplication(String pkgName);

    public boolean addAppSignatureToWhiteList(String signature);
    default boolean isPairMatched(String key, String value) {
        return false;
    }

    public boolean addPackagesToPermissionWhiteList(String permission, List<String> packages);

    public boolean setApplicationNotificationMode(int state);
    default boolean isPolicyData(String list) {
        return false;
    }
    /**
     * Each list check takes the whole list and returns one answer for it, so the result does not
     * show which entry decided it.
     */
    default boolean isAppListValid(List<String> list) {
        return false;
    }
    default boolean isAppListInvalid(List<String> list) {
        return false;
    }
    default boolean isAppListSupported(List<String> list) {
        return false;
    }
    default boolean isAppListAllowed(List<String> list) {
        return false;
    }
    default boolean isAppListInstalled(List<String> list) {
        return false;
    }
    default boolean isAppListRestricted(List<String> list) {
        return false;
    }
    default boolean isAppListRunning(List<String> list) {
        return false;
    }
    default boolean isAppListUninstalled(List<String> list) {
        return false;
    }
    default boolean isAppListUntracked(List<String> list) {
        return false;
    }
    default boolean isListBlocked(List<String> list) {
        return false;
    }

    public boolean addPackagesToWidgetWhiteList(List<String> packages);

    /**
     * Declared without public, but interface methods are implicitly public and abstract, so
     * implementations must still provide it as a public method.
     */
    boolean removePackagesFromForceStopBlackList(List<String> packages);

    // Members of the agent-backed manager (ApplicationPolicyManagerImpl).
    public boolean addPackagesToNotificationWhiteList(List<String> packages);
    public boolean addPackagesToForceStopWhiteList(List<String> packages);
    public boolean addPackagesToForceStopBlackList(List<String> packages);
    public boolean removePackagesFromWidgetWhiteList(List<String> packages);
    public boolean setApplicationInstallationMode(int installationMode);
    public boolean removePackagesFromNotificationWhiteList(List<String> packages);
    public boolean removePackagesFromNotificationBlackList(List<String> packages);
    public boolean addPackagesToNotificationBlackList(List<String> packages);
    public boolean removePackagesFromForceStopWhiteList(List<String> packages);
    public boolean addPackagesToWidgetBlackList(List<String> packages);
    public boolean removePackagesFromWidgetBlackList(List<String> packages);
    /**
     * AppBatteryOptPolicyHandler stores this result as subvalue status 1 or 0 and ANDs it into
     * policyResult when it applies the whole list.
     */
    public boolean addAppPackageToBatteryOptimizationWhiteList(String pkgName);
    public boolean addHomeShortcut(String pkgName, String activityName);
    public boolean deleteHomeShortcut(String pkgName, String activityName);
    public boolean isHomeShortcutExist(String pkgName, String activityName);
    public boolean addAppSignatureToBlackList(String signature);

    /** Uninstalls a package through the agent; false where there is none (AgentToElmController). */
    default boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return false;
    }
}
