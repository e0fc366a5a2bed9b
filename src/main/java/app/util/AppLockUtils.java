/*
 * Keeps the client's app-lock state and assorted device helpers in shared preferences through
 * PrefUtils: an encrypted lock PIN, user and admin lock flags, a failed-unlock counter capped at
 * ten, and an inactivity deadline that startAppLockTimer writes and shouldLockApp reads.
 * shouldLockApp combines login status, the lock-on-exit flag, that deadline and a force-lock flag,
 * and clears the flags and the deadline only when it decides not to lock. checkClientOsVersions
 * compares the stored client, OS and Knox API versions with the current ones and runs the upgrade
 * steps when any of them rose. A few values (credentials, pending PIN, foreground flag) live only
 * in static fields, so they last only as long as the process. Other helpers cover URLs, screen
 * orientation, location receivers, VPN app installs into a Knox container, wearables, kiosk and
 * device-admin checks.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;

import app.prefs.PrefUtils;
import app.cipher.CipherController;
import app.log.LogUtil;
import app.knox.KnoxContainerController;
import app.device.model.ReportResponse;
import app.security.AppUtils;
import app.policy6.IdentityNotificationManager;
import app.policy6.SamsungAgentManager;
import app.notification.NotificationController;
import app.shortcut.ShortcutSyncProvider;
import policy2.PolicyManagerHolder;
import policy.AbstractPolicyController;
import exchange.ExchangeManager;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.policy7.ContainerAppRegistry;
import app.policy7.KnoxCommandManager;
import app.kiosk.DeviceKioskManager;
import app.policy4.ApplicationPolicyController;
import app.knox5.KnoxApiLevel;
import app.di2.ComponentHolder;
import app.security.AfwUtils;
import app.security.MdmState;
import app.security.HashUtils;
import app.passcode.PasscodePolicy;
import app.passcode.PasscodePolicyFactory;
import app.database.DBAdapter;
import afw.AfwManager;
import knox.provider.KnoxProviderUtils;
import app.fenlanix.MultifactorAuthController;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.PackageReceiver;
import com.telravio.directcontrol.activity.AdminAppLockActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.activity.SendLogActivity;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.reporting.LocationChangedReceiver;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.mdm.samsung.R;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share the same in-memory fields and the same preference
 * keys below.
 */
public final class AppLockUtils
{
    private static final String TAG = "AppUtils";

    private static final String ADMIN_LOCK_STATUS_PREF = "admin_lock_status";
    private static final String FLAG_PREF_USER_LOCKED = "pref_user_locked";
    private static final String FLAG_PREF_NOT_ALLOWED_TO_CHANGE_PASSWORD = "pref_not_allowed_to_change_password";
    private static final String PREF_TENANT_ENABLED = "pref_tenant_enabled";
    /**
     * Held only in memory and never written to preferences, so it is null again after a process
     * restart until setCredentials runs.
     */
    private static String credentials;
    /**
     * Zero until checkClientOsVersions finds a stored status JSON and copies its ClientVersion
     * here; it is the previously recorded version, not the running one.
     */
    private static int clientVersion;
    /**
     * Key of a JSON string written by saveAppLockSettings holding the server's raw force-PIN,
     * lock-on-exit and inactivity-timeout values under the three keys that follow.
     */
    private static final String APP_LOCK_SETTINGS = "APP_LOCK_SETTINGS";
    private static final String APP_LOCK_PIN_PREF = "pref_app_lock_pin";
    private static final String APP_EXIT_PREF = "pref_app_exit";
    private static final String PREF_LOGIN_STATUS = "STATUS";
    /**
     * isLoggedIn compares the stored status with this exact value; any other value, including an
     * empty one, counts as logged out.
     */
    private static final String LOGIN_STATUS = "LOGGED IN SETTINGS";
    private static final String FLAG_PREF_REAPPLY_LOCAL_PROFILE = "pref_reapply_local_profile";
    private static final String PROFILE_LAST_UPDATE_TIME = "PROFILE_LAST_UPDATE_TIME";
    private static final String SECURE_ITEM_E2E_ENABLED = "SecureItemsE2EEnabled";
    private static final String ENABLE_SECURE_ITEM= "AlroVanEnabled";
    private static final String FORCE_APP_PIN_PRF = "ForceAppPin";
    private static final String LOCK_ON_EXIT_PREF = "AppLockOnExit";
    /**
     * Effective lock-on-exit flag read by shouldLockApp, derived in saveAppLockSettings from the
     * server value and the user's own choice.
     */
    private static final String LOCK_ON_EXIT_PREFERENCE = "LOCK_ON_EXIT";
    private static final String AUTO_LOCK_TIMEOUT_PREF = "AppAutoLockTimeOut";
    /**
     * Timeout in minutes stored as a string; every reader parses it with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException.
     */
    private static final String AUTOLOCK_TIME_OUT_PREFERENCE = "AUTOLOCK_TIME_OUT";
    private static final String KNOX_EXISTS = "KnoxContainerExisted";
    private static final String KNOX_CREATE = "KnoxContainerCreate";
    private static final String KNOX_CONTAINER_OWNED = "KnoxContainerOwned";
    private static final String CAPTURE_ENABLED = "pref_enable_screen_capture";
    private static final String OWNER_TYPE = "pref_owner_type";
    private static final String PREF_PUSH_NOTIFICATION_TOKEN = "pref_push_notification_token";
    private static final String PREF_PUSH_NOTIFICATION_API_KEY ="pref_push_notification_api_key";
    /**
     * Key of a JSON string with ClientVersion, androidOSVersion and saved_knox_api from the last
     * run, used to detect upgrades.
     */
    private static final String LAST_CLIENT_OS_VERITON = "LastclientOsVersion";
    private static final String PREF_MOBILE_QR_Code_AUTHENTICATOR_ENABLED = "PREF_MOBILE_QR_Code_AUTHENTICATOR_ENABLED";
    private static final String PINNED_MODE = "pref_afw_screen_pin_mode_status";
	private static final String APP_INACTIVE = "pref_app_inactive";
    private static final String APP_UNLOCK_FAILURE_ATTEMPTS = "unlock_failure_attempts";
    /**
     * Absolute deadline in epoch milliseconds after which the app counts as inactive; its presence
     * alone stops startAppLockTimer from moving it.
     */
    private static final String APP_LOCK_TIME_IN_MILLIS = "pref_app_lock_time_in_millis";
    private static final String ADMIN_LOCATION_TRACKING_ENABLED = "AdminLocationTrackingEnabled";
    /**
     * Epoch timestamp of a crash; a missing value reads as -1, which isCrashLogActivityRunning
     * takes to mean no pending crash.
     */
    private static final String APP_CRASHED_TIMESTAMP = "pref_app_crashed_timestamp";
    private static final String PREF_ADMIN_LOCATION_USER_OPT_IN = "pref_admin_location_user_opt_in";
    /**
     * The user's own lock-on-exit choice, used only when the server does not require lock-on-exit.
     */
    private static final String PREF_USER_APP_LOCK_EXIT_SELECTION = "PREF_USER_APP_LOCK_EXIT_SELECTION";
    private static final String PREF_APP_FORCE_LOCK = "pref_app_force_lock";
    private static final String PREF_POLICY_NOTIFICATION_ENABLED = "pref_policy_notification_enabled";
    /**
     * Once the stored failure count reaches this value, isUnlockAttemptsExceeded reports true and
     * getRemainingUnlockAttempts reports zero.
     */
    private static final int MAX_FAILED_UNLOCK_ATTEMPTS = 10;

