/*
 * Tears down the agent's enrollment in layers. resetPolicies empties policy, VPN, Knox and
 * certificate tables, then clears Knox flags, caches, notifications, cookies and the cipher key.
 * resetState clears the command cache, Knox status, the identity client and every preference not
 * on the keep list. resetCredentials and resetCredentialsOnly wrap resetState with reporting, push
 * and certificate-file cleanup, and only the first removes the device admin. resetAll also wipes
 * the app's data directories except lib, and resetEverything runs resetPolicies before
 * resetCredentials. Every method is static and works on getInstance objects and shared
 * preferences, so call order decides what is cleared before the admin is dropped.
 */
package com.telravio.directcontrol;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.security.AfwUtils;
import app.appmanager.AppTagManager;
import app.appmanager.SilentInstallNotifier;
import app.auditlog.AuditLogController;
import app.knox2.KnoxBrowserManager;
import app.cipher.CipherFactory;
import response.CommandCache;
import knox.containercert.KnoxContainerCertificateManager;
import policy2.PolicyManagerHolder;
import app.database.DBAdapter;
import app.database.MemoryAdapter;
import app.elm.AgentToElmController;
import app.firewall.KnoxFirewallStore;
import identity.sdk.IdentityClientProvider;
import keystore.KeyStoreManagerFactory;
import knox.certificate.KnoxCertificateManager;
import app.vpn2.KnoxVpn2Manager;
import app.log.LogUtil;
import app.policy6.IdentityLruCache;
import app.policy6.IdentityNotificationManager;
import app.policy6.KeyValueStore;
import app.policy6.MdmSettings;
import app.policy6.MobileManagerUpgrade;
import app.policy6.PolicyComplianceChecker;
import app.policy6.SamsungAgentManager;
import app.fenlanix.MultifactorAuthController;
import app.notification.NotificationController;
import app.playstore.PlayStorePolicy;
import app.prefs.PrefUtils;
import garlaro.AdvancedRestrictionController;
import app.shortcut.ShortcutSyncProvider;
import sso.SsoPolicy;
import knox.timakeystore.TimaKeyStorePolicy;
import app.util.FileUtility;
import app.util.ProfileUtils;
import app.vpn.KnoxEnterpriseVpnManager;
import afw.AfwManager;

