/*
 * Submits the user's accept or deny answer to a push MFA challenge as a background job and reports
 * the outcome. Callers use one of two static starters that pack the choice, the notification, an
 * optional entered number and a toast flag into an intent. handleIntent unpacks them and skips
 * submission when the notification has expired; otherwise it refreshes the current account's OTP
 * code and submits it. It then calls NotificationController.finishMfa exactly once, passing
 * whether the returned record is visible. A failure message is derived from the expiry state and
 * the record, always logged, and shown as a toast only when the caller asked for it.
 */
package com.telravio.directcontrol.mfanotification;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import app.device.model.VersionRecord;
import app.log.LogUtil;
import app.notification.NotificationController;
import app.otp.OtpAccount;
import app.otp.OtpUtil;
import app.task2.TaskExecutor;
import app.task2.UiTask;
import identity.sdk.ServiceIdRegistry;
import identity.sdk.ValidationException;
import notification.MfaNotification;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public final class MfaNotificationService extends BaseJobService {

    /**
     * Returns the server's record, or null when there is no current account, the refreshed code is
     * blank, or submission throws one of the three caught exceptions, which are only logged. A
     * non-null enteredNumber selects submitOtpWithPeriod, which also sends the number; both calls
     * pass the notification's challenge answer.
     */
    private VersionRecord submitOtp(boolean userAccepted, String enteredNumber,
                                    MfaNotification notification) {
        OtpAccount otpAccount = IdentityApplication.getInstance().getAppComponent().getCurrentAccount();
        if (otpAccount != null) {
            // The code is refreshed before the blank check, so the check sees the code that is
            // about to be submitted.
            OtpUtil.refreshCode(otpAccount);
            if (StringUtils.isNotBlank(otpAccount.getOtpCode())) {
                try {
                    VersionRecord record = (enteredNumber != null) ? OtpUtil.submitOtpWithPeriod(this,
                            otpAccount, userAccepted, enteredNumber, notification.getChallengeAnswer())
                            : OtpUtil.submitOtp(this, otpAccount, userAccepted,
                            notification.getChallengeAnswer());
                    return record;
                } catch (ValidationException e) {
                    LogUtil.errorWithCause("MfaNotificationController", "failed to submit otp code", e);
                } catch (IOException e) {
                    LogUtil.errorWithCause("MfaNotificationController", "failed to submit otp code", e);
                } catch (JSONException e) {
                    LogUtil.errorWithCause("MfaNotificationController", "failed to submit otp code", e);
                }
            }
        } else {
            // Reached only when there is no current account; a blank code instead falls through to
            // the null return without logging.
            LogUtil.error("MfaNotificationController", "either the account is null or there is no otp code, " +
                    "this should not be possible");
        }
        return null;
    }

    /**
     * Returns null only when the notification is unexpired and the record is non-null and visible.
     * Expiry takes priority. Otherwise the record's non-blank suffix is used, falling back to a
     * generic string chosen by the user's choice. For example, a record with visible false, a
     * blank suffix and userAccepted false gives the failed_to_deny_access_for_this_application
     * text.
     */
    private String getErrorMessage(VersionRecord record, boolean isExpired, boolean userAccepted) {
        String msg = null;
        if (isExpired) {
            msg = getString(R.string.otp_submit_expired);
        } else if (record == null || !record.visible) {
            msg = record == null ? null : record.suffix;
            msg = StringUtils.isNotBlank(msg) ? msg : getString(
                     userAccepted ? R.string.otp_code_submit_failed : R.string.failed_to_deny_access_for_this_application);
        }
        LogUtil.debug("MfaNotificationController", "getErrorMessage " + msg);
        return msg;
    }

    /**
     * handleIntent uses the number only when it is non-empty, so passing null or "" behaves like
     * startWithoutNumber. The job id is looked up in ServiceIdRegistry by this class's simple
     * name.
     */
    public static void startWithNumber(MfaNotification notification, boolean userAccepted,
                                       String enteredNumber, boolean requireToast) {

        IdentityApplication application = IdentityApplication.getInstance();
        startService(application, MfaNotificationService.class, ServiceIdRegistry.serviceIds.get(MfaNotificationService.class.getSimpleName()),
                new Intent(application, MfaNotificationService.class).putExtra(
                        "user_accepted", userAccepted).putExtra("NOTIFICATION", notification).
                        putExtra("user_accepted_number", enteredNumber)
                        .putExtra("require_toast_msg", requireToast));
    }

    /**
     * Omits the number extra, so handleIntent reads it as null and takes the path without a
     * number.
     */
    public static void startWithoutNumber(MfaNotification notification, boolean userAccepted,
                                          boolean requireToast) {

        IdentityApplication application = IdentityApplication.getInstance();
        startService(application, MfaNotificationService.class, ServiceIdRegistry.serviceIds.get(MfaNotificationService.class.getSimpleName()),
                new Intent(application, MfaNotificationService.class)
                        .putExtra("user_accepted", userAccepted)
                        .putExtra("NOTIFICATION", notification)
                        .putExtra("require_toast_msg", requireToast));
    }

    private void showToast(final String message) {
        TaskExecutor.getInstance().submitWithContext(IdentityApplication.getInstance(), new Runnable() {
            @UiTask
            @Override
            public void run() {
                Toast.makeText(IdentityApplication.getInstance(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private VersionRecord submitOtpWithNumber(boolean userAccepted, String enteredNumber, MfaNotification notification) {
        return submitOtp(userAccepted, enteredNumber, notification);
    }

    /**
     * Passing null makes submitOtp use the plain submitOtp call.
     */
    private VersionRecord submitOtpWithoutNumber(boolean userAccepted, MfaNotification notification) {
        return submitOtp(userAccepted, null, notification);
    }

    /**
     * Missing extras or a missing notification still end in finishMfa, with null and both flags
     * false.
     */
    @Override
    protected void handleIntent(Intent intent) {

        LogUtil.info("MfaNotificationController", "MfaNotificationService started!");
        Bundle extras = (intent == null) ? null : intent.getExtras();
        if (extras != null) {
            boolean userAccepted = extras.getBoolean("user_accepted");
            String userAcceptedNumber = extras.getString("user_accepted_number");
            boolean requireToast = extras.getBoolean("require_toast_msg");
            MfaNotification notification = extras.getParcelable("NOTIFICATION");
            VersionRecord record = null;
            if (notification != null) {
                boolean expired = notification.isExpired();
                LogUtil.debug("MfaNotificationController", "isExpired: " + expired);
                if (!expired) {
                    // TextUtils.isEmpty treats an empty number the same as an absent one.
                    record = !TextUtils.isEmpty(userAcceptedNumber) ?
                            submitOtpWithNumber(userAccepted, userAcceptedNumber, notification)
                            : submitOtpWithoutNumber(userAccepted, notification);

                    // A visible record counts as success; a null record from a failed submission
                    // reports false.
                    NotificationController.getInstance().finishMfa(notification,record!=null? record.visible:false, userAccepted);
                } else {
                    NotificationController.getInstance().finishMfa(notification, false, userAccepted);
                }
                // On expiry the record stays null and the expired text is returned.
                String errorMsg = getErrorMessage(record, expired, userAccepted);
                if (errorMsg != null) {
                    // The error is logged in every case; the toast depends on the caller's flag.
                    if (requireToast) {
                        showToast(errorMsg);
                    }
                    LogUtil.error("MfaNotificationController", errorMsg);
                }
            } else {
                NotificationController.getInstance().finishMfa(null, false, false);
            }
        } else {
            NotificationController.getInstance().finishMfa(null, false, false);
        }
    }
}