    /**
     * Maps a short vendor label to the package name of one of three VPN clients; the static block
     * below fills it once when the class loads.
     */
    public static HashMap<String, String> vpnPackageNames = new HashMap<>();
    static {
        vpnPackageNames.put("CiscoAnyConnect", "com.cisco.anyconnect.vpn.android.avf");
        vpnPackageNames.put("F5", "com.f5.edge.client_ics");
        vpnPackageNames.put("Juniper", "net.juniper.junos.pulse.android");
    }
    /**
     * The five packages treated as VPN apps by isVpnApp and by both container-install paths.
     */
    private static final Set<String> vpnPackages = new HashSet<>(Arrays.asList("com.mocana.vpn.android", "com.mocana.vpn.android.gui", "com.f5.edge.client_ics", "net.juniper.junos.pulse.android", "com.cisco.anyconnect.vpn.android.avf"));
    /**
     * Packages here are still reported by isVpnApp but are skipped by installVpnAppIfRequired and
     * installVpnAppsIntoContainer, so they are never queued for container install.
     */
    private static final Set<String> excludedVpnPackages = new HashSet<>(Arrays.asList("com.cisco.anyconnect.vpn.android.avf"));

    /**
     * Encrypts whatever string it receives and stores the ciphertext; callers pass a SHA-1 digest
     * from setEncryptedAppLockPin, or the decrypted stored value when refreshPushNotificationToken
     * re-encrypts it. Returns the PrefUtils write result.
     */
    public static boolean setAppLockPin(String pin) {
        CipherController cipherController = CipherController.getInstance();
        final String encrypted = cipherController.encrypt(pin);
        return PrefUtils.setString(APP_LOCK_PIN_PREF, encrypted);
    }

    /**
     * True only when the keyguard is secure and a passcode policy exists and reports the active
     * password as sufficient; a secure lock that fails the policy, or a null policy, gives false.
     */
    public static boolean isDeviceScreenLockSet() {
        boolean isKeyGuardSecure = ((KeyguardManager) IdentityApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
        LogUtil.info(TAG, "Device screen lock set:" + isKeyGuardSecure);
        boolean isActivePasswordSufficient = false;
        if (isKeyGuardSecure) {
            final PasscodePolicy passcodePolicy = PasscodePolicyFactory.getPasscodePolicy();
            isActivePasswordSufficient = passcodePolicy != null && passcodePolicy.isPasswordSufficient();
            LogUtil.info(TAG, "isDeviceScreenLockSet isActivePasswordSufficient:" + isActivePasswordSufficient);
        }
        return isActivePasswordSufficient;
    }


    /**
     * Builds a minimal PackageInfo from the Knox container's ApplicationPolicy, filling only
     * package name, version code and version name. Returns null when there is no container manager
     * or the package is not installed in the container, which callers read as "install needed".
     * The cast assumes SamsungAgentManager returns a KnoxContainerController and throws
     * ClassCastException otherwise.
     */
    private static PackageInfo getKnoxPackageInfo(String packageName) {
        PackageInfo packageInfo = null;
        KnoxContainerManager kcm = ((KnoxContainerController) SamsungAgentManager.getInstance().getPolicyManager()).getContainerManager();
        if (kcm != null) {
            ApplicationPolicy policy = kcm.getApplicationPolicy();
            if (policy.isApplicationInstalled(packageName)) {
                String version = policy.getApplicationVersion(packageName);
                int versionCode = policy.getApplicationVersionCode(packageName);
                LogUtil.debug("AppUtils", "package:" + packageName + ",version:" + version +", versioncode" + versionCode);
                packageInfo = new PackageInfo();
                packageInfo.packageName = packageName;
                packageInfo.versionCode = versionCode;
                packageInfo.versionName = version;
            }
        }
        return packageInfo;
    }

    /**
     * In-memory PIN held between screens; starts as an empty string and is not persisted.
     */
    public static String pendingPin = "";
    /**
     * Set by setInForeground; disableLocationReceivers and refreshAppLockState read it to decide
     * whether to touch UI-related components.
     */
    private static boolean inForeground;

    public static void setPendingPin(String pendingPin) {
        AppLockUtils.pendingPin = pendingPin;
    }

    public static String getPendingPin() {
        return AppLockUtils.pendingPin;
    }

    /**
     * Clear registration credentials.
     */
    public static void clearCredentials()
    {
        credentials = null;
    }


    /**
     * Retrieve registration credentials.
     *
     * @return The registration credentials.
     */
    public static String getCredentials()
    {
        LogUtil.info(TAG, "Call for credentials");
        return credentials;
    }

    /**
     * Save the registration credentials.
     *
     * @param input
     *            User-entered registration credentials.
     */
    public static void setCredentials(String input)
    {
        credentials = input;
    }

    public static int getClientVersion()
    {
        return clientVersion;
    }

    private static void setClientVersion(int clientVersion)
    {
        AppLockUtils.clientVersion = clientVersion;
    }

    /**
     * Zero when never set; isAdminAppLockEnabled treats any positive value as an active admin
     * lock.
     */
    public static int getAdminAppLockStatus() {
        int adminAppLockStatus = PrefUtils.getInt(AppLockUtils.ADMIN_LOCK_STATUS_PREF, 0);
        LogUtil.debug(TAG, "getAdminAppLockStatus: " + adminAppLockStatus);
        return adminAppLockStatus;
    }

    public static boolean setAdminAppLockStatus(int adminAppLockStatus) {
        boolean set = PrefUtils.setInt(AppLockUtils.ADMIN_LOCK_STATUS_PREF, adminAppLockStatus);
        LogUtil.debug(TAG, "setAdminAppLockStatus: " + adminAppLockStatus + " success: " + set);
        return set;
    }

    /**
     * True when the user lock flag is set, or the admin status is positive while logged in.
     */
    public static boolean isAppLocked() {
        return isUserLocked() || isAdminAppLockEnabled();
    }

    public static boolean isUserLocked() {
        boolean userLocked = PrefUtils.getBoolean(AppLockUtils.FLAG_PREF_USER_LOCKED, false);
        LogUtil.debug(TAG, "isUserLocked: " + userLocked);
        return userLocked;
    }

    public static boolean setUserLocked(boolean locked) {
        boolean set = PrefUtils.setBoolean(AppLockUtils.FLAG_PREF_USER_LOCKED, locked);
        LogUtil.debug(TAG, "setUserLocked: " + locked + " success: " + set);
        return set;
    }

    /**
     * The flag is stored first so that refreshAppLockState, through isAppLocked, sees the new
     * value.
     */
    public static void setUserLockedAndRefresh(boolean locked) {
        setUserLocked(locked);
        refreshAppLockState();
    }

    public static boolean isNotAllowedToChangePasswordFlag() {
        boolean flag = PrefUtils.getBoolean(FLAG_PREF_NOT_ALLOWED_TO_CHANGE_PASSWORD, false);
        LogUtil.debug(TAG, "isNotAllowedToChangePassword: " + flag);
        return flag;
    }

    public static boolean setNotAllowedToChangePassword(boolean notAllow) {
        boolean set = PrefUtils.setBoolean(FLAG_PREF_NOT_ALLOWED_TO_CHANGE_PASSWORD, notAllow);
        LogUtil.debug(TAG, "setNotAllowedToChangePassword: " + notAllow + " success: " + set);
        return set;
    }

    /**
     * Synchronized on the class like startAppLockTimer, so a removal cannot interleave with that
     * method's check-then-write of the deadline.
     */
    public synchronized static void clearAppLockTime() {
        PrefUtils.remove(APP_LOCK_TIME_IN_MILLIS);
    }

    /**
     * Sets the inactivity deadline once: if no timeout is configured, or a deadline already
     * exists, it returns, so repeated calls never push the deadline later. Example: timeout "5"
     * and now 10:00 store the millis for 10:05; a second call at 10:03 leaves 10:05.
     */
    public synchronized static void startAppLockTimer() {
        if (!isAutoLockTimeoutSet() || PrefUtils.contains(APP_LOCK_TIME_IN_MILLIS)) {
            return;
        }
        int autoLockTimeOut = Integer.parseInt(PrefUtils.getString(AUTOLOCK_TIME_OUT_PREFERENCE, "0"));
        if (autoLockTimeOut > 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, autoLockTimeOut);
            PrefUtils.setLong(APP_LOCK_TIME_IN_MILLIS, cal.getTimeInMillis());
        }
    }

