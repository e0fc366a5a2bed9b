/*
 * Static helpers for the app's AFW mode: they toggle an alias component, register cross-profile
 * intent filters between the managed and parent profiles, list Google accounts, grant runtime
 * permissions through DevicePolicyManager and detect device or profile ownership. Whether the AFW
 * policy should be applied is derived from the PREF_AFW_POLICY_ENABLED preference, managed-user
 * support and the ownership checks. A separate static flag holds an in-process enabled state.
 * resetAfwState clears both the flag and the preference and switches the alias.
 * isWorkProfileConfigured decides by resolving the same configured action that
 * enableCrossProfileIntents lets cross out of the managed profile.
 */
package app.security;

import android.app.ActivityManager;
import java.util.Arrays;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import identity.sdk.SdkReleaseManager;

public final class AfwUtils {

    private final static String TAG = "AfwUtils";

    /**
     * In-memory only: it starts false in every process and changes only through setAfwEnabled,
     * which resetAfwState also calls; unlike PREF_AFW_POLICY_ENABLED it is never persisted.
     */
    private static boolean afwPolicyEnabled = false;

    /**
     * Sets the alias component of this package to an explicit enabled or disabled state rather
     * than back to its manifest default; DONT_KILL_APP keeps the running process alive across the
     * change.
     */
    public static void setAliasEnabled(Context appContext, boolean enable) {
        int componentStatus = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        LogUtil.info(TAG, "enableAFWAlias: " + enable);
        PackageManager pm = appContext.getPackageManager();
        ComponentName componentName = new ComponentName(appContext, "com.telravio.directcontrol.TelravioAliasAfw");
        pm.setComponentEnabledSetting(componentName, componentStatus, PackageManager.DONT_KILL_APP);
    }

    /**
     * Registers two forwarding filters: intents with the configured action may cross from the
     * managed profile to the parent, and intents with the removed action from the parent to the
     * managed profile. DevicePolicyManager throws SecurityException when adminComponentName is not
     * a device or profile owner, and this method does not catch it.
     */
    public static void enableCrossProfileIntents(Context appContext, ComponentName adminComponentName) {
        final DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager)appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        LogUtil.info(TAG, "enableCrossProfileCommunication work profile identifier.");
        IntentFilter identifierIntentFilter = new IntentFilter("com.telravio.directcontrol.afw.configured");
        devicePolicyManager.addCrossProfileIntentFilter(adminComponentName, identifierIntentFilter,
                DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);

        LogUtil.info(TAG, "enableCrossProfileCommunication work profile remove listener.");
        IntentFilter removeIntentFilter = new IntentFilter("com.telravio.directcontrol.afw.removed");
        devicePolicyManager.addCrossProfileIntentFilter(adminComponentName, removeIntentFilter,
                DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    }

    /**
     * Work accounts are read by the work account type and returned without filtering. Personal
     * accounts are reduced to names matching an assigned name, ignoring case, but only when
     * assignedAccounts is non-empty; a null or empty list keeps every account. Example: accounts P
     * and Q with assigned list [p] return only P. Only names that pass the e-mail pattern in
     * getAccountNames reach this filter.
     */
    public static List<String> getGoogleAccounts(Context appContext, boolean isWorkAccount, List<String> assignedAccounts) {
        String type = isWorkAccount ? "com.google.work" : "com.google";
        List<String> result = getAccountNames(appContext, type);

        if (isWorkAccount) {
            return result; // Ignore assigned accounts for work email.
        }

        /**
         * Only include accounts that have assignment, but only if assigned accounts exist in policy.
         */
        if (assignedAccounts != null && assignedAccounts.size() > 0) {
            if (StringUtils.equals("com.google", type)) {
                // Iterator.remove drops unmatched names in place; removing through the list inside
                // a for-each loop would throw ConcurrentModificationException.
                Iterator<String> accountIter = result.iterator();
                while(accountIter.hasNext()) {
                    String account = accountIter.next();
                    boolean accountIncluded = false;

                    Iterator<String> configIter = assignedAccounts.iterator();
                    while (configIter.hasNext()) {
                        String assignedName = configIter.next();
                        if (StringUtils.equalsIgnoreCase(account, assignedName)) {
                            accountIncluded = true;
                            break;
                        }
                    }

                    if (!accountIncluded) {
                        accountIter.remove();
                    }
                }
            }

            LogUtil.info(TAG, "Total configured google account:" + result.size());
        }

        return result;
    }

