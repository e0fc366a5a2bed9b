/*
 * Shows an unenroll warning dialog over the activity whenever the device is in the cloud-MDM-only
 * state, and does nothing on debug builds. The check runs on every resume and again for each MDM
 * feature change broadcast that arrives while the activity is in the foreground. onCreate stores
 * the activity for the receiver, onResume checks and then registers the receiver with the local
 * broadcaster, and onPause unregisters it, so broadcasts are handled only between resume and
 * pause.
 */
package app.behavior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;
import app.broadcast.LocalBroadcaster;
import app.log.LogUtil;
import app.policy6.BuildInfo;
import app.security.MdmState;
import ui.BehaviorFactory;
import ui.UnenrollWarningDialog;

public class SsoOnlyBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {
    /**
     * Set in onCreate; the receiver shows the dialog on this stored activity rather than on its
     * Context argument, so onCreate must run before any broadcast arrives.
     */
    private Activity activity;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug("SSOOnlyBehaviorHandler", "Received broadcast: " + intent.getAction());
            if (!BuildInfo.isDebugBuild()) {
                if (MdmState.isCloudMdmOnly()) {
                    UnenrollWarningDialog.showWarning(activity);
                }
            }
        }
    };

    @Override
    public BehaviorFactory obtain() {
        // Returns a new handler each time, so each activity gets its own receiver and stored
        // activity.
        return new SsoOnlyBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return 3;
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        if (!BuildInfo.isDebugBuild()) {
            if (MdmState.isCloudMdmOnly()) {
                UnenrollWarningDialog.showWarning(activity);
            }
            // Registration follows the immediate check, so a state change that happens later
            // re-runs the same check through the receiver.
            LocalBroadcaster.getInstance(activity).registerReceiver(receiver, new IntentFilter("com.telravio.directcontrol.action.ACTION_MDM_FEATURE_CHANGED"));
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Pairs with the registration in onResume so the dialog is not raised from a paused
        // activity.
        LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver);
    }
}
