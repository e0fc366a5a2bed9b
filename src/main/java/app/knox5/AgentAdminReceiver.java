/*
 * Handles device admin lifecycle callbacks. Activation and deactivation are relayed as broadcasts
 * delivered only within this app's own package. A disable request returns warning text taken from
 * a resource. Password events are only logged.
 */
package app.knox5;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

public class AgentAdminReceiver extends DeviceAdminReceiver {
	private static final String TAG = "DAReceiver";

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		LogUtil.info(TAG, "onDisableRequested-begin");
		// The returned text is shown by the system before the admin is deactivated. "error" is
		// passed as a format argument, so it appears only if the resource text contains a
		// placeholder.
		String errorStr = context.getResources().getString(StringRes.errorStringId, "error");
		LogUtil.info(TAG, "onDisableRequested-end");
		return errorStr;
    }

	@Override
	public void onDisabled(Context context, Intent intent) {
		LogUtil.info(TAG, "onDisabled-begin");
		Intent broadcast = new Intent("com.telravio.agent.samsung.DA_DEACTIVATED");
		// Restricting the intent to this package keeps other apps from receiving the deactivation
		// notice; the activation broadcast does the same.
		broadcast.setPackage(context.getPackageName());
		context.sendBroadcast(broadcast);
		LogUtil.info(TAG, "onDisabled-end");
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		LogUtil.info(TAG, "onEnabled-begin");
		Intent broadcast = new Intent("com.telravio.agent.samsung.DA_ACTIVATED");
		broadcast.setPackage(context.getPackageName());
		context.sendBroadcast(broadcast);
		LogUtil.info(TAG, "onEnabled-end");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		LogUtil.info(TAG, "onPasswordChanged");
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
		LogUtil.info(TAG, "onPasswordExpiring");
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		LogUtil.info(TAG, "onPasswordFailed");
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		LogUtil.info(TAG, "onPasswordSucceeded");
	}
}
