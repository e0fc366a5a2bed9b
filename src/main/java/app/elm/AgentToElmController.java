/*
 * Moves a device off the agent package when four checks agree: the stored status is logged in to
 * settings, the app acts as device manager, KnoxLicenseChecker reports a license available but not
 * active, and the agent's device admin is still on. handleAgentToElm schedules a daily broadcast
 * alarm, posts a notification that sets a prompt flag, and shows a dialog while the flag is set.
 * Continue starts MdmRetrieveService for unenrollment, and Later clears the notification and flag.
 * execute re-checks on each alarm and cancels everything once the checks fail. uninstallAgent
 * removes the agent package.
 */
package app.elm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.knoxlicense.KnoxLicenseChecker;
import app.log.LogUtil;
import app.policy4.PolicyManagerProvider;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import app.security.MdmState;
import app.util.GenericUtil;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import identity.sdk.ServiceIdRegistry;

public final class AgentToElmController {
    /**
     * Created lazily by getInstance; all lasting state lives in PrefUtils and the scheduled alarm,
     * not in this object.
     */
    private static AgentToElmController instance = null;
    
    private AgentToElmController() {}
    /**
     * Removes the notification posted under id 3 by showUpdateNotificationIfNeeded and clears the
     * flag that makes handleAgentToElm show the dialog.
     */
    private void clearPromptState() {
        ((NotificationManager) IdentityApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
        PrefUtils.setBoolean("PREF_AGENT_TO_ELM_PROMPT", false);
    }

    public static AgentToElmController getInstance() {
        if (instance == null) {
            instance = new AgentToElmController();
        }
        return instance;
    }

    /**
     * Starts unenrollment but leaves the prompt flag and notification as they are.
     */
    private void onContinueClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        unenroll();
    }

