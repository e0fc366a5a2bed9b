/*
 * Shows a single progress notification for silent installs and updates, with the text chosen from
 * an operation status code. Every call posts under the same notification ID, so each new status
 * replaces the previous one instead of stacking. clearAll empties the pending-app map and
 * dismisses the primary notification through IdentityNotificationManager. Strings and system
 * services come from the IdentityApplication singleton.
 */
package app.appmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.policy6.IdentityNotificationManager;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazy singleton; the map of pending apps is only ever cleared in this class.
 */
public final class SilentInstallNotifier {
    private Map<String, MobileApp> pendingApps;
    private static SilentInstallNotifier instance;
    private IdentityApplication application;

    private SilentInstallNotifier(Context context) {
        pendingApps = new HashMap<>();
        application = IdentityApplication.getInstance();
    }

    public static SilentInstallNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new SilentInstallNotifier(context);
        }
        return instance;
    }

    /**
     * Maps codes 0 to 8 to localized messages with the app name inserted. Any other code yields an
     * empty string, which then becomes both the ticker and the body text.
     */
    private String getProgressMessage(String mobileAppName, int operationStatus) {
        String message = "";
        switch (operationStatus) {
            case 0:
                message = application.getString(R.string.notification_slientinstall_progress_prepare, mobileAppName);
                break;
            case 1:
                message = application.getString(R.string.notification_slientinstall_progress_downloading, mobileAppName);
                break;
            case 2:
                message = application.getString(R.string.notification_slientinstall_progress_downloaded, mobileAppName);
                break;
            case 3:
                message = application.getString(R.string.notification_slientinstall_progress_installing, mobileAppName);
                break;
            case 4:
                message = application.getString(R.string.notification_slientinstall_progress_installed, mobileAppName);
                break;
            case 5:
                message = application.getString(R.string.notification_slientinstall_progress_install_failed, mobileAppName);
                break;
            case 6:
                message = application.getString(R.string.notification_slientinstall_progress_download_failed, mobileAppName);
                break;
            case 7:
                message = application.getString(R.string.appdetails_auto_update_app_success, mobileAppName);
                break;
            case 8:
                message = application.getString(R.string.appdetails_auto_update_app_fail, mobileAppName);
                break;
            default:
                break;
        }
        return message;
    }

    private void clearNotificationCache() {
        IdentityNotificationManager.getInstance().dismissPrimaryNotification();
    }

    public void clearAll() {
        pendingApps.clear();
        clearNotificationCache();
    }

    public void showNotification(String appName, int operationStatus) {
        NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every call is allowed, because registering an existing channel
        // ID again does not create a duplicate.
        NotificationChannel notificationChannel = new NotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID",
        application.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(application.getString(R.string.notification_channel));
        notificationManager.createNotificationChannel(notificationChannel);
        // Ticker and body use the same status message, while the title shows the bare app name.
        String title = getProgressMessage(appName, operationStatus);
        String longText = getProgressMessage(appName, operationStatus);
        Intent intent = new Intent(application, MainDrawerActivity.class);
        // CLEAR_TOP makes a tap return to an existing MainDrawerActivity and close any activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_current_menu", 3);
        PendingIntent pi;
        // Above Android 11 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used.
        // Earlier versions use FLAG_CANCEL_CURRENT, which replaces any matching PendingIntent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // The request code is the current time truncated to int, so each call normally gets
            // its own PendingIntent rather than reusing an earlier one.
            pi = PendingIntent.getActivity(application, (int) System.currentTimeMillis(),
                    intent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            pi = PendingIntent.getActivity(application, (int) System.currentTimeMillis(),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        androidx.core.app.NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(application, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(androidx.core.content.ContextCompat.getColor(application,R.color.cyberark_color_code))
                .setTicker(title)
                .setContentTitle(appName)
                .setContentText(longText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi);
        Notification notification = builder.build();
        // Fixed ID 9033: each notify replaces the notification posted by the previous call.
        notificationManager.notify(9033, notification);
    }
}
