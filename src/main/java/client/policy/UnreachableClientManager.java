package client.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.util.AppLockUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.command.controller.UnreachableClientReceiver;
import com.telravio.directcontrol.command.payload.ClientRestriction;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONObject;

import app.policy6.IdentityNotificationManager;
import app.prefs.PrefUtils;
import app.log.LogUtil;
import app.policy2.Policy;
import app.policy2.PolicyCollection;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import com.telravio.directcontrol.ClientController;

/**
 * Handles client unreachable events
 */
public class UnreachableClientManager {
    // Used to calculate unreachable
    private PolicyCollection policySet;

    // Used to set alarms
    private AlarmManager alarmManager;
    private Context context;


    public UnreachableClientManager(PolicyCollection policySet) {
        this.policySet = policySet;

        context = IdentityApplication.getInstance();
        // The application context is used so the manager does not depend on any activity's
        // lifetime.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Calculate the next alarm time based on the current time and the time the failure occurred.
     *
     * A) More than 3 days left: the alarm is set 3 days before the expiration time.
     * B) 3 days or fewer left: a notification is shown and the alarm is set one day ahead.
     * C) Less than one day left: the alarm is set at the expiration time.
     *
     * Returns 0 when the time has already expired.
     */
    private long calculateTriggerTime(long failedTime, ClientRestriction.UnreachableAction action, int days) {
        long result = 0;

        long currentTime = System.currentTimeMillis();
        long expiredTime = failedTime + TimeUnit.DAYS.toMillis(days);
        // Example with days = 10 and failure exactly 2 days ago: timeLeft is 8 days, daysLeft is 8
        // (rule A), and the alarm is set 5 days from now.
        long timeLeft = expiredTime - currentTime;

        if (timeLeft > 0) { //If time left is 0 or negative, then the action will be performed and no alarm is required.
            // Convert time left to days for calculations
            long daysLeft = TimeUnit.MILLISECONDS.toDays(timeLeft);
            LogUtil.info("UnreachableClientManager", "daysLeft: " + daysLeft);

            // toDays truncates, so daysLeft 3 covers anything from 3 up to just under 4 days left.
            if (daysLeft > 3) {
                // Rule A - daysLeft > 3
                // alarm will be set at moment 3 days before expire time
                result = expiredTime - TimeUnit.DAYS.toMillis(3);
            } else {
                // Rule B - daysLeft <= 3
                // Notification shown for every day left
                IdentityNotificationManager.getInstance().showUnreachableClientNotification(action, (int) (daysLeft + 1));
                // With 5 hours left, daysLeft is 0: the notification shows 1 and the alarm fires
                // at expiry.
                if (daysLeft >= 1) {
                    // Alarm will be set 24 hours ahead
                    result = currentTime + TimeUnit.DAYS.toMillis(1);
                } else {
                    // Rule C - timeLeft < 24 hours
                    // Set alarm at the expiration time
                    result = currentTime + timeLeft;
                }
            }

        }

        LogUtil.info("UnreachableClientManager", "Failed Time: " + new Date(failedTime).toString());
        LogUtil.info("UnreachableClientManager", "expiredTime day:  " + new Date(expiredTime).toString());
        LogUtil.info("UnreachableClientManager", "triggerTime day:  " + new Date(result).toString());

        // The result is positive whenever time remains; 0 only means expired.
        return result;
    }

    private void performAction(ClientRestriction.UnreachableAction action) {
        LogUtil.info("UnreachableClientManager", "Time is up Do action: " + action);

        // There is no default case, so any other action value does nothing.
        switch (action) {
            case adminLock:
                AppLockUtils.applyAdminAppLock(3);
                break;

            case unenroll:
                // Unenrolling runs on the TaskExecutor, not on the thread that called
                // checkUnreachable.
                TaskExecutor.getInstance().submit(new Runnable() {
                    @BackgroundTask
                    @Override
                    public void run() {
                        LogUtil.info("UnreachableClientManager", String.valueOf(action) + " the user as client is unreachable");
                        ClientController.unenroll(true);
                    }
                });
                break;
        }
    }

    private int getDaysUntilDisable() {
        int result = -1;

        JSONObject jsonPolicy = getDisableUnreachableSettings();
        if (jsonPolicy != null) {
            // -1 (absent or not an int) fails checkUnreachable's > 0 test, so nothing is
            // scheduled.
            result = jsonPolicy.optInt("DaysUntilDisableAction", -1);
        }

        LogUtil.info("UnreachableClientManager", "getDaysUtilDisableAction: " + result);
        return result;
    }

    private JSONObject getDisableUnreachableSettings() {
        JSONObject result = null;

        Map<String, Policy> storedPolicies = policySet.getPolicies();
        if (storedPolicies != null) {
            // These names must match the restriction controller's namespace and payload group, or
            // the settings are never found.
            String uuid = Policy.buildUuid("com.telravio.client.restrictions", "com.telravio.client.restrictions.payload", "DisableUnreachableClient");
            Policy policy = storedPolicies.get(uuid);
            if (policy != null && policy.getValue() instanceof JSONObject) {
                result = (JSONObject) policy.getValue();
            }
        }

        return result;
    }

    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(context, UnreachableClientReceiver.class);
        // The same request code and intent are used every time, so cancel() matches the alarm set
        // earlier. Recent Android versions require an explicit mutability flag.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private ClientRestriction.UnreachableAction getUnreachableAction() {
        com.telravio.directcontrol.command.payload.ClientRestriction.UnreachableAction result = null;

        JSONObject jsonPolicy = getDisableUnreachableSettings();
        if (jsonPolicy != null) {
            // EnumUtils.getEnum returns null for a missing or unknown name instead of throwing.
            result = EnumUtils.getEnum(ClientRestriction.UnreachableAction.class, jsonPolicy.optString("DisableAction", null));
        }

        LogUtil.info("UnreachableClientManager", "getUnreachableAction: " + result);
        return result;
    }

    private boolean shouldDisableUnreachableClient() {
        boolean result = false;
        JSONObject jsonPolicy = getDisableUnreachableSettings();
        if(jsonPolicy != null) {
            result = jsonPolicy.optBoolean("DisableUnreachableClient", false);
        }

        LogUtil.info("UnreachableClientManager", "shouldDisableUnreachableClient: " + result);
        return result;
    }

    private void startUnreachableAlarm(long triggerTime) {
        LogUtil.info("UnreachableClientManager", "startUnreachableAlarm " + triggerTime);

        PendingIntent pendingIntent = createAlarmIntent();
        // Cancelling first keeps at most one pending alarm; a triggerTime of 0 only cancels.
        alarmManager.cancel(pendingIntent);
        if (triggerTime > 0) {
            // RTC uses wall-clock time and does not wake the device; setAndAllowWhileIdle lets the
            // alarm fire while the device is idle.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, triggerTime, pendingIntent);
        }
    }

    /**
     * Stop the unreachable alarm
     */
    public void cancelUnreachableAlarm() {
        LogUtil.info("UnreachableClientManager", "cancelUnreachableAlarm");
        alarmManager.cancel(createAlarmIntent());
    }

    /**
     * Reset unreachable state using latest failed cloud connection
     */
    public void checkUnreachable() {
        long failedTime = PrefUtils.getLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0);
        long shutDownTime = PrefUtils.getLong("PREF_SHUT_DOWN_TIME", 0);

        // unreachable starts at the earlier of failedTime and shutDownTime when both are set, else at the one that is set
        long startTime = 0;
        // An unset time is 0. Both set, failed=100 and shutdown=50, gives 50; failed=100 and
        // shutdown=0 gives 100 through max.
        if (failedTime > 0 && shutDownTime > 0) {
            startTime = Math.min(failedTime, shutDownTime);
        } else {
            startTime = Math.max(failedTime, shutDownTime);
        }


        LogUtil.info("UnreachableClientManager", "failedContactCloudTime: " + failedTime + " shutDownTime : " + shutDownTime);
        if (startTime > 0) {
            boolean shouldDisableUnreachableClient = shouldDisableUnreachableClient();
            int daysUntilDisableAction = getDaysUntilDisable();
            ClientRestriction.UnreachableAction disableAction = getUnreachableAction();

            LogUtil.info("UnreachableClientManager", "shouldDisableClient: " + shouldDisableUnreachableClient + " disableAction: " + disableAction + " days: " + daysUntilDisableAction);

            // If any of the three settings is missing, nothing is scheduled and an alarm set
            // earlier is left as it is.
            if (shouldDisableUnreachableClient && daysUntilDisableAction > 0 && disableAction != null) {
                long triggerTime = calculateTriggerTime(startTime, disableAction, daysUntilDisableAction);
                if (triggerTime > 0) {
                    startUnreachableAlarm(triggerTime);
                } else {
                    // Time has already run out, so the action runs immediately instead of
                    // scheduling an alarm.
                    performAction(disableAction);
                }
            }
        }
    }
}
