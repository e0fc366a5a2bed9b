/*
 * Reacts to unenrollment broadcasts for one activity, with the local receiver registered in
 * onResume and removed in onPause. ACTION_UNENROLLMENT records STATUS as PROCESSING in
 * KeyValueStore and shows a blocking progress dialog. ACTION_UNENROLLMENT_CLEAN_COMPLETED sends
 * the user to login and dismisses the dialog. Because the status is stored, an activity resumed
 * during unenrollment shows the dialog again. The activity captured in onCreate is used by every
 * dialog and redirect, and showProgress does nothing before it is set.
 */
package app.behavior;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.log.LogUtil;

import app.policy6.KeyValueStore;

import app.security.AfwUtils;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.ResetUtils;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import ui.BehaviorFactory;
import ui.TaskUtils;

public class AuthenticationStatusChangeHandler extends EmptyActivityCallbacks implements
        ActivityBehavior {

    @Override
    public int getBehaviorId() {
        return 2;
    }

    @Override
    public BehaviorFactory obtain() {
        return new AuthenticationStatusChangeHandler();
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
        LocalBroadcaster.getInstance(activity).registerReceiver(receiver, statusFilter);

        if ("PROCESSING".equals(KeyValueStore.get("STATUS"))) {
            showProgress();
        }
    }

    @Override
    public void onPause(Activity activity) {
        LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver);
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void redirectToLogin() {
        // Enrollment status is cleared and the other tasks are finished before the current
        // activity is finished or replaced.
        ResetUtils.clearEnrollmentStatus();
        TaskUtils.finishOtherTask(activity);
        // when unenrollment is called during app switch, skip to redirect to login page
        if (!AfwUtils.isProfileOwner(activity) && AfwUtils.isWorkProfileConfigured(activity)) {
            LogUtil.debug(TAG, "Unenrollment during app switch");
            activity.finish();
        } else {
            // makeRestartActivityTask sets NEW_TASK and CLEAR_TASK, so Identity becomes the only
            // activity of a fresh task.
            Intent intent = Intent.makeRestartActivityTask(new Intent(activity, Identity.class).getComponent());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    protected void showProgress() {
        if (activity == null) {
            return ;
        }
        // The dialog is built once and reused. It cannot be cancelled by the user, so it stays
        // until dismissProgress runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.resetting_to_original_settings));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            
            if (progressDialog.getWindow() != null) {
                // Full dim
                progressDialog.getWindow().setDimAmount(1.0f);
            }
        }
        // Prevents a second show when both onResume and the broadcast call this.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored, which also keeps the string switch below
            // from throwing on a null action.
            if (intent == null || StringUtils.isEmpty(intent.getAction())) {
                LogUtil.debug(TAG, "intent is null or action is empty");
                return;
            }

            switch (intent.getAction()) {
                case "ACTION_UNENROLLMENT":
                    KeyValueStore.put("STATUS", "PROCESSING");
                    showProgress();
                    break;
                case "ACTION_UNENROLLMENT_CLEAN_COMPLETED":
                    // The redirect runs before the dismissal; the dialog belongs to the activity
                    // that redirectToLogin finishes.
                    redirectToLogin();
                    dismissProgress();
                    break;
            }
        }
    };

    /**
     * Filled by the instance initializer below, which runs at construction, before any onResume
     * can register it.
     */
    private final IntentFilter statusFilter = new IntentFilter();
    {
        statusFilter.addAction("ACTION_UNENROLLMENT");
        statusFilter.addAction("ACTION_UNENROLLMENT_CLEAN_COMPLETED");
    }

    private ProgressDialog progressDialog;

    private Activity activity;

    private static final String TAG = "AuthenticationStatusChangeHandler";

}
