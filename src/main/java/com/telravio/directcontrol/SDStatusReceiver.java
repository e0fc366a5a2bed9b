/*
 * On an enrolled device, stores whether storage media is present for mount, unmount, removal and
 * bad removal broadcasts, then refreshes the security policy and queues profile task 121. Other
 * actions, a null action or an unenrolled device change nothing.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.policy6.ProfileController;
import asynctask.AsyncTaskController;
import app.log.LogUtil;
import policy2.PolicyManagerHolder;
import app.prefs.PrefUtils;

public class SDStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String TAG = "SDStatusReceiver";
		String action = intent.getAction();
		LogUtil.info(TAG, "SDStatusReceiver action: " + action);
		if (action == null) {
			LogUtil.warn(TAG, "Unknown action received");
			return;
		}
		if(!PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
			LogUtil.info(TAG, "not enrolled, so we won't do the runProfileAsyncTaskSerially" );
			return;
		}
		ProfileController manager = PolicyManagerHolder.getManager();
		if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// Unmounted counts as present, the same as mounted; only removal or bad removal stores
			// false.
			PrefUtils.setBoolean("SDCRARD_STATUS", true);
			// Both branches refresh the same policy and queue the same task; they differ only in
			// the stored flag.
			manager.refreshPolicies("com.telravio.mobile.security.safe");
			AsyncTaskController controller = AsyncTaskController.getInstance();
			controller.runProfileAsyncTask(121);
		} else if (action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			PrefUtils.setBoolean("SDCRARD_STATUS", false);
			manager.refreshPolicies("com.telravio.mobile.security.safe");
			AsyncTaskController controller = AsyncTaskController.getInstance();
			controller.runProfileAsyncTask(121);
		}
	}
}
