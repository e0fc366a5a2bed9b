/*
 * Looks up the installed app named by "packageName" in the mobileapp table and posts a status
 * notification. It matches either the plain package name or its "sec_container_1."-prefixed form.
 * The stored status and the boolean "result" extra pick the message: status 1 gives the install
 * text and status 2 the update text. Every notification uses the same channel and the fixed id
 * 9034.
 */
package com.telravio.directcontrol;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.database.DBAdapter;
import app.log.LogUtil;

import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

// Shows a notification with the result of a KNOX app install.
public class NotificationReceiver extends BroadcastReceiver {
    public NotificationReceiver() {
    }

    @Override
    @SuppressLint("Range")
    public void onReceive(Context context, Intent intent) {

        // A null intent or any other action only logs a warning.
        if (intent != null && StringUtils.equals(intent.getAction(), "com.telravio.mdm.knox.install")) {
            boolean installResult = intent.getBooleanExtra("result", false);
            String packageName = intent.getStringExtra("packageName");
            LogUtil.debug("notification_test","package name: "+ packageName);
            // Fills the two ? placeholders. Example: "x.y" matches rows with package_name "x.y" or
            // "sec_container_1.x.y".
            String names[] = {packageName, "sec_container_1." + packageName};
            DBAdapter adapter = DBAdapter.getInstance();
            Cursor cursor = adapter.queryTable("mobileapp",
                    new String[]{"name", "status"},
                    "package_name = ? or package_name = ?",
                    names, null);
            // Defaults used when no row matches: the package name stands in for the app name, and
            // status -1 falls into the unknown branch, so no notification is posted. When both
            // names match, only the first row is read.
            String appName = packageName;
            int appStatus = -1;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    appName = cursor.getString(cursor.getColumnIndex("name"));
                    appStatus = cursor.getInt(cursor.getColumnIndex("status"));
                    LogUtil.debug("notification_test","status:" + appStatus);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            Context appContext = IdentityApplication.getInstance();

            String messageFormat = null;
            // Example: status 1 with result true gives the installed text, and status 2 with
            // result false gives the update-failed text.
            if (1 == appStatus) {
                messageFormat = installResult ? appContext.getString(R.string.notification_slientinstall_progress_installed) : appContext.getString(R.string.notification_slientinstall_progress_install_failed);
                LogUtil.debug("notification_test","appStatu is MobileApp.STATUS_INSTALLED");
            } else if (2 == appStatus) {
                messageFormat = installResult ? appContext.getString(R.string.appdetails_auto_update_app_success) : appContext.getString(R.string.appdetails_auto_update_app_fail);
                LogUtil.debug("notification_test","appStatus is MobileApp.STATUS_UPDATE");
            }else{
                LogUtil.debug("notification_test","appStatus is unknown");
            }

            if (messageFormat != null) {
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                String title = appContext.getString(R.string.appdetails_auto_update_app);
                // appName is the only argument supplied for the chosen message format.
                String content = String.format(messageFormat, appName);
                Notification notification = new NotificationCompat.Builder(appContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(R.drawable.ic_notification_icon_identity)
                        .setColor(ContextCompat.getColor(appContext, R.color.cyberark_color_code))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setTicker(content)
                        .build();

                // Set the description of the notification channel
                final int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel id must match the one given to the builder. Calling
                // createNotificationChannel again with an existing id keeps the channel and only
                // updates its name and description.
                NotificationChannel notificationChannel = new NotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID", appContext.getString(R.string.notification_channel), importance);
                notificationChannel.setDescription(appContext.getString(R.string.notification_channel));
                notificationManager.createNotificationChannel(notificationChannel);
                // The fixed id means each new result replaces the previous notification from this
                // receiver.
                notificationManager.notify(9034, notification);
            }
        } else {
            LogUtil.warn("NotificationReceiver", "Unknown action received!!!");
        }
    }
}
