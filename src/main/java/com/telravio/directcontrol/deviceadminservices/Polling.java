/*
 * Schedules a repeating alarm that broadcasts to this receiver, and each delivery restarts the
 * foreground service through ReceiverManager. Scheduling and cancelling both build the same
 * explicit intent with request code 0, so cancelAlarm matches the PendingIntent that scheduleAlarm
 * registered.
 */
package com.telravio.directcontrol.deviceadminservices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import app.admin.ReceiverManager;
import app.log.LogUtil;

public class Polling extends BroadcastReceiver {
    private static final String TAG = Polling.class.getSimpleName();

    public static void cancelAlarm(Context context) {
        LogUtil.info(TAG, "cancelling the alarm");
        PendingIntent pending;
        Intent intent = new Intent(context, Polling.class);
        // Before Android 12, NO_CREATE returns null when nothing was scheduled, and the null check
        // below then skips the cancel.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.R) {
             pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
             pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        }
        if (pending != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pending);
        }
    }

    public static void scheduleAlarm(Context context) {
        int targetSDKVersion = Build.VERSION.SDK_INT;
        LogUtil.info(TAG, "scheduling the alarm");
        // The alarm uses RTC, so it fires by wall-clock time without waking a sleeping device, and
        // its first trigger is the current time.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent  pending;
        Intent intent = new Intent(context, Polling.class);
        // On older releases UPDATE_CURRENT updates a matching existing PendingIntent instead of
        // creating a second one.
        if(targetSDKVersion>Build.VERSION_CODES.R) {
            pending =  PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
                pending =  PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Repeats every 3 hours
        alarmManager.setInexactRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(),
                10800000L, pending);


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG, "invoked!!");
        // Each alarm only restarts the foreground service; no other work happens in this receiver.
        ReceiverManager.startForegroundService(context);
    }
}
