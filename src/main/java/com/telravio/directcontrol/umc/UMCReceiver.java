/*
 * Reacts to broadcasts that drive UMC enrollment. A debug-only action opens the precondition
 * activity. An unenroll request is acted on only when its secret and device id equal the stored
 * ones, and it then starts the retrieve service in unenrollment mode. A launch or internal
 * re-enroll broadcast does one of two things. If nobody is logged in, it stores the payload
 * settings, secret, license status and credentials and opens the login screen. Otherwise it passes
 * the original extras to the retrieve service for re-enrollment.
 */
package com.telravio.directcontrol.umc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import payload.UmcPayload;
import payload.UmcPayloadParser;

import app.util.AppLockUtils;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.MdmRetrieveService;

import receiver.BaseReceiver;

import app.prefs.PrefUtils;

import app.knoxlicense.KnoxLicenseChecker;

import org.apache.commons.lang3.StringUtils;

import app.di2.ComponentHolder;

import app.policy6.SamsungAgentManager;
import app.policy6.BuildInfo;

import app.policy7.KlmsActivator;

import app.log.LogUtil;

import identity.sdk.IdentityClientProvider;
import identity.sdk.ServiceIdRegistry;

/**
 * UMC receiver to handle UMC launch and un-enroll broadcast.
 */
public class UMCReceiver extends BaseReceiver {

    private void launchPrecondition(Context context) {
        Intent preconditionIntent = new Intent(context, UMCPreconditionActivity.class);
        // A receiver's context is not an activity, so NEW_TASK is needed to start one from it.
        preconditionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(preconditionIntent);
    }

