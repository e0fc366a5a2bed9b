/*
 * Handles BOOT_COMPLETED and a self-addressed follow-up action. On boot it resets the screen PIN
 * mode flag. It then either registers a pending work profile creation, when STATUS is "LOGGED IN
 * SETTINGS", or launches Identity on a device owner. Next it sets a wakeup alarm for 30 seconds
 * later, applies pending Knox policies and checks for an update notification. When the alarm fires
 * it broadcasts the follow-up action back here, and that branch starts OnBootService as a job.
 */
package com.telravio.directcontrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import afw.AfwManager;

import app.elm.AgentToElmController;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.util.AppLockUtils;

import com.telravio.agent.samsung.knox.KnoxIntentService;

import org.apache.commons.lang3.StringUtils;

import app.policy7.KlmsActivator;

import identity.sdk.ServiceIdRegistry;

public class OnBootReceiver extends BroadcastReceiver {
    /**
     * Reusing the same request code with the same intent makes a later boot replace the pending
     * alarm instead of adding a second one.
     */
    private static int requestCode = 101;
    /**
     * Converted to milliseconds when the alarm is set: 30 * 1000 = 30000 ms added to the current
     * wall-clock time.
     */
    private static int delaySeconds = 30;
    private static final String ACTION_START_ON_BOOT_SERVICE = "com.telravio.directcontrol.action.START_ON_BOOT_SERVICE";

    /*
    Just try to apply pending policies for knox mode if needed.
     */
    private void applyPendingPolicies(Context context) {
        // Runs only when both the login check and the Knox mode check pass.
        if (AppLockUtils.isLoggedIn() && KlmsActivator.isKnoxModeActivated()) {
            LogUtil.info("OnBootReceiver", "On boot broadcast is received and KLMS is activated, start to apply pending policies.");
            // Clear the SSO setup flag, then let the knox intent service apply the pending policies.
            PrefUtils.setBoolean("pref_sso_service_setup", false);
            Intent innerIntent = new Intent(context, KnoxIntentService.class);
            innerIntent.setAction("com.telravio.directcontrol.actions.ACTION_APPLY_PENDING_POLICIES");
            KnoxIntentService.enqueueWork(context, innerIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && StringUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            // Reset the screen PIN mode status after reboot.
            PrefUtils.setBoolean("pref_afw_screen_pin_mode_status", false);
            String status = PrefUtils.getString("STATUS", "");
            String clientStatus = "LOGGED IN SETTINGS";
            if (status.equals(clientStatus)) {
                AfwManager.getInstance().registerIfProfileCreationPending(context);
            } else if (AfwUtils.isDeviceOwner(context)) {
                // Not logged in yet on a device owner: launch the app.
                Intent appIntent = new Intent(context, Identity.class);
                appIntent.setAction(Intent.ACTION_MAIN);
                appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because a receiver's context is not an activity.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(appIntent);
            }

            // Schedule the on boot service to run after a delay: the alarm comes back here and
            // enqueues the job, since a job service can't be started through getService.
            Intent workerIntent = new Intent(context, OnBootReceiver.class).setAction(ACTION_START_ON_BOOT_SERVICE);
            PendingIntent workerPendingIntent;
            // API levels above R, which is 30, get FLAG_IMMUTABLE, and older levels pass 0.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                workerPendingIntent = PendingIntent.getBroadcast(context, requestCode, workerIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                workerPendingIntent = PendingIntent.getBroadcast(context, requestCode, workerIntent, 0);
            }
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at that wall-clock time, and set() may deliver the alarm
            // later than requested.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000, workerPendingIntent);


            // Pending policies are applied immediately, while OnBootService waits for the alarm.
            applyPendingPolicies(context);
            AgentToElmController.getInstance().showUpdateNotificationIfNeeded();
        } else if (intent != null && ACTION_START_ON_BOOT_SERVICE.equals(intent.getAction())) {
            // The job id is looked up in ServiceIdRegistry under "OnBootService".
            BaseJobService.startService(context, OnBootService.class, ServiceIdRegistry.serviceIds.get("OnBootService"), new Intent(context, OnBootService.class));
        } else {
            LogUtil.warn("OnBootReceiver", "OnBootReceiver called with unknown action");
        }
    }
}
