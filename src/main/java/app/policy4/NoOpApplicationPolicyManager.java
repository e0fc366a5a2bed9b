/*
 * Implements ApplicationPolicyManager as one shared instance that changes nothing on the device:
 * each boolean method returns false and the two array methods return null. uninstallApplication is
 * not overridden, so it takes the interface default, which is also false. PolicyManagerProvider
 * hands this instance out on devices that are not SAFE devices. Callers therefore get a manager
 * whose every change fails and every check is unmet, instead of a null manager.
 */
package app.policy4;

import android.content.Context;

import java.util.List;

public final class NoOpApplicationPolicyManager implements ApplicationPolicyManager {
    private static NoOpApplicationPolicyManager instance;

    /**
     * Creates the single instance lazily on the first call and returns it on every later call. The
     * private constructor keeps other classes from making more.
     */
    public static NoOpApplicationPolicyManager getInstance() {
        if (instance == null) {
            instance = new NoOpApplicationPolicyManager();
        }
        return instance;
    }

    private NoOpApplicationPolicyManager() {
    }

    @Override
    public boolean isAdminActive(Context context) {
        // Every method below gives a fixed answer and touches no device state, starting with
        // reporting the admin as inactive.
        return false;
    }

    @Override
    public boolean clearPackagesFromPermissionWhiteList() {
        return false;
    }

    @Override
    public boolean clearPackagesFromPermissionBlackList() {
        return false;
    }

    @Override
    public boolean addAppPackageNameToBlackList(String pkgName) {
        return false;
    }

    @Override
    public boolean isPolicyCodeSet(int policyCode) {
        return false;
    }

    @Override
    public boolean setApplicationUninstallationEnabled(String packageName) {
        return false;
    }

    /**
     * The enable flag is ignored, and null comes back for both enable and disable requests.
     */
    @Override
    public String[] setApplicationStateList(String[] packages, boolean enable) {
        return null;
    }

    @Override
    public boolean removeAppPackageNameFromBatteryOptimizationWhiteList(String pkgName) {
        // This reports failure, while AppBatteryOptPolicyHandler.clearSubvalues ignores the result
        // and deletes the stored rows anyway, so undoing key 826 with this manager only clears the
        // database.
        return false;
    }

    @Override
    public boolean addPackagesToPermissionBlackList(String permission, List<String> packages) {
        return false;
    }

    @Override
    public boolean removeAppSignatureFromWhiteList(String signature) {
        return false;
    }

    @Override
    public boolean removeAppPermissionFromBlackList(String permission) {
        return false;
    }

    @Override
    public boolean setApplicationUninstallationMode(int mode) {
        return false;
    }

    /**
     * Parameter names differ from the interface declaration. Java matches overrides by parameter
     * types, so only the types must stay aligned.
     */
    @Override
    public boolean isSubvalueEnabled(String pkgName) {
        return false;
    }

    @Override
    public boolean isSameVersion(String pkgName, String versionCode) {
        return false;
    }

    @Override
    public boolean setEnabledFlag(String appName, boolean isEnable) {
        return false;
    }

    @Override
    public boolean isSignatureAllowed(String pkgName, String signature) {
        return false;
    }

    @Override
    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return false;
    }

    @Override
    public String[] getAppPermissionsBlackList() {
        return null;
    }

    @Override
    public boolean removeAppPackageNameFromBlackList(String pkgName) {
        return false;
    }

    @Override
    public boolean setAsManagedApp(String pkg) {
        return false;
    }

    @Override
    public boolean addAppPermissionToBlackList(String permission) {
        return false;
    }

    @Override
    public boolean removeAppSignatureFromBlackList(String signature) {
        return false;
    }

    @Override
    public boolean setApplicationUninstallationDisabled(String pkgName) {
        return false;
    }

    @Override
    public boolean setEnableApplication(String pkgName) {
        return false;
    }

    @Override
    public boolean addAppPackageNameToWhiteList(String pkgName) {
        return false;
    }

    @Override
    public boolean setDisableApplication(String pkgName) {
        return false;
    }

    @Override
    public boolean addAppSignatureToWhiteList(String signature) {
        return false;
    }

    @Override
    public boolean isPairMatched(String key, String value) {
        return false;
    }

    @Override
    public boolean addPackagesToPermissionWhiteList(String permission, List<String> packages) {
        return false;
    }

    @Override
    public boolean setApplicationNotificationMode(int state) {
        return false;
    }

    @Override
    public boolean isPolicyData(String value) {
        return false;
    }

    /**
     * isAppListValid and isAppListInvalid both answer false for the same list, so with this
     * manager a caller cannot treat one as the negation of the other.
     */
    @Override
    public boolean isAppListValid(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isAppListInvalid(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isAppListSupported(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isAppListAllowed(List<String> policyStringList) {
        return false;
    }

    /**
     * isAppListInstalled and isAppListUninstalled likewise both answer false.
     */
    @Override
    public boolean isAppListInstalled(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isAppListRestricted(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isAppListRunning(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isAppListUninstalled(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isAppListUntracked(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isListBlocked(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean addPackagesToWidgetWhiteList(List<String> packages) {
        return false;
    }

    @Override
    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        return false;
    }

    @Override
    public boolean addPackagesToNotificationWhiteList(List<String> packages) {
        return false;
    }

    @Override
    public boolean addPackagesToForceStopWhiteList(List<String> packages) {
        return false;
    }

    @Override
    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        return false;
    }

    @Override
    public boolean removePackagesFromWidgetWhiteList(List<String> packages) {
        return false;
    }

    @Override
    public boolean setApplicationInstallationMode(int installationMode) {
        return false;
    }

    @Override
    public boolean removePackagesFromNotificationWhiteList(List<String> packages) {
        return false;
    }

    @Override
    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        return false;
    }

    @Override
    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        return false;
    }

    @Override
    public boolean removePackagesFromForceStopWhiteList(List<String> packages) {
        return false;
    }

    @Override
    public boolean addPackagesToWidgetBlackList(List<String> packages) {
        return false;
    }

    @Override
    public boolean removePackagesFromWidgetBlackList(List<String> packages) {
        return false;
    }

    /**
     * With this answer AppBatteryOptPolicyHandler records status 0 for every installed package it
     * applies. policyResult therefore ends false whenever at least one listed package is
     * installed.
     */
    @Override
    public boolean addAppPackageToBatteryOptimizationWhiteList(String pkgName) {
        return false;
    }

    @Override
    public boolean addHomeShortcut(String pkgName, String activityName) {
        return false;
    }

    @Override
    public boolean deleteHomeShortcut(String pkgName, String activityName) {
        return false;
    }

    /**
     * Every shortcut looks absent here, while addHomeShortcut and deleteHomeShortcut both report
     * failure.
     */
    @Override
    public boolean isHomeShortcutExist(String pkgName, String activityName) {
        return false;
    }

    @Override
    public boolean addAppSignatureToBlackList(String signature) {
        return false;
    }
}
