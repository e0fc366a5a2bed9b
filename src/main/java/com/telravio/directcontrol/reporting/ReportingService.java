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
import app.device.model.ReportResponse;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;
import app.util.ApplicationInfoCollector;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;

import app.broadcast.LocalBroadcaster;

import identity.sdk.ServiceIdRegistry;

/**
 * Sends one report request of ReportingManager (job 1021): DailyReportManager builds the report
 * that the action asks for, it goes to the server (UpdateDevSettings; GET_CLOUD_SETTING reads the
 * settings through ObtainDevSettings), the answer's app-lock settings are applied, and the local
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
            if (response != null) {
                // the server's version, which AppUtils.isSupportedVersion* read
                if (response.cloudVersion != null && !response.cloudVersion.isEmpty()) {
                    PrefUtils.setString("pref_cloud_version", response.cloudVersion);
                }
                AppLockUtils.saveAppLockSettings(response, type);
                saveFeatureSettings(response);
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
