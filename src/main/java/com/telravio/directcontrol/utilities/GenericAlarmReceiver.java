/*
 * Records when the app auto-lock alarm fires and relays account changes for background handling.
 * On the auto-lock action it stores the current time under the app lock time preference. On the
 * accounts-changed broadcast it starts GenericBackgroundService with that same action, but only
 * while AfwUtils.isAfwMode reports true. Any other action is logged and ignored.
 */
package com.telravio.directcontrol.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.PrefUtils;

import org.apache.commons.lang3.StringUtils;

import app.policy6.UnenrollmentService;

import app.log.LogUtil;

import identity.sdk.ServiceIdRegistry;

import app.security.AfwUtils;

public class GenericAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug("GenericAlarmReceiver", "onReceive called");
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        LogUtil.info("GenericAlarmReceiver", "action received: "+action);
        // StringUtils.equals is null-safe, so an intent without an action matches neither branch.
        if (StringUtils.equals(action, "app_autolock_alarm")) {
            // Record the time at which the auto-lock alarm fired.
            PrefUtils.setLong("pref_app_lock_time_in_millis", System.currentTimeMillis());
        } else if (StringUtils.equals(action, "android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
            if(AfwUtils.isAfwMode(context)) {
                Intent serviceIntent = new Intent(context, GenericBackgroundService.class);
                // The service dispatches on this action string, so it must match that service's
                // accounts-changed case exactly.
                serviceIntent.setAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
                Integer id = ServiceIdRegistry.serviceIds.get(GenericBackgroundService.class.getSimpleName());
                UnenrollmentService.startServiceSafely(context, GenericBackgroundService.class, id, serviceIntent);
            }
        }
    }

}
