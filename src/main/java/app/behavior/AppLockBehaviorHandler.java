/*
 * Enforces the user app lock as activities start. onActivityStart decides in order: do nothing
 * inside AppLockActivity, open PinOptionActivity when a forced PIN is pending, or open
 * AppLockActivity when AppLockUtils.shouldLockApp() is true. Both launches use REORDER_TO_FRONT,
 * so an existing instance is brought forward rather than stacked. The intent last seen in onCreate
 * or onNewIntent is forwarded as extras to the lock screen. After the lock check, a local receiver
 * is registered that shows a toast on a PIN-not-set broadcast, and onPause unregisters it.
 */
package app.behavior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.log.LogUtil;

import app.util.AppLockUtils;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import ui.BehaviorFactory;

public class AppLockBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    @Override
    public int getBehaviorId() {
        return 6;
    }

    @Override
    public BehaviorFactory obtain() {
        return new AppLockBehaviorHandler();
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
    public void onPause(Activity activity) {
        LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityStart(Activity activity) {
        super.onActivityStart(activity);

        if (activity instanceof AppLockActivity) {
            // If the app is already in AppLockActivity, we don't need to launch it again
            LogUtil.info(TAG, "Skip as it's already in AppLockActivity.");
            return;
        }

        // A pending forced PIN outranks the lock check. The PinOptionActivity test keeps that
        // screen from relaunching itself, and the early return also skips registering the
        // receiver.
        if (AppLockUtils.isForceAppPinPending() && (!(activity instanceof PinOptionActivity))) {
            Intent intent = new Intent(activity, PinOptionActivity.class);
            intent.putExtra("FORCE_APP_PIN", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            return;
        }

	    if (AppLockUtils.shouldLockApp()) {
            if (activity instanceof IdentitySettings && AppLockUtils.isAdminAppLockEnabled()) {
                // Launching the app lock activity from IdentitySettings while the admin lock
                // activity is present causes a dead loop, so nothing is launched here
                LogUtil.info(TAG, "CC-38064 we should not launch the app lock activity from " +
                        "IdentitySettings if the Admin Lock activity is present which causes a dead loop");
                return;
            }

		    Intent intent = new Intent(activity, AppLockActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Extras are copied only while the admin lock is not active. savedIntent is then
            // cleared, so each received intent's extras reach AppLockActivity once.
            if (savedIntent != null && !AppLockUtils.isAppLocked()) {
                LogUtil.debug(TAG, "Pass all extra from parent to child");
                intent.putExtras(savedIntent);
                savedIntent = null;
            }
	        // Request code 20 identifies the lock screen's result to the host activity's
	        // onActivityResult.
	        activity.startActivityForResult(intent, 20);
        }

        LocalBroadcaster.getInstance(activity).registerReceiver(receiver,
                new IntentFilter("com.telravio.directcontrol.app.activity.behavior.ACTION_PIN_NOT_SET"));
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        LogUtil.debug(TAG, "onNewIntent: " + intent + " activity " + activity);
        savedIntent = intent;
    }

	@Override
    public void onActivityStop(Activity activity) {
        if (activity instanceof AppLockActivity) {
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Only the PIN-not-set action is acted on, and the action is compared ignoring case.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equalsIgnoreCase(intent.getAction(),
                    "com.telravio.directcontrol.app.activity.behavior.ACTION_PIN_NOT_SET")) {
                Toast.makeText(context, context.getString(R.string.app_not_lock_as_pin_not_set), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Intent from onCreate or the latest onNewIntent; null once its extras have been forwarded.
     */
    private Intent savedIntent;

    private static final String TAG = "AppLockBehaviorHandler";
}
