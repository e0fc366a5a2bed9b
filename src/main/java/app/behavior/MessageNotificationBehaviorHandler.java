/*
 * Shows admin email messages to the user in an alert dialog. A message can arrive three ways: the
 * launch intent in onCreate, a new intent in onNewIntent, or a local broadcast received between
 * onResume and onPause. Each path goes through showNotificationDialog. That method checks
 * canShowNotification against the captured activity and device type. It then displays the
 * NOTIFICATION extra if it is an AdminEmailNotification with a non-null message.
 */
package app.behavior;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.log.LogUtil;

import app.util.AppLockUtils;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.activity.AdminAppLockActivity;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import notification.AdminEmailNotification;
import notification.BaseNotification;

import ui.BehaviorFactory;

public class MessageNotificationBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    @Override
    public int getBehaviorId() {
        return 9;
    }

    @Override
    public BehaviorFactory obtain() {
        return new MessageNotificationBehaviorHandler();
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }
    
    /**
     * On phones only AdminAppLockActivity may show the dialog. On tablets, MainDrawerActivity is
     * blocked while the app should lock or is locked, AppLockActivity is blocked while the admin
     * lock is active, and any other activity is allowed. For example, a tablet showing
     * AppLockActivity with isAppLocked false gets true.
     */
    private boolean canShowNotification() {
        if(AppLockUtils.isTablet(activity)) {
            if((activity instanceof MainDrawerActivity)) {
               if(AppLockUtils.shouldLockApp() || AppLockUtils.isAppLocked()) {
                   LogUtil.debug(TAG, "Don't show it as locked");
                   return false;
               }
            } else if(activity instanceof AppLockActivity) {
                if (AppLockUtils.isAppLocked()) {
                    LogUtil.debug(TAG, "Don't show it as admin locked");
                    return false;
                }
            }
        } else if(!(activity instanceof AdminAppLockActivity)) {
            return false;
        }
        
        return true;
    }
    
    private void showNotificationDialog(Intent intent) {
        if(intent == null) {
            return;
        }
        
        if(!canShowNotification()) {
            return;
        }

        // A missing extra or any other notification type is silently skipped; only an
        // AdminEmailNotification produces a dialog.
        BaseNotification notification = intent.getParcelableExtra("NOTIFICATION");
        if(notification instanceof AdminEmailNotification) {
            final String message = notification.getMessage();
            if(message != null) {
                String title = activity.getString(R.string.message_notification_title);
                new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
				        // OK only closes the dialog; no further action is taken.
				        dialog.dismiss();
					}
                }).create()
                .show();
            } else {
                LogUtil.error(TAG, "cannot get the message content");
            }
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Stored before showNotificationDialog so that the checks and the dialog use this
        // activity.
        this.activity = activity;
        showNotificationDialog(activity.getIntent());
    }

    @Override
    public void onResume(Activity activity) {
        LocalBroadcaster.getInstance(activity).registerReceiver(receiver,
                new IntentFilter("com.telravio.directcontrol.pushnotification.messagenotification"));
    }

    @Override
    public void onPause(Activity activity) {
        LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver);
    }
    
    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        showNotificationDialog(intent);
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    // The filter already limits the action, but it is checked again before the extra is
		    // read.
		    if ("com.telravio.directcontrol.pushnotification.messagenotification".equals(intent.getAction())) {
		        LogUtil.debug(TAG, "onReceive");
		        showNotificationDialog(intent);
            }
		}
    };
    
    /**
     * Host activity captured in onCreate; canShowNotification and the dialog builder read it.
     */
    private Activity activity;
    
    private static final String TAG = "MessageNotificationBehaviorHandler";

	
}
