package app.workflow;

import notification.GenericNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rejection of a workflow request with the reason typed in WorkflowReasonFragment.
 */
public class WorkflowRejectRequest extends WorkflowAction {
    private final String reason;

    public WorkflowRejectRequest(GenericNotification notificationItem, String buttonIdentifier, String reason) {
        super(notificationItem, buttonIdentifier);
        this.reason = reason;
    }

    @Override
    protected void putPayload(JSONObject payload) throws JSONException {
        payload.put("Reason", reason);
    }
}
