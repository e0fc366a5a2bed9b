package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;
import app.util.AppLockUtils;

/**
 * Receives IdentityApplication's TO_BACKGROUND_ACTION / TO_FOREGROUND_ACTION (sent only while
 * logged in). Going to the background starts the app-lock inactivity timer, which
 * AppLockUtils.shouldLockApp reads when a screen comes back.
 */
public class BackgroundForegroundReceiver extends BroadcastReceiver {

    private static final String TAG = "BackgroundForegroundReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.info(TAG, "onReceive: " + action);
        if ("TO_BACKGROUND_ACTION".equals(action)) {
            AppLockUtils.startAppLockTimer();
        }
    }
}
