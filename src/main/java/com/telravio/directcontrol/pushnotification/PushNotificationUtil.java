/*
 * Sits between the rest of the app and the push provider. It keeps the push type, encrypted API
 * key and token in preferences, picks the provider from the stored type, and routes incoming push
 * messages. Only the exact type Fcm maps to a provider, FcmPushProvider. A missing or other type
 * makes the lookup return null, and most operations then return false or null or do nothing.
 * Messages arrive from the listener service and are ignored before login; their data_value is
 * URL-decoded and then they are dispatched by data_key to commands, app-lock actions, reporting or
 * notification handling.
 */
package com.telravio.directcontrol.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.PrefUtils;

import app.util.AppLockUtils;
import app.util.DeviceLogUtils;

import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import app.log.LogUtil;

import app.security.AppUtils;

import app.cipher.CipherController;

import app.cert.DerivedCredentialManager;

import identity.sdk.ServiceIdRegistry;

import app.notification.NotificationController;

import app.expiry.PasswordExpiryNotifier;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.ClientController;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.app.SelfUpdateService;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingManager;

import auth.AuthState;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;

public final class PushNotificationUtil {
    private static final String TAG = "PushNotificationUtil";

    /**
     * Returns true when the app is not exempt from battery optimizations, so the system may defer
     * its background work.
     */
    public static Boolean isBatteryOptimizationEnabled(Context context ) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName))
            return true;
        else
            return false;
    }

    /**
     * Clears all three push preferences. unregister calls this only after the provider lookup,
     * which needs the stored type.
     */
    private static void clearPushPrefs() {
        PrefUtils.remove("pref_push_notification_api_key");
        PrefUtils.remove("pref_push_notification_token");
        PrefUtils.remove("pref_push_notification_type");
    }

    public static void setComponentEnabled(boolean enabled) {
        LogUtil.debug(TAG, "setComponentEnable-begin enable: " + enabled);
        AuthState notificationManager = getNotificationManager();
        if (notificationManager == null) {
            LogUtil.debug(TAG, "null notificationManager");
        } else {
            notificationManager.setRefreshing(enabled);
        }
    }

    /**
     * With an Fcm type this calls isExpired, which deletes and clears the token, starts a new
     * registration and then returns true. Without a provider it returns false.
     */
    public static boolean isRegistered() {
        AuthState notificationManager = getNotificationManager();
        return notificationManager != null && notificationManager.isExpired();
    }

    public static String getToken() {
        AuthState notificationManager = getNotificationManager();
        String token = notificationManager == null ? null : notificationManager.getToken();
        // The provider returns ciphertext. Null or empty is passed through as is, and anything
        // else is decrypted.
        return StringUtils.isEmpty(token) ? token : CipherController.getInstance().decrypt(token);
    }

    private static AuthState getNotificationManager() {
        String type = getPushType();
        LogUtil.info(TAG, "type: " + type);
        if (StringUtils.isEmpty(type)) {
            LogUtil.info(TAG, "null push type");
            return null;
        }
        // The match is case-sensitive, while savePushType and savePushInfo compare ignoring case.
        if (!type.equals("Fcm")) {
            LogUtil.info(TAG, "unknown push type: " + type);
            return null;
        }
        return FcmPushProvider.getInstance();
    }

    public static String getPushType() {
        return PrefUtils.getString("pref_push_notification_type", null);
    }

    private static void dispatchCommand(Context context, String action, String value) {
        // When this check holds, action and value are not passed on and only ClientCommandService
        // is started. Otherwise DerivedCredentialManager handles the action with the pushed value.
        if (AppUtils.isSupportedVersion18_2()) {
            LogUtil.info(TAG, "asking commend non mdm channel.");
            Intent comIntent = new Intent(context, ClientCommandService.class);
            // The job id is looked up in ServiceIdRegistry by the service's simple class name.
            BaseJobService.startService(context, ClientCommandService.class, ServiceIdRegistry.serviceIds.get(ClientCommandService.class.getSimpleName()), comIntent);
        } else {
            LogUtil.info(TAG, "old cloud, handle it via push.");
            //old way, notification from push.
            DerivedCredentialManager.getInstance().handleAction(action, value);
        }
    }

    /**
     * Used for the Location key: it writes false to DisableLocation and then asks
     * LocationController for all updates.
     */
    private static void disableLocationReporting() {
        PrefUtils.setBoolean("DisableLocation", false);
        LocationController.getInstance().requestAllUpdates();
    }

    static void handleMessage(Bundle bundle) {
        // Before login every message is dropped, call-home requests included.
        if (!AppLockUtils.isLoggedIn()) {
            LogUtil.warn(TAG, "got the push message but the device is not enrolled, return...");
            return;
        }
        // Works on a decoded copy, so the caller's bundle keeps the raw data_value.
        Bundle bundlex = decodeMessage(bundle);
        final String key = bundlex.getString("data_key");
        final String value = bundlex.getString("data_value");
        String notifyTime = bundlex.getString("notify_time");
        Context context = IdentityApplication.getInstance();
        LogUtil.info(TAG, "handleMessage-key:" + key);
        // A null or empty key triggers a call-home report. Checking it here also keeps the switch
        // below from receiving null, which would throw.
        if (StringUtils.isEmpty(key)) {
            LogUtil.info(TAG, "No extra request from cloud, just call home");
            ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.CLOUD_CALL_HOME);
        } else {
            // Cases that return handle the message fully. The four notification keys and
            // SendCmaChallenge break out and continue into handleMfaNotification, and any unlisted
            // key gets a call-home report.
            switch (key) {
                case "ClientAppCallHome" :
                    LogUtil.debug(TAG, "Client app call home");
                    Intent comIntent = new Intent(context, ClientCommandService.class);
                    BaseJobService.startService(context, ClientCommandService.class, ServiceIdRegistry.serviceIds.get(ClientCommandService.class.getSimpleName()), comIntent);
                    return;
                case "EnrollmentAnnouncement" :
                case "GenericNotificationMessage" :
                case "SendMessageNotification" :
                case "RemoveClientNotification" :
                    break;
                case "FetchDerivedCredential" :
                    dispatchCommand(context, "com.telravio.directcontrol" + ".action.FETCH_DERIVED_CREDENTIAL", value);
                    return;
                case "ForceUnenroll" :
                    LogUtil.debug(TAG, "Force Client to unenroll");
                    // Unenrolling is submitted to TaskExecutor, so handleMessage returns before it
                    // completes.
                    TaskExecutor.getInstance().submit(new Runnable() {
                        @Override
                        @BackgroundTask
                        public void run() {
                            ClientController.unenroll(false);
                        }
                    });
                    return;
                case "LockClientApp" :
                    lockClientApp(context);
                    return;
                case "LockClientAppByAdmin" :
                    // LockClientAppByAdmin passes 1 and UnlockClientAppByAdmin passes 0 to the
                    // same method.
                    AppLockUtils.applyAdminAppLock(1);
                    return;
                case "ResetClientAppLockPin":
                    resetLockPin(context);
                    return;
                case "SendDeviceLog" :
                    DeviceLogUtils.sendLogForPushMessage(value);
                    return;
                case "SendPublicKeyForDerivedCreds":
                    dispatchCommand(context, "com.telravio.directcontrol.action.SEND_DC_PUBLICKEY", value);
                    return;
                case "SendCsrForDerivedCreds" :
                    dispatchCommand(context, "com.telravio.directcontrol.action.SEND_DC_CSR", value);
                    return;
                case "SendCmaChallenge" :
                    // commit writes synchronously, so the flag is stored before
                    // handleMfaNotification creates the notification or starts the command
                    // service.
                    SharedPreferences.Editor editor = PrefUtils.edit();
                    editor.putBoolean("pref_to_show_latest_popup_notification", true);
                    editor.commit();
                    break;
                case "Location" :
                    disableLocationReporting();
                    return;
                case "UnlockClientAppByAdmin" :
                    AppLockUtils.applyAdminAppLock(0);
                    return;
                case "UpdateMobileClient" :
                    LogUtil.info(TAG, "Client self-update notification received.");
                    SelfUpdateService.startUpdate(IdentityApplication.getInstance(), value);
                    return;
                case "NotifyPasswordExpiryInfo" :
                    LogUtil.debug(TAG, "Password expired " + value);
                    PasswordExpiryNotifier.getInstance().notifyExpiry(value);
                    return;
                default :
                    LogUtil.info(TAG, "unknown request from cloud, just call home");
                    ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.CLOUD_CALL_HOME);
                    return;
            }
            // Reached only from the break cases above.
            handleMfaNotification(key, value, notifyTime, context);
        }
    }

    private static void handleMfaNotification(String key, String value,
                                              String notifyTime, Context context) {
        // Here the command service is always started. The notification is also built at once only
        // under battery optimization: with it on, both happen; with it off, only the service
        // starts.
        if (AppUtils.isSupportedVersion16_11()) {
            LogUtil.info(TAG, "asking mfa via non mdm channel");
            boolean isBatteryOptimizationEnabled = PushNotificationUtil.isBatteryOptimizationEnabled(context);
            LogUtil.info(TAG, "handleNotificationMessage: battery optimization: " + isBatteryOptimizationEnabled);
            if (isBatteryOptimizationEnabled) {
                // Show the notification right away when battery optimization is on
                NotificationController.getInstance().createNotificationFromLegacy(key, value, notifyTime);
            }
            Intent comIntent = new Intent(context, ClientCommandService.class);
            BaseJobService.startService(context, ClientCommandService.class, ServiceIdRegistry.serviceIds.get(ClientCommandService.class.getSimpleName()), comIntent);
        } else {
            //old cloud
            //old way, notification from push.
            NotificationController.getInstance().createNotificationFromLegacy(key, value, notifyTime);
        }
    }

    /**
     * Runs from the listener service's onCreate. With no usable provider the listener service is
     * disabled. Otherwise reset creates the FirebaseApp when needed and the service is enabled.
     * Both branches call FcmPushProvider directly, as it is the only provider.
     */
    public static void initPushNotification() {
        AuthState manager = getNotificationManager();
        if (manager == null) {
            LogUtil.debug(TAG, "No push type assigned");
            FcmPushProvider.getInstance().setRefreshing(false);
        } else {
            manager.reset();
            FcmPushProvider.getInstance().setRefreshing(true);
        }

    }

    public static boolean hasToken() {
        AuthState manager = getNotificationManager();
        return manager != null && manager.isAuthenticated();
    }

    private static void lockClientApp(Context context) {
        LogUtil.debug(TAG, "Client App Lock command received");
        // Locking needs a PIN. With one, pref_app_force_lock is set, and the lock screen opens at
        // once only when the app is in the foreground. Without one, a local broadcast reports that
        // no PIN is set.
        if (AppLockUtils.hasAppLockPin()) {
            LogUtil.debug(TAG, "PIN is set, proceed to lock client");
            PrefUtils.setBoolean("pref_app_force_lock", true);
            if (AppLockUtils.isInForeground()) {
                Intent appLockIntent = new Intent(context, AppLockActivity.class);
                // NEW_TASK is needed to start an activity from a non-Activity context.
                appLockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appLockIntent);
            }
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.telravio.directcontrol.app.activity.behavior.ACTION_PIN_NOT_SET"));
        }

    }

    /**
     * Returns false without a provider. With one, it returns checkToken's result, which is true
     * only when a changed token was stored encrypted.
     */
    public static boolean saveToken(String token) {
        AuthState mPushNotificationManager = getNotificationManager();
        return mPushNotificationManager != null && mPushNotificationManager.checkToken(token);
    }

    /**
     * Returns false before login or without a provider, and false when a token is already stored.
     * It returns true only when the provider just started a registration.
     */
    public static boolean register() {
       boolean ret = false;
       //only when user is enrolled
        if (!AppLockUtils.isLoggedIn()) {
            return ret;
        }
        AuthState manager = getNotificationManager();
        if (manager != null) {
            if (manager.isRefreshing()) {
                return true;
            } else {
                return false;
            }
        }
        return ret;
    }

    /**
     * The PIN is cleared in every case. The PIN setup screen opens only in the foreground,
     * carrying FORCE_APP_PIN when a forced PIN is pending.
     */
    private static void resetLockPin(Context context) {
        LogUtil.debug(TAG, "Client App Lock PIN reset command received");
        AppLockUtils.clearAppLockPin();
        if (AppLockUtils.isInForeground()) {
            Intent intent = new Intent(context, PinOptionActivity.class);
            if (AppLockUtils.isForceAppPinPending()) {
                intent.putExtra("FORCE_APP_PIN", true);
            }

            // CLEAR_TOP closes activities above an existing PinOptionActivity in its task instead
            // of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

    }

    /**
     * A blank or null key is not written and returns false, leaving the preference as it was.
     */
    public static boolean savePushApiKey(String key) {
        LogUtil.info(TAG, "savePushApiKey-begin");
        boolean ret = false;
        if (StringUtils.isNotBlank(key)) {
            LogUtil.info(TAG, "apikey is not blank");
            String encryptedKey = CipherController.getInstance().encrypt(key);
            ret = PrefUtils.setString("pref_push_notification_api_key", encryptedKey);
        }

        LogUtil.info(TAG, "savePushApiKey-end ret: " + ret);
        return ret;
    }

    public static void savePushInfo(String type, String apiKey) {
        // Ignores case, so a change in case alone does nothing. The order matters: unregister
        // finds the provider by the old type and clears all push prefs, then the new key and type
        // are saved, and register registers under the new type.
        if (!StringUtils.equalsIgnoreCase(type, getPushType())) {
            LogUtil.info(TAG, "savePushInfo: push type changed to " + type);
            unregister();
            savePushApiKey(apiKey);
            savePushType(type);
            register();
        }
    }

    /**
     * Returns false when the type equals the stored one ignoring case, so nothing is rewritten;
     * null over a stored null also counts as equal.
     */
    public static boolean savePushType(String pushType) {
        LogUtil.info(TAG, "savePushType-begin " + pushType);
        boolean ret = false;
        if (!StringUtils.equalsIgnoreCase(pushType, getPushType())) {
            LogUtil.info(TAG, "savePushType: push type changed to " + pushType);
            ret = PrefUtils.setString("pref_push_notification_type", pushType);
        }

        LogUtil.info(TAG, "savePushType-end ret: " + ret);
        return ret;
    }

    /**
     * Order: the provider deletes the Firebase token while the type is still stored, then the
     * listener service is disabled and all push preferences are removed. The return value is only
     * the deletion result.
     */
    public static boolean unregister() {
        AuthState mPushNotificationManager = getNotificationManager();
        if (mPushNotificationManager == null) {
            LogUtil.info(TAG, "unRegister: notificationManager is null");
            return false;
        } else {
            boolean ret = mPushNotificationManager.needsSignIn();
            mPushNotificationManager.setRefreshing(false);
            clearPushPrefs();
            return ret;
        }
    }

    /**
     * Does nothing when logged out or when the token is blank. Otherwise the need-report flag is
     * stored first and then a TOKEN_ONLY report is triggered.
     */
    static void reportToken(String token) {
        IdentityApplication.getInstance();
        if (!AppLockUtils.isLoggedIn()) {
            LogUtil.info(TAG, "user is not authenticated");
        } else if (StringUtils.isNotBlank(token)) {
            PrefUtils.setBoolean("prefs_push_notification_token_need_report", true);
            ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.TOKEN_ONLY);
        }
    }

    /**
     * Decodes as form-encoded UTF-8, so plus becomes a space and %2F becomes a slash: a%2Fb+c
     * gives a/b c. A malformed escape throws IllegalArgumentException, which is logged and leaves
     * the raw value in the copy.
     */
    private static Bundle decodeMessage(Bundle bundle) {
        Bundle bundleCopy = new Bundle(bundle);
        String datavalue = bundleCopy.getString("data_value");
        if (datavalue != null) {
            try {
                String decodedValue = URLDecoder.decode(datavalue, "UTF-8");
                bundleCopy.putString("data_value", decodedValue);
            }
            catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                LogUtil.errorWithCause(TAG, "UrlDecodeDataValue Failed: ", ex);
            }
        }
        return bundleCopy;
    }
}
