/*
 * Routes push-messaging broadcasts by their intent action. onReceive ignores intents with no
 * action. It sends registration broadcasts to handleRegistrationIntent and message broadcasts to
 * PushNotificationUtil.handleMessage with the intent extras. Registration handling goes ahead only
 * when the configured push type equals "Gcm", ignoring case. It then checks the error,
 * unregistered and registration_id extras in that order, so an error extra wins even when a
 * registration ID is also present.
 */
package com.telravio.directcontrol.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The receiver that receives all GCM related events.
 */
public class GCMReceiver extends BroadcastReceiver {

    private void handleRegistrationIntent(Intent intent) {
        if (!StringUtils.equalsIgnoreCase(PushNotificationUtil.getPushType(), "Gcm")) {
            LogUtil.info("GCMReceiver", "Push Notification is not Gcm, current type: "
                    + PushNotificationUtil.getPushType());
            return;
        }
        String registration = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        if (error != null) {
            // Registration failed.
            LogUtil.warn("GCMReceiver", "registration failed: " + error);
        } else if (unregistered != null) {
            // Unregistration done.
            LogUtil.warn("GCMReceiver", "unregistered successfully");
        } else if (registration != null) {
            // Store the new registration ID if it needs updating.
            LogUtil.info("GCMReceiver", "GCM REGISTRATION: ******");
            // reportToken runs only when saveToken returns true, so an ID that saveToken declines
            // is stored and reported by neither call.
            if (PushNotificationUtil.saveToken(registration)) {
                PushNotificationUtil.reportToken(registration);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Stays null for a null intent, so the isEmpty check below covers a missing intent as well
        // as a missing or empty action.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (StringUtils.isEmpty(action)) {
            LogUtil.warn("GCMReceiver", "No action received");
            return;
        }
        LogUtil.info("GCMReceiver", "Incoming GCM message: " + action);
        // Actions other than these two are logged above and otherwise ignored.
        if (StringUtils.equals(action, "com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistrationIntent(intent);
        } else if (StringUtils.equals(action, "com.google.android.c2dm.intent.RECEIVE")) {
            PushNotificationUtil.handleMessage(intent.getExtras());
        }
    }
}
