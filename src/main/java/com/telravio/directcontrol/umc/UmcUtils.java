/*
 * Static helpers for UMC enrollment state kept in preferences: install type, shared secret, launch
 * flag and license status codes. getUmcData reads a launch value from an intent extra or, failing
 * that, from the UMC content provider. The enroll and unenroll senders report to the UMC package
 * only when the app was installed through UMC. enrollWorkProfile instead sends the internal
 * re-enroll action to UMCReceiver.
 */
package com.telravio.directcontrol.umc;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.prefs.PrefUtils;

import app.util.AppLockUtils;

import app.security.AfwUtils;
import app.security.DeviceUtils;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

public final class UmcUtils {
    private static final String TAG = "UMCUtils";

    /**
     * Indicates how the client is installed, or maintained.
     *
     */
    public static enum InstallType { UMC, }

    /** Returns how the app was installed, or null if not recorded. */
    public static InstallType getInstallType() {
        String installType = PrefUtils.getString("PREF_CLIENT_INSTALL_TYPE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not an InstallType
        // constant.
        return installType != null ? InstallType.valueOf(installType) : null;
    }

    /**
     * Get a UMC value by first retrieve the Intent, then query it from content provider.
     */
    @SuppressLint("Range")
    public static String getUmcData(String intExtraKey, String contentExtraKey, Intent intent, Context context) {
        // The intent extra wins. The provider is queried when the extra is null or empty, or when
        // no intent or key was given.
        String result = "";
        LogUtil.info(TAG, intExtraKey +":"+contentExtraKey);
        if(intent != null && StringUtils.isNotEmpty(intExtraKey)) {
            result = intent.getStringExtra(intExtraKey);
        }
        if(StringUtils.isEmpty(result)) {
            LogUtil.info(TAG, "Intent value empty, check content provider");
            Uri umcConfig = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/launchparam");
            Cursor cursor = context.getContentResolver().query(umcConfig, null, null, null, null);
            if (cursor != null) {
                // Only the first row is read, and the column is found by the content key's name.
                if (cursor.moveToFirst()) {
                    LogUtil.info(TAG, "getUMCData:Entry found:"+contentExtraKey);
                    result = cursor.getString(cursor.getColumnIndex(contentExtraKey));
                }
                cursor.close();
            }
        }
        // Returns "" when there was no intent and nothing was found, and null when the extra was
        // absent and the provider had no row.
        return result;
    }

    public static String getSecret() {
        return PrefUtils.getString("pref_umc_secret", null);
    }

    public static boolean shouldLaunchApp() {
        return PrefUtils.getBoolean("pref_umc_launch_app", false);
    }

    /**
     * Check whether the application is installed through UMC or not.
     */
    public static boolean isUmcInstall() {
        InstallType type = getInstallType();
        LogUtil.info(TAG, "installType: " + type);
        return type != null && InstallType.UMC == type;
    }

    public static void markLaunchApp() {
        PrefUtils.setBoolean("pref_umc_launch_app", true);
    }

    public static void setInstallType(InstallType type) {
        PrefUtils.setString("PREF_CLIENT_INSTALL_TYPE", type.name());
    }

    public static void sendEnrollBroadcast(Context mContext, boolean enrolled, String failureMsg) {
        // Nothing is sent unless the install type is UMC. A failure reason is attached only for a
        // failed enrollment with a non-empty message.
        if(isUmcInstall()){
            LogUtil.info(TAG, "result:" + enrolled + " failure Message" + failureMsg);
            String deviceId = DeviceUtils.getDeviceUdid(mContext);
            String secret = getSecret();
            Intent enrollIntent = new Intent("com.sec.enterprise.knox.intent.action.ENROLL");
            enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId);
            enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", secret);
            enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", enrolled);
            if (!enrolled && StringUtils.isNotEmpty(failureMsg)) {
                enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.FAILURE_REASON", failureMsg);
            }
            // setPackage limits delivery to the UMC package.
            enrollIntent.setPackage("com.sec.enterprise.knox.cloudmdm.smdms");
            mContext.sendBroadcast(enrollIntent);
            LogUtil.info(TAG, "UMC: enrolled broadcast sent");
        }
    }

    public static void notifyUnenrolled(Context context) {
        if (isUmcInstall()) {
            // Clear credential.
            AppLockUtils.clearCredentials();
            sendUnenrollBroadcast(context, DeviceUtils.getDeviceUdid(context), getSecret());
        }
    }
    /**
     * Sends unconditionally. Both notify methods below check the install type before calling it.
     */
    public static void sendUnenrollBroadcast(Context mContext, String deviceId, String secret) {
        LogUtil.info(TAG, "notifyUmcUnEnrolled " + deviceId);
        Intent unenrollIntent = new Intent("com.sec.enterprise.knox.intent.action.UNENROLL").putExtra(
                "com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId).putExtra(
                "com.sec.enterprise.knox.intent.extra.APP_SECRET", secret);
        unenrollIntent.setPackage("com.sec.enterprise.knox.cloudmdm.smdms");
        mContext.sendBroadcast(unenrollIntent);
    }

    public static void notifyUnenrolledIfNotAfw(Context context) {
        if (isUmcInstall()) {
            // Clear credential.
            AppLockUtils.clearCredentials();
            // Credentials are cleared regardless. The broadcast is skipped when the app is the
            // profile owner or a work profile is configured.
            if (!AfwUtils.isProfileOwner(context) && !AfwUtils.isWorkProfileConfigured(context)) {
                sendUnenrollBroadcast(context, DeviceUtils.getDeviceUdid(context), getSecret());
            } else {
                LogUtil.info(TAG, "Don't notify UMC as AFW profile is created or inside AFW profile.");
            }
        }
    }

    public static void saveEnrollStatus(int elmErrCode, int klmErrCode) {
        // Raw codes from the launch intent: 0 is success, and -1 means the code was absent.
        PrefUtils.setInt("pref_umc_elm_status", elmErrCode);
        PrefUtils.setInt("pref_umc_klm_status", klmErrCode);
    }

    /**
     * Enrolls again through UMC after the work profile was removed: UMCReceiver takes the device
     * id and secret as it does for a UMC launch, and opens the login screen.
     */
    public static void enrollWorkProfile(Context context, String deviceId, String secret) {
        LogUtil.info(TAG, "enrollWorkProfile, deviceId: " + deviceId);
        Intent enrollIntent = new Intent("com.telravio.directcontrol.action.UMC_REENROLL_INTERNALLY");
        // The explicit component delivers the broadcast to UMCReceiver, where the action is
        // handled like a UMC launch.
        enrollIntent.setComponent(new ComponentName(context, UMCReceiver.class));
        enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId);
        enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", secret);
        context.sendBroadcast(enrollIntent);
    }

    /**
     * Set UMC enrollment secret.
     */
    public static void setSecret (String secret){
        // A null secret is ignored, so a previously stored secret survives.
        if(secret == null) {
            return;
        }
        PrefUtils.setString("pref_umc_secret", secret);
    }
}
