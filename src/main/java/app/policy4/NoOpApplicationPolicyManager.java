package app.policy4;

import android.content.Context;

import java.util.List;

public final class NoOpApplicationPolicyManager implements ApplicationPolicyManager {
    private static NoOpApplicationPolicyManager instance;

    public static NoOpApplicationPolicyManager getInstance() {
        if (instance == null) {
            instance = new NoOpApplicationPolicyManager();
        }
        return instance;
    }

    /**
     * Private so the only instance is the one from getInstance.
     */
    private NoOpApplicationPolicyManager() {
    }

    @Override
    public boolean isAdminActive(Context context) {
        return false;
    }

    @Override
    public boolean isManagedDevice() {
        return false;
    }

    @Override
    public boolean isRestrictionEnabled() {
        return false;
    }

    @Override
    public boolean isPolicyApplied(String policyCode) {
        return false;
    }

    @Override
    public boolean isPolicyCodeSet(int policyCode) {
        return false;
    }

    @Override
    public boolean isAppInstalled(String pkgName) {
        return false;
    }

    /**
     * Returns null rather than an empty array, so callers must null-check.
     */
    @Override
    public String[] filterPackages(String[] pkgNames, boolean includeDisabled) {
        return null;
    }

    @Override
    public boolean removeSubvalue(String pkgNames) {
        return false;
    }

    @Override
    public boolean isValueInList(String pkgName, List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isNameAllowed(String pkgName) {
        return false;
    }

    @Override
    public boolean isAppBlocked(String pkgName) {
        return false;
    }

    @Override
    public boolean isCodeAllowed(int policyCode) {
        return false;
    }

    @Override
    public boolean isSubvalueEnabled(String pkgName) {
        return false;
    }

    @Override
    public boolean isSameVersion(String pkgName, String versionCode) {
        return false;
    }

    /**
     * False here reports that no package state was changed.
     */
    @Override
    public boolean setEnabledFlag(String appName, boolean isEnable) {
        return false;
    }

    @Override
    public boolean isSignatureAllowed(String pkgName, String signature) {
        return false;
    }

    @Override
    public boolean isAppEnabled(String pkgName) {
        return false;
    }

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public String[] getPolicyNames() {
        return null;
    }

    @Override
    public boolean isPackageRunning(String pkgName) {
        return false;
    }

    @Override
    public boolean isServiceAllowed(String pkgName) {
        return false;
    }

    @Override
    public boolean isPackageForceStoppable(String pkgName) {
        return false;
    }

    @Override
    public boolean isPackageHidden(String pkgName) {
        return false;
    }

    @Override
    public boolean isNotificationAllowed(String pkgName) {
        return false;
    }

    @Override
    public boolean isWidgetAllowed(String pkgName) {
        return false;
    }

    @Override
    public boolean isPackageUninstallable(String pkgName) {
        return false;
    }

    @Override
    public boolean isShortcutAllowed(String pkgName) {
        return false;
    }

    @Override
    public boolean isPermissionAllowed(String pkgName) {
        return false;
    }

    @Override
    public boolean isPairMatched(String key, String value) {
        return false;
    }

    @Override
    public boolean isInListFor(String pkgName, List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isStateAllowed(int pkgName) {
        return false;
    }

    @Override
    public boolean isPolicyData(String value) {
        return false;
    }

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
    public boolean isListPermitted(List<String> policyStringList) {
        return false;
    }

    /**
     * False for every list, including an empty one.
     */
    @Override
    public boolean isAllAllowed(List<String> policyStringList) {
        return false;
    }

    @Override
    public boolean isListAllowed(List<String> packages) {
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
    public boolean isAllSetAllowed(List<String> packages) {
        return false;
    }

    @Override
    public boolean isListSupported(List<String> packages) {
        return false;
    }

    @Override
    public boolean isAnyInList(List<String> packages) {
        return false;
    }

    @Override
    public boolean isAnyBlocked(List<String> packages) {
        return false;
    }

    @Override
    public boolean isListBlockedAll(List<String> packages) {
        return false;
    }

    @Override
    public boolean isSetEnabled(List<String> packages) {
        return false;
    }

    @Override
    public boolean addSubvalue(String pkgName) {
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

    @Override
    public boolean isHomeShortcutExist(String pkgName, String activityName) {
        return false;
    }

    @Override
    public boolean isSignatureAllowed(String pkg) {
        return false;
    }
}
