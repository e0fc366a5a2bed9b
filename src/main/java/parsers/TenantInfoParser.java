/*
 * Reads tenant enrollment details from a successful response's Result object into an
 * EnrollmentResponse. The required Status decides the shape: status 7 returns right after the pod
 * host, and any other status fills customer, user, certificate, license and policy fields, each
 * optional with a default.
 */
package parsers;

import app.device.model.EnrollmentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TenantInfoParser {
    public EnrollmentResponse parse(JSONObject json)
            throws JSONException {
        EnrollmentResponse result = new EnrollmentResponse();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        JSONObject resultJson = json.getJSONObject("Result");
        // A missing or non-integer Status throws JSONException.
        result.status = resultJson.getInt("Status");
        // Status 7 carries only the pod FQDN
        if (result.status == 7) {
            // PodFqdn is required in this case, and suffix keeps the top-level Message set by
            // parseBase.
            result.podHost = resultJson.getString("PodFqdn");
            return result;
        }

        // Replaces the top-level Message suffix with the Message inside Result, or with an empty
        // string when Result has none, even if a top-level message was set.
        result.suffix = resultJson.optString("Message", "");
        result.customerId = resultJson.optString("CustomerID", "");
        result.liCustomer = resultJson.optString("CustomerName", "");
        result.userName = resultJson.optString("UserName", "");

        // UseTelravioMDM and MobileAuthSubmitButtonShow default to true when missing; the other
        // flags default to false.
        result.mdmEnabled = resultJson.optBoolean("UseTelravioMDM", true);
        result.mobileAuthenticatorEnabled = resultJson.optBoolean("MobileAuthenticatorEnabled", false);
        result.mobileAuthenticatorSubmitButtonShow = resultJson.optBoolean("MobileAuthSubmitButtonShow", true);
        result.enforceLicensingCheck = resultJson.optBoolean("ShouldEnforceLicensing", false);
        result.pushNotificationProvider = resultJson.optString("PushNotificationProvider", "");
        result.clientApiKey = resultJson.optString("ClientApiKey", "");
        // Certificates arrive as strings under the lower-case keys userCert and deviceCert.
        result.userCertificate = resultJson.optString("userCert", "");
        result.deviceCert = resultJson.optString("deviceCert", "");
        result.elmLicenseKey = resultJson.optString("ELMLicenseKey", "");
        result.elmLicenseChecksum = resultJson.optString("ELMLicenseChecksum", "");
        result.afwPolicyEnabled = resultJson.optBoolean("AfwManagedProfilesEnabled", false);
        result.appLockedByAdmin = resultJson.optBoolean("AppLockedByAdmin", false);
        // A missing reason gives 0.
        result.adminAppLockedReason = resultJson.optInt("AdminAppLockedReason");
        result.allowRootedDevice = resultJson.optBoolean("AllowRootedDevice", false);
        result.opieServer = resultJson.optBoolean("IsOpieServer", false);
        result.afwLoginUsers = resultJson.optString("AfwLoginUsers", "");
        result.disableLocation = resultJson.optBoolean("DisableLocation", false);
        result.afwGooglePlaySetupInfo = resultJson.optString("AfwGooglePlaySetupInfo", "");
        // WelcomePageInfo stays null when absent or when it is not an object.
        result.welcomePageInfo = resultJson.optJSONObject("WelcomePageInfo");
        return result;
    }
}
