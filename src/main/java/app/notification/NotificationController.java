/*
 * Keeps a single, process-wide store of pending notifications that is mirrored in the database
 * table and a live map keyed by command uid, and tells UI listeners about every change through
 * local broadcasts. New items come in from command operations, legacy push fields or database
 * cursors; each is mapped to a notification subclass by its type name, stored, broadcast, and then
 * shown as a system notification or an in-app screen depending on foreground and app-lock state.
 * MFA challenges go through an optional local PIN or fingerprint step before the request is sent,
 * and finishMfa or handleMfaResult must be called afterwards to fire the stored one-shot callback,
 * clear the pending-MFA marker and remove or fail the item. Remove commands and local deletions
 * record the command uid in a deleted map, so a later copy of the same command is not added again.
 */
package app.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.broadcast.LocalBroadcaster;
import app.database.DBAdapter;
import app.device.model.BaseRecord;
import app.di2.ComponentHolder;
import app.policy6.AuthCallback;
import app.policy6.IdentityNotificationManager;
import app.log.LogUtil;
import app.mfa.MfaNotificationUtil;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.util.AppLockUtils;
import app.workflow.WorkflowAction;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.AuthenticationApproveActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.command.payload.BaseOperation;
import com.telravio.directcontrol.enrollment.announcement.EnrollmentAnnouncementService;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.mfanotification.MfaNotificationService;

import device.info.DeviceInfo;

