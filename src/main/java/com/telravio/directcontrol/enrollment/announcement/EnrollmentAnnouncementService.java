/*
 * Runs a device unenroll requested by a notification payload as a background job. The static entry
 * point packs the payload into an intent with the unenroll action and starts this job service.
 * handleIntent later checks that same action, unpacks the payload and calls performUnenroll. That
 * method wipes the device or removes its profile through the API, turns the returned record into a
 * success flag, shows a toast and reports the outcome to the notification controller.
 */
package com.telravio.directcontrol.enrollment.announcement;

import android.content.Intent;
import android.widget.Toast;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.device.model.BaseRecord;
import app.log.LogUtil;
import app.notification.NotificationController;
import app.task2.TaskExecutor;
import app.task2.UiTask;
import app.util.AppLockUtils;
import identity.sdk.ServiceIdRegistry;
import identity.sdk.ValidationException;
import notification.DeviceNotificationPayload;

import java.io.IOException;

import org.json.JSONException;

public class EnrollmentAnnouncementService extends BaseJobService {
    private static final String TAG = EnrollmentAnnouncementService.class.getSimpleName();

    public static void handleEnrollmentAnnouncement(DeviceNotificationPayload payload) {
        final IdentityApplication context = IdentityApplication.getInstance();
        LogUtil.info(TAG, "handleEnrollmentAnnouncement");
        // The job id comes from ServiceIdRegistry, keyed by this class's simple name. The action
        // string here must stay equal to the one checked in handleIntent, or the job does nothing.
        BaseJobService.startService(context,
                EnrollmentAnnouncementService.class,
                ServiceIdRegistry.serviceIds.get(EnrollmentAnnouncementService.class.getSimpleName()),
                new Intent(context, EnrollmentAnnouncementService.class)
                        .setAction("com.telravio.directcontrol.actions.announcement.ACTION_UNENROLL")
                        .putExtra("NOTIFICATION", payload));

    }

    private void performUnenroll(DeviceNotificationPayload payload) {
        LogUtil.debug(TAG, "Perform unenroll action.");
        BaseRecord record;
        final IdentityApi telravioApi = ApiProvider.getInstance(this);
        record = null;
        try {
            // A device-owner device gets a full wipe; any other device only has its profile
            // removed. Both calls take the device id from the payload.
            if (payload.isDeviceOwner()) {
                record = telravioApi.wipeDevice(payload.getDeviceId());
                LogUtil.info(TAG, "Sending wipe device action: " + record.visible);
            } else {
                record = telravioApi.removeDeviceProfile(payload.getDeviceId());
                LogUtil.info(TAG, "Sending unenroll device action: " + record.visible);
            }
        } catch (ValidationException ve) {
            LogUtil.errorException(TAG, ve);
        } catch (JSONException e) {
            LogUtil.errorException(TAG, e);
        } catch (IOException e) {
            LogUtil.errorException(TAG, e);
        }

        // Success is the record's visible flag, and a missing record counts as failure.
        final boolean success = (record!=null)?record.visible:false;

        if (success) {
            showToast(getString(R.string.announcement_toast_successful));
        } else {
            // The failure toast is skipped while AppLockUtils reports the app in the foreground,
            // but the success toast is always shown.
            if(!AppLockUtils.isInForeground()){
                showToast(getString(R.string.announcement_toast_failed));
            }
            if(record!=null)
                LogUtil.info(TAG, "Action executed failed due to [" + record.messageId + "] " + record.suffix);
        }

        // This runs for both outcomes, after the toast has been submitted.
        NotificationController.getInstance().handleMfaResult(payload, success);
    }

    private void showToast(final String message) {
        // The toast is not shown directly. It is submitted through TaskExecutor as a UiTask-marked
        // runnable, with this service as its context.
        TaskExecutor.getInstance().submitWithContext(this, new Runnable() {
            @UiTask
            @Override
            public void run() {
                Toast.makeText(EnrollmentAnnouncementService.this, message, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    protected void handleIntent(Intent intent) {
        LogUtil.info(TAG, TAG+" invoked");

        String action = intent.getAction();
        // An intent with a null or different action is ignored.
        if(action!=null && action.equals("com.telravio.directcontrol.actions.announcement.ACTION_UNENROLL")){
            DeviceNotificationPayload payload = intent.getParcelableExtra("NOTIFICATION");
            performUnenroll(payload);
        }
    }
}
