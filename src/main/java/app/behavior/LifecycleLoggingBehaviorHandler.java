/*
 * Logs the create, resume, pause, stop and destroy callbacks of each activity it is attached to,
 * using the activity's simple class name as the log tag.
 */
package app.behavior;

import android.app.Activity;
import android.os.Bundle;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.log.LogUtil;

import ui.BehaviorFactory;

public class LifecycleLoggingBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    /**
     * Shared instance returned by obtain. The handler keeps no per-activity state, so one object
     * serves all activities.
     */
    private static LifecycleLoggingBehaviorHandler instance;

    @Override
    public int getBehaviorId() {
        return -1;
    }

    @Override
    public BehaviorFactory obtain() {
        // Created on the first call, after which the same object is returned; the other handlers
        // here build a new one each time.
        if (instance == null) {
            instance = new LifecycleLoggingBehaviorHandler();
        }
        return instance;
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        LogUtil.info(activity.getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onResume(Activity activity) {
        LogUtil.info(activity.getClass().getSimpleName(), "onResume");
    }

    @Override
    public void onPause(Activity activity) {
        LogUtil.info(activity.getClass().getSimpleName(), "onPause");
    }

    @Override
    public void onDestroy(Activity activity) {
        LogUtil.info(activity.getClass().getSimpleName(), "onDestroy");
    }

    @Override
    public void onStop(Activity activity) {
        LogUtil.info(activity.getClass().getSimpleName(), "onStop");
    }

}
