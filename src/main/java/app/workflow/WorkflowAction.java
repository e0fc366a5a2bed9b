package app.workflow;

import android.content.Context;

import app.di2.ComponentHolder;
import notification.GenericNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's answer to a workflow button of a generic notification. NotificationController
 * submitWorkflowRequest posts it in the form of the generic notification report:
 * {"udid":id,"Notifications":[{"NotificationId":n,"UserResponse":{"Action":"Submit","Payload":{button:true,...}}}]}.
 */
public abstract class WorkflowAction {
    private final GenericNotification notificationItem;
    private final String action;

    protected WorkflowAction(GenericNotification notificationItem, String buttonIdentifier) {
        this.notificationItem = notificationItem;
        this.action = buttonIdentifier;
    }

    public GenericNotification getNotificationItem() {
        return notificationItem;
    }

    public String getAction() {
        return action;
    }

    /** Adds the values the user entered in the dialog to the payload. */
    protected abstract void putPayload(JSONObject payload) throws JSONException;

    public JSONObject toJson(Context context, boolean claim) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put(action, true);
        payload.put("Claim", claim);
        putPayload(payload);
        JSONObject userResponse = new JSONObject();
        userResponse.put("Action", "Submit");
        userResponse.put("Payload", payload);
        JSONObject notification = new JSONObject();
        notification.put("NotificationId", notificationItem.getNotificationId());
        notification.put("UserResponse", userResponse);
        JSONObject json = new JSONObject();
        json.put("udid", ComponentHolder.getComponent().getDeviceInfo().getDeviceId());
        json.put("Notifications", new JSONArray().put(notification));
        return json;
    }
}
