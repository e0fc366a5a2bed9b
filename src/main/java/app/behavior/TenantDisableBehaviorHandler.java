/*
 * Opens the tenant disabled screen once the tenant is no longer enabled. The check runs on every
 * resume and again for each tenant status broadcast received while the activity is resumed.
 * onCreate stores the activity that both paths use to start the screen. onResume checks and then
 * registers the receiver with the local broadcaster, and onPause unregisters it. Nothing here
 * depends on the build type.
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
import app.util.AppLockUtils;
import com.telravio.directcontrol.activity.TenantDisabledActivity;
import ui.BehaviorFactory;

public class TenantDisableBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {
    /**
     * Both onResume and the receiver start the screen from this stored reference, so onCreate must
     * have run before either of them.
     */
    private Activity activity;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtil.debug("TenantDisableBehaviorHandler", "Received broadcast: " + intent.getAction());
            // A tenant status broadcast opens the screen only when the tenant is disabled. The
            // intent's contents are not examined.
            if (!AppLockUtils.isTenantEnabled()) {
                final Intent disabledIntent = new Intent(activity, TenantDisabledActivity.class);
                activity.startActivity(disabledIntent);
            }
        }
    };

    @Override
    public BehaviorFactory obtain() {
        // Returns a new handler each time, so receivers and stored activities are not shared
        // between activities.
        return new TenantDisableBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return 5;
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }

    @Override
    public void onCreate(final Activity activity, final Bundle savedInstanceState) {
        this.activity = activity;
    }

    @Override
    public void onResume(final Activity activity) {
        // Builds the intent from the stored activity rather than the parameter; the two are the
        // same when onCreate and onResume are called for one activity.
        if (!AppLockUtils.isTenantEnabled()) {
            Intent intent = new Intent(this.activity, TenantDisabledActivity.class);
            this.activity.startActivity(intent);
        }
        // Registered on every resume whether or not the screen was just opened, so a later switch
        // to disabled still opens it while the activity is shown.
        LocalBroadcaster.getInstance(activity).registerReceiver(receiver, new IntentFilter("com.telravio.directcontrol.action.ACTION_TENANT_STATUS_CHANGED"));
    }

    @Override
    public void onPause(final Activity activity) {
        // Unregistering on pause stops the screen from being launched from an activity that is in
        // the background.
        LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver);
    }
}
