package com.telravio.directcontrol.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.logging.AppLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * The receiver that receives all GCM related events.
 */
public class GCMReceiver extends BroadcastReceiver {

    private void handleRegistrationIntent(Intent intent) {
        if (!StringUtils.equalsIgnoreCase(PushManager.getPushType(), "Gcm")) {
            AppLogger.info("GCMReceiver", "Push Notification is not Gcm, current type: "
                    + PushManager.getPushType());
            return;
        }
        String registration = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        if (error != null) {
            // Registration failed.
            AppLogger.warn("GCMReceiver", "registration failed: " + error);
        } else if (unregistered != null) {
            // Unregistration done.
            AppLogger.warn("GCMReceiver", "unregistered successfully");
        } else if (registration != null) {
            // Store the new registration ID if it needs updating.
            AppLogger.info("GCMReceiver", "GCM REGISTRATION: ******");
            if (PushManager.shouldUpdateRegistrationId(registration)) {
                PushManager.updateRegistrationId(registration);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (StringUtils.isEmpty(action)) {
            AppLogger.warn("GCMReceiver", "No action received");
            return;
        }
        AppLogger.info("GCMReceiver", "Incoming GCM message: " + action);
        if (StringUtils.equals(action, "com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistrationIntent(intent);
        } else if (StringUtils.equals(action, "com.google.android.c2dm.intent.RECEIVE")) {
            PushManager.handleMessage(intent.getExtras());
        }
    }
}
