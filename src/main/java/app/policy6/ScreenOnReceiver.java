/*
 * Reacts to screen broadcasts. When the screen turns on and a stored flag asks for a password
 * reset prompt, it looks up the passcode policy controller and has it enforce password entry.
 */
package app.policy6;

import app.passcode.PasscodePolicyController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

import app.prefs.PrefUtils;

import policy.AbstractPolicyController;

import policy2.PolicyManagerHolder;

public class ScreenOnReceiver extends BroadcastReceiver {

	private static final String TAG = "ScreenOnReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		LogUtil.info(TAG, "onReceive, action: " + action);

		// Read for every action and defaults to false, so only an explicitly set flag triggers the
		// prompt.
		boolean promptResetPassword = PrefUtils.getBoolean("PREF_PROMPT_RESET_PWD", false);

		LogUtil.info(TAG, "promptResetPassword: " + promptResetPassword);

		// StringUtils.equals accepts a null action without throwing.
		if (StringUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
			if (promptResetPassword) {
				AbstractPolicyController controller = PolicyManagerHolder
						.getManager().getPolicy(
								"com.telravio.mobile.passcode");

				LogUtil.debug(TAG, "get common passcode profile controller :"
						+ controller);

				// A missing controller, or one of another type, is skipped without any action.
				if (controller != null
						&& controller instanceof PasscodePolicyController) {
					((PasscodePolicyController) controller).tryToEnforceUserInputPwdWhenPwdRemoved();
				}
			}

		} else if (StringUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
			PrefUtils.getBoolean("pref_app_exit", true);

		}
	}

}
