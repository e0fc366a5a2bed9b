package app.policy4;

import android.content.Context;

import java.util.List;

/**
 * Device-side policy checks. PolicyManagerProvider returns ApplicationPolicyManagerImpl on SAFE
 * devices and NoOpApplicationPolicyManager otherwise. Callers must handle a null result from
 * filterPackages and getPolicyNames, because the no-op implementation returns null for both.
 */
public interface ApplicationPolicyManager {
    public boolean isAdminActive(Context context);

    public boolean isManagedDevice();

    public boolean isRestrictionEnabled();

    public boolean isPolicyApplied(String policyCode);
    default boolean isPolicyCodeSet(int policyCode) {
        return false;
    }

    public boolean isAppInstalled(String identifier);

    public String[] filterPackages(String[] packageNames, boolean returnDisabled);

    /**
     * AppBatteryOptPolicyHandler calls this for each listed package when undoing key 826.
     */
    public boolean removeSubvalue(String policyValue);

    public boolean isValueInList(String identifier, List<String> policyStringList);

    public boolean isNameAllowed(String identifier);

    public boolean isAppBlocked(String identifier);

    public boolean isCodeAllowed(int policyCode);

    /**
     * AppBatteryOptPolicyHandler reads this as the on/off state of a package under key 826.
     */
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

    public boolean isAppEnabled(String pkgName);

    public String[] getPolicyNames();

    public boolean isPackageRunning(String pkgName);

    public boolean isServiceAllowed(String pkgName);

    public boolean isPackageForceStoppable(String pkgName);

    public boolean isPackageHidden(String pkgName);

    public boolean isNotificationAllowed(String pkgName);

    public boolean isWidgetAllowed(String pkgName);

    public boolean isPackageUninstallable(String pkgName);

    public boolean isShortcutAllowed(String pkgName);

    public boolean isPermissionAllowed(String pkgName);
    default boolean isPairMatched(String key, String value) {
        return false;
    }

    public boolean isInListFor(String pkgName, List<String> policyStringList);

    public boolean isStateAllowed(int pkgName);
    default boolean isPolicyData(String list) {
        return false;
    }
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

    public boolean isListPermitted(List<String> list);

    boolean isAllAllowed(List<String> policyStringList);

    // Members of the agent-backed manager (ApplicationPolicyManagerImpl).
    public boolean isListAllowed(List<String> packages);
    public boolean addPackagesToForceStopWhiteList(List<String> packages);
    public boolean addPackagesToForceStopBlackList(List<String> packages);
    public boolean removePackagesFromWidgetWhiteList(List<String> packages);
    public boolean setApplicationInstallationMode(int installationMode);
    public boolean isAllSetAllowed(List<String> packages);
    public boolean isListSupported(List<String> packages);
    public boolean isAnyInList(List<String> packages);
    public boolean isAnyBlocked(List<String> packages);
    public boolean isListBlockedAll(List<String> packages);
    public boolean isSetEnabled(List<String> packages);
    public boolean addSubvalue(String pkgName);
    public boolean addHomeShortcut(String pkgName, String activityName);
    public boolean deleteHomeShortcut(String pkgName, String activityName);
    public boolean isHomeShortcutExist(String pkgName, String activityName);
    public boolean isSignatureAllowed(String pkg);

    /** Uninstalls a package through the agent; false where there is none (AgentToElmController). */
    default boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return false;
    }
}
