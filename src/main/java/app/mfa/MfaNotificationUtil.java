/*
 * Decides from stored client policies whether mobile-authenticator actions need a fingerprint or
 * PIN check, and runs that check before letting a caller proceed. getMfaPolicy reads the two
 * policy keys on every call, and each public check derives the policy from it again rather than
 * caching it. requireMfa and requireMfaWithHandler hand the prompt to AppLockUtil and report
 * success through AuthCallback. The handler variant also reports both outcomes to a second
 * callback. The two open methods route a notification to MainDrawerActivity with action number 1
 * or 2.
 */
package app.mfa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.policy2.Policy;
import app.util.AppLockUtil;
import app.database.DBAdapter;
import app.biometric.BiometricManager;
import app.biometric.BiometricManagerHolder;
import app.log.LogUtil;
import notification.MfaNotification;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.notification.NotificationClickHandlerActivity;
import com.telravio.mdm.samsung.R;

import java.util.Map;

public final class MfaNotificationUtil {
    private static final String TAG = "MfaNotificationUtil";
    
    /**
     * The fallback PIN policy is only looked at once the fingerprint policy is true, so a true
     * fallback with fingerprint false or absent still yields NO_AUTH. Values that are not Boolean
     * are ignored as if missing.
     */
    public static MfaPolicy getMfaPolicy() {
    	MfaPolicy policy = MfaPolicy.NO_AUTH;
    	String policyKeys[] = {"ForceFingerprintForMobileAuthenticator","ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin"};
    	StringBuilder sbSelection = new StringBuilder();
    	sbSelection.append("policy_key =? OR policy_key=?");
		Map<String, Policy> policysMap = DBAdapter.getInstance().getClientPolicyMap(sbSelection.toString(), policyKeys);
		Policy fpPolicy = null;
		Policy pinCodeAllowPolicy = null;
		if (policysMap != null && policysMap.size() > 0) {
			fpPolicy = policysMap.get("ForceFingerprintForMobileAuthenticator");
		}
        if (fpPolicy != null && fpPolicy.getValue() instanceof Boolean) {
    		if ((Boolean)fpPolicy.getValue()) {
    			policy = MfaPolicy.FP_ONLY;
    			if (policysMap != null && policysMap.size() > 0) {
    				pinCodeAllowPolicy = policysMap.get("ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin");
    			}
    			if (pinCodeAllowPolicy != null && pinCodeAllowPolicy.getValue() instanceof Boolean) {
    				if ((Boolean)pinCodeAllowPolicy.getValue()) {
    					policy = MfaPolicy.FP_WITH_PIN_CODE;
    				}
    			}
    		}
        }
        LogUtil.info(TAG, "Mobile auth policy:"+policy);
        return policy;
    }
    
    public static void openNotificationAction1(Context context, MfaNotification notification) {
    	// Tells MainDrawerActivity whether the request came through the notification click
    	// handler.
    	boolean fromNotification = context instanceof NotificationClickHandlerActivity;
		
		Bundle args = new Bundle();
		args.putInt("com.telravio.directcontrol.notification.extra.EXTRA_ACTION", 1);
		args.putBoolean("from_notification_click_activity", fromNotification);
		args.putParcelable("NOTIFICATION", notification);
		
		Intent intent = new Intent(context, MainDrawerActivity.class);
        intent.setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION");
        intent.putExtras(args);
        context.startActivity(intent);
	}
    
    /**
     * Same as openNotificationAction1 except that it sends action number 2.
     */
    public static void openNotificationAction2(Context context, MfaNotification notification) {
    	boolean fromNotification = context instanceof NotificationClickHandlerActivity;
		
		Bundle args = new Bundle();
		args.putInt("com.telravio.directcontrol.notification.extra.EXTRA_ACTION", 2);
		args.putBoolean("from_notification_click_activity", fromNotification);
		args.putParcelable("NOTIFICATION", notification);
		
		Intent intent = new Intent(context, MainDrawerActivity.class);
        intent.setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION");
        intent.putExtras(args);
        context.startActivity(intent);
	}
    
    private static void startFingerprintAuth(final Activity context, final int authType, final AuthCallback callback, boolean fpOnly) {
    	AppLockUtil.showAuthPrompt(context, new AppLockUtil.AuthObserver() {
			// Cancellation is only logged and callback is never invoked, so the caller sees no
			// result in that case.
			@Override
			public void onCancelled()  {				
	            LogUtil.info(TAG, "FP/Pin auth ignored");
			}

			@Override
			public void onAuthenticated() {
				LogUtil.info(TAG, "FP/Pin auth successful..");
				callback.onSuccess();
			}
	    }, authType, 0L, fpOnly);
	}
    
