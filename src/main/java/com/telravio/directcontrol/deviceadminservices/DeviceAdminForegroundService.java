/*
 * Keeps a foreground service alive whose start and shutdown actions turn broadcast-receiver
 * monitoring on and off. Creation posts an ongoing notification first, so the service is already
 * in the foreground before any command is handled. A start command registers the receivers through
 * ReceiverManager, guarded by the static running flag. Shutdown or any unrecognized action removes
 * the notification and stops the service, and destruction unregisters the receivers and clears the
 * flag.
 */
package com.telravio.directcontrol.deviceadminservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import app.admin.ReceiverManager;
import app.log.LogUtil;

public class DeviceAdminForegroundService extends Service {
    private static final String TAG = DeviceAdminForegroundService.class.getSimpleName();
    /**
     * Shared by every instance in the process; true once receivers are registered, so a repeated
     * start command does not register them a second time.
     */
    public static boolean running = false;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReceiverManager.unregisterReceivers(getApplicationContext());
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.info(TAG, "invoked!");
        // A null intent or null action does no work, but still asks the system to redeliver the
        // last intent if the process is killed and restarted.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }
        String action = intent.getAction();
        if (action == null) {
            //Try to restart it
            return START_REDELIVER_INTENT;
        }
        switch (action) {
            case "com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_START":
                LogUtil.info(TAG, "action: start");
                startMonitoring();

                break;
            case "com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_SHUTDOWN":
                LogUtil.info(TAG, "action: shutdown");
                stopMonitoring();
                break;
            // Any action other than start or shutdown is handled as a shutdown.
            default:
                LogUtil.info(TAG, "Unknown action: " + action);
                stopMonitoring();
        }

        return START_REDELIVER_INTENT;
    }

    private void startMonitoring() {
        if(!running){
            ReceiverManager.registerReceivers(getApplicationContext());
            running = true;
        }
    }

    /**
     * Stops the service whether or not monitoring was started in this process.
     */
    private void stopMonitoring() {
        // Passing true removes the notification as the service leaves the foreground state, and
        // clearing running lets a later start command register receivers again.
        stopForeground(true);
        stopSelf();
        running = false;
    }

    private void startForegroundNotification() {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Above Android 11 the PendingIntent is created immutable; older releases cancel any
        // matching existing PendingIntent and create a new one.
        PendingIntent pi;
        // Time-based request code
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.R) {
        pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // The notification text is the configured message, a space, then the app name.
        String message = getString(R.string.device_admin_foreground_service_notification_text) + " " + getString(R.string.app_name);
        NotificationManager barNoti = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // IMPORTANCE_NONE asks the system not to show notifications from this channel in the
        // shade.
        NotificationChannel deviceAdminForegroundServiceChannel = new NotificationChannel( "TELRAVIO_NOTIFICATION_CHANNEL_FOREGROUND_ID",
                this.getString(R.string.device_admin_foreground_service_channel),
                NotificationManager.IMPORTANCE_NONE);
        barNoti.createNotificationChannel(deviceAdminForegroundServiceChannel);
        Notification barNotiInfo = new NotificationCompat.Builder(this, "TELRAVIO_NOTIFICATION_CHANNEL_FOREGROUND_ID")
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(this,R.color.cyberark_color_code))
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi)
                .build();
        // The notification ID is the current time cast to int, which keeps only the low 32 bits,
        // so it can be any int value, including a negative one.
        startForeground((int) System.currentTimeMillis(), barNotiInfo);
    }
}
