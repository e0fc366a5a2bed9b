/*
 * Compares the app's own installed version code with a minimum version and a latest version held
 * in preferences. When the app lags, it shows an upgrade dialog and keeps a daily repeating alarm
 * that broadcasts ACTION_MM_UPGRADE. checkMMOnResume runs checkMMUpgrade at most once a day, based
 * on the stored last-remind time. checkMMUpgrade gets a status from checkMMNewVersion, then either
 * shows the dialog and schedules the alarm or, when the app is current, cancels the alarm. The
 * schedule, lookup and cancel methods each build the same broadcast PendingIntent, so they all
 * refer to one alarm.
 */
package app.policy6;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import app.appmanager.AppsManager;
import app.log.LogUtil;
import app.prefs.PrefUtils;

public class MobileManagerUpgrade {
    /**
     * Application context from the constructor, used for the package lookup and the Play Store
     * launch. The dialog buttons, the up-to-date branch and the early branch of checkMMOnResume
     * set it to null.
     */
    private Context context;

    public MobileManagerUpgrade() {
        this.context = IdentityApplication.getInstance().getApplicationContext();
    }

    private void showUpgradeDialog(Activity activity) {
        LogUtil.debug("MMAndAgentUpgrade", "remindUserUpdateMM-->Begin");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message;
        // checkMMNewVersion runs again here, so the message follows the current preferences.
        // Status 1 (below minimum) gets the minimum-version text; any other status gets the
        // new-version text.
        if (this.checkMMNewVersion() == 1) {
            message = activity.getString(R.string.mm_less_than_minimum_version);
        } else {
            message = activity.getString(R.string.mm_have_new_version);
        }

        LogUtil.debug("MMAndAgentUpgrade", "message=" + message);
        // Not cancelable, so only one of the two buttons closes the dialog.
        builder.setCancelable(false);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the dialog takes the view through setView.
        View dontShowAgain = inflater.inflate(R.layout.dont_show_again, (ViewGroup) null);
        TextView title = (TextView) dontShowAgain.findViewById(R.id.title);
        final CheckBox remindCheckBox = (CheckBox) dontShowAgain.findViewById(R.id.checkBox);
        TextView dialogMessage = (TextView) dontShowAgain.findViewById(R.id.message);
        title.setText(activity.getString(R.string.mm_upgrade_title, activity.getString(R.string.product_name)));
        dialogMessage.setText(message);
        remindCheckBox.setOnClickListener((v) -> {
            onRemindCheckToggled(remindCheckBox, v);
        });
        builder.setView(dontShowAgain);
        builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> {
            onNegativeClick(dialog, which);
        });
        builder.setPositiveButton(activity.getString(R.string.mm_upgrade), (dialog, which) -> {
            onPositiveClick(dialog, which);
        });
        builder.create().show();
        LogUtil.debug("MMAndAgentUpgrade", "remindUserUpdateMM-->End");
    }

    private static void onRemindCheckToggled(CheckBox remindCheckBox, View v) {
        // A ticked box stores false and an unticked box stores true. checkMMUpgrade shows no
        // dialog while the stored value is false.
        boolean remind = !remindCheckBox.isChecked();
        LogUtil.debug("MMAndAgentUpgrade", "remind=" + remind);
        PrefUtils.setBoolean("PREF_REMIND_USER_UPGRADE_MM", remind);
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        this.context = null;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // Opens the store page for this app's own package name.
        AppsManager.openPlayStore(this.context, this.context.getPackageName());
        this.context = null;
    }

    private static void scheduleRemindUpgrade(Context context) {
        LogUtil.debug("MMAndAgentUpgrade", "scheduleRemindUserUpgrade-->Begin");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This action and request code 0 must match the ones in isUpgradeAlarmStarted and
        // cancelRemindUserUpgrade. PendingIntent lookups match on the intent and the request code.
        Intent intent = new Intent("com.telravio.directcontrol.ACTION_MM_UPGRADE");
        PendingIntent sender;
        // Above API 30 the PendingIntent has to declare mutability.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // RTC is wall clock without wakeup. The first fire is one day from now, then roughly
        // every day.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, sender);
        LogUtil.debug("MMAndAgentUpgrade", "start an alarm for remind user update mm");
        LogUtil.debug("MMAndAgentUpgrade", "scheduleRemindUserUpgrade-->end");
    }

    public static boolean isUpgradeAlarmStarted(Context context) {
        LogUtil.debug("MMAndAgentUpgrade", "remindUserUpgradeAlarmStarted-->Begin");
        Intent broadcastIntent = new Intent("com.telravio.directcontrol.ACTION_MM_UPGRADE");
        PendingIntent pi;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pi = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        } else {
            // With FLAG_NO_CREATE getBroadcast returns null instead of creating one, so null
            // means no alarm was scheduled.
            pi = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_NO_CREATE);
        }

        // A non-null result means a matching PendingIntent already exists.
        if (pi == null) {
            LogUtil.debug("MMAndAgentUpgrade", "MM alarm not exist");
            return false;
        } else {
            LogUtil.debug("MMAndAgentUpgrade", "MM alarm is already started");
            return true;
        }
    }

    public static void cancelRemindUserUpgrade(Context context) {
        LogUtil.debug("MMAndAgentUpgrade", "cancleScheduleRemindUserUpgrade-->Begin");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.telravio.directcontrol.ACTION_MM_UPGRADE");
        PendingIntent sender;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            // For cancel to find the alarm, the intent only has to match the scheduled one; no
            // flags are needed.
            sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        // AlarmManager removes any alarm whose PendingIntent matches this one. With no alarm set,
        // the call has no effect.
        alarmManager.cancel(sender);
        LogUtil.debug("MMAndAgentUpgrade", "cancleScheduleRemindUserUpgrade-->End");
    }

    private int getMMVersionCode() {
        LogUtil.debug("MMAndAgentUpgrade", "getMMVersionCode-->Begin");

        try {
            String packageName = this.context.getPackageName();
            PackageManager pm = this.context.getPackageManager();
            // Flags 0 asks for basic package info only. versionCode is the integer compared with
            // the preference bounds.
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            LogUtil.debug("MMAndAgentUpgrade", "pi.versionCode = " + pi.versionCode);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug("MMAndAgentUpgrade", "getMMVersionCode failed.");
            LogUtil.debug("MMAndAgentUpgrade", "getMMVersionCode-->End");
            // 0 on lookup failure, so checkMMNewVersion treats the installed version as 0.
            return 0;
        }
    }

    public int checkMMNewVersion() {
        LogUtil.debug("MMAndAgentUpgrade", "checkMMNewVersion-->Begin");
        // Both bounds are stored as strings with default "0". A missing or non-numeric value
        // becomes 0 below.
        String minVersionStr = PrefUtils.getString("AppMinVersion", "0");
        String maxVersionStr = PrefUtils.getString("AppLatestVersion", "0");
        LogUtil.debug("MMAndAgentUpgrade", "minVersion=" + minVersionStr + ", maxVersion=" + maxVersionStr);

        int minVersion;
        try {
            minVersion = Integer.valueOf(minVersionStr);
        } catch (NumberFormatException e) {
            minVersion = 0;
            LogUtil.error("MMAndAgentUpgrade", "parse minimum version: " + minVersionStr + " failed with: " + e);
        }

        int maxVersion;
        try {
            maxVersion = Integer.valueOf(maxVersionStr);
        } catch (NumberFormatException e) {
            maxVersion = 0;
            LogUtil.error("MMAndAgentUpgrade", "parse latest version: " + maxVersionStr + " failed with: " + e);
        }

        int currentVer = this.getMMVersionCode();
        LogUtil.debug("MMAndAgentUpgrade", "minVersion: " + minVersion + " latestVersion: " + maxVersion + " currentVer: " + currentVer);
        // Status 1 means below the minimum, 2 means at or above the minimum but below the latest,
        // and 0 means neither. Example with min 100 and latest 120: current 95 gives 1, 110 gives
        // 2, and 120 or 130 give 0. With both bounds 0, every current value gives 0.
        if (currentVer < minVersion) {
            LogUtil.debug("MMAndAgentUpgrade", "the client version is older than the cloud minimum version");
            return 1;
        } else if (currentVer >= minVersion && currentVer < maxVersion) {
            LogUtil.debug("MMAndAgentUpgrade", "the client version is older than the cloud latest version");
            return 2;
        } else {
            LogUtil.debug("MMAndAgentUpgrade", "the client has the latest version");
            return 0;
        }
    }

    public void checkMMUpgrade(Activity activity) {
        LogUtil.debug("MMAndAgentUpgrade", "checkMMUpgrade-->Begin");
        int result = this.checkMMNewVersion();
        boolean remindUser = PrefUtils.getBoolean("PREF_REMIND_USER_UPGRADE_MM", true);
        LogUtil.debug("MMAndAgentUpgrade", "result=" + result + " remindUser=" + remindUser);
        // A non-zero status shows the dialog only while the remind preference is true (default
        // true). With status 1 or 2 and the preference false, nothing happens: no dialog and no
        // cancel.
        if (result != 0 && remindUser) {
            this.showUpgradeDialog(activity);
            // Scheduling only when no matching PendingIntent exists keeps each check from
            // re-arming the alarm. Re-arming would push its first fire a day further out.
            if (!isUpgradeAlarmStarted(activity)) {
                LogUtil.debug("MMAndAgentUpgrade", "ready to start an alarm for remind user upgrade MM");
                scheduleRemindUpgrade(activity);
            }

            // checkMMOnResume compares against this time, so the next check waits at least a day.
            PrefUtils.setLong("PREF_MM_LAST_REMIND_TIME", System.currentTimeMillis());
        } else if (result == 0) {
            cancelRemindUserUpgrade(activity);
            this.context = null;
            LogUtil.debug("MMAndAgentUpgrade", "cancel schedule remind alarm");
        }

        LogUtil.debug("MMAndAgentUpgrade", "checkMMUpgrade-->End");
    }

    public void checkMMOnResume(Activity activity) {
        LogUtil.debug("MMAndAgentUpgrade", "checkMMOnResume--->Begin");
        long lastRemindTime = PrefUtils.getLong("PREF_MM_LAST_REMIND_TIME", 0L);
        long interval = System.currentTimeMillis() - lastRemindTime;
        LogUtil.debug("MMAndAgentUpgrade", "MobileManager : interval=" + interval + " lastRemindTime=" + lastRemindTime + "AlarmManager.INTERVAL_DAY=" + 86400000L);
        // 86400000 ms is 24 hours, the value of AlarmManager.INTERVAL_DAY. With no stored time,
        // the default 0 makes the interval the whole epoch, so the first resume always runs the
        // check.
        if (interval >= 86400000L) {
            this.checkMMUpgrade(activity);
        } else {
            this.context = null;
        }

        LogUtil.debug("MMAndAgentUpgrade", "checkMMOnResume--->end");
    }
}
