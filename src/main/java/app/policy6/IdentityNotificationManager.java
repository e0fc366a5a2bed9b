/*
 * Builds and posts the app's notifications through Android's NotificationManager, from one lazily
 * created instance that also creates the two notification channels. Command codes and profile
 * payload IDs are turned into string resources through two static tables. The texts are queued in
 * pendingCommands and shown one at a time under id 2, and a main-looper Handler advances the queue
 * five seconds after each one is shown. Payload objects given to showNotification are sent by
 * runtime type to builder methods, and each result is posted under id 3 tagged with its command
 * UUID. Taps and action buttons reach a click-handler activity through a two-activity back stack.
 * A cache of notifications keyed by integer feeds a single persistent summary under id 1, while
 * other features use fixed ids 4, 6, 7 and 8.
 */
package app.policy6;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.log.LogUtil;
import app.mfa.MfaNotificationUtil;
import app.prefs.PrefUtils;
import app.security.MdmState;
import app.util.AppLockUtils;

import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.notification.NotificationClickHandlerActivity;
import com.telravio.mdm.samsung.R;

import notification.AdminEmailNotification;
import notification.AlertPayload;
import notification.BaseNotification;
import notification.DeviceNotificationPayload;
import notification.MessagePayload;
import notification.MfaNotification;
import notification.GenericNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Final with a private constructor, so getInstance is the only way to get an instance; apart from
 * the two static text tables, all state lives in that one object.
 */
public final class IdentityNotificationManager {

    /**
     * Maps an integer command or profile type to a string resource id; queueCommandNotification
     * does a single get here, and a code with no entry only logs a warning and shows nothing.
     */
    private static final HashMap<Integer, Integer> commandTextIds = new HashMap<>();
    /**
     * Maps payload collection IDs to string resource ids for getProfileNotificationText; every key
     * ending in a dot also has a prefix branch there, and keys without a trailing dot are found
     * only by exact lookup. Several keys share one resource.
     */
    private static final Map<String, Integer> profileTextIds = new HashMap<>();