    /**
     * Applies logging, login URL and device UDID from the payload. The URL is normalised and saved
     * only when it is non-empty and differs from the stored one. Only in that case is the identity
     * client reset. An empty UDID leaves the stored id untouched.
     */
    private void applyPayload(Context ctx, UmcPayload payload) {
        // Enable/disable logging based on payload configuration.
        PrefUtils.setBoolean("ENABLE_LOGGING", payload.enableLogging);
        LogUtil.setVerbose(payload.enableLogging);
        SamsungAgentManager.getInstance().syncAgentDebugMode();
        // Update login url
        String existEIULogin = PrefUtils.getString("LOGINURL", "");
        String validURL = AppLockUtils.normalizeUrl(payload.loginUrl);
        if (!TextUtils.isEmpty(validURL) && !existEIULogin.equals(validURL)) {
            PrefUtils.setString("LOGINURL", validURL);
            IdentityClientProvider.getInstance(ctx.getApplicationContext()).reset();
        }
        if (!TextUtils.isEmpty(payload.deviceUdid)) {
            PrefUtils.setString("DEVICE_UDID", payload.deviceUdid);
            ComponentHolder.getComponent().getDeviceInfo().setDeviceId(payload.deviceUdid);
        }
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StringUtils.isBlank(action)) {
            LogUtil.warn(tag, "Null action, something is wrong, quit.");
            return;
        }
        // In non-debug builds this action matches neither branch below, so it is ignored.
        if ("umc.prepare".equals(action) && BuildInfo.isDebugBuild()) {
            launchPrecondition(context);
            return;
        }
        if("com.sec.enterprise.knox.intent.action.UNENROLL_FROM_UMC".equals(action)) {
            LogUtil.info(tag, "Unenroll request from UMC.");
            String secret = intent.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET");
            // Verify secret
            if (!StringUtils.equals(secret, UmcUtils.getSecret())) {
                LogUtil.warn(tag, "secret not matching, ingore it.");
                return;
            }
            String deviceId = intent.getStringExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID");
            // Must equal the id held by the device-info component, which applyPayload updates from
            // the payload's UDID.
            if (!StringUtils.equals(deviceId, ComponentHolder.getComponent().getDeviceInfo().getDeviceId())) {
                LogUtil.warn(tag, "deviceid not matching, ignore it.");
                return;
            }
            LogUtil.info(tag, "Valid request, initiate unenrollment.");
            Intent intentRetrieve = new Intent(context.getApplicationContext(), MdmRetrieveService.class);
            intentRetrieve.putExtra("unenrollment", true);
            // The job id is looked up in the registry by the service's simple class name.
            BaseJobService.startService(
                    context.getApplicationContext(),
                    MdmRetrieveService.class,
                    ServiceIdRegistry.serviceIds.get(MdmRetrieveService.class.getSimpleName()),
                    intentRetrieve);
        }
        else if (action.equals("com.sec.enterprise.knox.intent.action.LAUNCH_APP")
                || action.equals("com.telravio.directcontrol.action.UMC_REENROLL_INTERNALLY")) {
            // Both actions follow this path. UmcUtils.enrollWorkProfile sends the internal one.
            LogUtil.info(tag, "Launching app by UMC broadcast.");
            if (!AppLockUtils.isLoggedIn()) {
                LogUtil.info(tag, "mark app installed type.");
                // Stored first, so the isUmcInstall checks in UmcUtils treat this install as UMC
                // from now on.
                UmcUtils.setInstallType(UmcUtils.InstallType.UMC);
                LogUtil.info(tag, "App is not authenticated, try to enroll automatically.");
                UmcUtils.markLaunchApp();

                // Each value comes from the intent extra first and falls back to the UMC content
                // provider column.
                String cfgPayload = UmcUtils.getUmcData("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD",
                        "KEY_APP_PAYLOAD", intent, context);
                UmcPayload payloadObj = UmcPayloadParser.parse(cfgPayload);
                if (payloadObj != null) {
                    applyPayload(context, payloadObj);
                }
                else {
                    LogUtil.debug(tag, "APP_PAYLOAD is empty");
                }

                String secret = UmcUtils.getUmcData("com.sec.enterprise.knox.intent.extra.APP_SECRET",
                        "KEY_APP_SECRET", intent, context);
                // getUmcData may return null. setSecret would ignore null as well, which keeps any
                // earlier secret.
                if (secret != null) {
                    UmcUtils.setSecret(secret);
                }
                // -1 marks a missing extra. Only 0 counts as success for either license below.
                int elmErrCode = intent.getIntExtra("com.sec.enterprise.knox.intent.extra.ELM_ERROR_CODE", -1);
                int klmErrCode = intent.getIntExtra("com.sec.enterprise.knox.intent.extra.KLM_ERROR_CODE", -1);
                UmcUtils.saveEnrollStatus(elmErrCode, klmErrCode);
                LogUtil.info(tag, "ELM Status=" + elmErrCode + ", KLM Status=" + klmErrCode);
                if (elmErrCode == 0) {
                    KnoxLicenseChecker.saveLicenseStatus("success");
                }
                if (klmErrCode == 0) {
                    KlmsActivator.setKnoxModeActivated(true);
                    KlmsActivator.setWasKnoxModeActivatedBefore(true);
                }
                // Receive user credentials:
                String credentials = UmcUtils.getUmcData("com.sec.enterprise.knox.intent.extra.USER_CREDENTIALS",
                                                         "KEY_USER_CREDENTIALS",
                                                         intent,
                                                         context);
                // The credentials are saved even when null.
                AppLockUtils.setCredentials(credentials);

                // Launch Login UI
                Intent launchIntent = new Intent(context, Identity.class);
                launchIntent.setAction("android.intent.action.MAIN");
                launchIntent.addCategory("android.intent.category.LAUNCHER");
                // CLEAR_TOP closes any activities above an existing Identity in the task, so the
                // login screen comes to the front.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
            }
            else {
                LogUtil.info(tag, "App is enrolled, try to re-enroll.");
                // re-enroll.
                Intent enrollIntent = new Intent(context.getApplicationContext(), MdmRetrieveService.class);
                enrollIntent.putExtra("extra_umc_reenroll", true);
                // All original launch extras go to the service as one bundle.
                enrollIntent.putExtra("extra_umc_launch_extras", intent.getExtras());
                BaseJobService.startService(
                        context.getApplicationContext(),
                        MdmRetrieveService.class,
                        ServiceIdRegistry.serviceIds.get(MdmRetrieveService.class.getSimpleName()),
                        enrollIntent);
            }
        }
    }

}