    /**
     * Scales by the system display density and truncates toward zero; 10 dp at density 2.75 gives
     * 27 px.
     */
    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    public static String normalizeUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String ret = url;
        //add scheme if necessary
        if (!ret.startsWith("http://") && !ret.startsWith("https://")) {
            ret = "https://" + ret;
        }
        if (ret.charAt(ret.length()-1) != '/') {
            ret = ret + "/";
        }
        return ret;
    }

    /**
     * Empty or null is rejected before URLUtil.isValidUrl, which checks for a recognised scheme
     * prefix.
     */
    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && URLUtil.isValidUrl(url);
    }

    /**
     * Turns on the push component and two manifest receivers; DONT_KILL_APP keeps the running
     * process alive while their enabled state changes.
     */
    public static void enableLocationReceivers(Context context)
    {
        PushNotificationUtil.setComponentEnabled(true);
        //Enable LocationChangedReceiver
        final PackageManager pm = context.getPackageManager();
        ComponentName compName = new ComponentName(context, LocationChangedReceiver.class);
        pm.setComponentEnabledSetting(compName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        ComponentName componentName = new ComponentName(context, PackageReceiver.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Mirrors enableLocationReceivers, except that the push component is disabled only while the
     * app is in the foreground; both receivers are disabled in every case.
     */
    public static void disableLocationReceivers(Context context)
    {
        if (AppLockUtils.isInForeground()) {
            PushNotificationUtil.setComponentEnabled(false);
        }
        final PackageManager pm = context.getPackageManager();
        final ComponentName compName = new ComponentName(context, LocationChangedReceiver.class);
        pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        ComponentName componentName = new ComponentName(context, PackageReceiver.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Null or empty names give false; packages in excludedVpnPackages still count as VPN apps
     * here.
     */
    public static boolean isVpnApp(String pkgName) {
        return !StringUtils.isEmpty(pkgName) && vpnPackages.contains(pkgName);
    }

    /**
     * Shown only outside Android for Work mode and only when the stored flag is true; the flag
     * defaults to false.
     */
    public static boolean shouldShowQRAuthenticator() {
        boolean isAfwMode = AfwUtils.shouldApplyAfwPolicy(IdentityApplication.getInstance());
        boolean prefValue = PrefUtils.getBoolean(PREF_MOBILE_QR_Code_AUTHENTICATOR_ENABLED, false);
        boolean showQRAuthenticator = !isAfwMode && prefValue;
        LogUtil.debug(TAG, "showQRAuthenticator: PREF_MOBILE_AUTHENTICATOR_ENABLED preference : " + showQRAuthenticator + "  !isafw:" + isAfwMode + " prefValue:" + prefValue);
        return showQRAuthenticator;
    }

    /**
     * Runs only when the previously stored OS SDK level is below 23, which includes the first run
     * where the stored level reads as 0. Stored secrets are re-encrypted at once, while shortcut
     * policies are reapplied on a background task only if the current SDK is 23 or more. Example:
     * stored 22 and current 29 do both; stored 30 returns immediately.
     */
    private static void upgradeClientFromOs(int oldVersion, final int osVersion) {
        if (oldVersion >= 23) return;

        LogUtil.info(TAG, "upgrade client from OS oldVersion " + oldVersion);
        refreshPushNotificationToken();
        TaskExecutor.getInstance().submit(new Runnable() {
            @BackgroundTask
            @Override
            public void run() {
                if (osVersion >= 23) {
                    final AbstractPolicyController policyController = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.app.safe");
                    if (policyController instanceof ApplicationPolicyController) {
                        ((ApplicationPolicyController) policyController).reApplyShortcutPolicies();
                    }
                }
            }
        });
    }

    /**
     * Returns the decrypted stored value; for PINs set through setEncryptedAppLockPin this is a
     * SHA-1 digest of the PIN, not the PIN itself.
     */
    public static String getAppLockPin() {
        String encryptedPin = PrefUtils.getString(APP_LOCK_PIN_PREF, null);
        return CipherController.getInstance().decrypt(encryptedPin);
    }

    /**
     * Returns an empty string when the package is not installed on the device.
     */
    public static String getAppLabel(String pkg) {
        PackageManager packageManager = IdentityApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(pkg, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            LogUtil.warn(TAG, e.getMessage());
        }
        return packageInfo != null ? packageInfo.applicationInfo.loadLabel(packageManager).toString() : "";
    }

    /**
     * Each value is read through the cipher and written back encrypted, so stored values end up
     * under the current CipherController state. The API key and PIN are decrypted before being
     * encrypted again; the token is taken fresh from PushNotificationUtil. Account upgrade then
     * runs on the background executor, after this method returns.
     */
    public static void refreshPushNotificationToken() {
        // Re-encrypt the stored push token, API key and app lock pin
        String token = PushNotificationUtil.getToken();
        PrefUtils.setString(PREF_PUSH_NOTIFICATION_TOKEN, CipherController.getInstance().encrypt(token));

        String encryptedApiKey = PrefUtils.getString(PREF_PUSH_NOTIFICATION_API_KEY, null);
        String apiKey = CipherController.getInstance().decrypt(encryptedApiKey);
        PrefUtils.setString(PREF_PUSH_NOTIFICATION_API_KEY, CipherController.getInstance().encrypt(apiKey));

        String appLockPin = getAppLockPin();
        setAppLockPin(appLockPin);
        TaskExecutor.getInstance().submit(new Runnable() {
            @BackgroundTask
            @Override
            public void run() {
                IdentityApplication.getInstance().getAppComponent().upgradeAccounts();
            }
        });
    }

    /**
     * Returns 3 when the current configuration is landscape and 2 otherwise, including when the
     * orientation is undefined.
     */
    public static int getOrientationLockValue(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    /**
     * Value 1 requests portrait and value 2 landscape, picking the normal or reverse variant from
     * the current display rotation; any other value leaves the requested orientation unchanged.
     * Example: value 2 with rotation 270 requests reverse landscape.
     */
    public static void setScreenOrientation(Activity activity, int screenOrientation) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (screenOrientation) {
            case 1:
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case 2:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            default:
                break;
        }
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean inForeground) {
        AppLockUtils.inForeground = inForeground;
    }

    /**
     * A blank stored status leaves all three old values at 0, so the first run counts as an
     * upgrade of everything; missing JSON keys also read as 0 through optInt. Only a strict rise
     * triggers the block, so a downgrade does nothing and keeps the older record.
     */
    public static void checkClientOsVersions() {
        try {
            String clientStatus = PrefUtils.getString(LAST_CLIENT_OS_VERITON, "");
            int oldClientVersion = 0;
            int androidOSVersion = 0;
            int knoxApi = 0;
            if (StringUtils.isNotBlank(clientStatus)) {
                JSONObject oldClientStatus = new JSONObject(clientStatus);
                androidOSVersion   = oldClientStatus.optInt("androidOSVersion");
                oldClientVersion = oldClientStatus.optInt("ClientVersion");
                knoxApi = oldClientStatus.optInt("saved_knox_api");

                AppLockUtils.setClientVersion(oldClientVersion);
            }
            int clientVersionCode = AppUtils.getVersionCode(IdentityApplication.getInstance(), IdentityApplication.getInstance().getPackageName());
            int osVersion = android.os.Build.VERSION.SDK_INT;
            int knoxApiLevel = KnoxApiLevel.getKnoxApiLevel();
            // Any one rise runs all three handlers with their old and new values. Example: stored
            // client 18000, OS 30, Knox 33 and current 18150, 30, 33: applyClientUpgrade runs the
            // 18100 steps, upgradeClientFromOs returns early since 30 is at least 23, and
            // onKnoxApiUpgraded still syncs if the Knox API is 24 or more.
            if (osVersion > androidOSVersion ||                 // OS upgrade
                    clientVersionCode > oldClientVersion ||     // Client upgrade
                    knoxApiLevel > knoxApi) {                   // knox api upgrade
                JSONObject clientStatusObject = new JSONObject();
                clientStatusObject.put("ClientVersion", clientVersionCode);
                clientStatusObject.put("saved_knox_api", knoxApiLevel);

                clientStatusObject.put("androidOSVersion", osVersion);
                // The new status is saved before the upgrade steps run, so a step that throws is
                // not retried by a later call.
                PrefUtils.setString(LAST_CLIENT_OS_VERITON, clientStatusObject.toString());
                applyClientUpgrade(oldClientVersion, clientVersionCode);
                upgradeClientFromOs(androidOSVersion, osVersion);
                onKnoxApiUpgraded(knoxApiLevel, knoxApi);
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "Failed to update client os versions: ", e);
        }
    }

    private static long getAppCrashTimestamp() {
        return PrefUtils.getLong(APP_CRASHED_TIMESTAMP, -1);
    }

    public static void setAppCrashTimestamp(long timestamp) {
        PrefUtils.setLong(APP_CRASHED_TIMESTAMP, timestamp);
    }

    public static int getUnlockFailureAttempts() {
        return PrefUtils.getInt(APP_UNLOCK_FAILURE_ATTEMPTS, 0);
    }

    /**
     * Read, increment and write of the stored count; returns the new value, so a count of 9
     * becomes 10, after which isUnlockAttemptsExceeded is true.
     */
    public static int incrementUnlockFailureAttempts() {
        int unlockFailure = PrefUtils.getInt(APP_UNLOCK_FAILURE_ATTEMPTS, 0);
        unlockFailure ++;
        PrefUtils.setInt(APP_UNLOCK_FAILURE_ATTEMPTS, unlockFailure);
        return unlockFailure;
    }

    public static void resetUnlockFailureAttempts() {
        boolean set = PrefUtils.setInt(APP_UNLOCK_FAILURE_ATTEMPTS, 0);
        LogUtil.info(TAG, "The failure attempts has been successfully reset: " + set);
    }

    public static boolean isUnlockAttemptsExceeded() {
        return getUnlockFailureAttempts() >= MAX_FAILED_UNLOCK_ATTEMPTS;
    }

    /**
     * Clamped at zero, so 12 recorded failures give 0 rather than -2.
     */
    public static int getRemainingUnlockAttempts() {
        int remaining = MAX_FAILED_UNLOCK_ATTEMPTS - AppLockUtils.getUnlockFailureAttempts();
        return remaining < 0 ? 0 : remaining;
    }

    /**
     * Requires both a positive stored status and a logged-in state; negative statuses count as
     * off.
     */
    public static boolean isAdminAppLockEnabled() {
        int adminAppLockStatus = PrefUtils.getInt(ADMIN_LOCK_STATUS_PREF, 0);
        LogUtil.debug(TAG, "isAdminAppLockEnabled: " + adminAppLockStatus);
        return adminAppLockStatus > 0 && isLoggedIn();
    }

    public static void setTenantEnabled(boolean enabled) {
        PrefUtils.setBoolean(PREF_TENANT_ENABLED, enabled);
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public static boolean isTenantEnabled() {
        return PrefUtils.getBoolean(PREF_TENANT_ENABLED, true);
    }

    /**
     * The two levels are only logged; the container system-app sync depends only on the current
     * Knox API being at least 24, not on whether it rose.
     */
    public static void onKnoxApiUpgraded(int knoxApiLevel, int oldKnoxApi){

        LogUtil.info(TAG, "knox Api upgraded from: "+ oldKnoxApi + " to: " + knoxApiLevel);
        if(KnoxApiLevel.isApiLevelAtLeast24()){
            TaskExecutor.getInstance().submit(new Runnable() {
                @BackgroundTask
                @Override
                public void run() {
                    // sync container system app
                    ContainerAppRegistry appRegistry = ContainerAppRegistry.getInstance();
                    appRegistry.syncSystemApps();
                }
            });

        }
    }
    /**
     * Exact, case-sensitive match; a missing value reads as an empty string and gives false.
     */
    public static boolean isLoggedIn()
    {
        String status = PrefUtils.getString(PREF_LOGIN_STATUS, "");
        return status.equals(LOGIN_STATUS);
    }

    /**
     * Throws NumberFormatException when the stored timeout is not an integer.
     */
    private static boolean isAutoLockTimeoutSet() {
       return Integer.parseInt(PrefUtils.getString(AUTOLOCK_TIME_OUT_PREFERENCE, "0")) > 0;
    }

    /**
     * False when no settings are stored, when the key is absent, or when the stored JSON fails to
     * parse.
     */
    public static boolean isForceAppPinEnabled() {
        boolean enabled = false;

        String appLockSettings = PrefUtils.getString(APP_LOCK_SETTINGS, "");
        if (StringUtils.isNotEmpty(appLockSettings)) {
            try {
                JSONObject settingsObj = new JSONObject(appLockSettings);
                enabled = settingsObj.optBoolean(FORCE_APP_PIN_PRF);
            } catch (JSONException e) {
                LogUtil.errorWithCause(TAG, "Failed to parse stored AppLockSettings: ", e);
            }
        }
        return enabled;
    }

    /**
     * True only when the server forces a PIN and no PIN is stored yet; parse failures give false.
     */
    public static boolean isForceAppPinPending() {
        boolean pending = false;

        String appLockSettings = PrefUtils.getString(APP_LOCK_SETTINGS, "");
        if (StringUtils.isNotEmpty(appLockSettings)) {
            try {
                JSONObject settingsObj = new JSONObject(appLockSettings);
                pending = settingsObj.optBoolean(FORCE_APP_PIN_PRF) && !hasAppLockPin();
            } catch (JSONException e) {
                LogUtil.errorWithCause(TAG, "Failed to parse stored AppLockSettings: ", e);
            }
        }
        return pending;
    }

    /**
     * Stores the server's three raw values as JSON, then derives the local settings. Server
     * lock-on-exit true wins; false falls back to the user's own choice. Example: server false and
     * user selection true store true. A timeout of zero or less leaves the earlier stored timeout
     * in place.
     */
    public static void saveAppLockSettings(ReportResponse reportResponse,  ReportingManager.ReportEventType reportEventType) {
        JSONObject settingsObj = new JSONObject();
        try {
            settingsObj.put(FORCE_APP_PIN_PRF, reportResponse.forceAppPin);
            settingsObj.put(LOCK_ON_EXIT_PREF, reportResponse.appLockOnExit);
            settingsObj.put(AUTO_LOCK_TIMEOUT_PREF, reportResponse.appInactivityTimeout);
            PrefUtils.setString(APP_LOCK_SETTINGS, settingsObj.toString());
            boolean lockOnExitPrefValue = reportResponse.appLockOnExit;
            if(!lockOnExitPrefValue){
                lockOnExitPrefValue = PrefUtils.getBoolean(PREF_USER_APP_LOCK_EXIT_SELECTION,false);
            }
            PrefUtils.setBoolean(LOCK_ON_EXIT_PREFERENCE, lockOnExitPrefValue);
            int timeout = reportResponse.appInactivityTimeout;
            if (timeout > 0) {
                PrefUtils.setString(AUTOLOCK_TIME_OUT_PREFERENCE, String.valueOf(timeout));
            }

            final Context context = IdentityApplication.getInstance();
            // Enforce pin creation if needed
            if (reportResponse.forceAppPin && !AppLockUtils.hasAppLockPin()) {
                Intent intent = new Intent(context, PinOptionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("FORCE_APP_PIN", true);
                context.startActivity(intent);
            }

        } catch (JSONException exception) {
            LogUtil.errorWithCause(TAG, "Failed to update AppLockSettings: ", exception);
        }
    }

    public static boolean isQOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }

    /**
     * Returns true in three cases, each needing a stored PIN: lock-on-exit after a quit, an
     * expired inactivity deadline, or a force-lock event, checked in that order. Logged-out state
     * returns false at once and clears nothing.
     */
    public static boolean shouldLockApp() {
        if (!AppLockUtils.isLoggedIn()) {
            return false;
        }

        boolean lockOnExit = PrefUtils.getBoolean(LOCK_ON_EXIT_PREFERENCE, false);
        boolean isApplicationQuit = PrefUtils.getBoolean(APP_EXIT_PREF, false);
        boolean hasAppLockPin = AppLockUtils.hasAppLockPin();

        if (lockOnExit && hasAppLockPin && isApplicationQuit) {
            LogUtil.debug(TAG, "App Lock on exit");
            return true;
        }

        if (isInactivityLockDue(hasAppLockPin)) {
            LogUtil.debug(TAG, "App Lock on inactivity");
            return true;
        }

        final boolean isForceLockEvent = PrefUtils.getBoolean(PREF_APP_FORCE_LOCK, false);
        if (isForceLockEvent && hasAppLockPin) {
            LogUtil.debug(TAG, "App Lock on force lock option");
            return true;
        }

        // Reached only when no lock case applied; clearing the exit flag, force-lock flag and
        // deadline here means a true result leaves them in place, so a repeat call returns true
        // again until they are cleared elsewhere.
        PrefUtils.remove(APP_EXIT_PREF);
        PrefUtils.remove(PREF_APP_FORCE_LOCK);
        clearAppLockTime(); //If we won't lock the app then clear the auto lock timer
        return false;
    }

    /**
     * Due only with a PIN, a positive timeout and a stored positive deadline not later than now.
     * Example: deadline 10:05 and current time 10:06 give true; a missing deadline gives false
     * without reading the time.
     */
    private static boolean isInactivityLockDue(boolean hasAppLockPIN) {
        boolean isAutoLockTimeOutEnabled = isAutoLockTimeoutSet();
        boolean isLockDue = false;

        if (hasAppLockPIN && isAutoLockTimeOutEnabled) {
            if (!PrefUtils.contains(APP_LOCK_TIME_IN_MILLIS))
                return  false;

            long autoLockTimePref = PrefUtils.getLong(APP_LOCK_TIME_IN_MILLIS, 0);
            if (autoLockTimePref > 0) {
                Calendar cal = Calendar.getInstance();
                long currTime = cal.getTimeInMillis();

                if (currTime >= autoLockTimePref) {
                    isLockDue = true;
                }
            }
        }
        return isLockDue;
    }

    /**
     * Reads the framework integer resource by name; returns 2 only when the framework value is 2,
     * and 0 for every other value or when the resource is absent.
     */
    public static int getNavBarInteractionMode(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_navBarInteractionMode", "integer", "android");
        if (resourceId > 0 && res.getInteger(resourceId) == 2) {
            return 2;
        }
        return 0;
    }

    /**
     * Stores the SHA-1 digest of the PIN's default-charset bytes, encrypted again by
     * setAppLockPin; a blank PIN stores nothing and returns false.
     */
    public static boolean setEncryptedAppLockPin(String pin) {
        if (StringUtils.isNoneBlank(pin)) {
            final String encryptedPin = HashUtils.sha1(pin.getBytes());
            return setAppLockPin(encryptedPin);
        }
        return false;
    }

    /**
     * Hashes the input exactly as setEncryptedAppLockPin does and compares it with the decrypted
     * stored digest, so both must keep the same byte conversion and hash or existing PINs stop
     * matching. Blank input gives false.
     */
    public static boolean isPinMatching(String pin) {
        boolean isEqual = false;
        if (StringUtils.isNoneBlank(pin)) {
            final String encryptedPin = HashUtils.sha1(pin.getBytes());
            isEqual = StringUtils.equals(encryptedPin, getAppLockPin());
        }
        return isEqual;
    }

    /**
     * Checks only that ciphertext is stored and non-blank; it does not decrypt or validate it.
     */
    public static boolean hasAppLockPin() {
        final String currentPassword = PrefUtils.getString(APP_LOCK_PIN_PREF, null);
        return StringUtils.isNoneBlank(currentPassword);
    }

    public static boolean clearAppLockPin() {
        return PrefUtils.remove(APP_LOCK_PIN_PREF);
    }

    /**
     * Only the exact, case-sensitive values "Corporate" and "Personal" map to their labels;
     * anything else, including an empty value, gives the unknown label.
     */
    public static String getOwnerTypeLabel() {
        Context ctx = IdentityApplication.getInstance();
        String ownerType = ctx.getString(R.string.owner_settings_unknown);
        String ownerTypeSetting = PrefUtils.getString(AppLockUtils.OWNER_TYPE, "");

        if (TextUtils.equals(ownerTypeSetting, "Corporate")) {
            ownerType = ctx.getString(R.string.owner_settings_corporate);
        } else if (TextUtils.equals(ownerTypeSetting, "Personal")) {
            ownerType = ctx.getString(R.string.owner_settings_personal);
        }
        return ownerType;
    }

    /**
     * Applies per activity window: when capture is disallowed, FLAG_SECURE blocks screenshots and
     * display on non-secure screens; the resource boolean is the default when the preference is
     * unset.
     */
    public static void applyScreenCaptureFlag(Activity activity) {
        if (!PrefUtils.getBoolean(CAPTURE_ENABLED, activity.getResources().getBoolean(R.bool.default_screen_capture_enabled))) {
            LogUtil.info(TAG, "setActivityWindowSecureFlag: disable screen capture");
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            LogUtil.info(TAG, "setActivityWindowSecureFlag: allow screen capture");
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * A negative stored timestamp returns false without querying tasks. Otherwise checks whether
     * the top activity of the first running task is SendLogActivity; any exception is logged and
     * gives false.
     */
    public static boolean isCrashLogActivityRunning(Context context) {
        try {
            final long togCrashTime = AppLockUtils.getAppCrashTimestamp();
            if (togCrashTime < 0) {
                LogUtil.info(TAG, "App crash timestamp doesn't exist, crash didn't happen or has been handled before.");
                return false;
            }

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            if (runningTasks.size() > 0) {
                final String crashActivity = SendLogActivity.class.getName();
                final String topActivity = runningTasks.get(0).topActivity.getClassName();
                if (topActivity.equals(crashActivity)) {
                    LogUtil.info(TAG, "Send crash log activity is present, return true.");
                    return true;
                } else {
                    LogUtil.debug(TAG, "Cannot find crash log activity, it's not in progress");
                }
            }
        } catch (Exception e) {
            LogUtil.errorException(TAG, e);
        }

        return false;
    }

    /**
     * Returns ActivityManager's lock task state as is; the comment below lists the values the
     * caller compares against.
     */
    private static int getLockTaskModeState(final Context context) {
        boolean isPinnedModeStatus =PrefUtils.getBoolean(AppLockUtils.PINNED_MODE, false);
        int appState;
        ActivityManager activityManager =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        appState = activityManager.getLockTaskModeState();
        LogUtil.info(TAG, "App unpin state:" + appState);
        //LOCK_TASK_MODE_LOCKED = 1
        //LOCK_TASK_MODE_NONE =0
        //LOCK_TASK_MODE_PINNED = 2
        return appState;
    }

    /**
     * Stops lock task only for a device owner with a non-empty login status and only in the locked
     * state; the pinned state (2) is left as it is. The stored pinned flag is cleared before
     * stopLockTask is called.
     */
    public static void exitPinnedMode(Activity activity) {
        //if device owner and not logged in, no need to exit lock task mode.
        final String status = PrefUtils.getString(PREF_LOGIN_STATUS, "");
        LogUtil.debug(TAG, "login status: " + status);
        if (AfwUtils.isDeviceOwner(activity) && !StringUtils.equals(status, "")) {
            int appState = getLockTaskModeState(activity);
            LogUtil.info(TAG, "App unpin state:" + appState);
            if (appState == ActivityManager.LOCK_TASK_MODE_LOCKED) {
                LogUtil.info(TAG, "Stop lock task called, coming out of pinned state");
                PrefUtils.setBoolean(AppLockUtils.PINNED_MODE, false);
                activity.stopLockTask();
            }
        }
    }

    /**
     * Queues a container install only when all four conditions hold: Knox API at least 11,
     * container owned, listed and not excluded VPN package, and app running as MDM. Within that,
     * it queues when the container lacks the app or the device copy has a higher version code.
     * Example: device 120 and container 100 queue; equal codes do nothing.
     */
    public static void installVpnAppIfRequired(String pkgName){
        LogUtil.debug(TAG, "checkIfVPNAppAndInstallToContainer:" + pkgName);
        boolean isKnox2 = KnoxApiLevel.isApiLevelAtLeast11();
        boolean isKnoxOwned = PrefUtils.getBoolean(KNOX_CONTAINER_OWNED, false);
        boolean isVPNApp = vpnPackages.contains(pkgName) && !excludedVpnPackages.contains(pkgName);

        boolean isMDMEnabled = MdmState.isAppAsMdm();
        if(isKnox2 && isKnoxOwned && isVPNApp && isMDMEnabled){
            PackageManager packageManager = IdentityApplication.getInstance().getPackageManager();
            PackageInfo packageInfo = getKnoxPackageInfo(pkgName);
            if(packageInfo == null){
                queueKnoxInstall(pkgName);
            }else {
                try {
                    PackageInfo pInfo = packageManager.getPackageInfo(pkgName, 0);
                    if (pInfo.versionCode > packageInfo.versionCode) {
                        queueKnoxInstall(pkgName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.warn(TAG, e.getMessage());
                }
            }
        }
        else {
            LogUtil.info(TAG, "Can't install device app to container :" + isKnox2 + ":" + isKnoxOwned + ":" + isVPNApp + "isMDMEnabled: " + isMDMEnabled);
        }
    }


    /**
     * Unlike installVpnAppIfRequired, this checks only the Knox API level, not container ownership
     * or MDM state, before scanning installed packages.
     */
    public static void installVpnAppsIntoContainer(){
        LogUtil.debug(TAG, "checkIfAnyVPNAppAndInstallToContainer");
        boolean isKnox2 = KnoxApiLevel.isApiLevelAtLeast11();
        if(!isKnox2) {
            LogUtil.info(TAG, "Install device app to container is not required, is knox2:" + isKnox2);
            return;
        }

        final PackageManager packageManager = IdentityApplication.getInstance().getPackageManager();
        LogUtil.info(TAG, "checkIfAnyVPNAppAndInstallToContainer-getInstalledPackages: thread="+Thread.currentThread().getId()+", timestamp="+System.currentTimeMillis());
        final List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        LogUtil.info(TAG, "checkIfAnyVPNAppAndInstallToContainer-result: size="+installedPackages.size()+", thread="+Thread.currentThread().getId()+", timestamp="+System.currentTimeMillis());

        // Indexing installed packages by name lets each VPN package be looked up without
        // rescanning the list.
        Map<String, PackageInfo> appPackageMap = new HashMap<>();
        for (PackageInfo packageInfo : installedPackages) {
            appPackageMap.put(packageInfo.packageName, packageInfo);
        }

        for(String packageName : vpnPackages) {
            if(excludedVpnPackages.contains(packageName) || !appPackageMap.containsKey(packageName)) continue;
            LogUtil.info(TAG, "VPN app found :" + packageName );
            PackageInfo appPromptInfo = appPackageMap.get(packageName);
            PackageInfo packageInfo = getKnoxPackageInfo(packageName);

            if(packageInfo == null){
                queueKnoxInstall(packageName);
            }else {
                if (appPromptInfo.versionCode > packageInfo.versionCode) {
                    queueKnoxInstall(packageName);
                }
            }
        }
    }

    /**
     * Needs the APK path of the device copy; when the package is not installed on the device,
     * nothing is queued and the remote service is not notified.
     */
    private static void queueKnoxInstall(String packageName){
        String source = null;
        try {
            ApplicationInfo info = IdentityApplication.getInstance().getPackageManager().getApplicationInfo(packageName, 0);
            source = info.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warn(TAG, e.getMessage());
        }
        if(source != null){
            LogUtil.info(TAG, "Queue knox install app command:"+packageName);
            // 503: install app command
            KnoxCommandManager.getInstance().sendCommandWithIdAndExtra(source, 503, packageName);
            KnoxCommandManager.getInstance().notifyRemoteService();
        }
    }

    /**
     * The user's choice is recorded and reported only when the admin policy is opt_in; under any
     * other policy the call does nothing.
     */
    public static void setAdminLocationOptIn(boolean isOptIn){
        if(isAdminLocationOptIn()){
            PrefUtils.setBoolean(PREF_ADMIN_LOCATION_USER_OPT_IN, isOptIn);
            ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.ADMIN_LOCATION_TRACKING_STATUS_ONLY);
        }
    }

    /**
     * Compares the stored policy with the opt_in name ignoring case; an unset policy defaults to
     * disable and gives false.
     */
    public static boolean isAdminLocationOptIn(){
        String isEnabled = PrefUtils.getString(ADMIN_LOCATION_TRACKING_ENABLED, ClientRestriction.AdminLocationTracking.disable.name());
        return isEnabled.equalsIgnoreCase(ClientRestriction.AdminLocationTracking.opt_in.name());
    }

    /**
     * Needs both a stored policy that is not exactly the disable name and a recorded user opt-in;
     * the opt-in defaults to false.
     */
    public static boolean isAdminLocationTrackingEnabled(){
        ClientRestriction.AdminLocationTracking disable = ClientRestriction.AdminLocationTracking.disable;
        String isEnabled = PrefUtils.getString(ADMIN_LOCATION_TRACKING_ENABLED, disable.name());
        boolean isOptInUserAllow = PrefUtils.getBoolean(PREF_ADMIN_LOCATION_USER_OPT_IN, false);
        boolean enabled = !TextUtils.equals(isEnabled, disable.name()) && isOptInUserAllow;

        return enabled;
    }

    /**
     * Location is allowed unless disabled, and admin tracking overrides the disable: disabled with
     * tracking on gives true, disabled with tracking off gives false.
     */
    public static boolean isLocationAllowed(){
        String DISABLE_LOCATION = "DisableLocation";
        boolean isDisabled = PrefUtils.getBoolean(DISABLE_LOCATION, false);
        boolean isAdminOptIn = AppLockUtils.isAdminLocationTrackingEnabled();
        return  !isDisabled || isAdminOptIn;
    }


    /**
     * If the app was marked inactive, the deadline is set to now, so the next shouldLockApp with a
     * PIN and timeout locks at once.
     */
    private static void upgradeClientTo177()
    {
        LogUtil.debug(TAG, "handleClientUpgradeTo177");
        boolean isAppInactive = PrefUtils.getBoolean(AppLockUtils.APP_INACTIVE, false);
        if (isAppInactive) {
            PrefUtils.setLong(AppLockUtils.APP_LOCK_TIME_IN_MILLIS, System.currentTimeMillis());
        }

        final IdentityApplication app = IdentityApplication.getInstance();
        if (AfwUtils.isAfwMode(app) && AfwUtils.hasGoogleAccount(app)) {
            AfwManager.getInstance().setGooglePlaySetupComplete(true);
            AfwManager.getInstance().isBindingGoogleComplete();
        }
    }

    /**
     * Runs on the background executor, so it finishes after applyClientUpgrade returns. Deletes
     * exchangeaccount rows with an empty display name and target 0, then asks the exchange policy
     * controller, if that is its type, to refresh accounts.
     */
    private static void upgradeClientTo181() {
        TaskExecutor.getInstance().submit(new Runnable() {
            @BackgroundTask
            @Override
            public void run() {
                LogUtil.debug(TAG, "handleClientUpgradeTo181");
                DBAdapter dbAdapter = DBAdapter.getInstance();
                long rows = dbAdapter.deleteRows("exchangeaccount",
                        "payloaddisplayname=? AND target=?",
                        new String[]{"", String.valueOf(0)});
                LogUtil.info(TAG, "remove all touchdown exchange account without display name, ret: " + rows);

                AbstractPolicyController policyController = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.exchange.eas.touchdown.");
                if(policyController instanceof ExchangeManager){
                    ((ExchangeManager) policyController).refreshAccounts();
                }
            }
        });
    }

    private static void upgradeClientTo184() {
        LogUtil.debug(TAG, "handleClientUpgradeTo184");
        if (AfwUtils.isAfwMode(IdentityApplication.getInstance())) {
            AfwManager.getInstance().setupWidgets(IdentityApplication.getInstance());
        }
    }

    /**
     * Zeroes active_checkouts in every cps_resource row, since both selection arguments are null;
     * failures are logged and do not stop the remaining upgrade.
     */
    private static void upgradeClientTo187() {
        LogUtil.debug(TAG, "handleClientUpgradeTo187");
        try {
            final DBAdapter adapter = DBAdapter.getInstance();
            ContentValues cv = new ContentValues();
            cv.put("active_checkouts", Integer.valueOf(0));
            adapter.updateRows("cps_resource", cv, null , null);
        } catch (Exception e) {
            LogUtil.errorWithCause(TAG, "Failed to clear 'ACTIVE_CHECKOUTS' column in CPS table: ", e);
        }
    }

    /**
     * Skipped when oldVersion is 0, which is the first run with no stored status, or when the
     * version did not rise. Every real upgrade sets the reapply flag; the steps below are
     * cumulative by threshold. Example: old 17000 runs all four steps, old 18050 runs only the 184
     * and 187 steps, and old 18100 or more runs none.
     */
    public static void applyClientUpgrade(int oldVersion, final int newVersion) {
        if (oldVersion > 0 && newVersion > oldVersion) {
            LogUtil.debug(TAG, "Reapply local saved profile due to client upgrade");
            PrefUtils.setBoolean(FLAG_PREF_REAPPLY_LOCAL_PROFILE, true);
            if (oldVersion < 17070) {
                upgradeClientTo177();
            }
            if (oldVersion < 18010) {
                upgradeClientTo181();
            }
            if (oldVersion < 18100) {
                upgradeClientTo184();
                upgradeClientTo187();
            }
        } else {
            LogUtil.info(TAG, String.format("new version %d should > old version %d, skip client update", newVersion, oldVersion));
        }
    }

    public static boolean isAlroVanE2EEnabled(){
        return PrefUtils.getBoolean(SECURE_ITEM_E2E_ENABLED, false);
    }

    public static boolean isAlroVanEnabled(){
        return PrefUtils.getBoolean(ENABLE_SECURE_ITEM, false);
    }

    public static String getInstallerPackageName(){
        Context context = IdentityApplication.getInstance();
        final PackageManager pm = context.getPackageManager();
        String installerPackage = pm.getInstallerPackageName(context.getPackageName());
        LogUtil.debug(TAG, "getInstallerPackageName::"+installerPackage);
        return installerPackage;
    }

    /**
     * Returns true whenever the app is not acting as MDM; otherwise returns false only when Knox
     * is supported and a container was created or already exists. Example: MDM, Knox supported,
     * create flag 0 and exists false gives true.
     */
    public static boolean isWebAppDisplayAllowed(){
        IdentityApplication.getInstance();
        if (!MdmState.isAppAsMdm()) {
            return true;
        }
        int isKnoxSupported = PrefUtils.getInt(KNOX_CREATE, 0);
        boolean doesExist = PrefUtils.getBoolean(KNOX_EXISTS, false);
        boolean allowed = SamsungAgentManager.getInstance().isKnoxSupported() && (isKnoxSupported != 0 || doesExist);
        LogUtil.debug(TAG, "checkForWebAppDisplaying =" + isKnoxSupported + "   doesExist="+doesExist);
        return !allowed;
    }

    /**
     * Policy notifications are shown unless the setting turns them off.
     */
    public static boolean isPolicyNotificationEnabled() {
        return PrefUtils.getBoolean(PREF_POLICY_NOTIFICATION_ENABLED, true);
    }

    /**
     * Reports whether this device itself declares the watch feature, not whether a watch is
     * paired.
     */
    public static boolean hasWearableFeature() {
        return IdentityApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    /**
     * True when a paired Bluetooth device is a wearable; false without Bluetooth or its permission.
     */
    public static boolean isWearableConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass deviceClass = device.getBluetoothClass();
                // Devices without a Bluetooth class are skipped; the first wearable found returns
                // true.
                if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.WEARABLE) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            LogUtil.warn(TAG, "isWearableConnected: " + e.getMessage());
        }
        return false;
    }

    /**
     * The stored time defaults to -1, so any stored value of 0 or more counts as present.
     */
    public static boolean hasProfileLastUpdate(){
        return PrefUtils.getLong(PROFILE_LAST_UPDATE_TIME, -1) > -1;
    }

    public static void launchAppLockScreen() {
        launchAppLockActivity(null);
    }

    /**
     * NEW_TASK is needed because the activity starts from the application context; extras from the
     * given intent are copied over, and null adds none.
     */
    public static void launchAppLockActivity(Intent intentNative) {
        final Context context = IdentityApplication.getInstance();
        Intent intent = new Intent(context, AdminAppLockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(intentNative != null){
            intent.putExtras(intentNative);
        }
        context.startActivity(intent);
    }

    /**
     * Stores the status first so refreshAppLockState sees it, then reports the change to the
     * server.
     */
    public static void applyAdminAppLock(int newStatus) {
        setAdminAppLockStatus(newStatus);
        refreshAppLockState();
        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.ADMIN_APP_LOCK_ONLY);
    }

    /**
     * Shows the lock screen whenever the app is in the foreground, even when nothing is locked;
     * notifications are cleared only when locked, and the shortcut update is scheduled in every
     * case.
     */
    private static void refreshAppLockState() {
        if (AppLockUtils.isInForeground()) {
            AppLockUtils.launchAppLockScreen();
        }
        if (AppLockUtils.isAppLocked()) {
            IdentityNotificationManager.getInstance().cancelPasswordExpiryNotification();
            NotificationController.getInstance().clearNonMessageNotifications();
        }
        ShortcutSyncProvider.getInstance().scheduleUpdate();
    }

    /**
     * Applies only at Knox API level exactly 11 and only when MFA is on: it disables MFA, marks
     * the policy changed, then syncs, in that order so the sync sees the change.
     */
    public static void removeMfaPolicyOnUnsupportedKnox() {
        if (KnoxApiLevel.isApiLevelExactly11()) {
            MultifactorAuthController mfaController = MultifactorAuthController.getInstance();
            if (mfaController.isEnabled()) {
                LogUtil.info(TAG, "MFA policy exists in unsupported KNOX2.0 device, remove it and apply default disabled value.");
                //disable MFA feature and re-config knox policy
                mfaController.disable();
                KnoxProviderUtils.setMultiFactorAuthenticationPolicyChanged(true);
                mfaController.syncPolicy();
            }
        }
    }

    /**
     * Reads a boolean resource, so the answer comes from the resource qualifiers matched for this
     * device.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }


    /**
     * Device admin counts as enabled only outside Android for Work mode and while the admin
     * receiver is active.
     */
    public static boolean isDeviceAdminEnabled(Context context){
        return !AfwUtils.isAfwMode(context) && DAReceiver.isAdminActive();
    }

    /**
     * The instanceof test also covers a null controller; any other controller type gives false.
     */
    public static boolean isKioskEnabled(){
        final AbstractPolicyController policyController = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
        if (policyController != null && policyController instanceof DeviceKioskManager) {
            DeviceKioskManager deviceKioskManager = (DeviceKioskManager) policyController;
            return deviceKioskManager.isMdmLauncherEnabled();
        }
        return false;
    }

}
