/*
 * Sends the user to the admin lock screen whenever an activity starts while the app is locked.
 * onCreate and onNewIntent keep the latest launching intent in savedIntent, and onActivityStart
 * hands it to AppLockUtils.launchAppLockActivity and then drops it, so each intent is passed at
 * most once. The start check is skipped inside AdminAppLockActivity itself. When that activity
 * stops, its task is sent to the back.
 */
package app.behavior;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.log.LogUtil;

import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.AdminAppLockActivity;

import ui.BehaviorFactory;

public class AdminAppLockBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    /**
     * Latest intent delivered to the host activity; null after it has been handed to the lock
     * launcher.
     */
    private Intent savedIntent;

    @Override
    public int getBehaviorId() {
        return 7;
    }

    @Override
    public BehaviorFactory obtain() {
        return new AdminAppLockBehaviorHandler();
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }
    
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        savedIntent = activity.getIntent();
    }

    @Override
    public void onActivityStart(Activity activity) {
        super.onActivityStart(activity);
        if (activity instanceof AdminAppLockActivity) {
            // If the app is already in AdminAppLockActivity, we don't need to launch it again
            LogUtil.info(TAG, "Skip as it's already in AdminAppLockActivity");
            return;
        }
        
        if (AppLockUtils.isAppLocked()) {
	        AppLockUtils.launchAppLockActivity(savedIntent);
            // Cleared so that a later start with no new intent does not pass the same extras
            // again.
            savedIntent = null;
	    }
    }
    
    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        LogUtil.debug(TAG, "onNewIntent: " + intent + " activity " + activity);
        savedIntent = intent;
    }
    
    @Override
    public void onActivityStop(Activity activity) {
        if(activity instanceof AdminAppLockActivity) {
            activity.moveTaskToBack(true);
        }
    }
   
    private static final String TAG = "AdminAppLockBehaviorHandler";
}
