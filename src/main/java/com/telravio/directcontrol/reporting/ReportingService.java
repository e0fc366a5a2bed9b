package com.telravio.directcontrol.reporting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.cert.DerivedCredentialManager;
import app.device.model.ReportResponse;
import app.di2.ComponentHolder;
import app.expiry.PasswordExpiryNotifier;
import app.knoxlicense.KnoxLicenseChecker;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.MdmState;
import app.util.AppLockUtils;
import app.util.ApplicationInfoCollector;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;

import app.broadcast.LocalBroadcaster;

import identity.sdk.ServiceIdRegistry;

/**
 * Sends one report request of ReportingManager (job 1021): DailyReportManager builds the report
 * that the action asks for, it goes to the server (UpdateDevSettings; GET_CLOUD_SETTING reads the
 * settings through ObtainDevSettings), the answer's settings are applied, and the local
 * broadcast "repoting_done" tells ReportingManager what was reported.
 */
public class ReportingService extends BaseJobService {
    private static final String TAG = "ReportingService";
    private static final String ACTION_PREFIX = "com.telravio.directcontrol.action.";
    /** How long a report may wait for its collectors (the location among them). */
    private static final long REPORT_TIMEOUT_SECONDS = 60;

    public static void startReporting(Context context, Intent intent) {
        startService(context, ReportingService.class,
                ServiceIdRegistry.serviceIds.get(ReportingService.class.getSimpleName()), intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        ReportingManager.ReportEventType type =
                (ReportingManager.ReportEventType) intent.getSerializableExtra("repoting_event_type");
        String action = intent.getAction();
        LogUtil.info(TAG, "report " + type + " by " + action);
        Intent done = new Intent("repoting_done");
        done.putExtra("repoting_event_type", type);
        try {
            IdentityApi api = ApiProvider.getInstance(this);
            ReportResponse response;
            if ((ACTION_PREFIX + "GET_CLOUD_SETTING").equals(action)) {
                JSONObject request = new JSONObject();
                request.put("DeviceID", ComponentHolder.getComponent().getDeviceInfo().getDeviceId());
                response = api.postForReport(request);
            } else {
                JSONObject report = buildReport(action, intent.getExtras() == null ? new Bundle() : intent.getExtras());
                if (report == null) {
                    LogUtil.warn(TAG, "No report built for " + action);
                    return;
                }
                response = api.submitJsonRequest(report);
                putReportedState(done, report);
            }
            // an answer whose parse failed (success false) holds only defaults: it changes nothing
            if (response != null && response.visible) {
                // the server's version, which AppUtils.isSupportedVersion* read
                if (response.cloudVersion != null && !response.cloudVersion.isEmpty()) {
                    PrefUtils.setString("pref_cloud_version", response.cloudVersion);
                }
                AppLockUtils.saveAppLockSettings(response, type);
                saveFeatureSettings(response);
                saveTenantSettings(this, response);
            }
        } catch (IOException e) {
            // The server can't be reached: the report is sent again when the network comes back
            // (IdentityApplication's connectivity receiver).
            LogUtil.errorWithCause(TAG, "Reporting " + type + " failed, kept for the next connection", e);
            PrefUtils.setBoolean("LOCAL_REPORT", true);
            IdentityApplication.getInstance().registerConnectivityReceiver();
        } catch (Exception e) {
            LogUtil.errorWithCause(TAG, "Reporting " + type + " failed", e);
        } finally {
            LocalBroadcaster.getInstance(this).sendBroadcast(done);
        }
    }

    /** The vault and web-app TOTP settings of the answer, under the names that their screens read. */
    private static void saveFeatureSettings(ReportResponse response) {
        PrefUtils.setBoolean("AlroVanEnabled", response.alroVanEnabled);
        PrefUtils.setBoolean("SecureItemsE2EEnabled", response.alroVanE2eEnabled);
        PrefUtils.setBoolean("AlroVanMobileCreateEnabled", response.alroVanMobileCreateEnabled);
        PrefUtils.setBoolean("AlroVanMobileShareEnabled", response.alroVanMobileShareEnabled);
        PrefUtils.setBoolean("AlroVanMobileEditEnabled", response.mobileAlroVanEditEnabled);
        PrefUtils.setBoolean("ISWebAppTOTPEnabled", response.mobileSsoWebAppsTotpEnabled);
        PrefUtils.setBoolean("ISTOTPLEGACYENABLED", response.isTotpLegacyEnabled);
        if (response.webTotpValidations != null && !response.webTotpValidations.isEmpty()) {
            PrefUtils.setString("WebAppTotpValidations", response.webTotpValidations);
        }
    }

    /**
     * The tenant's other settings of the answer, each under the name and in the form that its reader reads. The
     * licence, MDM and authenticator flags are answered only with Status true: without it they hold defaults.
     */
    private static void saveTenantSettings(Context context, ReportResponse response) {
        PrefUtils.setBoolean("pref_email_system_enabled", response.emailSystemEnabled);
        PrefUtils.setBoolean("pref_allow_afw_provisioning", response.allowAfwProvisioningMode);
        PrefUtils.setBoolean("is_Android_SSO_Enabled", response.androidSsoEnabled);
        if (response.restrictedDeviceInformationForSso == null) {
            PrefUtils.remove("RestrictedDeviceInformationForSso");
        } else {
            PrefUtils.setString("RestrictedDeviceInformationForSso", response.restrictedDeviceInformationForSso.toString());
        }
        // 0 when the answer has none: the default period stays
        if (response.basicDeviceInfoFrequency > 0) {
            PrefUtils.setLong("pref_device_info_frequency", response.basicDeviceInfoFrequency);
        }
        PrefUtils.setBoolean("pref_disable_derived_credential", response.disableDerivedCredential);
        if (response.derivedCredsData != null) {
            DerivedCredentialManager.getInstance().syncCerts(response.derivedCredsData);
        }
        PrefUtils.setString("pref_owner_type", response.ownerType);
        AppLockUtils.setNotAllowedToChangePassword(response.notAllowToChangePassword);
        LicenseStore.setAfwEntitled(response.hasAfwEntitlement);
        PrefUtils.setBoolean("DisableLocation", response.disableLocation);
        AppLockUtils.setAdminAppLockStatus(response.adminAppLockedReason);
        PrefUtils.setString("AppMinVersion", response.appMinVersion);
        PrefUtils.setString("AppLatestVersion", response.appLatestVersion);
        PrefUtils.setBoolean("PREF_MOBILE_QR_Code_AUTHENTICATOR_ENABLED", response.qrCodeFfEnabled);
        if (!response.pushNotificationProvider.isEmpty()) {
            PushNotificationUtil.savePushInfo(response.pushNotificationProvider, response.clientApiKey);
        }
        if (!response.preferredTenantCname.isEmpty()) {
            PrefUtils.setString("PREFERRED_URL", response.preferredTenantCname);
        }
        // -1 when the answer has no expiry
        if (response.remainDays >= 0) {
            PasswordExpiryNotifier.getInstance().notifyExpiry(String.valueOf(response.remainDays));
        }
        if (response.status) {
            LicenseStore.setKnoxLicensed(response.samsungKnoxLicensed);
            LicenseStore.setSafeLicensed(response.samsungSafeLicensed);
            PrefUtils.setBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", response.mobileAuthenticatorEnabled);
            PrefUtils.setBoolean("PREF_MOBILE_AUTHENTICATOR_SUBMIT_BUTTON_SHOW", response.mobileAuthSubmitButtonShow);
            // the tenant turned device management on or off: the open screens check again (SsoOnlyBehaviorHandler)
            if (response.useTelravioMdm != MdmState.isAppAsMdm()) {
                PrefUtils.setBoolean("PREF_TELRAVIO_AS_MDM", response.useTelravioMdm);
                LocalBroadcaster.getInstance(context).sendBroadcast(new Intent(ACTION_PREFIX + "ACTION_MDM_FEATURE_CHANGED"));
            }
        }
        // a licence key for the device, activated as ActivateELMTask does at enrollment
        if (MdmState.isAppAsMdm() && !response.elmLicenseKey.isEmpty() && !response.elmLicenseChecksum.isEmpty()) {
            PrefUtils.setString("ELM_LICENSE_CHECKSUM", response.elmLicenseChecksum);
            KnoxLicenseChecker.setLicenseKey(response.elmLicenseKey);
            KnoxLicenseChecker.retryActivation(context);
        }
    }

    /**
     * Runs the DailyReportManager collector of the action and waits until the report is complete.
     */
    private JSONObject buildReport(String action, Bundle bundle) throws InterruptedException {
        DailyReportManager manager = new DailyReportManager(this);
        final JSONObject[] result = new JSONObject[1];
        final CountDownLatch ready = new CountDownLatch(1);
        manager.setReportListener(new DailyReportManager.DailyReportListener() {
            @Override
            public void onReportReady(JSONObject report) {
                result[0] = report;
                ready.countDown();
            }
        });
        String name = action == null ? "" : action.substring(action.lastIndexOf('.') + 1);
        switch (name) {
            case "ACTION_REPORT_TIMEZONE":
                manager.reportTimeZone();
                break;
            case "ACTION_REPORT_DEVICE_ACTIVITIES":
                manager.reportDeviceActivities();
                break;
            case "REPORT_C2DM_TOKEN":
                manager.reportPushToken();
                break;
            case "REPORT_EAS_ID":
                manager.reportEasId();
                break;
            case "REPORT_ADMIN_APP_LOCK":
                manager.reportAdminAppLock();
                break;
            case "ADMIN_LOCATION_TRACKING_STATUS":
                manager.reportAdminLocationTrackingOnly();
                break;
            case "REPORT_AFW_INFO":
                manager.reportAfwId();
                break;
            case "REPORT_COMPLIANCE":
                manager.reportComplianceOnly();
                break;
            default:
                // CALL_HOME and LOCATION_CALLBACK send the full report; the bundle carries the
                // flags (ReportInstalledAppInfo, ...) and the event type.
                manager.sendDailyReport(bundle);
                break;
        }
        ready.await(REPORT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return result[0];
    }

    /**
     * What ReportingManager keeps to skip unchanged reports: the location time and the hash of
     * the reported apps.
     */
    private static void putReportedState(Intent done, JSONObject report) throws JSONException {
        String locationTime = report.optString("LocationTime", "");
        if (!locationTime.isEmpty()) {
            done.putExtra("repotinging_last_location_time", locationTime);
        }
        JSONArray apps = report.optJSONArray("Apps");
        if (apps != null) {
            done.putExtra("repotinging_last_app_list_reported", ApplicationInfoCollector.getHashedAppList(apps));
        }
    }
}