    /**
     * Later clears only the flag; the daily alarm stays, so the next execute can post the
     * notification and set the flag again.
     */
    private void onLaterClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        clearPromptState();
    }

    /**
     * True only when all five hold, checked left to right with short-circuit: STATUS equals
     * exactly "LOGGED IN SETTINGS", isAppAsMdm, license available, license not active, and the
     * agent's DAReceiver is an active device admin, which is checked last.
     */
    private boolean isUpdateNeeded() {
        boolean needUpdate;
        LogUtil.debug("AgentToELMController", "needUpdateAgentToELM-begin");
        IdentityApplication application = IdentityApplication.getInstance();
        if (PrefUtils.getString2("STATUS", "").equals("LOGGED IN SETTINGS") && MdmState.isAppAsMdm() && KnoxLicenseChecker.isAvailable(application) && !KnoxLicenseChecker.isActive()) {
            boolean isDeviceAdminActive = GenericUtil.isDeviceAdminActive(application, "com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver");
            LogUtil.debug("AgentToELMController", " agentDAActivated: " + isDeviceAdminActive);
            if (isDeviceAdminActive) {
                needUpdate = true;
                LogUtil.debug("AgentToELMController", "needUpdateAgentToELM-end needUpdate: " + needUpdate);
                return needUpdate;
            }
        }
        needUpdate = false;
        LogUtil.debug("AgentToELMController", "needUpdateAgentToELM-end needUpdate: " + needUpdate);
        return needUpdate;
    }

    /**
     * Not cancelable, so the user must pick Continue or Later; the context must be able to host a
     * dialog, such as an Activity.
     */
    private void showPrompt(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.agent_to_elm_prompt).setCancelable(false);
        builder.setPositiveButton(R.string.continue_text, (dialog, which) -> onContinueClicked(dialog, which));
        builder.setNegativeButton(R.string.later_text, (dialog, which) -> onLaterClicked(dialog, which));
        builder.create().show();
    }

    /**
     * The job id is looked up in ServiceIdRegistry under the service's simple class name, and the
     * intent carries the boolean extra unenrollment set to true.
     */
    private void unenroll() {
        LogUtil.debug("AgentToELMController", "unenroll-Begin");
        Intent intent = new Intent(IdentityApplication.getInstance(), MdmRetrieveService.class);
        intent.putExtra("unenrollment", true);
        BaseJobService.startService(IdentityApplication.getInstance(), MdmRetrieveService.class, (int) ServiceIdRegistry.serviceIds.get(MdmRetrieveService.class.getSimpleName()),
                intent);
        LogUtil.debug("AgentToELMController", "unenroll-End");
    }

    /**
     * Rebuilds the same broadcast identity that handleAgentToElm schedules (action, package,
     * request code 102) so that AlarmManager matches and cancels it.
     */
    public void cancelAlarm() {
        PendingIntent pendingIntent;
        LogUtil.debug("AgentToELMController", "cancelAlarm-begin");
        Context context = IdentityApplication.getInstance();
        Intent intent = new Intent("com.telravio.directcontrol.action.AGENT_TO_ELM").setPackage(context.getPackageName());
        // On newer SDKs, FLAG_IMMUTABLE alone returns the existing PendingIntent or creates one,
        // so cancel always runs; on older ones, FLAG_NO_CREATE gives null when nothing was
        // scheduled, and the cancel is skipped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getBroadcast(context, 102, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 102, intent, PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        }
        // Runs even when no alarm existed, so the notification and prompt flag are cleared in
        // every case.
        clearPromptState();
    }

    /**
     * On the first call while the checks hold, no alarm exists yet, so it schedules one, posts the
     * notification (which sets the flag) and then shows the dialog at once; later calls show the
     * dialog only while the flag is still set.
     */
    public void handleAgentToElm(Context context) {
        PendingIntent pendingIntent;
        LogUtil.debug("AgentToELMController", "handleAgentToELM-begin");
        if (isUpdateNeeded()) {
            Context appContext = IdentityApplication.getInstance();
            Intent intent = new Intent("com.telravio.directcontrol.action.AGENT_TO_ELM").setPackage(appContext.getPackageName());
            // Only looks up an existing alarm; null means none has been scheduled yet
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                pendingIntent = PendingIntent.getBroadcast(appContext, 102, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(appContext, 102, intent, PendingIntent.FLAG_NO_CREATE);
            }
            if (pendingIntent == null) {
                LogUtil.debug("AgentToELMController", "pendingIntent==null");
                // Schedules with RTC, first firing 86400000 ms (24 hours) from now and then about
                // every 24 hours; RTC does not wake the device, and inexact repeating lets the
                // system shift delivery.
                PendingIntent broadcast = null;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    broadcast = PendingIntent.getBroadcast(appContext, 102, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    // FLAG_CANCEL_CURRENT drops any stale PendingIntent with the same identity
                    // before a fresh one is made.
                    broadcast = PendingIntent.getBroadcast(appContext, 102, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                ((AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 86400000, 86400000, broadcast);
                // Posts the notification now rather than at the first alarm, which also sets the
                // flag checked just below.
                showUpdateNotificationIfNeeded();
            }
            // Set by showUpdateNotificationIfNeeded, cleared by Later or cancelAlarm; Continue
            // leaves it set.
            if (PrefUtils.getBoolean("PREF_AGENT_TO_ELM_PROMPT", false)) {
                showPrompt(context);
            }
        }
        LogUtil.debug("AgentToELMController", "handleAgentToELM-end");
    }

    /**
     * The daily AGENT_TO_ELM alarm: reminds of the pending migration, or ends the alarm once the
     * agent no longer needs it.
     */
    public void execute() {
        // A false result stops the alarm and clears the notification and flag through cancelAlarm.
        if (isUpdateNeeded()) {
            showUpdateNotificationIfNeeded();
        } else {
            cancelAlarm();
        }
    }

    /**
     * Re-checks the conditions itself, so callers may call it without checking; because the id
     * stays 3, each post replaces the previous one.
     */
    public void showUpdateNotificationIfNeeded() {
        LogUtil.debug("AgentToELMController", "showUpdateNotificationIfNeeded-begin");
        if (isUpdateNeeded()) {
            Context context = IdentityApplication.getInstance();
            String title = context.getString(R.string.device_update);
            String text = context.getString(R.string.notification_combined_content);
            Intent intent = new Intent(context, MainDrawerActivity.class);
            intent.setAction("com.telravio.directcontrol.action.AGENT_TO_ELM");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                // The current time cut to int serves as request code, so each post gets its own
                // PendingIntent instead of reusing an earlier one.
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification_icon_identity).setColor(ContextCompat.getColor(context, R.color.cyberark_color_code))
                    .setTicker(title).setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // Tapping the notification dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists makes no new channel and only updates its
            // name and description, so repeating this on each post adds nothing.
            NotificationChannel notificationChannel = new NotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID", context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.notification_channel));
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(3, notification);
            // Arms the dialog for the next handleAgentToElm call.
            PrefUtils.setBoolean("PREF_AGENT_TO_ELM_PROMPT", true);
        }
        LogUtil.debug("AgentToELMController", "showUpdateNotificationIfNeeded-end");
    }

    /**
     * Uninstalls only when isKnoxSupported is true and the agent package is installed; the &&
     * short-circuits, so the policy manager is not reached otherwise, and the result, false when
     * skipped, is only logged.
     */
    public void uninstallAgent() {
        LogUtil.debug("AgentToELMController", "uninstallAgent-begin");
        LogUtil.debug("AgentToELMController", "uninstallAgent-end ret: " + (SamsungAgentManager.getInstance().isKnoxSupported() && GenericUtil.isPackageInstalled("com.telravio.agent.samsung") ? PolicyManagerProvider.getPolicyManager().uninstallApplication("com.telravio.agent.samsung", true) : false));
    }

}