    static {
        // common/reboot/power off/lockout
        commandTextIds.put(1001, R.string.notification_command_device_lock);
        // The static block fills both maps once at class load, and later code only reads them, so
        // adding a code or ID here is enough to give it notification text.
        commandTextIds.put(1002, R.string.notification_command_earse_device);
        commandTextIds.put(1003, R.string.notification_command_clear_passcode);
        commandTextIds.put(1004, R.string.notification_command_install_application);
        commandTextIds.put(1005, R.string.notification_command_fetch_device_log);
        // safe
        commandTextIds.put(2001, R.string.notification_command_safe_start_app);
        commandTextIds.put(2002, R.string.notification_command_safe_stop_app);
        commandTextIds.put(2003, R.string.notification_command_safe_install_app);
        commandTextIds.put(2004, R.string.notification_command_safe_uninstall_app);
        commandTextIds.put(2005, R.string.notification_command_safe_update_app);
        commandTextIds.put(2006, R.string.notification_command_safe_wipe_app_data);
        commandTextIds.put(2007, R.string.notification_command_safe_delete_mgmt_info_app);
        commandTextIds.put(2008, R.string.notification_command_safe_activate_license);
        commandTextIds.put(2009, R.string.notification_command_safe_enforce_password_change);
        commandTextIds.put(2010, R.string.notification_command_safe_reset_calls_count);
        commandTextIds.put(2011, R.string.notification_command_safe_reset_data_usage);
        commandTextIds.put(2012, R.string.notification_command_safe_clear_sms_log);
        commandTextIds.put(2013, R.string.notification_command_safe_clear_calling_log);
        commandTextIds.put(2014, R.string.notification_command_safe_power_off);
        commandTextIds.put(2015, R.string.notification_command_safe_reboot);
        commandTextIds.put(2016, R.string.notification_command_safe_lockout);
        commandTextIds.put(2017, R.string.notification_command_safe_reset_data_call_logs);
        // imc
        commandTextIds.put(3001, R.string.notification_command_create_container);
        commandTextIds.put(3002, R.string.notification_command_remove_container);
        commandTextIds.put(3003, R.string.notification_command_lock_container);
        commandTextIds.put(3004, R.string.notification_command_unlock_container);
        commandTextIds.put(3005, R.string.notification_command_knox_start_app);
        commandTextIds.put(3006, R.string.notification_command_knox_stop_app);
        commandTextIds.put(3007, R.string.notification_command_knox_install_app);
        commandTextIds.put(3008, R.string.notification_command_knox_uninstall_app);
        commandTextIds.put(3009, R.string.notification_command_knox_write_data);
        commandTextIds.put(3010, R.string.notification_command_knox_reauthenticate_sso);
        commandTextIds.put(3011, R.string.notification_command_knox_reset_container_password);
        commandTextIds.put(3012, R.string.notification_command_knox_audit_log);
        // profile
        commandTextIds.put(4001, R.string.notification_profile_wifi);
        // The numeric map also holds profile-type texts from this block onward, so
        // queueCommandNotification can announce profiles identified by code as well as commands.
        commandTextIds.put(4002, R.string.notification_profile_restriction);
        commandTextIds.put(4003, R.string.notification_profile_passcode);
        commandTextIds.put(4004, R.string.notification_profile_td_exchange);
        commandTextIds.put(4005, R.string.notification_profile_security);
        commandTextIds.put(4006, R.string.notification_afw_policies_exchange);
        // safe
        commandTextIds.put(5001, R.string.notification_profile_safe_wifi);
        commandTextIds.put(5002, R.string.notification_profile_safe_restriction);
        commandTextIds.put(5003, R.string.notification_profile_safe_passcode);
        commandTextIds.put(5004, R.string.notification_profile_safe_exchange);
        commandTextIds.put(5005, R.string.notification_profile_safe_vpn);
        commandTextIds.put(5006, R.string.notification_profile_safe_security);
        commandTextIds.put(5007, R.string.notification_profile_safe_device_inventory);
        commandTextIds.put(5008, R.string.notification_profile_safe_roaming);
        commandTextIds.put(5009, R.string.notification_profile_safe_application);
        commandTextIds.put(5010, R.string.notification_profile_safe_firewall);
        commandTextIds.put(5011, R.string.notification_profile_safe_bluetooth);
        commandTextIds.put(5012, R.string.notification_profile_safe_wifi_networks);
        commandTextIds.put(5013, R.string.notification_profile_safe_vpn_networks);
        commandTextIds.put(5014, R.string.notification_profile_safe_email_account);
        // imc
        commandTextIds.put(6001, R.string.notification_profile_knox_generic);
        commandTextIds.put(6002, R.string.notification_profile_knox_sso);
        commandTextIds.put(6003, R.string.notification_profile_knox_passcode);
        commandTextIds.put(6004, R.string.notification_profile_knox_browser);
        commandTextIds.put(6005, R.string.notification_profile_knox_exchange);
        commandTextIds.put(6006, R.string.notification_profile_knox_vpnaccount);
        commandTextIds.put(6007, R.string.notification_profile_knox_vpn);
        commandTextIds.put(6008, R.string.notification_profile_knox_emailaccount);
        commandTextIds.put(6009, R.string.notification_profile_knox_emailpermission);
        commandTextIds.put(6010, R.string.notification_profile_knox_application);
        commandTextIds.put(6011, R.string.notification_profile_knox_restriction);
        commandTextIds.put(6012, R.string.notification_profile_knox_firewall);
        commandTextIds.put(6013, R.string.notification_profile_knox_seandroid);
        commandTextIds.put(6014, R.string.notification_profile_knox_device_account);
        commandTextIds.put(6015, R.string.notification_profile_knox_premium_vpn);
        commandTextIds.put(6016, R.string.notification_profile_knox_attestation_check);
        commandTextIds.put(6017, R.string.notification_profile_knox_certificate_check);
        commandTextIds.put(6018, R.string.notification_profile_knox_audit_log);
        commandTextIds.put(6025, R.string.notification_profile_knox_device_restriction);
        commandTextIds.put(6020, R.string.notification_profile_knox_google_play);
        commandTextIds.put(6021, R.string.notification_profile_knox_device_kiosk);
        commandTextIds.put(6022, R.string.notification_profile_knox_tima_keystore);
        commandTextIds.put(6023, R.string.notification_profile_knox_advanced_restrictions);
        commandTextIds.put(6024, R.string.notification_profile_knox_billing);
        // other
        commandTextIds.put(5015, R.string.notification_profile_safe_apn_settings);
        // AFW
        commandTextIds.put(7001, R.string.notification_afw_policies);
        commandTextIds.put(7002, R.string.notification_afw_policies_certs);
        commandTextIds.put(7003, R.string.notification_afw_policies_app_restrictions);
        commandTextIds.put(7004, R.string.notification_afw_policies_restrictions);
        commandTextIds.put(7005, R.string.notification_afw_policies_system_app);

        // other
        profileTextIds.put("com.telravio.mobile.enterpriseapnsetting.safe", R.string.notification_profile_safe_apn_settings);
        // AFW
        profileTextIds.put("com.telravio.mobile.certificate.androidforwork.", R.string.notification_afw_policies_certs);
        // A trailing dot marks a key that also serves as a prefix; this key has none and matches
        // only an identical payload ID.
        profileTextIds.put("com.telravio.mobile.restrictions.androidforwork", R.string.notification_afw_policies_restrictions);
        profileTextIds.put("com.telravio.mobile.roaming.androidforwork", R.string.notification_afw_policies_roaming);
        profileTextIds.put("com.telravio.mobile.usercert.androidforwork", R.string.notification_afw_policies_certs);
        profileTextIds.put("com.telravio.mobile.application.restrictions.androidforwork.", R.string.notification_afw_policies_app_restrictions);
        profileTextIds.put("com.telravio.mobile.androidforwork", R.string.notification_afw_policies);
        // common
        profileTextIds.put("com.telravio.mobile.app.safe", R.string.notification_profile_safe_application);
        profileTextIds.put("com.telravio.mobile.bluetooth.safe", R.string.notification_profile_safe_bluetooth);
        profileTextIds.put("com.telravio.mobile.deviceinventory.safe", R.string.notification_profile_safe_device_inventory);
        profileTextIds.put("com.telravio.mobile.kiosk", R.string.notification_profile_knox_device_kiosk);
        profileTextIds.put("com.telravio.mobile.email.imap.safe.", R.string.notification_profile_safe_email_account);
        profileTextIds.put("com.telravio.mobile.exchange.eas.safe.", R.string.notification_profile_safe_exchange);
        profileTextIds.put("com.telravio.mobile.exchange.eas.androidforwork.", R.string.notification_afw_policies_exchange);
        profileTextIds.put("com.telravio.mobile.exchange.eas.touchdown.", R.string.notification_profile_td_exchange);
        profileTextIds.put("com.telravio.mobile.firewall.safe", R.string.notification_profile_safe_firewall);
        profileTextIds.put("com.telravio.mobile.firewall.safe.mdm56", R.string.notification_profile_safe_firewall_mdm56);
        profileTextIds.put("com.telravio.mobile.passcode", R.string.notification_profile_passcode);
        profileTextIds.put("com.telravio.mobile.password.safe", R.string.notification_profile_safe_passcode);
        profileTextIds.put("com.telravio.mobile.restrictions", R.string.notification_profile_restriction);
        profileTextIds.put("com.telravio.mobile.restrictions.safe", R.string.notification_profile_safe_restriction);
        profileTextIds.put("com.telravio.mobile.roaming.safe", R.string.notification_profile_safe_roaming);
        profileTextIds.put("com.telravio.profile.vpn", R.string.notification_profile_safe_vpn);
        profileTextIds.put("com.telravio.profile.vpn.", R.string.notification_profile_safe_vpn_networks);
        profileTextIds.put("com.telravio.mobile.wifi.safe", R.string.notification_profile_safe_wifi);
        profileTextIds.put("com.telravio.mobile.wifi.", R.string.notification_profile_wifi);
        profileTextIds.put("com.telravio.mobile.wifi.safe.", R.string.notification_profile_safe_wifi_networks);
        profileTextIds.put("com.telravio.mobile.security", R.string.notification_profile_security);
        profileTextIds.put("com.telravio.mobile.security.safe", R.string.notification_profile_safe_security);
        profileTextIds.put("com.telravio.profile.vpn.knox.", R.string.notification_profile_knox_vpnaccount);
        profileTextIds.put("com.telravio.profile.vpn2.knox.", R.string.notification_profile_knox_vpnaccount);
        profileTextIds.put("com.telravio.mobile.bookmarks.safe", R.string.notification_profile_knox_bookmarks);
    }

