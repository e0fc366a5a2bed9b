package app.knoxlicense;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.knox.license.EnterpriseLicenseManager;

import app.knox5.KnoxApiLevel;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.prefs.PrefUtils;

/**
 * The device's licence state as the licence broadcasts reported it. The Knox licence (KLMS) state is the one
 * KLMSReceiver stores through KlmsActivator; the enterprise licence (ELM) state is the one ELMReceiver stores here.
 * A licence counts as valid only when the device reported it activated ("success", error 0): nothing else sets it.
 */
public final class KnoxLicenseChecker {
    private static final String TAG = "KnoxLicenseChecker";
    private static final String KLMS_STATUS = "edm.intent.extra.knox_license.status";
    private static final String KLMS_ERROR_CODE = "edm.intent.extra.knox_license.errorcode";
    private static final String ELM_STATUS = "edm.intent.extra.license.status";
    private static final String ELM_ERROR_CODE = "edm.intent.extra.license.errorcode";
    private static final String ELM_LICENSE_KEY = "pref_elm_license_key";

    private KnoxLicenseChecker() {
    }

    private static boolean activated(String statusKey, String errorKey) {
        return "success".equalsIgnoreCase(PrefUtils.getString2(statusKey, "")) && PrefUtils.getInt2(errorKey, -1) == 0;
    }

    /** A Knox licence is entitled and the device has answered an activation of it. */
    public static boolean hasKnoxLicense(Context context) {
        return LicenseStore.isKnoxLicensed() && PrefUtils.hasKey(KLMS_STATUS);
    }

    /** The device reported the Knox licence activated. */
    public static boolean isLicenseValid() {
        return activated(KLMS_STATUS, KLMS_ERROR_CODE);
    }

    public static boolean hasValidLicense(Context context) {
        return hasKnoxLicense(context) && isLicenseValid();
    }

    /** The device has the enterprise licence manager (a Knox device at the minimum API level). */
    public static boolean isElmSupported(Context context) {
        return KnoxApiLevel.isApiLevelAtLeastMinApi();
    }

    public static boolean isAvailable(Context context) {
        return isElmSupported(context);
    }

    /** The device reported the enterprise licence activated. */
    public static boolean isElmLicenseActivated() {
        return activated(ELM_STATUS, ELM_ERROR_CODE);
    }

    public static boolean isActive() {
        return isElmLicenseActivated();
    }

    public static void setLicenseKey(String licenseKey) {
        PrefUtils.setString(ELM_LICENSE_KEY, licenseKey);
    }

    /**
     * Asks the device to activate the enterprise licence key. True means the request went out; the result comes
     * back with the LICENSE_STATUS broadcast (ELMReceiver).
     */
    public static boolean activateElmLicense(Context context, String licenseKey) {
        if (TextUtils.isEmpty(licenseKey) || !isElmSupported(context)) {
            LogUtil.warn(TAG, "no enterprise licence key or no licence manager on this device");
            return false;
        }
        EnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
        return true;
    }

    /** Activates the key given by setLicenseKey. */
    public static boolean activateElmLicense(Context context) {
        return activateElmLicense(context, PrefUtils.getString2(ELM_LICENSE_KEY, ""));
    }

    public static boolean activateLicense(Context context, String licenseKey) {
        return activateElmLicense(context, licenseKey);
    }

    /** Activates the stored key again unless it is already active; false when nothing was sent. */
    public static boolean retryActivation(Context context) {
        return !isElmLicenseActivated() && activateElmLicense(context);
    }

    public static void setLicenseStatus(String status) {
        PrefUtils.setString(ELM_STATUS, status);
    }

    public static void saveLicenseStatus(String status) {
        setLicenseStatus(status);
    }

    public static void setErrorCode(int errorCode) {
        PrefUtils.setInt(ELM_ERROR_CODE, errorCode);
    }
}