    private static void startFingerprintAuthWithHandler(final Activity context, final int authType, final AuthCallback callback, boolean fpOnly,final app.policy6.AuthCallback authhelper) {
		AppLockUtil.authenticateWithResult(context, new AppLockUtil.AuthObserver() {
			// Cancellation is reported to authhelper as a failure, while callback gets no call.
			@Override
			public void onCancelled()  {				
	            LogUtil.info(TAG, "FP/Pin auth ignored");
	            authhelper.onAuthenticationFailure();
			}

			// authhelper hears of the success before callback runs.
			@Override
			public void onAuthenticated() {
				LogUtil.info(TAG, "FP/Pin auth successful..");
				authhelper.onAuthenticationSuccess();
				callback.onSuccess();
			}
	    }, authType, 0L, fpOnly , authhelper);
	}

	/**
	 * True for both fingerprint policies and false for NO_AUTH.
	 */
	public static boolean isMfaRequired() {
    	MfaPolicy policy = getMfaPolicy();
    	if (policy == MfaPolicy.NO_AUTH) {
    		return false;
    	}
    	if (policy == MfaPolicy.FP_WITH_PIN_CODE) {
    		return true;
    	}
    	if (policy == MfaPolicy.FP_ONLY) {
    		return true;
    	}
    	return false;
    }
     
    /**
     * Auth type 2 pairs with FP_ONLY and 3 with FP_WITH_PIN_CODE, matching the types requireMfa
     * prompts with. Both use the same 120000L argument, and NO_AUTH reports false.
     */
    public static boolean isMfaAuthExpired() {
    	MfaPolicy policy = getMfaPolicy();
    	boolean checked = false;
    	if (policy == MfaPolicy.NO_AUTH) {
            checked = false;
    	}else if(policy == MfaPolicy.FP_ONLY) {
    		checked = AppLockUtil.isAuthRequired(2, 120000L);
    	}else if(policy == MfaPolicy.FP_WITH_PIN_CODE) {
    		checked = AppLockUtil.isAuthRequired(3, 120000L);
    	}
    	LogUtil.debug(TAG, "isMfaAuthDisplayExpired:"+checked);
    	return checked;
    }
    
    /**
     * For NO_AUTH, onSuccess is called directly before returning. The other policies call it only
     * from the prompt's success path.
     */
    public static void requireMfa(Activity context, AuthCallback callback) {
    	MfaPolicy policy = getMfaPolicy();
    	if (policy == MfaPolicy.NO_AUTH) {
    		callback.onSuccess();
    		return;
    	}
    	
    	// Uses auth type 3 and passes fpOnly false, unlike the FP_ONLY branch below.
    	if (policy == MfaPolicy.FP_WITH_PIN_CODE) {
    		startFingerprintAuth(context, 3, callback, false);
    		return;
    	}
        
        if (policy == MfaPolicy.FP_ONLY) {
            BiometricManager biometricHelper = BiometricManagerHolder.getInstance();
            // Prompts when biometrics are ready, or when the only problem is that none are
            // enrolled. Any other biometric state just shows a toast, and the callback is never
            // called.
            if (!biometricHelper.isBiometricReady(context)  && !biometricHelper.isNoneEnrolledError(context)){
            	Toast.makeText(context, R.string.biometric_mfa_operation_not_supported, Toast.LENGTH_LONG).show();
            } else {
            	startFingerprintAuth(context, 2, callback, true);
            }
            return;
        }
    }

	/**
	 * Follows the same policy flow as requireMfa, but on the toast path neither callback nor
	 * authhelper is notified.
	 */
	public static void requireMfaWithHandler(Activity context, AuthCallback callback, app.policy6.AuthCallback authhelper) {
		MfaPolicy policy = getMfaPolicy();
		if (policy == MfaPolicy.NO_AUTH) {
			callback.onSuccess();
			return;
		}

		if (policy == MfaPolicy.FP_WITH_PIN_CODE) {
			startFingerprintAuthWithHandler(context, 3, callback, false, authhelper);
			return;
		}

		if (policy == MfaPolicy.FP_ONLY) {
			BiometricManager biometricHelper = BiometricManagerHolder.getInstance();
			if (!biometricHelper.isBiometricReady(context) && !biometricHelper.isNoneEnrolledError(context)) {
				Toast.makeText(context, R.string.biometric_mfa_operation_not_supported, Toast.LENGTH_LONG).show();
			} else {
				startFingerprintAuthWithHandler(context, 2, callback, true, authhelper);
			}
			return;
		}

	}
	/**
	 * Only success is signalled; there is no failure method.
	 */
	public interface AuthCallback {
		void onSuccess();
	}
    
    /**
     * Ordered from no check, to fingerprint only, to fingerprint with PIN fallback.
     */
    public enum MfaPolicy {
        NO_AUTH,FP_ONLY,FP_WITH_PIN_CODE
    }

        
}
