/*
 * Handles Knox license status broadcasts on a logged-in device and routes them by result type.
 * Type 800, which is also used when the extra is missing, records the status and error code in
 * KlmsActivator and forwards them to KnoxLicenseHandlingService, with a message for known codes.
 * Type 801 clears the activation flags for two error codes, and type 802 only logs. Other types
 * and other actions are ignored.
 */
package com.telravio.directcontrol.knox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import app.policy7.KlmsActivator;
import app.log.LogUtil;
import app.prefs.PrefUtils;

public class KLMSReceiver extends BroadcastReceiver {

    /**
     * Groups error codes into four user messages by resource; any code not listed, such as 0, gets
     * the default error message.
     */
    private String getActivationErrorMessage (int errorCode, Context context) {
        switch (errorCode) {
            case 702:
                return context.getString(R.string.klms_activation_failed_no_more_registration);
            case 203:
            case 701:
                return context.getString(R.string.klms_activation_failed_expired_key);

            case 102:
            case 301:
            case 401:
            case 501:
            case 502:
                return context.getString(R.string.klms_activation_failed_network_error);

            case 101:
            case 201:
                return context.getString(R.string.klms_activation_failed_inavlid_key);

            default:
                return context.getString(R.string.defaulterrormessage);
        }
    }

    private void sendActivationResult(Intent intent, Context context, String  Status, int Errorcode) {
        KlmsActivator.hasKnoxLicenseStatus(Status);
        KlmsActivator.hasKnoxErrorCode(Errorcode);

        Intent klmsIntent = new Intent("com.telravio.directcontrol.knoxlicense.activationresult");
        klmsIntent.putExtra("Klms_ErrorCode", Errorcode);

        // Only the listed codes carry a message, and the network group also sets
        // KLMS_NETWORK_ERROR. For example, 401 adds the network message and the flag, while 0
        // sends only Klms_ErrorCode.
        switch(Errorcode) {
            case 102:
            case 301:
            case 401:
            case 502:
            case 501:
                klmsIntent.putExtra("Klms_ErrorMessage", getActivationErrorMessage(Errorcode, context));
                klmsIntent.putExtra("KLMS_NETWORK_ERROR", true);
                break;
            case 201:
            case 203:
            case 701:
            case 702:
            case 101:
                klmsIntent.putExtra("Klms_ErrorMessage", getActivationErrorMessage(Errorcode, context));
                break;
            default:
                break;
        }
        klmsIntent.setComponent(new ComponentName(context, KnoxLicenseHandlingService.class));
        // The intent names its component explicitly and is handed to the service's own starter
        // rather than broadcast.
        KnoxLicenseHandlingService.startService(context, klmsIntent);
    }

    private void logDeactivation(Intent intent, String  Status, int Errorcode) {
        LogUtil.info("KLMReceiver","handleDeactivation Status:" + Status);
        LogUtil.info("KLMReceiver","handleDeactivation Errorcode:" + Errorcode);
    }

    /**
     * Only codes 701 and 203 clear both the current and the earlier activation flags; other codes
     * leave the license state unchanged.
     */
    private void handleLicenseRemoval(int errorCode) {
        switch (errorCode) {
            case 701:
            case 203:
                LogUtil.info("KLMReceiver", "License removal notification, setting license activation to false:" + errorCode);
                KlmsActivator.setKnoxModeActivated(false);
                KlmsActivator.setWasKnoxModeActivatedBefore(false);
                break;
            default:
                break;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug("KLMReceiver", "onReceive called");

        if (intent == null) {
            return;
        } else {
            String action = intent.getAction();
            // StringUtils.equals is null-safe, so an intent without an action also returns here.
            if (!StringUtils.equals(action, "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                return;
            }
        }

        String loginStatus = PrefUtils.getString("STATUS", "");

        // 800 is the fallback, so a broadcast without a result type takes the sendActivationResult
        // path.
        int extra = 800;
        extra = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", extra);
        LogUtil.info("KLMReceiver","Result type:" + extra);

        String  Status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
        LogUtil.info("KLMReceiver","Status:" + Status);
        // A missing error code reads as 0.
        int Errorcode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);
        LogUtil.info("KLMReceiver","Errorcode:" + Errorcode);

        /* Make sure the device is in logged in state */
        if (loginStatus == null || loginStatus.equals("")) {
            LogUtil.debug("KLMReceiver","Seems to be in logged out state, so return");
            return;
        }

        switch(extra) {
            case 800:
                sendActivationResult(intent, context, Status, Errorcode);
                break;

            case 801:
                handleLicenseRemoval(Errorcode);
                break;

            case 802:
                logDeactivation(intent, Status, Errorcode);
                break;

            // Unlisted result types are dropped without any log.
            default:
                break;
        }
    }

}