    /**
     * Holds the single instance; it is null until the first getInstance call, which also runs the
     * constructor's channel and handler setup.
     */
    private static IdentityNotificationManager instance;
    /**
     * The application object rather than an activity, so it stays valid for the life of the
     * process; it supplies strings, colours, resources and intent targets.
     */
    private Context context;
    /**
     * Used for every post and cancel in this class except inside the handler, which looks the
     * service up again.
     */
    private NotificationManager notificationManager;
    /**
     * Bound to the main looper; it receives the one delayed message sent after each queued text is
     * shown, and that message advances the queue.
     */
    private Handler commandHandler;
    /**
     * FIFO of display texts: the head is the text currently shown under id 2, and an empty list
     * means nothing from the queue is showing, so the next queue call posts at once.
     */
    private List<String> pendingCommands;

    // cached notifications, keyed by notification id
    private HashMap<Integer, Notification> notifications = new HashMap<>();
    // the notification id of the main notification
    private int mainNotificationId = -1;

    // constructor should be private
    private IdentityNotificationManager() {
        // Reads the application singleton, so the application must be created before getInstance
        // is first called.
        context = IdentityApplication.getInstance();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // create the notification channels
        NotificationChannel notificationChennel = new NotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID", context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChennel.setDescription(context.getString(R.string.notification_channel));
        // Channels must exist before any notification names their id, which is why both are
        // created here, once, before the instance can be used.
        notificationManager.createNotificationChannel(notificationChennel);

        // High-importance channel used only by createPriorityNotification; every other builder in
        // this class posts to the default channel.
        NotificationChannel priorityNotificationChannel = new NotificationChannel("TELRAVIO_PRIORITY_CHANNEL_ID", context.getString(R.string.priority_notification_channel), NotificationManager.IMPORTANCE_HIGH);
        priorityNotificationChannel.setDescription(context.getString(R.string.priority_notification_channel));
        notificationManager.createNotificationChannel(priorityNotificationChannel);

        // Starts empty so the first queue call shows its text immediately.
        pendingCommands = new ArrayList<String>();
        // Ignores the message contents: each message cancels id 2, drops the queue head and shows
        // the new head, which sends the next delayed message. Example: queuing A, B and C together
        // shows A at 0 s, B at about 5 s and C at about 10 s, then cancels id 2 at about 15 s.
        commandHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // hide current notification
                NotificationManager nm = (NotificationManager) getContext(IdentityNotificationManager.this).getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the same fixed id 2 that showMdmProfileNotification posts under, so this
                // removes whichever queued text is showing.
                nm.cancel(2);

                // remove current finished command
                if (getPendingCommands(IdentityNotificationManager.this).size() > 0) {
                    getPendingCommands(IdentityNotificationManager.this).remove(0);
                }

                // display next pending command
                if (getPendingCommands(IdentityNotificationManager.this).size() > 0) {
                    // The cast is needed because getPendingCommands returns a raw List; showing
                    // the new head sends another delayed message, which keeps the chain going.
                    showNextPendingNotification(IdentityNotificationManager.this, (String) getPendingCommands(IdentityNotificationManager.this).get(0));
                }
            }
        };
    }

    /**
     * These three static helpers take the instance explicitly and let the anonymous handler reach
     * the context, the queue and the private show method.
     */
    static Context getContext(IdentityNotificationManager instance) {
        return instance.context;
    }

    static List getPendingCommands(IdentityNotificationManager instance) {
        return instance.pendingCommands;
    }

    static void showNextPendingNotification(IdentityNotificationManager instance, String msg) {
        instance.showMdmProfileNotification(msg);
    }

    /**
     * Formats ticker, title and body from one description and posts them under id 2, replacing any
     * earlier queued text. A null description only logs a warning and is still formatted into the
     * strings.
     */
    private void showMdmProfileNotification(String payloadDescription) {
        if (payloadDescription == null) {
            LogUtil.warn("IdentityNotificationManager", "Unknown notification text");
        }
        String ticker = context.getString(R.string.notification_mdm_profile_ticker, payloadDescription);
        String title = context.getString(R.string.notification_mdm_profile_title, payloadDescription);
        String message = context.getString(R.string.notification_mdm_profile_content, payloadDescription);
        Intent intent = new Intent(context, MainDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // Above API 30, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used;
        // older versions use FLAG_CANCEL_CURRENT, which replaces any existing match.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // The request code is the current time cut to an int, so successive notifications get
            // PendingIntents with different codes rather than reusing one.
            pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID").setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_notification_icon_identity).setColor(ContextCompat.getColor(context, R.color.cyberark_color_code)).setContentTitle(title).setContentText(message).setTicker(ticker)
        .setPriority(NotificationCompat.PRIORITY_LOW).setWhen(System.currentTimeMillis());
        // The fixed id makes each queued text replace the previous one instead of piling up.
        notificationManager.notify(2, notificationBuilder.build());
        // Each display schedules exactly one message after 5000 ms, and that delay is how long
        // each queued text stays before the next one.
        commandHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Re-renders the summary with ticker text kept, so the status bar can announce the change.
     */
    private void refreshNotifications() {
        updateMainNotification(true);
    }

    /**
     * With no cached entries it cancels id 1; with one it posts that cached object as is; with
     * more it builds a combined summary that borrows the main entry's ticker. When tickerMode is
     * false, the single-entry case clears the ticker on the cached object itself, so later
     * refreshes post it without a ticker too.
     */
    private void updateMainNotification(boolean tickerMode) {
        Notification noti = null;
        if(notifications.size() == 0) {
            notificationManager.cancel(1);
            return;
        } else {
            if(notifications.size() == 1) {
                // only one, no need combined
                noti = notifications.values().iterator().next();
            } else {
                // more than one notification, combine them
                noti = notifications.get(mainNotificationId);
                if(noti == null) {
                    // Precondition: whenever two or more entries are cached, mainNotificationId
                    // must be one of their keys, or this throws.
                    throw new RuntimeException("Cannot find main notification object");
                }
                String ticker = noti.tickerText.toString();
                String title = context.getString(R.string.notification_combined_title);
                String message = context.getString(R.string.notification_combined_content);
                Intent intent = new Intent(context, MainDrawerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Opens the drawer activity on the same menu entry as showCombinedNotification, so
                // both summary forms land in the same place.
                intent.putExtra("extra_current_menu", 7);
                PendingIntent pendingIntent;
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID").setSmallIcon(R.drawable.ic_notification_icon_identity).setColor(ContextCompat.getColor(context, R.color.cyberark_color_code)).setTicker(ticker).setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent);
                noti = notiBuilder.build();
                // FLAG_NO_CLEAR keeps the combined summary in place when the user clears all
                // notifications; it goes away only through a cancel of id 1.
                noti.flags |= Notification.FLAG_NO_CLEAR;
            }
        }

        if(!tickerMode) {
            // reset ticker text
            noti.tickerText = null;
        }

        // Every form of the summary, whether single, combined or built by
        // showCombinedNotification, shares id 1, so each post replaces the last.
        notificationManager.notify(1, noti);
    }

    /**
     * Builds the notification for a MessagePayload: a title and fixed text, with a tap that sends
     * action 0 to the click handler and removes the notification.
     */
    private Notification createAdminLocationEnabledNotification(BaseNotification command) {
        CharSequence ticker = this.context.getString(R.string.notification_admin_location_enabled_title);
        String text = this.context.getString(R.string.notification_admin_location_force);
        // Action 0 is the plain content tap in every builder that uses createPendingIntent.
        PendingIntent queryPendingIntent = createPendingIntent(0, command);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                .setTicker(ticker)
                .setContentTitle(ticker)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(queryPendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        return notiBuilder.build();
    }

    /**
     * Builds the opt-in prompt for an AlertPayload: Approve sends action 1, Deny sends action 2
     * and a tap sends action 0. Because the request code adds the action to the payload's hash,
     * the three PendingIntents stay distinct.
     */
    private Notification createLocationTrackingNotification(AlertPayload alert) {
        CharSequence title = this.context.getString(R.string.notification_admin_location_tracking);
        String text = this.context.getString(R.string.notification_admin_location_opt_in);
        PendingIntent allowIntent = createPendingIntent(1, alert);
        PendingIntent denyIntent = createPendingIntent(2, alert);
        PendingIntent queryPendingIntent = createPendingIntent(0, alert);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                .addAction(R.drawable.approve_check, this.context.getString(R.string.approve), allowIntent)
                .addAction(R.drawable.deny_check, this.context.getString(R.string.deny), denyIntent)
                .setAutoCancel(true)
                .setContentIntent(queryPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // Adds an open-on-phone action, reusing the tap intent, when the device has the wearable
        // feature or a wearable is connected.
        if (AppLockUtils.hasWearableFeature() || AppLockUtils.isWearableConnected()) {
            notiBuilder.extend(createOpenOnPhoneAction(queryPendingIntent));
        }
        return notiBuilder.build();
    }

    /**
     * Builds the announcement for a DeviceNotificationPayload. Only the tap intent carries the
     * caller's extras, and the extra_retry flag in those extras changes the text and button
     * labels.
     */
    private Notification createAnnouncementNotification(DeviceNotificationPayload dNoti, Bundle extras) {
        PendingIntent unerollIntent = createPendingIntent(2, dNoti);
        PendingIntent ignoreIntent = createPendingIntent(1, dNoti);
        PendingIntent checkAckIntent = createPendingIntentWithExtras(0, dNoti, extras);
        NotificationCompat.Builder notiBuilder = null;
        String text;
        boolean retry = false;
        // A null Bundle or a missing key leaves retry false, which selects the payload's own
        // message and the ignore/unenroll labels.
        if(extras != null) retry = extras.getBoolean("extra_retry");
        notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID");
        // If the payload disallows unenrolling, no action buttons are added; the message is
        // wrapped in the unenroll-disabled text and only the tap remains.
        if(dNoti.isAllowUserToUnenroll()) {
            // unenrollment allowed
            if(retry) {
                text = context.getString(R.string.announcement_message_retry, dNoti.getDeviceName());
            } else {
                text =  dNoti.getMessage();
            }
            // add two actions
			notiBuilder.addAction(R.drawable.approve_check, context.getString(retry?R.string.no:R.string.announcement_ignore), ignoreIntent);
			// With retry set, the labels become yes and no: yes still sends action 2 (unenroll)
			// and no sends action 1 (ignore), so only the wording changes.
			notiBuilder.addAction(R.drawable.unenroll, context.getString(retry?R.string.yes:R.string.announcement_unenroll), unerollIntent);
        } else {
            // unenrollment not allowed
            text = context.getString(R.string.announcement_message_unenroll_disabled, dNoti.getMessage() + "\n");
        }
        // Both branches share these settings; the big-text style shows the full text when
        // expanded, since a long message may be cut off in the collapsed line.
        notiBuilder.setContentTitle(dNoti.getTitle())
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                .setContentIntent(checkAckIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        if (AppLockUtils.hasWearableFeature() || AppLockUtils.isWearableConnected()) {
            notiBuilder.extend(createOpenOnPhoneAction(checkAckIntent));
        }
        return notiBuilder.build();
    }

    /**
     * Builds the notification for a GenericNotification: the subtitle is the title, the summary
     * text is the collapsed line and the full message appears when expanded; a tap sends action 0.
     */
    private Notification createSimpleNotification(GenericNotification noti)
    {
        PendingIntent checkAckIntent = createPendingIntent(0, noti);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setContentTitle(noti.getSubtitle())
                .setContentText(noti.getSummaryText())
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                .setContentIntent(checkAckIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(noti.getMessage()));
        return notiBuilder.build();
    }

    /**
     * Lazy creation: the first call builds the instance, creating the channels and the handler,
     * and every later call returns that same object.
     */
    public static IdentityNotificationManager getInstance() {
        if (instance == null) {
            instance = new IdentityNotificationManager();
        }

        return instance;
    }

    /**
     * Builds the notification for an AdminEmailNotification: a fixed title, with the command's own
     * message as the text and a tap that sends action 0.
     */
    private Notification createMessageNotification(BaseNotification command) {
        String ticker = this.context.getString(R.string.message_notification_title);
        String text = command.getMessage();
        PendingIntent queryPendingIntent = createPendingIntent(0, command);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                .setTicker(ticker)
                .setContentTitle(ticker)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(queryPendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        return notiBuilder.build();
    }

    /**
     * Returns the display text for a payload collection ID, or null when there is neither an exact
     * nor a prefix match. Example: an ID made of the Wi-Fi networks prefix plus a network suffix
     * is not a key, so it falls to its prefix branch and gets that prefix's resource.
     */
    private String getProfileNotificationText(String payloadCollectionID) {
        Map<String, Integer> map = profileTextIds;
        // Exact match comes first, so whole IDs such as "com.telravio.mobile.wifi.safe" win over
        // the prefix rules below.
        Integer textId = map.get(payloadCollectionID);

        // Prefix branches run only after an exact miss, and the first matching branch wins; the
        // longer Wi-Fi prefix is tested before the shorter one it extends, so those IDs get the
        // more specific text.
        if (textId == null) {
            // fall back to matching by ID prefix
            if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.wifi.safe.")) {
                textId = map.get("com.telravio.mobile.wifi.safe.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.wifi.")) {
                textId = map.get("com.telravio.mobile.wifi.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.exchange.eas.safe.")) {
                textId = map.get("com.telravio.mobile.exchange.eas.safe.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.exchange.eas.androidforwork.")) {
                textId = map.get("com.telravio.mobile.exchange.eas.androidforwork.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.exchange.eas.touchdown.")) {
                textId = map.get("com.telravio.mobile.exchange.eas.touchdown.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.certificate.androidforwork.")) {
                textId = map.get("com.telravio.mobile.certificate.androidforwork.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.application.restrictions.androidforwork.")) {
                textId = map.get("com.telravio.mobile.application.restrictions.androidforwork.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.profile.vpn.")) {
                textId = map.get("com.telravio.profile.vpn.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.mobile.email.imap.safe.")) {
                textId = map.get("com.telravio.mobile.email.imap.safe.");
            } else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.profile.vpn.knox.")) {
                textId = map.get("com.telravio.profile.vpn.knox.");
            }  else if (StringUtils.startsWith(payloadCollectionID, "com.telravio.profile.vpn2.knox.")) {
                textId = map.get("com.telravio.profile.vpn2.knox.");
            }
        }

        // A null result makes queueProfileNotification log a warning and queue nothing.
        if (textId != null) {
            return context.getString(textId);
        }

        return null;
    }

    /**
     * Same as createPendingIntentWithExtras with no extra Bundle.
     */
    private PendingIntent createPendingIntent(int action, BaseNotification command) {
        return createPendingIntentWithExtras(action, command, null);
    }

    /**
     * Builds a back stack of the Identity activity, then the click handler; the handler receives
     * the action code and the payload under the NOTIFICATION key. The payload must therefore be
     * Parcelable or Serializable for putExtra to accept it.
     */
    private PendingIntent createPendingIntentWithExtras(int action, BaseNotification command, Bundle extras) {
        // back stack: Identity, then the click handler
        Intent autoLaunchIntent = new Intent(this.context, Identity.class);
        Intent callbackIntent = new Intent(this.context, NotificationClickHandlerActivity.class)
                .setAction("com.telravio.directcontrol.notification.action.ACTION_NOTIFICATION_CLICKED")
                .putExtra("com.telravio.directcontrol.notification.extra.EXTRA_ACTION", action)
                .putExtra("NOTIFICATION", command);

        if (extras != null) {
            // Merged after the fixed extras, so a key in extras with the same name replaces the
            // action code or the payload.
            callbackIntent.putExtras(extras);
        }

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(autoLaunchIntent);
        taskStackBuilder.addNextIntent(callbackIntent);
        PendingIntent notiIntent;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // The request code is the payload's hashCode plus the action. Example: a hash of 100
            // gives 100 for the tap, 101 for approve and 102 for deny, so one notification's
            // intents never share a code.
            notiIntent = taskStackBuilder.getPendingIntent(command.hashCode() + action, PendingIntent.FLAG_IMMUTABLE);
        } else {
            notiIntent = taskStackBuilder.getPendingIntent(command.hashCode() + action, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return notiIntent;
    }

    /**
     * Wraps the given tap intent as a wearable-only action, so the wearable offers to continue on
     * the phone by firing the same intent as a tap.
     */
    private NotificationCompat.WearableExtender createOpenOnPhoneAction(PendingIntent queryPendingIntent) {
        final NotificationCompat.WearableExtender wearOnlyAction = new NotificationCompat.WearableExtender();

        final NotificationCompat.Action inAppContinise = new NotificationCompat.Action.Builder(R.drawable.open_on_phone, context.getString(R.string.open_on_phone), queryPendingIntent)
                .build();
        wearOnlyAction.addAction(inAppContinise);
        return wearOnlyAction;
    }

    /**
     * A negative day count cancels the notification. Zero shows the expired text, and a positive
     * count shows the expire-in text, the plural days string and a full stop; for 3 days, the
     * plural resource is picked for quantity 3 and formatted with 3. Posts under id 4.
     */
    public void notifyPasswordExpiry(int days) {
        LogUtil.debug("IdentityNotificationManager","daysToExpire " + days);
        if (days >= 0) {
            String title = context.getString(R.string.app_name);
            String message;

            if (days == 0)
                message = context.getString(R.string.password_expiry_password_expired);
            else
                message = context.getString(R.string.password_expiry_password_expire_in) +
                        context.getResources().getQuantityString(R.plurals._days, days, days) + ".";

            // Opens the settings activity with showChangePassword set; request code 0 with
            // FLAG_CANCEL_CURRENT means each call replaces the previous intent.
            Intent intent = new Intent(context, IdentitySettings.class);
            intent.putExtra("showChangePassword", true);

            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_icon_identity)
                    .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    ;

            Notification notification = notificationBuilder.build();
            notificationManager.notify(4, notification);

        } else {
            cancelPasswordExpiryNotification();
        }
    }

    /**
     * Picks a builder by runtime type in a fixed order, and the first matching instanceof wins. It
     * posts under the command UUID as tag with id 3, so several coexist, one per UUID. A null or
     * unknown payload falls through every check and only logs a warning.
     */
    public void showNotification(BaseNotification noti, Bundle extras) {
        Notification notification = null;
        if (noti instanceof MfaNotification) {
            notification = createPriorityNotification((MfaNotification)noti);
        } else if (noti instanceof DeviceNotificationPayload) {
            notification = createAnnouncementNotification((DeviceNotificationPayload)noti, extras);
        } else if (noti instanceof AdminEmailNotification) {
            notification = createMessageNotification(noti);
        } else if (noti instanceof AlertPayload) {
            notification = createLocationTrackingNotification((AlertPayload)noti);
        } else if (noti instanceof MessagePayload) {
            notification = createAdminLocationEnabledNotification(noti);
        } else if (noti instanceof GenericNotification) {
            notification = createSimpleNotification((GenericNotification)noti);
        }
        if (notification != null) {
            // The same tag and id pair is what cancelTaggedNotification and
            // cancelRecordNotification cancel.
            notificationManager.notify(noti.getCommandUuid(), 3, notification);
        } else {
            LogUtil.warn("IdentityNotificationManager", "Unknown notification type: " + noti);
        }
    }

    /**
     * Runs only when MdmState.isAppAsMdm and policy notifications are enabled and the stored
     * STATUS is the logged-in value. It caches a non-clearable summary under key 0, makes that key
     * the main one and posts id 1 with its ticker.
     */
    public void showCombinedNotification(){
        if (!MdmState.isAppAsMdm() || !AppLockUtils.isPolicyNotificationEnabled()) {
            return;
        }

        // A missing STATUS reads as an empty string, which fails the comparison and returns early.
        if(!PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
            return;
        }

        String ticker = context.getString(R.string.notification_combined_title);
        String title = context.getString(R.string.notification_combined_title);
        String message = context.getString(R.string.notification_combined_content);
        Intent intent = new Intent(context, MainDrawerActivity.class);
        intent.putExtra("extra_current_menu", 7);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID").setSmallIcon(R.drawable.ic_notification_icon_identity).setColor(ContextCompat.getColor(context, R.color.cyberark_color_code)).setTicker(ticker).setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent);
        Notification noti = notiBuilder.build();

        noti.flags |= Notification.FLAG_NO_CLEAR;
        // Putting under key 0 replaces any earlier summary entry, so repeated calls keep one cache
        // entry.
        notifications.put(0, noti);
        mainNotificationId = 0;
        refreshNotifications();
    }

    /**
     * Picks the admin-locked text for adminLock and the unenroll text for any other action, then
     * appends the plural days string for the interval. For example, an interval of 1 selects the
     * quantity-one plural formatted with 1. It has no content intent and posts under id 7.
     */
    public void showUnreachableClientNotification(ClientRestriction.UnreachableAction action, int reportingInterval) {
        String title = context.getString(R.string.app_name);
        int res = action == ClientRestriction.UnreachableAction.adminLock ? R.string.unreachable_client_notification_admin_locked : R.string.unreachable_client_notification_unenroll;

        String message = context.getString(R.string.unreachable_client_notification_message, context.getString(res));
        String frequency = context.getResources().getQuantityString(R.plurals._days,reportingInterval, reportingInterval);
        message = message + " " + frequency;
        Notification noti = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID").setSmallIcon(R.drawable.ic_notification_icon_identity).setColor(ContextCompat.getColor(context, R.color.cyberark_color_code)).setTicker(title).setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis()).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(NotificationCompat.DEFAULT_ALL).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).build();
        notificationManager.notify(7, noti);
    }

    /***
     * Cancel all notifications of this app.
     */
    public void cancelAllNotifications() {
        // Removes every posted notification of the app, including the non-clearable summary, but
        // leaves the cache and the pending queue as they are.
        notificationManager.cancelAll();
    }

    /**
     * Matches the fixed id 4 used by notifyPasswordExpiry.
     */
    public void cancelPasswordExpiryNotification() {
        notificationManager.cancel(4);
    }

    /**
     * Cancels the notification that showNotification posted with this tag; the caller supplies the
     * command UUID directly.
     */
    public void cancelTaggedNotification(String tag) {
        notificationManager.cancel(tag, 3);
    }

    /***
     * Cancel notification by commandID
     */
    public void cancelRecordNotification(BaseNotification noti) {
        // Derives the tag from the payload's command UUID, matching the post in showNotification.
        notificationManager.cancel(noti.getCommandUuid(), 3);
    }

    /**
     * Does not cancel id 2 or the pending handler message; when that message arrives, it cancels
     * id 2 and finds the queue empty, which ends the chain.
     */
    public void clearPendingCommands() {
        pendingCommands.clear();
    }

    /**
     * Removes the cache entry under key 1 and re-renders without ticker, so an empty cache cancels
     * id 1 and a single remaining entry is posted alone.
     */
    public void dismissPrimaryNotification() {
        notifications.remove(1);
        updateMainNotification(false);
    }

    /**
     * Removes the entry that showCombinedNotification cached under key 0, then re-renders without
     * ticker.
     */
    public void dismissSecondaryNotification() {
        notifications.remove(0);
        updateMainNotification(false);
    }

    /**
     * Builds the MFA prompt on the high-importance channel. With no push numbers it adds Approve
     * (action 1) and Deny (action 2); otherwise only the tap (action 0) remains.
     */
    public Notification createPriorityNotification(MfaNotification mdmNoti) {
        PendingIntent approveIntent = createPendingIntent(1, mdmNoti);
        PendingIntent declineIntent = createPendingIntent(2, mdmNoti);
        PendingIntent queryPendingIntent = createPendingIntent(0, mdmNoti);
        NotificationCompat.Builder notiBuilder = null;

        // approve/deny actions only when there are no push numbers
        if (TextUtils.isEmpty(mdmNoti.getPushNumbers())) {
            notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_PRIORITY_CHANNEL_ID")
                    .setContentTitle(mdmNoti.getTitle())
                    .setContentText(mdmNoti.getMessage())
                    .setSmallIcon(R.drawable.ic_notification_icon_identity)
                    .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                    .addAction(R.drawable.approve_check, this.context.getString(R.string.approve), approveIntent)
                    .addAction(R.drawable.deny_check, this.context.getString(R.string.deny), declineIntent)
                    .setContentIntent(queryPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mdmNoti.getMessage()));
        } else {
            notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_PRIORITY_CHANNEL_ID")
                    .setContentTitle(mdmNoti.getTitle())
                    .setContentText(mdmNoti.getMessage())
                    .setSmallIcon(R.drawable.ic_notification_icon_identity)
                    .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                    .setContentIntent(queryPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mdmNoti.getMessage()));
        }

        // add the wearable open-on-phone action when needed
        if (AppLockUtils.hasWearableFeature() || AppLockUtils.isWearableConnected() || MfaNotificationUtil.getMfaPolicy() != MfaNotificationUtil.MfaPolicy.NO_AUTH) {
            notiBuilder.extend(createOpenOnPhoneAction(queryPendingIntent));
        }

		return notiBuilder.build();
    }

    /**
     * Opens the drawer activity with showDerivedCredential set. The fixed request code 6 with
     * FLAG_CANCEL_CURRENT means a new call replaces the earlier intent, and the notification
     * itself replaces the earlier one under id 6.
     */
    public void showDerivedCredentialNotification(String message) {
        Intent intent = new Intent(context, MainDrawerActivity.class);
        intent.putExtra("showDerivedCredential", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(context, 6, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        String ticker = context.getString(R.string.app_name);
        Notification noti = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID").setSmallIcon(R.drawable.ic_notification_icon_identity).setColor(ContextCompat.getColor(context, R.color.cyberark_color_code)).setTicker(ticker).setContentTitle(ticker).setContentText(message).setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).setAutoCancel(true).build();

        notificationManager.notify(6, noti);
    }

    /**
     * Uses the same gates as showCombinedNotification, then posts a low-priority notice under id 8
     * that opens the drawer on menu entry 3.
     */
    public void showBlockInstallationNotification() {
        if (!MdmState.isAppAsMdm() || !AppLockUtils.isPolicyNotificationEnabled()) {
            return;
        }

        if(!PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
            return;
        }

        String ticker = context.getString(R.string.notification_block_installation);
        String title = context.getString(R.string.notification_block_installation);
        String message = context.getString(R.string.notification_tap_to_see_detail);

        Intent intent = new Intent(context, MainDrawerActivity.class);
        intent.putExtra("extra_current_menu", 3);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Shares request code 0 with notifyPasswordExpiry, but the target activity differs, so
            // the two PendingIntents are not the same and do not replace each other.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification_icon_identity)
                .setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        notificationManager.notify(8, notiBuilder.build());
    }

    /**
     * Looks up the code's text and, if the queue is empty, shows it at once; it then appends the
     * text either way, so the head of the queue is always the text on screen. Example: with an
     * empty queue, a known code shows at once and the queue size becomes 1.
     */
    public void queueCommandNotification(int type) {
        if (!MdmState.isAppAsMdm() || !AppLockUtils.isPolicyNotificationEnabled()) {
            return;
        }

        Integer textId = commandTextIds.get(type);
        String text = null;

        if (textId != null)
            text = context.getString(textId);

        if (textId != null && text != null) {
            // The size check must come before the add: a non-empty queue means something is
            // showing, so the new text waits for the handler to reach it.
            if (pendingCommands.size() == 0)
                showMdmProfileNotification(text);

            pendingCommands.add(text);
        } else {
            LogUtil.warn("IdentityNotificationManager", "Unknown commandProfile: " + type + " or notification text: " + text);
        }
    }

    /**
     * Same queueing flow as queueCommandNotification, but the text comes from the payload ID
     * through getProfileNotificationText.
     */
    public void queueProfileNotification(String payloadName) {
        if (!MdmState.isAppAsMdm() || !AppLockUtils.isPolicyNotificationEnabled()) {
            return;
        }

        String text = getProfileNotificationText(payloadName);

        if (text == null) {
            // no notification text for this payload
            LogUtil.warn("IdentityNotificationManager", "cannot find the notificaiton text for the payload " + payloadName);
        } else {
            // As with commands, the text is shown only when nothing is queued; otherwise the
            // handler shows it once the texts ahead of it have each had their five seconds.
            if (pendingCommands.size() == 0)
                showMdmProfileNotification(text);

            pendingCommands.add(text);
        }
    }
}
