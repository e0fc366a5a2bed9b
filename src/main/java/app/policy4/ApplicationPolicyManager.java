package app.policy4;

import android.content.Context;

import java.util.List;

/**
 * Device-side policy checks. PolicyManagerProvider returns ApplicationPolicyManager2 on SAFE
 * devices and NoOpApplicationPolicyManager otherwise. Callers must handle a null result from
 * filterPackages and getPolicyNames, because the no-op implementation returns null for both.
 */
public interface ApplicationPolicyManager {
    public boolean isAdminActive(Context context);

    public boolean isManagedDevice();

    public boolean isRestrictionEnabled();

    public boolean isPolicyApplied(String policyCode);

    public boolean isPolicyCodeSet(int policyCode);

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
    public boolean isSubvalueEnabled(String policyValue);

    public boolean isSameVersion(String identifier, String policyValue);

    public boolean setEnabledFlag(String identifier, boolean enabled);

    public boolean isSignatureAllowed(String pkgName, String policyValue);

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

    public boolean isPairMatched(String key, String value);

    public boolean isInListFor(String pkgName, List<String> policyStringList);

    public boolean isStateAllowed(int pkgName);

    public boolean isPolicyData(String list);

    public boolean isAppListValid(List<String> list);

    public boolean isAppListInvalid(List<String> list);

    public boolean isAppListSupported(List<String> list);

    public boolean isAppListAllowed(List<String> list);

    public boolean isAppListInstalled(List<String> list);

    public boolean isAppListRestricted(List<String> list);

    public boolean isAppListRunning(List<String> list);

    public boolean isAppListUninstalled(List<String> list);

    public boolean isAppListUntracked(List<String> list);

    public boolean isListBlocked(List<String> list);

    public boolean isListPermitted(List<String> list);

    boolean isAllAllowed(List<String> policyStringList);
}
