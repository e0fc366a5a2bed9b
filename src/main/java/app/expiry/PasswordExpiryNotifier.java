package app.expiry;

import android.content.Intent;

import app.broadcast.LocalBroadcaster;
import app.log.LogUtil;
import app.policy6.IdentityNotificationManager;
import app.prefs.PrefUtils;
import com.telravio.directcontrol.IdentityApplication;

/**
 * Keeps the days left until the user's password expires, as the cloud's "NotifyPasswordExpiryInfo"
 * push gives them, shows the expiry notification and tells the open screens (PasswordExpiryBehaviorHandler).
 */
public class PasswordExpiryNotifier {
    private static final String TAG = "PasswordExpiryNotifier";
    private static final String PREF_DAYS_LEFT = "pref_password_expiry_days_left";
    private static PasswordExpiryNotifier instance;

    public static synchronized PasswordExpiryNotifier getInstance() {
        if (instance == null) {
            instance = new PasswordExpiryNotifier();
        }
        return instance;
    }

    /** Days left until the password expires: 0 when expired, negative when no expiry is known. */
    public int daysLeft() {
        return PrefUtils.getInt(PREF_DAYS_LEFT, -1);
    }

    /** value is the number of days left; a blank or unreadable value clears the expiry. */
    public void notifyExpiry(String value) {
        int days;
        try {
            days = Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            LogUtil.debug(TAG, "no expiry days in " + value);
            days = -1;
        }
        PrefUtils.setInt(PREF_DAYS_LEFT, days);
        IdentityNotificationManager.getInstance().notifyPasswordExpiry(days);

        LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(IdentityApplication.getInstance());
        broadcaster.sendBroadcast(new Intent("com.telravio.directcontrol.passwordnotification.passwordexpiry")
                .putExtra("daysExpiry", days));
        broadcaster.sendBroadcast(new Intent("com.telravio.directcontrol.passwordnotification.passwordexpiryinfoupdated"));
    }
}
