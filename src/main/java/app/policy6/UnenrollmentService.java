/*
 * Base class for JobIntentService work that must react to unenrollment. Each instance registers a
 * local receiver for ACTION_UNENROLLMENT in onCreate and removes it in onDestroy, so subclasses
 * get onUnenrolled calls only between those two points. startServiceSafely only logs and then
 * enqueues the work under the given job id.
 */
package app.policy6;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telravio.directcontrol.IdentityApplication;

import app.broadcast.LocalBroadcaster;
import app.log.LogUtil;

public abstract class UnenrollmentService extends androidx.core.app.JobIntentService {
    public static final String TAG = "b";

    /**
     * The action is checked again in onReceive, so only ACTION_UNENROLLMENT broadcasts reach
     * onUnenrolled.
     */
    private BroadcastReceiver unenrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_UNENROLLMENT".equals(action)) {
                onUnenrolled();
            }
        }
    };

    public static void startServiceSafely(final Context context, final Class jobIntentServiceClass, int jobId, final Intent intent) {
        LogUtil.debug(TAG, "starting service: " + jobIntentServiceClass);

        androidx.core.app.JobIntentService.enqueueWork(context, jobIntentServiceClass, jobId, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application-wide broadcaster, the same instance onDestroy uses to
        // unregister it.
        LocalBroadcaster.getInstance(IdentityApplication.getInstance()).registerReceiver(unenrollReceiver,
                new IntentFilter("ACTION_UNENROLLMENT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcaster.getInstance(IdentityApplication.getInstance()).unregisterReceiver(unenrollReceiver);
    }

    public abstract void onUnenrolled();
}
