/*
 * Sets a screen orientation rule as each activity is created. The handler holds no state, so
 * obtain simply returns a fresh one.
 */
package app.behavior;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.AuthenticationApproveActivity;

import ui.BehaviorFactory;

/**
 * Lock the screen orientation to portrait mode on phones
 */
public class OrientationBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Applies only when AppLockUtils.isTablet reports a phone; AuthenticationApproveActivity
        // keeps its own orientation setting.
        if (!AppLockUtils.isTablet(activity) && !(activity instanceof AuthenticationApproveActivity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public int getBehaviorId() {
        // A negative id, like the logging handler's -1; each handler in this package returns a
        // distinct value.
        return -2;
    }

    @Override
    public BehaviorFactory obtain() {
        return new OrientationBehaviorHandler();
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }
}