    /**
     * Retrieves all account names for a given type that look like e-mail addresses.
     */
    private static List<String> getAccountNames(Context appContext, String filteredType) {
        // Returns an empty list when no accounts of the type exist. Every account name is logged,
        // but only names that fully match Patterns.EMAIL_ADDRESS are kept.
        List<String> result = new ArrayList<>();

        AccountManager accountManager = AccountManager.get(appContext);
        Account[] accounts = accountManager.getAccountsByType(filteredType);
        if (accounts != null && accounts.length > 0) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            for (Account account : accounts) {
                LogUtil.info(TAG, account.name);
                if (emailPattern.matcher(account.name).matches()) {
                    LogUtil.debug(TAG, "Configured account:" + account.name);
                    result.add(account.name);
                }
            }
        }

        return result;
    }

    /**
     * Sets each listed permission to the granted state; failures are logged by setPermissionState
     * instead of being thrown.
     */
    public static void grantPermissions(DevicePolicyManager devicePolicyManager,
                                        ComponentName adminComponentName,
                                        String packageName,
                                        String... permissions){
        setPermissionState(devicePolicyManager, adminComponentName, packageName,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, permissions);
    }

    /**
     * Looks up DevicePolicyManager from the context and delegates to grantPermissions.
     */
    public static void grantPermissionsForContext(
            Context context, ComponentName adminComponentName,
            String packageName,
           String... permissions) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        grantPermissions(devicePolicyManager, adminComponentName, packageName, permissions);
    }

    /**
     * Check if at least one Google account is configured on the device.
     */
    public static boolean hasGoogleAccount(Context appContext) {
        // Checks only the personal account type, without the e-mail check that getGoogleAccounts
        // applies.
        return AccountManager.get(appContext).getAccountsByType("com.google").length > 0;
    }

    /**
     * Check if an activity handles the work profile removal action.
     */
    public static boolean hasRemovalReceiver(Context appContext) {
        Intent intent = new Intent("com.telravio.directcontrol.afw.removed");
        // resolveActivity returns null when no activity matches the action, so a single handler is
        // enough for true.
        return intent.resolveActivity(appContext.getPackageManager()) != null;
    }

    /**
     * Check if the App-based AFW policy is enabled.
     */
    public static boolean isAfwPolicyEnabled(Context appContext) {
        // True only with a non-null context, the stored preference set (default false) and
        // managed-user support reported by DeviceUtils.
        return appContext != null && PrefUtils.getBoolean("PREF_AFW_POLICY_ENABLED", false)
                & DeviceUtils.supportsManagedUsers(appContext);
    }

    /**
     * Check if the policy should be applied.
     */
    public static boolean shouldApplyAfwPolicy(Context appContext) {
        // An app that is already device or profile owner is left alone, so the policy applies only
        // while neither role is held.
        return appContext != null
                && isAfwPolicyEnabled(appContext)
                && !isAfwMode(appContext);
    }

    /**
     * Returns true if this application is currently a "device owner", otherwise false.
     */
    public static boolean isDeviceOwner(Context context) {
        LogUtil.debug(TAG, "isClientDeviceOwner-begin");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isOwner = dpm.isDeviceOwnerApp(context.getPackageName());
        LogUtil.debug(TAG, "isClientDeviceOwner-end isOwner: " + isOwner);
        return(isOwner);
    }

    /**
     * Returns true if this application is currently a "profile owner", otherwise false.
     */
    public static boolean isProfileOwner(Context context) {
        LogUtil.debug(TAG, "isClientProfileOwner-begin");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isOwner = dpm.isProfileOwnerApp(context.getPackageName());
        LogUtil.debug(TAG, "isClientProfileOwner-end isOwner: " + isOwner);
        return(isOwner);
    }

    /**
     * Check if the device is provisioned.
     */
    @SuppressWarnings("deprecation")
    public static boolean isDeviceProvisioned(Context context) {
        // A missing setting reads as 0, so the device then counts as unprovisioned.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    public static boolean isAfwMode(Context context) {
        // The profile-owner check runs only when the app is not device owner, because ||
        // short-circuits.
        boolean isMode = isDeviceOwner(context) || isProfileOwner(context);

        LogUtil.debug(TAG, "App is in Afw mode:" + isMode);
        return isMode;
    }

    public static boolean isSetupWizard(Intent intent) {
        // True when the extra is present with any non-null value, whatever its type; a null intent
        // or one without extras gives false.
        return (null != intent) && (null != intent.getExtras())
                && (null != intent.getExtras().get("is_setup_wizard"));
    }

    /**
     * Counts activities handling the configured action, skips those from the excluded internal
     * package, and reports configured only when more than one remains: one handler gives false,
     * two give true. The answer is forced to false whenever
     * SdkReleaseManager.isInternalMdmPackage(appContext) is true.
     */
    public static boolean isWorkProfileConfigured(Context appContext) {
        final PackageManager pm = appContext.getPackageManager();

        Intent intent = new Intent("com.telravio.directcontrol.afw.configured");
        List<ResolveInfo> allResolveInfos = pm.queryIntentActivities(intent, 0);

        // The iterator removes the excluded entries in place from the list that
        // queryIntentActivities returned.
        Iterator<ResolveInfo> resolveIter = allResolveInfos.iterator();
        while (resolveIter.hasNext()) {
            if (resolveIter.next().activityInfo.packageName.equals("com.telravio.mdm.samsung.internal")) {
                resolveIter.remove();
            }
        }

        boolean configured = (allResolveInfos.size() > 1);

        if (SdkReleaseManager.isInternalMdmPackage(appContext)) {
            configured = false;
        }

        LogUtil.debug(TAG, "isWorkProfileConfigured " + configured);
        return configured;
    }

    public static boolean isAfwEnabled() {
        return afwPolicyEnabled;
    }

    public static void setPermissionState(DevicePolicyManager devicePolicyManager,
                                          ComponentName adminComponentName,
                                          String packageName,
                                          int permissionStates,
                                          String... permissions) {
        // A null varargs array does nothing. A false return for one permission is only logged and
        // the loop continues, but a SecurityException ends the loop, so permissions after the
        // failing one are not attempted.
        if (null != permissions) {
            try {
                for (String permission : permissions) {
                    boolean grantSuccess = devicePolicyManager.setPermissionGrantState(adminComponentName,
                            packageName,
                            permission,
                            permissionStates);
                    LogUtil.info(TAG, "Set permission: " + permission + " states: " + permissionStates + " granted: " + grantSuccess);
                }
            } catch(SecurityException e) {
                LogUtil.errorWithCause(TAG, "Grant permission failed, Please make sure it's a device owner or profile owner ", e);
            }
        }
    }

    public static void setAfwEnabled(boolean enabled){
        afwPolicyEnabled = enabled;
    }

    /**
     * Forgets the work profile on the personal side: the in-memory flag and the AFW policy
     * preference; the AFW alias is set to enableAlias.
     */
    public static void resetAfwState(Context appContext, boolean enableAlias) {
        setAfwEnabled(false);
        PrefUtils.remove("PREF_AFW_POLICY_ENABLED");
        setAliasEnabled(appContext, enableAlias);
    }

    /**
     * True while a process of this package runs under another user, i.e. the copy of the app in
     * the personal profile.
     */
    public static boolean isParentAppRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or process list leads to false.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Processes of this app share myUid and are skipped; any other uid whose process
                // lists this package name counts as a match.
                if (process.uid != android.os.Process.myUid() && process.pkgList != null
                        && Arrays.asList(process.pkgList).contains(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
