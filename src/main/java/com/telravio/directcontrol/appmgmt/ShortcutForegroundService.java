/*
 * Asks the launcher to pin a shortcut from a short-lived foreground service and logs the callback
 * once the shortcut is created. onCreate posts a notification so the service can run in the
 * foreground, and onStartCommand routes by action. The create action hands the ShortcutInfo extra
 * to ShortcutManagerWrapper together with a PendingIntent that starts this same service again with
 * the created action and the shortcut id. Each path through onStartCommand ends with
 * stopSelf(startId).
 */
package com.telravio.directcontrol.appmgmt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import app.shortcut.ShortcutManagerWrapper;

import app.log.LogUtil;

public final class ShortcutForegroundService extends Service {

    private static final String TAG = "ShortcutForegroundService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final String title = getString(R.string.adding_shortcut_title);
        final String message = getString(R.string.adding_shortcut_message);
        final Intent notificationIntent = new Intent(this, MainDrawerActivity.class);
        //Check if MainDrawerActivity exists in history or not
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API 31, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used there
        // and FLAG_CANCEL_CURRENT on older versions; the request code is the current time in
        // millis cast to int, so it varies between calls.
        final PendingIntent intent = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE) :
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final String CHANNEL_NAME = getString(R.string.app_name);
        final String CHANNEL_ID = "TELRAVIO_NOTIFICATION_CHANNEL_ID";
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling createNotificationChannel again with the same id does not add a second channel,
        // so this is repeated on every onCreate.
        final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(this, R.color.cyberark_color_code))
                .setTicker(CHANNEL_NAME)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        // Moves the service to the foreground with the notification above; the id is the time in
        // millis cast to int, which keeps only its low 32 bits.
        startForeground((int) System.currentTimeMillis(), notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action == null) {
            stopSelf(startId);
        } else {
            switch (action) {
                case "com.telravio.directcontrol.appmgmt.ShortcutForegroundService.ACTION_CREATE_SHORTCUT":
                    createShortcut(startId, intent);
                    break;
                case "com.telravio.directcontrol.appmgmt.ShortcutForegroundService.ACTION_SHORTCUT_CREATED":
                    handleShortcutCreated(startId, intent);
                    break;
                default:
                    stopSelf(startId);
                    break;
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so a
        // pending request is dropped rather than retried.
        return Service.START_NOT_STICKY;
    }

    private void createShortcut(int startId, Intent intent) {
        final ShortcutManagerWrapper smw =
                new ShortcutManagerWrapper(getSystemService(ShortcutManager.class));
        final ShortcutInfo shortcut = intent.getParcelableExtra("com.telravio.directcontrol.appmgmt.ShortcutForegroundService.EXTRA_SHORTCUT");
        if (shortcut != null) {
            LogUtil.warn(TAG, "request to create "+shortcut.getId());
            Intent callbackIntent = new Intent("com.telravio.directcontrol.appmgmt.ShortcutForegroundService.ACTION_SHORTCUT_CREATED").putExtra("id",
                    shortcut.getId()).setClass(this, ShortcutForegroundService.class);
            // The request code is the hash of the shortcut id, and FLAG_UPDATE_CURRENT makes a
            // repeated request for the same id reuse one PendingIntent with refreshed extras
            // instead of creating another.
            PendingIntent callback = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.getService(this, shortcut.getId().hashCode(),
                    callbackIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getService(this, shortcut.getId().hashCode(),
                    callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The IntentSender is the pin callback; when it fires, this service receives the
            // created action with the id and handles it in handleShortcutCreated.
            smw.requestPinShortcut(shortcut, callback.getIntentSender());
        } else {
            LogUtil.warn(TAG, "createShortcut shortInfo is null or not enabled");
        }
        // The service stops for this startId right after the request without waiting for the
        // callback, because the callback starts it anew.
        stopSelf(startId);
    }

    private void handleShortcutCreated(int startId, Intent intent) {
        LogUtil.info(TAG, "StartId");
        String shortcutId = intent.getStringExtra("id");
        LogUtil.info(TAG, "shortcut id: [" + shortcutId + "] is created.");
        stopSelf(startId);
    }
}
