/*
 * Adds a login check on top of the inherited unenrollment handling. Each onResume first runs the
 * parent's receiver registration and progress check. It then redirects to the login screen when
 * the user is not logged in and no unenrollment is in progress.
 */
package app.behavior;

import android.app.Activity;

import activity.behavior.BackPressInterceptor;

import app.log.LogUtil;

import app.policy6.KeyValueStore;

import app.util.AppLockUtils;

import ui.BehaviorFactory;

public class AuthenticationBehaviorHandler extends AuthenticationStatusChangeHandler {

    @Override
    public int getBehaviorId() {
        return 1;
    }

    @Override
    public BehaviorFactory obtain() {
        return new AuthenticationBehaviorHandler();
    }

    @Override
    public void onResume(Activity activity) {
    	super.onResume(activity);
        if (!AppLockUtils.isLoggedIn() 
        		&& !"PROCESSING".equals(KeyValueStore.get("STATUS"))) {
            // Activities implementing BackPressInterceptor are redirected only while isEnabled()
            // returns true; every other activity is always redirected.
            if ( activity instanceof BackPressInterceptor) {
                if (((BackPressInterceptor) activity).isEnabled()) {
                    LogUtil.info(TAG, "Redirecting to login UI");
                    redirectToLogin();
                }
            } else {
                LogUtil.info(TAG, "Redirecting to login UI");
                redirectToLogin();
            }
            
        }
    }
    
    private static final String TAG = "AuthenticationBehaviorHandler";

	
}
