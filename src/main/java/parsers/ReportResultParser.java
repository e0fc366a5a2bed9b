/*
 * Maps a report response's top-level fields, not a nested Result, into a ReportResponse covering
 * licensing, app lock, password, SSO, TOTP and feature flags. Failed responses return after the
 * common fields. Status chooses between error details and the licensing and feature flags, and
 * when Status is absent neither set is assigned. Most other fields use optional reads with
 * defaults, so a sparse reply parses without error; a malformed Status, DisableLocation or
 * CloudVersionInfo value throws JSONException.
 */
package parsers;

import android.text.TextUtils;

import app.api.LaunchConstants;
import app.device.model.ReportResponse;
import app.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultParser {
    private static String TAG = "ReportResultParser";
    public ReportResponse parse(JSONObject root) throws JSONException {
        ReportResponse info = new ReportResponse();
        BaseResultParser.parseBase(info, root);
        if (!info.visible) {
            return info;
        }

        // Checked with has, so an absent key leaves disableLocation at its initial value, while a
        // present value that is not a boolean throws.
        if (root.has("DisableLocation")) {
            info.disableLocation = root.getBoolean("DisableLocation");
        }
        info.appMinVersion = root.optString("AppMinVersion");
        info.appLatestVersion = root.optString("AppLatestVersion");
        info.elmLicenseKey = root.optString("ELMLicenseKey");
        info.elmLicenseChecksum = root.optString("ELMLicenseChecksum");
        info.clientApiKey = root.optString("ClientApiKey");
        info.pushNotificationProvider = root.optString("PushNotificationProvider");

        if (root.has("Status")) {
            info.status = root.getBoolean("Status");
            if (info.status == false) {
                // ErrorMessage overwrites the suffix that parseBase took from Message. errorCode
                // holds the numeric code, separate from errorCodeText.
                info.errorCode = root.optInt("ErrorCode");
                info.suffix = root.optString("ErrorMessage");
            } else {
                info.disableAppStore = root.optBoolean("DisableAppStore", false);
                // Licensing, TelravioMDM and submit-button flags default to true when missing; the
                // others default to false.
                info.samsungSafeLicensed = root.optBoolean("SamsungSafeLicensed", true);
                info.samsungKnoxLicensed = root.optBoolean("SamsungKnoxLicensed", true);
                info.useTelravioMdm = root.optBoolean("UseTelravioMDM", true);
                info.mobileAuthenticatorEnabled = root.optBoolean("MobileAuthenticatorEnabled", false);
                info.mobileAuthSubmitButtonShow = root.optBoolean("MobileAuthSubmitButtonShow", true);
                info.loadPagesInsideWebview = root.optBoolean("LoadPagesInsideWebview", false);
                info.shouldEnforceLicensing = root.optBoolean("ShouldEnforceLicensing", false);
                info.skipAttestation = root.optBoolean("SkipAttestation", false);
            }
        }

        // The dotted name is one literal key, not a nested path.
        info.qrCodeFfEnabled = root.optBoolean("Core.MfaSession.QRCodeFF", false);

        info.forceAppPin = root.optBoolean("ForceAppPin");
        info.appLockOnExit = root.optBoolean("AppLockOnExit");
        info.appInactivityTimeout = root.optInt("AppInactivityTimeout");
        info.appLockedByAdmin = root.optBoolean("AppLockedByAdmin");
        info.adminAppLockedReason = root.optInt("AdminAppLockedReason");
        info.hasAfwEntitlement = root.optBoolean("HasAfwEntitlement");
        info.basicDeviceInfoFrequency = root.optLong("BasicDeviceInfoFrequency");
        info.allowAfwProvisioningMode = root.optBoolean("AllowAfwProvisioningMode");
        // -1 marks a missing RemainDays or PasswordChangeSoftDays, distinct from a real 0.
        info.remainDays = root.optInt("RemainDays", -1);
        info.passwordChangeSoftDays = root.optInt("PasswordChangeSoftDays", -1);
        // A missing expiry date gives null rather than an empty string.
        info.userPasswordExpiryDate = root.optString("UserPasswordExpiryDate", null);
        info.notAllowToChangePassword = root.optBoolean("NotAllowToChangePassword", false);
        info.disableDerivedCredential = root.optBoolean("DisableDerivedCredential", false);
        info.derivedCredsData = root.optJSONArray("DerivedCredsData");
        info.emailSystemEnabled = root.optBoolean("EmailSystemEnabled", false);
        info.ownerType = root.optString("OwnerType", "");

        // CloudVersionInfo is a JSON-encoded string. When it is non-empty it is decoded and only
        // its Version is kept, so text that is not valid JSON throws JSONException out of parse.
        String cloudVersionInfo = root.optString("CloudVersionInfo","");
        if (!TextUtils.isEmpty(cloudVersionInfo)) {
            LogUtil.info(TAG,"Cloud version info::"+cloudVersionInfo);
            info.cloudVersion = new JSONObject(cloudVersionInfo).optString("Version","");
        }

        // These keys come from LaunchConstants, so changing those constants changes which fields
        // are read.
        info.launchScreen = root.optString(LaunchConstants.launchScreen);
        info.launchNotifications = root.optBoolean(LaunchConstants.launchNotifications);
        info.disallowDeviceUnenrollmentByUser = root.optBoolean("DisallowDeviceUnenrollmentByUser", false);
        //Device State value from the report response
        info.deviceState = root.optInt("DeviceState", 0);
        info.preferredTenantCname = root.optString("PreferredTenantCname");
        info.tenantSystemCname = root.optString("TenantSystemCname");

        info.androidSsoEnabled = root.optBoolean("AndroidSSOEnabled");
        info.restrictedDeviceInformationForSso = root.optJSONArray("RestrictedDeviceInformationForSso");

        info.alroVanEnabled = root.optBoolean("AlroVanEnabled");
        // The end-to-end flag is read from the SecureItemsE2EEnabled key, not from an
        // AlroVan-named one.
        info.alroVanE2eEnabled = root.optBoolean("SecureItemsE2EEnabled");
        // The three mobile AlroVan permissions default to true when missing, unlike
        // AlroVanEnabled.
        info.alroVanMobileCreateEnabled = root.optBoolean("AlroVanMobileCreateEnabled", true);
        info.alroVanMobileShareEnabled = root.optBoolean("AlroVanMobileShareEnabled", true);
        info.mobileAlroVanEditEnabled = root.optBoolean("MobileAlroVanEditEnabled", true);
        info.mobileSsoWebAppsTotpEnabled = root.optBoolean("MobileSSOWebAppsTOTPEnabled", false);
        // Legacy TOTP stays enabled unless the reply sets it to false.
        info.isTotpLegacyEnabled = root.optBoolean("ISTOTPLEGACYENABLED", true);
        info.webTotpValidations = root.optString("WebTOTPValidations", "");

        return info;
    }
}
