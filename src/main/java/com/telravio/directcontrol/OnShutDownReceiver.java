/*
 * Stores the current wall-clock time in milliseconds in preferences when the system shutdown
 * broadcast arrives and the app reports a logged-in user; any other broadcast is ignored.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.PrefUtils;
import app.util.AppLockUtils;

import app.log.LogUtil;

public class OnShutDownReceiver extends BroadcastReceiver {

	private static final String TAG = OnShutDownReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			LogUtil.info(TAG, "System is shutting down");
			// Without a login nothing is written, so any shutdown time stored earlier stays as it
			// was.
			if (AppLockUtils.isLoggedIn()) {
				LogUtil.debug(TAG, "Save shut down time");
				PrefUtils.setLong("PREF_SHUT_DOWN_TIME", System.currentTimeMillis());
			} else {
				LogUtil.info(TAG, "Device shut down, but client haven't enrolled yet.");
			}
		}
	}
}