import identity.sdk.ValidationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notification.AdminEmailNotification;
import notification.AlertPayload;
import notification.BaseNotification;
import notification.CommandNotification;
import notification.DeviceNotificationPayload;
import notification.GenericNotification;
import notification.MessagePayload;
import notification.MfaNotification;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NotificationController {

    /**
     * Receives the outcome of one MFA flow; finishMfa calls exactly one of its two methods and
     * then drops the reference.
     */
    public interface MfaCallback{
        void onMfaResult(Boolean ok);
        void onMfaProceed();
    }

    /**
     * The tag for logging.
     */
    private static final String TAG = "NotificationController";
    /**
     * Set lazily by getInstance and reset to null by clearInstance; the next getInstance then
     * builds a fresh controller that reloads from the database.
     */
    public static NotificationController instance;
    // Broadcast when a notification is removed
    private static String ACTION_NOTIFICATION_REMOVED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_REMOVED";
    // Broadcast when a notification is updated
    private static String ACTION_NOTIFICATION_UPDATED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_UPDATED";
    //Event when loading dialog should appear
    public static String ACTION_LOADING_DIALOG = "com.telravio.directcontrol.command.notification.ACTION_LOADING_DIALOG";
    // Broadcast when a new notification is added
    private static String ACTION_NOTIFICATION_ADDED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED";
    // Broadcast when handling a notification failed
    private static String ACTION_NOTIFICATION_FAILED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_FAILED";
    // Broadcast when the notification list has been loaded or changed
    private static String ACTION_NOTIFICATION_LOADED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_LOADED";

    /**
     * Static so that clearInstance can clear the table without an instance; each constructor run
     * assigns it again.
     */
    private static DBAdapter database;

    @SuppressWarnings("FieldCanBeLocal")
    private DeviceInfo deviceInfo;
    private Context context;

    /**
     * Posts and cancels the system-tray notifications that mirror the entries in the live map.
     */
    private IdentityNotificationManager notificationSender;


    /**
     * The internal broadcaster.
     */
    private LocalBroadcaster broadcaster;
    /**
     * The map of local existing notifications.
     */
    private Map<String, BaseNotification> notifications = new HashMap<String, BaseNotification>();
    /**
     * The map of already deleted notifications, keyed by command id.
     */
    private Map<String, BaseNotification> deletedNotifications = new HashMap<String, BaseNotification>();

    //Tracking the current pending command id for indicating the MFA activity in Progress
    private String currentCommandId;

    /**
     * Stored by the handleMfa* entry points and cleared in finishMfa, so only the most recently
     * started flow gets a result.
     */
    private MfaCallback callback;

    /**
     * Private so that instances come only from getInstance; the application object serves as
     * context for broadcasts and for starting activities.
     */
    private NotificationController() {
        super();

        context = IdentityApplication.getInstance();
        broadcaster = LocalBroadcaster.getInstance(context);
        notificationSender = IdentityNotificationManager.getInstance();
        database = DBAdapter.getInstance();
        deviceInfo = ComponentHolder.getComponent().getDeviceInfo();


        // query the database on background thread
        TaskExecutor.getInstance().submit(new Runnable() {
            // The database fill and the synchronized public methods lock the same monitor, so
            // callers that go through them wait until the stored rows are in the live map.
            @Override
            @BackgroundTask
            public void run() {
                synchronized (NotificationController.this) {
                    // Fills the live map in place from the pending table; the two null arguments
                    // are passed straight through to the adapter.
                    database.loadPendingNotifications(null, null, notifications);
                }
                // Sent outside the lock with no item extra, telling listeners to re-read the whole
                // list.
                broadcastAction(ACTION_NOTIFICATION_LOADED, null);
            }
        });
    }

    // Called once the local authentication (fingerprint/PIN) has succeeded
    private void handlePinMfa(final MfaNotification item, final boolean clientPolicyEnabled) {
        // Runs inside the lambda given to MfaNotificationUtil.requireMfa from startMfa, and passes
        // true as the second argument to record that local authentication took place.
        LogUtil.info(TAG, "FP/Pin auth successful, proceed with MFA...");
        broadcastLoadingDialog(item);

        // Send the MFA request
        MfaNotificationService.startWithoutNumber(item, true, clientPolicyEnabled);
    }

    // Called once the local authentication (fingerprint/PIN) has succeeded
    private void handleFingerprintMfa(final MfaNotification item, final boolean clientPolicyEnabled) {
        // Same steps as handlePinMfa; it is reached through requireMfaWithHandler from
        // startMfaWithCallback, which also gets an AuthCallback.
        LogUtil.info(TAG, "FP/Pin auth successful, proceed with MFA...");
        broadcastLoadingDialog(item);

        // Send the MFA request
        MfaNotificationService.startWithoutNumber(item, true, clientPolicyEnabled);
    }

    // Called once the local authentication (fingerprint/PIN) has succeeded
    private void handlePinMfaWithPayload(final MfaNotification item, final String payload, final boolean clientPolicyEnabled) {
        // Variant used by showPinMfaDialog that passes the extra payload string through
        // startWithNumber.
        LogUtil.info(TAG, "FP/Pin auth successful, proceed with MFA...");
        broadcastLoadingDialog(item);

        // Send the MFA request with the payload
        MfaNotificationService.startWithNumber(item, true, payload, clientPolicyEnabled);
    }

    // Called once the local authentication (fingerprint/PIN) has succeeded
    private void handleFingerprintMfaWithPayload(final MfaNotification item, final String payload, final boolean clientPolicyEnabled) {
        // Variant used by showFingerprintMfaDialog and handleMfaWithCallback, forwarding the
        // payload and the client policy flag unchanged.
        LogUtil.info(TAG, "FP/Pin auth successful, proceed with MFA...");
        broadcastLoadingDialog(item);

        // Send the MFA request with the payload
        MfaNotificationService.startWithNumber(item, true, payload, clientPolicyEnabled);
    }

    // Clears the pending notification table, reset singleton
    public static synchronized void clearInstance() {
        // Only the table rows are removed; the maps of the old instance are not touched, and a new
        // instance reloads from the now empty table.
        if (database != null) {
            database.deleteAll("pending_notification_table");
        }
        instance = null;
    }

    // primary method for adding items to the list
    private void addNotification(BaseNotification item) throws JSONException {
        // Callers are the synchronized create methods, so this runs under the controller lock; a
        // JSONException from toContentValues reaches their catch blocks.
        LogUtil.info(TAG, "addNotification from non mdm channel-begin");

        // The create methods pass null when the type had no matching case, and that case ends here
        // without any effect.
        if (item == null) {
            return;
        }

        final String cmdId = item.getCmdUid();
        boolean isDeletedCommand = deletedNotifications.containsKey(cmdId);
        LogUtil.info(TAG, "Item: " + item.getCommandUuid() + " whose command id: " + cmdId + " is already deleted: " + isDeletedCommand);
        // A command uid recorded by removeNotification or by a remove command is never added
        // again, so a repeated push of a dismissed command stays hidden.
        if (isDeletedCommand) {
            // Already deleted, so it is not added again
            return;
        }

        // insert the notification into database
        database.updateNotification(item.toContentValues());

        // Checked before the put below; otherwise every item would count as a duplicate.
        final boolean isDuplicate = notifications.containsKey(cmdId);
        // Duplicated notifications will be handled as updates
        final String broadcastAction = isDuplicate ? ACTION_NOTIFICATION_UPDATED : ACTION_NOTIFICATION_ADDED;

        // Add the notification to the live list
        notifications.put(cmdId, item);

        // Listeners get ADDED for a new uid and UPDATED for a known one, and the item travels as
        // the NOTIFICATION extra.
        broadcastAction(broadcastAction, item);

        // In the foreground only admin email items get an in-app broadcast, and nothing goes to
        // the system tray. In the background, a new item is posted to the tray when the app is
        // unlocked, while an admin email item is posted even when locked.
        if (AppLockUtils.isInForeground()) {
            if (item instanceof AdminEmailNotification) {
                LocalBroadcaster.getInstance(context)
                        .sendBroadcast(new Intent("com.telravio.directcontrol.pushnotification.messagenotification")
                                .putExtra("NOTIFICATION", item));
            }
        } else if ((!AppLockUtils.isAppLocked() || item instanceof AdminEmailNotification) && !isDuplicate) {
            notificationSender.showNotification(item, null);
        }

        // special handling for the mfa
        if (!isDuplicate && item instanceof MfaNotification) {
            // Duplicates skip this block, so an MFA challenge that arrives twice opens the
            // approval screen once.
            MfaNotification mfa = (MfaNotification) item;
            // Prefetch the app icon, if there is one
            showMessageIfPresent(mfa);

            // Expired challenges stay in the list and may be posted to the tray, but no screen is
            // opened for them.
            if (!mfa.isExpired()) {
                // If it's a new mfa, launch the activity to show the pending request
                launchNotificationActivity(context, mfa);
            }
        }
    }

    private void broadcastLoadingDialog(BaseNotification item) {
        // Tells listeners to show a loading state for this item while the MFA request is sent.
        broadcastAction(ACTION_LOADING_DIALOG, item);
    }

    private void showMessageIfPresent(MfaNotification mfa) {
        // Despite the method name, this only starts a prefetch of the app icon URL when it is not
        // blank; nothing is displayed here.
        final String appIconUrl = mfa.getAppIconUrl();
        if (StringUtils.isNotBlank(appIconUrl)) {
            WebImageManager.getInstance().prefetch(appIconUrl);
        }
    }

    public static synchronized NotificationController getInstance() {
        // Synchronized on the class, so concurrent first calls still create only one controller.
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    // parse the string to type
    private NotificationType parseNotificationType(String type) {
        // Enum.valueOf matches the exact constant name, so a value like "sendcmachallenge" or any
        // unknown name is logged and gives null, and callers then create nothing.
        NotificationType resultType = null;
        try {
            resultType = NotificationType.valueOf(type);
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, "Failed to convert " + type + " to type");
        }
        return resultType;
    }

    private void launchNotificationActivity(Context context, MfaNotification element) {
        // Check if the main display is the current screen
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to ten tasks, but only the first entry, the one in front, is checked.
        List<ActivityManager.RunningTaskInfo> fgTaskInfo = activityManager.getRunningTasks(10);
        // if in foreground, launch the approval activity
        if (fgTaskInfo.size() > 0 && IdentityApplication.getInstance().getCurrentActivity() != null
                && (fgTaskInfo.get(0).baseActivity.getClassName().equalsIgnoreCase(MainDrawerActivity.class.getName())
                || fgTaskInfo.get(0).baseActivity.getClassName().equalsIgnoreCase(BrowserActivity.class.getName()))) {
            // The approval screen is used only when a current activity exists and the front task's
            // base activity is the main drawer or the browser screen; the current activity starts
            // it, so no new-task flag is needed.
            Intent browserIntent = new Intent(IdentityApplication.getInstance().getCurrentActivity(), AuthenticationApproveActivity.class);
            // Clear the activities above it
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tells the approval screen that it was opened for an MFA navigation, and the
            // challenge travels as the NOTIFICATION extra.
            browserIntent.putExtra("is_MFA_Navigation", true);
            browserIntent.putExtra("NOTIFICATION", element);
            IdentityApplication.getInstance().getCurrentActivity().startActivity(browserIntent);
        } else {
            // else start main activity with notification item passed under action
            Intent launchIntent = new Intent(context, MainDrawerActivity.class)
                    .setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("NOTIFICATION", element);
            // The application context is not an activity, so Android requires
            // FLAG_ACTIVITY_NEW_TASK here; the action string tells the main screen to open the
            // passed notification.
            context.startActivity(launchIntent);
        }
    }
    // handle the remove item: delete it and remember its command id as deleted
    private void handleRemoveClientNotification(BaseNotification item) {
        // The cast holds because createRemoveNotification only calls this with a
        // CommandNotification.
        CommandNotification removeClientNotification = (CommandNotification) item;
        // getCommandId is the uid of the command being removed, not this remove item's own uid, so
        // the row, the map entry and the tray notification of the target are what go away.
        String removedCmdId = removeClientNotification.getCommandId();
        database.deletePendingNotifications("cmd_uid =?", new String[]{removedCmdId});
        // Remember the deleted command id so a later copy of it is not added again
        deletedNotifications.put(removeClientNotification.getCommandId(), item);
        // If this notification already exists in the list, remove it
        notifications.remove(removedCmdId);
        // Remove the notification in NotificationManager
        notificationSender.cancelTaggedNotification(removedCmdId);

        // LOADED with no extra makes listeners rebuild their whole list instead of removing one
        // row.
        Intent listRemovedIntent = new Intent(ACTION_NOTIFICATION_LOADED);
        broadcaster.sendBroadcast(listRemovedIntent);
    }

    public void broadcastAction(String action, BaseNotification item) {
        Intent intentAction = new Intent(action);
        // A null item gives a broadcast with only the action, used for whole-list changes.
        if (item != null) {
            intentAction.putExtra("NOTIFICATION", item);
        }

        broadcaster.sendBroadcast(intentAction);
    }

    /**
     * Create Notification from cursor.
     */
    public BaseNotification parseFromCursor(String notificationClass, Cursor cursor) {
        // Returns null when the class name is unknown, when the type has no case here
        // (RemoveClientNotification), or when the subclass constructor throws a parse or JSON
        // error.
        BaseNotification newNotificationItem = null;
        try {
            NotificationType type = parseNotificationType(notificationClass);
            if (type != null) {
                // Each type name picks the subclass that reads its own columns from the cursor;
                // the cursor position is left as the subclass constructors leave it.
                switch (type) {
                    case SendCmaChallenge:
                        newNotificationItem = new MfaNotification(cursor);
                        break;
                    case SendMessageNotification:
                        newNotificationItem = new AdminEmailNotification(cursor);
                        break;
                    case EnrollmentAnnouncement:
                        newNotificationItem = new DeviceNotificationPayload(cursor);
                        break;
                    case GenericNotificationMessage:
                        newNotificationItem = new GenericNotification(cursor);
                        break;
                    case AdminLocationOptIn:
                        newNotificationItem = new AlertPayload(cursor);
                        break;
                    case AdminLocationForce:
                        newNotificationItem = new MessagePayload(cursor);
                        break;
                    default:
                        break;
                }
            }
        } catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom cursor " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom cursor " + e);
        }

        return newNotificationItem;
    }

    public void handleEnrollmentAnnouncement(DeviceNotificationPayload item) {
        if (item != null) {
            // Marks an MFA-like flow as pending, so hasPendingMfa returns true until
            // handleMfaResult clears it.
            currentCommandId = item.getCmdUid();
            EnrollmentAnnouncementService.handleEnrollmentAnnouncement(item);
        } else {
            LogUtil.error(TAG, "Failed to parse the notification item");
        }
    }

    /**
     * Only RemoveClientNotification produces an item; any other known type is logged and null is
     * returned without touching the list.
     */
    public synchronized BaseNotification createRemoveNotification(BaseOperation baseOperation) {
        // Create the notification and check if it has
        // the same one in the list
        CommandNotification newNotificationItem = null;

        try {
            NotificationType type = parseNotificationType(baseOperation.getOperation());
            if (type != null) {
                switch (type) {
                    case RemoveClientNotification:
                        newNotificationItem = new CommandNotification(baseOperation);
                        break;
                    default:
                        LogUtil.error(TAG, "unknown notification type: " + type);
                        break;
                }
            }

            if (newNotificationItem != null) {
                // Applied before the item is returned, so the returned object is only a record of
                // what was removed.
                handleRemoveClientNotification(newNotificationItem);
            }
        } catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        }

        return newNotificationItem;
    }

    /**
     * Remove all the data at this moment.
     */
    public synchronized void removeAllNotifications() {
        // Clear the database
        database.deletePendingNotifications(null, null);
        // Cancels each tray entry before the map is cleared, because the loop reads the map.
        for (BaseNotification notification : notifications.values()) {
            notificationSender.cancelRecordNotification(notification);
        }
        // Clear the live list
        notifications.clear();

        // Notify the listener
        broadcastAction(ACTION_NOTIFICATION_REMOVED, null);
    }

    public synchronized void removeNotification(BaseNotification item) {
        // A null item throws here, before the database or the maps are touched.
        final String cmdId = item.getCmdUid();

        // Delete the item from the database
        database.deletePendingNotifications("cmd_uid =?", new String[]{cmdId});
        // Remember the deleted command id so a later copy of it is not added again
        deletedNotifications.put(cmdId, item);

        // Remove from list
        notifications.remove(cmdId);

        // Listeners get the removed item, so they can drop one row instead of reloading.
        broadcastAction(ACTION_NOTIFICATION_REMOVED, item);

        // Remove the notification in NotificationManager
        notificationSender.cancelRecordNotification(item);
    }

    public void handleMfaWithCallback(Activity fragment, MfaNotification item, String payload, MfaCallback mfaCallback, boolean clientPolicyEnabled, AuthCallback authCallback) {
        // Stored before the dialog is shown, replacing any callback from an earlier flow that has
        // not finished.
        callback = mfaCallback;
        showFingerprintMfaDialog(fragment, item, payload, clientPolicyEnabled, authCallback);
    }

    public void showPinMfaDialog(Activity activity, final MfaNotification item, final String payload, final boolean clientPolicyEnabled) {
        // Recorded before authentication starts, so hasPendingMfa is already true while the PIN
        // prompt is open.
        currentCommandId = item.getCmdUid();
        MfaNotificationUtil.requireMfa(activity, ()->handlePinMfaWithPayload(item, payload, clientPolicyEnabled));
    }

    public void showFingerprintMfaDialog(Activity activity, final MfaNotification item, final String payload, final boolean clientPolicyEnabled, AuthCallback authCallback) {
        currentCommandId = item.getCmdUid();
        // The AuthCallback goes to the handler variant so the caller can react to the local
        // authentication step itself; the MFA request is sent only from the lambda.
        MfaNotificationUtil.requireMfaWithHandler(activity, ()->handleFingerprintMfaWithPayload(item, payload, clientPolicyEnabled), authCallback);
    }

    public void handleMfaRequestWithCallback(Activity host, MfaNotification item, boolean authRequired, MfaCallback mfaCallback, boolean clientPolicyEnabled, AuthCallback authCallback) {
        callback = mfaCallback;
        // Unlike handleMfaWithCallback, this path sends no payload and uses startWithoutNumber.
        startMfaWithCallback(host, item, authRequired, clientPolicyEnabled, authCallback);
    }

    public void handleMfaRequest(Activity host, MfaNotification item, boolean authRequired, MfaCallback mfaCallback, boolean clientPolicyEnabled) {
        callback = mfaCallback;
        // Stores the callback, then uses requireMfa, which takes no AuthCallback.
        startMfa(host, item, authRequired, clientPolicyEnabled);
    }

    public void startMfa(Activity activity, final MfaNotification item, boolean authRequired, final boolean clientPolicyEnabled) {
        currentCommandId = item.getCmdUid();
        // With authRequired false the request goes out at once with false as the second argument;
        // with true it waits for the lambda given to requireMfa.
        if (authRequired) {
            MfaNotificationUtil.requireMfa(activity, ()->handlePinMfa(item, clientPolicyEnabled));
        } else {
            MfaNotificationService.startWithoutNumber(item, false, clientPolicyEnabled);
        }
    }
    /**
     * Same branching as startMfa, but the local step goes through requireMfaWithHandler with the
     * caller's AuthCallback.
     */
    public void startMfaWithCallback(Activity activity, final MfaNotification item, boolean authRequired, final boolean clientPolicyEnabled, AuthCallback authCallback) {
        currentCommandId = item.getCmdUid();
        if (authRequired) {
            MfaNotificationUtil.requireMfaWithHandler(activity, ()->handleFingerprintMfa(item, clientPolicyEnabled), authCallback);
        } else {
            MfaNotificationService.startWithoutNumber(item, false, clientPolicyEnabled);
        }
    }

    // Generic method for submitting workflow action JSON to server
    public boolean submitWorkflowRequest(boolean claim, WorkflowAction action) {
        // Returns true only when the server sends a record whose visible flag is set; a null
        // record, a JSON error, a validation error or an I/O error all give false.
        boolean success = false;
        try {
            JSONObject jsObj = action.toJson(context, claim);
            IdentityApi api = ApiProvider.getInstance(context);
            // The call is synchronous, so this method must not run on the main thread if the API
            // call does network work there.
            BaseRecord resultRecord = api.sendEventReport(jsObj);

            if (resultRecord != null && resultRecord.visible) {
                success = true;
            }
            LogUtil.info(TAG, "Posted action [" + action.getAction() + "] for WorkflowRequest" + success);
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "submitWorkflowRequest", e);
        } catch (ValidationException e) {
            LogUtil.errorWithCause(TAG, "submitWorkflowRequest", e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "submitWorkflowRequest", e);
        }

        return success;
    }

    /**
     * Updates the stored notification and the live list.
     */
    public synchronized boolean updateNotification(BaseNotification item) {
        try {
            // The map entry and the UPDATED broadcast follow only when the adapter returns a
            // positive count; on 0 or a JSON error the live list is left as it was and false is
            // returned.
            long result = database.updateNotification(item.toContentValues());
            if (result > 0) {
                notifications.put(item.getCmdUid(), item);
                broadcastAction(ACTION_NOTIFICATION_UPDATED, item);
                return true;
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "Update Failed ", e);
        }
        return false;
    }

    /**
     * Used to update the existing notifications.
     *
     * @param recordList the list of notifications received
     */

    public synchronized void updateNotifications(List<BaseNotification> recordList) {
        // A null or empty list does nothing and sends no broadcast.
        if (recordList != null && recordList.size() > 0) {
            for (BaseNotification item : recordList) {
                try {
                    // Items whose write fails are left out of the live map and the loop goes on;
                    // one item-less UPDATED broadcast follows the whole batch.
                    long result = database.updateNotification(item.toContentValues());
                    if (result > 0) {
                        notifications.put(item.getCmdUid(), item);
                    }
                } catch (JSONException e) {
                    LogUtil.errorWithCause(TAG, "Update Failed ", e);
                }
            }
            broadcastAction(ACTION_NOTIFICATION_UPDATED, null);
        }
    }


    /**
     * Create notification from base operation.
     */
    public synchronized BaseNotification createNotificationFromOperation(BaseOperation baseOperation) {
        // Covers four types only; AdminLocationOptIn and AdminLocationForce, which the legacy and
        // cursor paths support, fall to the default case and give null here.
        BaseNotification newNotificationItem = null;

        try {
            NotificationType type = parseNotificationType(baseOperation.getOperation());
            if (type != null) {
                switch (type) {
                    case SendCmaChallenge:
                        newNotificationItem = new MfaNotification(baseOperation);
                        break;
                    case SendMessageNotification:
                        newNotificationItem = new AdminEmailNotification(baseOperation);
                        break;
                    case EnrollmentAnnouncement:
                        newNotificationItem = new DeviceNotificationPayload(baseOperation);
                        break;
                    case GenericNotificationMessage:
                        newNotificationItem = new GenericNotification(baseOperation);
                        break;
                    default:
                        LogUtil.error(TAG, "unknown notification type: " + type);
                        break;
                }

                // Called even when the switch left null; addNotification returns early in that
                // case, so the method just returns null.
                addNotification(newNotificationItem);
            }
        } catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        }

        return newNotificationItem;
    }


    /**
     * Create the notification from the legacy push format.
     *
     * @param type    the type of notification
     * @param message the messages in the push
     * @param payload the payload in the push
     */
    public synchronized BaseNotification createNotificationFromLegacy(String type, String message, String payload) {
        // Handles the same six types as parseFromCursor, building each subclass from the raw type,
        // message and payload strings.
        BaseNotification newNotificationItem = null;

        try {
            NotificationType notificationType = parseNotificationType(type);
            if (notificationType != null) {
                switch (notificationType) {
                    case SendCmaChallenge:
                        newNotificationItem = new MfaNotification(type, message, payload);
                        break;
                    case SendMessageNotification:
                        newNotificationItem = new AdminEmailNotification(type, message, payload);
                        break;
                    case EnrollmentAnnouncement:
                        newNotificationItem = new DeviceNotificationPayload(type, message, payload);
                        break;
                    case GenericNotificationMessage:
                        newNotificationItem = new GenericNotification(type, message, payload);
                        break;
                    case AdminLocationOptIn:
                        newNotificationItem = new AlertPayload(type, message, payload);
                        break;
                    case AdminLocationForce:
                        newNotificationItem = new MessagePayload(type, message, payload);
                        break;
                    default:
                        LogUtil.error(TAG, "unknown notification type: " + notificationType);
                        break;
                }

                // A JSONException thrown while storing the item is caught below, but the item
                // built so far is still returned.
                addNotification(newNotificationItem);
            }
        } catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom old format " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom old format " + e);
        }

        return newNotificationItem;
    }

    public int getUnreadCount() {
        // Scan the whole list
        int count = 0;
        // Counts items whose isExpanded() is true, over a copy of the live list.
        List<BaseNotification> list = getNotificationList();
        for (BaseNotification item : list) {
            if (item.isExpanded()) {
                count++;
            }
        }
        return count;
    }

    public List<BaseNotification> getNotificationList() {
        // Returns a new list so that callers can iterate while the map changes; the order is the
        // HashMap's and does not follow arrival.
        return new ArrayList<BaseNotification>(notifications.values());
    }

    // Count all the notifications in the list
    public int getNotificationCount() {
        // Reads the live map directly; rows still in the database but not yet loaded by the
        // constructor are not counted.
        return notifications.size();
    }

    /**
     * Handle generic notification action
     */
    public boolean handleGenericNotificationAction(boolean deleteAction, String notificationId, String selectedActionName) {
        // Builds one request for one notification, e.g. id "n1" with action "Accept" gives
        // {"udid":…,
        // "Notifications":[{"NotificationId":"n1","UserResponse":{"Action":"Submit","Payload":{"Accept":true}}}]}.
        JSONObject json = new JSONObject();
        IdentityApi api = ApiProvider.getInstance(context);
        boolean isPosted = false;

        try {
            json.put("udid", deviceInfo.getDeviceId());
            JSONArray responseArray = new JSONArray();
            JSONObject notification = new JSONObject();
            notification.put("NotificationId", notificationId);
            JSONObject userResponse = new JSONObject();
            // adding the user response action
            if (deleteAction) {
                userResponse.put("Action", "Delete");
            } else {
                userResponse.put("Action", "Submit");
                // adding the payload
                JSONObject payload = new JSONObject();
                payload.put(selectedActionName, true);
                userResponse.put("Payload", payload);
            }
            notification.put("UserResponse", userResponse);
            responseArray.put(notification);
            json.put("Notifications", responseArray);

            // Send response to Server
            BaseRecord resultRecord = api.sendEventReport(json);
            // The same success rule as submitWorkflowRequest: a non-null record with visible set.
            if (resultRecord != null && resultRecord.visible) {
                isPosted = true;
            }
            LogUtil.info(TAG, "Posted action for Generic" + isPosted);
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "handleGenericNotificationActionButton", e);
        } catch (ValidationException e) {
            LogUtil.errorWithCause(TAG, "handleGenericNotificationActionButton", e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "handleGenericNotificationActionButton", e);
        }

        return isPosted;
    }

    /**
     * Delete all generic notifications on the server
     */
    public void deleteAllGenericNotifications() {
        // Sends one batch with a Delete entry for each GenericNotification in the live map; the
        // local list and database are not changed here.
        JSONObject json = new JSONObject();
        IdentityApi api = ApiProvider.getInstance(context);

        try {

            json.put("udid", deviceInfo.getDeviceId());

            JSONArray responseArray = new JSONArray();
            // First iterate over all the local notifications
            for (BaseNotification item : notifications.values()) {
                // Check if the notification is a generic notification
                if (item instanceof GenericNotification) {
                    // Add the notification to our delete list
                    JSONObject notification = new JSONObject();
                    notification.put("NotificationId", ((GenericNotification) item).getNotificationId());
                    JSONObject userResponse = new JSONObject();
                    // adding the user response action
                    userResponse.put("Action", "Delete");
                    notification.put("UserResponse", userResponse);

                    responseArray.put(notification);
                }
            }
            // With no generic items the request still goes out, with an empty Notifications array.
            json.put("Notifications", responseArray);

            // Send response to Server
            BaseRecord resultRecord = api.sendEventReport(json);
            // The result is only logged; callers get no success value.
            LogUtil.info(TAG, "Delete All Generic Notification" + (resultRecord != null && resultRecord.visible));
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "handleGenericNotificationDeleteAll", e);
        } catch (ValidationException e) {
            LogUtil.errorWithCause(TAG, "handleGenericNotificationDeleteAll", e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "handleGenericNotificationDeleteAll", e);
        }
    }

    public int getPendingCount() {
        // Scan the whole list
        int count = 0;
        List<BaseNotification> list = getNotificationList();
        for (BaseNotification item : list) {
            // Counts items whose isRead() is false, over a copy of the live list.
            if (!item.isRead()) {
                count++;
            }
        }
        return count;
    }

    public synchronized void finishMfa(final BaseNotification item, boolean isMFASuccess, boolean loadOnStart) {
        if (callback != null) {
            // Success with loadOnStart calls onMfaResult(true), failure calls onMfaResult(false),
            // and success without loadOnStart calls onMfaProceed instead.
            if (isMFASuccess && loadOnStart) {
                callback.onMfaResult(isMFASuccess);
            } else if (!isMFASuccess) {
                callback.onMfaResult(isMFASuccess);
            } else {
                callback.onMfaProceed();
            }
        }
        // Cleared whether or not it was set, so a second finishMfa for the same flow does not call
        // the listener again.
        callback = null;
        handleMfaResult(item, isMFASuccess);
    }

    public void clearNonMessageNotifications() {
        // Only while the app is locked
        if (AppLockUtils.isAppLocked()) {
            // Only the tray entries are cancelled; the live list and the database keep every item,
            // and admin email items stay visible.
            for(BaseNotification item : NotificationController.getInstance().getNotificationList()){
                if(!(item instanceof AdminEmailNotification)){
                    notificationSender.cancelRecordNotification(item);
                }
            }
        }
    }

    public synchronized void handleMfaResult(BaseNotification notification, boolean isMFASuccess) {
        // Cleared first, so hasPendingMfa turns false whatever the outcome.
        currentCommandId = null;
        // Any MfaNotification is removed even when it failed, so a failed challenge does not stay
        // in the list; other types are removed only on success.
        if (isMFASuccess || (notification != null && notification instanceof MfaNotification)) {
            removeNotification(notification);
        } else {
            // Failed non-MFA items stay in the list and listeners get FAILED with the item.
            broadcastAction(ACTION_NOTIFICATION_FAILED, notification);
            // offer a retry for a failed enrollment announcement
            if(notification != null && notification instanceof DeviceNotificationPayload) {
                final boolean isForeground = AppLockUtils.isInForeground();
                // The retry tray entry is posted only when the app is unlocked and in the
                // background, and extra_retry marks it as a retry.
                if (!AppLockUtils.isAppLocked() && !isForeground) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("extra_retry", true);
                    notificationSender.showNotification(notification, extras);
                }
            }
        }
    }

    public boolean hasPendingMfa() {
        // True from the moment an MFA or enrollment flow records its command uid until
        // handleMfaResult clears it.
        return StringUtils.isNotBlank(currentCommandId);
    }

    // Returns the last MFA notification in the list that has not expired
    public BaseNotification getLatestPendingChallenge() {
        // Builds the list from a copy of the live map, so "last" follows HashMap iteration order,
        // not arrival time.
        List<BaseNotification> current = getNotificationList();
        ArrayList<BaseNotification> mfas = new ArrayList<>();
        for (BaseNotification n : current) {
            if (n instanceof MfaNotification && !((MfaNotification) n).isExpired()) {
                mfas.add(n);
            }
        }
        // Returns null when no unexpired challenge exists.
        if (mfas.size() > 0){
            return mfas.get(mfas.size()-1);
        } else {
            return null;
        }
    }

    /**
     * Constant names must match the incoming type strings exactly, because parseNotificationType
     * uses valueOf.
     */
    public enum NotificationType {
        SendCmaChallenge,
        SendMessageNotification,
        EnrollmentAnnouncement,
        AdminLocationOptIn,
        AdminLocationForce,
        GenericNotificationMessage,
        RemoveClientNotification,
    }
}