import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingCache;
import com.telravio.directcontrol.reporting.ReportingManager;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public final class ResetUtils {

    /**
     * Drops only the stored apps result hash and leaves every other preference in place.
     */
    public static void clearAppsResultHash() {
        PrefUtils.remove("pref_all_apps_result_hash");
    }

    /**
     * Reset the state, delete the app data and remove the device admin.
     */
    public static void resetAll() {
        // Reporting and push registration are stopped first. Notifications, the welcome icon and
        // state go next, and the data directories are deleted only after resetState has committed
        // its preference removals.
        ReportingManager.reset();
        PushNotificationUtil.unregister();

        IdentityApplication context = IdentityApplication.getInstance();
        MobileManagerUpgrade.cancelRemindUserUpgrade(context);
        SilentInstallNotifier.getInstance(context).clearAll();
        PolicyComplianceChecker.removeUserNotification();
        removeWelcomeIcon();
        resetState(context);
        // delete all app data files
        deleteAppDataDirs();
        // Runs after the data directories are gone; the agent APK that SamsungAgentActivity
        // installs is read from getFilesDir(), which lies inside the tree just deleted.
        SamsungAgentManager.getInstance().updateAgentApkFile();
        // Unless the device is in AFW mode, removeDeviceAdmin calls updateAgentApkFile again and
        // unbinds the agent before dropping the admin.
        removeDeviceAdmin(context);

        // Settings are reloaded and the in-memory adapter cleared only after preferences and files
        // are gone.
        MdmSettings.reload();
        MemoryAdapter.getInstance().clear();
    }

    /**
     * Remove all files and sub-directories in the parent of the cache dir except lib.
     */
    private static void deleteAppDataDirs() {
        // getCacheDir() sits directly under the app's data directory, so its parent is the
        // directory whose children get deleted; the variable named packageName holds that path.
        File cacheFile = IdentityApplication.getInstance().getCacheDir();
        String packageName = cacheFile.getParent();
        File packageDir = new File(packageName);

        if (packageDir.exists()) {
            String[] subFiles = packageDir.list();
            // Each child except lib is deleted. With children cache, files, shared_prefs and lib,
            // the first three go and lib stays. The boolean from deleteRecursive is ignored, so a
            // failed child does not stop the loop.
            for (String filename : subFiles) {
                // "lib" folder is kept
                if (!filename.equals("lib")) {
                    deleteRecursive(new File(packageDir, filename));
                }
            } // end of for
        } // end of if
    }

    /**
     * Removes every preference whose key is not on the keep list, so the login URL, logging
     * settings, device UDID, version and pinning flags and the unenrollment reason survive a
     * reset.
     */
    private static void clearPreferencesExceptWhitelist() {
        // keys that are kept when the preferences are cleared
        String[] whiteListKeys = {
                "LOGINURL",
                "LOG_FILE_COUNT",
                "AppMinVersion",
                "AppLatestVersion",
                "PREF_REMIND_USER_UPGRADE_MM",
                "ENABLE_LOGGING",
                "LOG_LEVEL",
                "DEVICE_UDID",
                "PREF_CLIENT_INSTALL_TYPE",
                "COPY_AGENT_APK_REQUIRED",
                "ENABLE_CERT_PINNING",
                "PIN_PROD_SERVER",
                "pref_unenrollment_reason",
                "prefs_authentication_always_show",
                "LastclientOsVersion",
                "isTotpGuideShown"
        };
        SharedPreferences.Editor editor = PrefUtils.edit();
        Map<String, ?> prefsMap = PrefUtils.getAll();
        for (Map.Entry<String, ?> preference : prefsMap.entrySet()) {
            String preferenceKey = preference.getKey();
            LogUtil.debug("Clean", "preferenceKey: " + preferenceKey);
            // ArrayUtils.contains compares with equals, so keys must match exactly, including
            // case; STATUS is removed while DEVICE_UDID is kept.
            if (!(ArrayUtils.contains(whiteListKeys, preferenceKey))) {
                editor.remove(preferenceKey);
            }
        }
        // commit writes synchronously, so later reset steps already see the trimmed preferences.
        editor.commit();
    }

    /**
     * clear all cookies
     *
     * @param context The context
     */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        LogUtil.debug("Clean", "clearCBECookies-begin ");
        // removeAllCookies runs asynchronously, and the null callback means this method returns
        // without waiting for the removal to finish.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);

        LogUtil.debug("Clean", "clearCBECookies-begin");
    }

    /**
     * Delete a directory recursively desired.
     *
     * @param file The root dir that you want to delete.
     * @return true if the file is successfully deleted, dir and sub-dirs or files, else false;
     */
    private static boolean deleteRecursive(File file) {
        // Children are deleted depth-first before their directory, since File.delete only removes
        // an empty directory. The first failing child ends the walk with false and leaves the
        // remaining entries. A plain file skips the loop and is deleted directly.
        if (file != null && file.isDirectory()) {
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                boolean success = deleteRecursive(new File(file, files[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Remove the Device Admin if activated.
     *
     * @param context The context
     */
    static void removeDeviceAdmin(Context context) {
        LogUtil.debug("Clean", "Acme::removeDA-Begin");
        // In AFW mode the method returns before touching the agent or the device admin.
        if (AfwUtils.isAfwMode(context)) {
            LogUtil.info("Clean", "In AFW mode DA removal not required.");
            return;
        }
        // The agent APK is updated and the agent unbound before this app's admin is removed.
        SamsungAgentManager.getInstance().updateAgentApkFile();
        SamsungAgentManager.getInstance().unbindAgent();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdminReceiver = new ComponentName(context, DAReceiver.class);
        // removeActiveAdmin is attempted only while the DAReceiver component is active. A
        // SecurityException is logged with manufacturer, SDK level, model and product and is not
        // rethrown, so the caller's reset continues.
        try {
            if (devicePolicyManager.isAdminActive(deviceAdminReceiver)) {
                devicePolicyManager.removeActiveAdmin(deviceAdminReceiver);
            }
        } catch (SecurityException e) {
            LogUtil.error("Clean", e.getMessage() + " ----> "
                    + Build.MANUFACTURER + " " + Build.VERSION.SDK_INT
                    + " " + Build.MODEL + " " + Build.PRODUCT + " ");
        }
        LogUtil.debug("Clean", "Acme::removeDA-End");
    }

    static void removeWelcomeIcon() {
        LogUtil.debug("Clean", "removeIcon-begin");
        // The result only feeds the log; a missing image does not interrupt the reset.
        boolean deletetImageSuccess = FileUtility.deleteFile(
                "welcomeimage.png");
        LogUtil.debug("Clean", "context.deleteFile - icon: " + deletetImageSuccess);
        LogUtil.debug("Clean", "removeIcon-End");
    }

    static void resetState(Context context) {
        LogUtil.debug("Clean", "resetAllState-Begin");
        // Clears the command cache kept under ClientCommandService's preference name first. The
        // Knox status, the STATUS entry in KeyValueStore and the identity client follow, and the
        // broad preference sweep runs last.
        CommandCache preferenceCleaner = new CommandCache(context, ClientCommandService.PREFERENCE_NAME);
        preferenceCleaner.clearCache();
        ResetUtils.resetKnoxStatus();
        KeyValueStore.remove("STATUS");
        IdentityClientProvider.getInstance(context).reset();
        clearPreferencesExceptWhitelist();
        LogUtil.debug("Clean", "resetAllState-End");
    }

    /**
     * Reset the credentials and state and remove the device admin.
     *
     * @param context The context
     */
    public static void resetCredentials(Context context) {
        // Runs the same steps as resetCredentialsOnly and also removes the device admin after
        // resetState and resets SamsungAgentManager. Both key stores, derived credential and user
        // certificate, are cleared last.
        ReportingManager.reset();
        PushNotificationUtil.unregister();
        FileUtility.removeAllCertFiles();
        resetState(context);
        removeDeviceAdmin(context);

        MdmSettings.reload();
        SamsungAgentManager.reset();

        MemoryAdapter.getInstance().clear();
        KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.Derived_Credential).clear();
        KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert).clear();
    }

    /**
     * Reset the credentials and state without removing the device admin.
     *
     * @param context The context
     */
    static void resetCredentialsOnly(Context context) {
        // Leaves the device admin active; here MemoryAdapter is cleared before MdmSettings.reload,
        // the reverse of resetCredentials.
        ReportingManager.reset();
        PushNotificationUtil.unregister();
        FileUtility.removeAllCertFiles();
        resetState(context);
        MemoryAdapter.getInstance().clear();
        MdmSettings.reload();
        KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.Derived_Credential).clear();
        KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert).clear();
    }

    /**
     * reset the agent and everything.
     */
    public static void resetEverything(Context context) {
        LogUtil.debug("Clean", "resetEverything-Begin");
        // Policies are reset first, while credentials and the device admin are still present, and
        // then resetCredentials clears state and removes the admin.
        ResetUtils.resetPolicies(context);
        ResetUtils.resetCredentials(context);
        LogUtil.debug("Clean", "resetEverything-End");
    }

    /**
     * clear knox status after unenrollment.
     */
    public static void resetKnoxStatus() {
        LogUtil.debug("Clean", "resetKnoxStatus-Begin");
        SharedPreferences.Editor editor = PrefUtils.edit();
        // KnoxContainerExisted is written as false rather than removed, while the SSO flag is
        // removed; the knox_status table is emptied after the commit.
        editor.putBoolean("KnoxContainerExisted", false);
        editor.remove("pref_sso_service_installed");
        editor.commit();
        DBAdapter.getInstance().deleteAll("knox_status");
        LogUtil.debug("Clean", "resetKnoxStatus-END");
    }

    /**
     * clear the enrollment status
     */
    public static void clearEnrollmentStatus() {
        // Sets STATUS to an empty string instead of removing it; WifiStateReceiver and
        // SamsungAgentActivity compare this value with LOGGED IN SETTINGS, so an empty value means
        // not enrolled.
        PrefUtils.setString("STATUS", "");
    }

    /**
     * reset all policies.
     */
    public static void resetPolicies(Context context) {
        LogUtil.debug("Clean", "resetPolicies-Begin");
        PolicyComplianceChecker.removeUserNotification();
        // The policy manager is reset before any table is deleted.
        PolicyManagerHolder.getManager().reset();
        NotificationController.getInstance();
        NotificationController.clearInstance();

        KnoxCertificateManager.getInstance().resetAllPolicies();
        AdvancedRestrictionController.getInstance().clearProfile();
        ShortcutSyncProvider.getInstance().removeAllShortcuts();

        DBAdapter dbAdapter = DBAdapter.getInstance();
        dbAdapter.deleteAll("profile");
        dbAdapter.deleteAll("vpn");
        dbAdapter.deleteAll("exchangeaccount");

        if (SamsungAgentManager.getInstance().isKnoxAgentReady()) {
            dbAdapter.deleteAll("app_whitelist");
            dbAdapter.deleteAll("knox_command");
        }

        dbAdapter.deleteProfiles(3);
        dbAdapter.deleteAll("mobileapp");
        dbAdapter.deleteAll("webapp");

        // VPN mappings and enterprise VPNs are cleared through their managers before the
        // enterprise_vpn table is emptied.
        KnoxVpn2Manager.getInstance().clearAllVpnMappings();
        KnoxEnterpriseVpnManager.getInstance().clearAllVpns();
        dbAdapter.deleteAll("enterprise_vpn");

        dbAdapter.deleteAll("app_whitelist");

        dbAdapter.deleteAll("knox_application");
        dbAdapter.deleteAll("knox_command");
        dbAdapter.deleteAll("knox_email");
        dbAdapter.deleteAll("knox_email_permission");
        dbAdapter.deleteAll("knox_firewall");
        dbAdapter.deleteAll("per_app_vpn");
        dbAdapter.deleteAll("knox_status");
        dbAdapter.deleteAll("knox_account_policy");

        dbAdapter.deleteAll("per_device_app_vpn");
        //clear generic vpn table;
        dbAdapter.deleteAll("genericvpn");
        //clear per-app vpn 2 table and per-device app vpn 2 table
        dbAdapter.deleteAll("per_app_vpn2");
        dbAdapter.deleteAll("per_device_app_vpn2");
        dbAdapter.deleteAll("appcommands");
        dbAdapter.deleteAll("appsettings");
        dbAdapter.deleteAll("defaultconfigsettings");
        dbAdapter.deleteAll("kiosk");
        dbAdapter.deleteAll("container_configuration");
        dbAdapter.deleteAll("policy_subValue_table");
        dbAdapter.deleteAll("cps_resource");
        // The AFW callback is unregistered before the AFW profile and certificate tables are
        // emptied.
        AfwManager afwManager = AfwManager.getInstance();
        afwManager.unregisterForCallback();
        dbAdapter.deleteAll("afw_profile_new");
        dbAdapter.deleteAll("afw_certs");
        dbAdapter.deleteAll("otp_accounts");
        dbAdapter.deleteAll("knox_certs");
        dbAdapter.deleteAll("dc_cert_auth_info");
        dbAdapter.deleteAll("device");
        dbAdapter.deleteAll("device_lapm");
        dbAdapter.deleteAll("zso_cert");

        IdentityApplication.getInstance().getAppComponent().clear();

        // Removes every Knox policy-changed flag, including the 2.0 per-app and per-device VPN
        // ones, through one editor that is committed once.
        SharedPreferences.Editor editor = PrefUtils.edit();
        editor.remove("KNOX_SSO_POLICY_CHANGED");
        editor.remove("KNOX_APPLICATION_POLICY_CHANGED");
        editor.remove("KNOX_BROWSER_POLICY_CHANGED");
        editor.remove("KNOX_EMAILACCOUNT_POLICY_CHANGED");
        editor.remove("KNOX_EMAILPERMISSION_POLICY_CHANGED");
        editor.remove("KNOX_FIREWALL_POLICY_CHANGED");
        editor.remove("KNOX_PASSCODE_POLICY_CHANGED");
        editor.remove("KNOX_PERAPPVPN_POLICY_CHANGED");
        editor.remove("KNOX_RESTRICTION_POLICY_CHANGED");
        editor.remove("KNOX_VPN_POLICY_CHANGED");
        editor.remove("KNOX_AUDITLOG_POLICY_CHANGED");
        editor.remove("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED");
        editor.remove("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED");
        editor.remove("KNOX_GENERICVPN_POLICY_CHANGED");

        // reset 2.0 variables
        editor.remove("KNOX_PERAPPVPN2_POLICY_CHANGED");
        editor.remove("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED");
        editor.commit();

        SsoPolicy.getInstance().reset();

        AuditLogController.getInstance().deleteAllLogFiles();
        MultifactorAuthController.getInstance().disable();

        TimaKeyStorePolicy.getInstance().reset();
        KnoxFirewallStore.getInstance().reset();
        KnoxBrowserManager.getInstance().reset();
        PlayStorePolicy.getInstance().reset2();

        // Clear all certs
        KnoxContainerCertificateManager.getInstance().clearCertificates();
        // Container certificates go through their manager, and the files are removed through the
        // agent service.
        FileUtility.removeAllCerts(SamsungAgentManager.getInstance().getAgentService());

        SharedPreferences.Editor rootEditor = PrefUtils.edit();
        // ROOTED and C2DMID are written with explicit values, false and empty, instead of being
        // removed.
        rootEditor.putBoolean("ROOTED", false);
        rootEditor.putString("C2DMID", "");
        rootEditor.commit();

        ProfileUtils.removeAllProfiles(context);
        MobileManagerUpgrade.cancelRemindUserUpgrade(context);
        LocationController.getInstance().cancelAllUpdates();
        SilentInstallNotifier.getInstance(context).clearAll();
        IdentityNotificationManager.getInstance().cancelAllNotifications();
        AgentToElmController.getInstance().cancelAlarm();

        removeWelcomeIcon();

        // Only the external cache is deleted here; the internal data directories are removed only
        // by resetAll.
        FileUtility.deleteDirectory(context.getExternalCacheDir());

        clearCookies(context);

        IdentityLruCache.getInstance().evictAll();
        AppTagManager.getInstance().reset();
        ReportingCache.getInstance().clearInstance();

        //clear pending command
        IdentityNotificationManager.getInstance().clearPendingCommands();
        // The cipher key is deleted last, after every store above has been cleared.
        CipherFactory.getManager(context).deleteKey();
        LogUtil.debug("Clean", "resetPolicies-END");
    }
}
