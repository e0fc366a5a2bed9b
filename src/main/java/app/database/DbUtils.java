/*
 * Looks up a column on a cursor and treats a missing column as an unrecoverable database state. In
 * that case it wipes all data, posts a notification asking the user to enroll again, and ends the
 * process. Every cursor parser in ParserUtils reads its columns through this method.
 */
package app.database;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.log.LogUtil;

import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.ResetUtils;
import com.telravio.mdm.samsung.R;

/**
 * Stateless helper; the only member is the static column lookup.
 */
public final class DbUtils {

    /**
     * Get the column index. If the column is missing, all data is wiped,
     * a re-enroll notification is shown and the process is killed.
     *
     * @param cursor
     *            Cursor from table
     * @param columnName
     *            name of the requested column
     * @return column index
     */
    public static int getColumnIndex(Cursor cursor, String columnName) {
        // The cursor returns -1 when the name is not among its columns; any other value is passed
        // back as is.
        final int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex == -1) {
            LogUtil.error("DBUtils", "Unexcpeted db state cannot find requested column:" + columnName);

            // Data is reset before the notification is built, so the wipe happens even if building
            // or posting the notification fails.
            ResetUtils.resetAll();
            LogUtil.debug("DBUtils", "Data has been wiped out");

            Context context = IdentityApplication.getInstance();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final String title = context.getResources().getString(R.string.notify_reenroll_title);
            final String ticker = context.getResources().getString(R.string.notify_reenroll_ticker_text);
            final String text = context.getResources().getString(R.string.notify_reenroll_text);
            // Tapping the notification opens Identity; CLEAR_TOP removes any activities above an
            // existing instance in its task.
            Intent notificationIntent = new Intent(context, Identity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            /* Above Android R the pending intent is made immutable */
            PendingIntent contentIntent = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(context, 0, notificationIntent, 0);

            // The channel is created on every failure; creating a channel with an id that already
            // exists updates its name and description rather than adding a second channel.
            NotificationChannel channel = new NotificationChannel(
                    "TELRAVIO_NOTIFICATION_CHANNEL_ID",
                    context.getResources().getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getResources().getString(R.string.notification_channel));
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_icon_identity)
                    .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                    .setTicker(ticker).setContentTitle(title).setContentText(text)
                    .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).build();
            // Plain assignment replaces any flags the builder set and leaves only auto-cancel, so
            // the notification is dismissed when tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Uses the fixed id 10, so posting again replaces an earlier notification with the
            // same id from this app.
            notificationManager.notify(10, notification);
            // Kills the app's own process, so a missing column never reaches the caller as a
            // usable result.
            Process.killProcess(Process.myPid());
        }
        return columnIndex;
    }
}
