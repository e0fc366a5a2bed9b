/*
 * Prompts for a password change while an activity is in the foreground, with a local receiver for
 * two actions registered in onResume and removed in onPause. A password-expiry broadcast opens a
 * dialog whose title depends on the daysExpiry extra and whose OK button leads to the
 * change-password screen. An expiry-info-updated broadcast matters only when the host is
 * IdentitySettings. Both paths use the activity captured in onCreate.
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

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import ui.BehaviorFactory;

public class PasswordExpiryBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    @Override
    public int getBehaviorId() {
        return 8;
    }

    @Override
    public BehaviorFactory obtain() {
        return new PasswordExpiryBehaviorHandler();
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
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telravio.directcontrol.passwordnotification.passwordexpiry");
        filter.addAction("com.telravio.directcontrol.passwordnotification.passwordexpiryinfoupdated");
        LocalBroadcaster.getInstance(activity).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause(Activity activity) {
        LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver);
    }
    
    private void showExpiryDialog(Intent intent) {
        // A missing extra defaults to -1, which is below zero, so no dialog appears; 0 means the
        // password has already expired.
        int daysExpiry = intent.getIntExtra("daysExpiry", -1);
        LogUtil.debug(TAG, "daysToExpiry: " + daysExpiry);
        if(daysExpiry >= 0) {
            String title;
            // Zero days uses the expired title. Any positive count builds the expire-in text, then
            // the plural days string, then a period; for example, 3 gives the prefix, the quantity
            // string for 3, and ".".
            if (daysExpiry == 0) {
                title = activity.getString(R.string.password_expiry_password_expired);
             } else {
                title = activity.getString(R.string.password_expiry_password_expire_in) + 
                        activity.getResources().getQuantityString(R.plurals._days, 
                        daysExpiry, daysExpiry) + ".";
            }

            String message = activity.getString(R.string.password_expiry_ask_for_change);
            new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new OnClickListener() {

                // If the host already is IdentitySettings, the password fragment is shown in place
                // with true. Otherwise IdentitySettings is started with the showChangePassword
                // extra set.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //jump to change password page
                    if (activity instanceof IdentitySettings) {
                        ((IdentitySettings) activity).showPasswordFragment(true);
                    } else {
                        Intent intent = new Intent(activity, IdentitySettings.class);
                        intent.putExtra("showChangePassword", true);
                        activity.startActivity(intent);
                    }
                }
            }).setNegativeButton(R.string.later_text, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Later only cancels the dialog; no navigation happens.
                    dialog.cancel();
                }
            }).create()
            .show();
        }
    }

    /**
     * Other activities ignore this update; only IdentitySettings gets showPasswordFragment(false).
     */
    private void showChangePasswordIfNeeded() {
        if (activity instanceof IdentitySettings) {
            ((IdentitySettings) activity).showPasswordFragment(false);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are compared ignoring case; anything else the receiver gets is ignored.
            if (StringUtils.equalsIgnoreCase(action,"com.telravio.directcontrol.passwordnotification.passwordexpiry")) {
                showExpiryDialog(intent);
            } else if (StringUtils.equalsIgnoreCase(action,"com.telravio.directcontrol.passwordnotification.passwordexpiryinfoupdated")){
                showChangePasswordIfNeeded();
            }
        }
    };
    /**
     * Host activity from onCreate; the dialog is built with it and the OK handler navigates from
     * it.
     */
    private Activity activity;
    
    private static final String TAG = "PasswordExpiryBehaviorHandler";

}
