package app.workflow;

import app.util.DateFormatUtil;
import notification.ConfirmationDialog.ConfirmationDialogUiData.AssignmentType;
import notification.GenericNotification;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Approval of a workflow request with the access window chosen in WorkflowGrantFragment. Times go
 * out in the UTC form the dialog reads them in.
 */
public class WorkflowApproveRequest extends WorkflowAction {
    private final AssignmentType assignmentType;
    private final Date startTime;
    private final Date endTime;

    public WorkflowApproveRequest(GenericNotification notificationItem, String buttonIdentifier,
                                  AssignmentType assignmentType, Date startTime, Date endTime) {
        super(notificationItem, buttonIdentifier);
        this.assignmentType = assignmentType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected void putPayload(JSONObject payload) throws JSONException {
        payload.put("AssignmentType", assignmentType.name());
        payload.put("StartTime", DateFormatUtil.formatDate(startTime.getTime(),
            DateFormatUtil.createUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")));
        payload.put("EndTime", DateFormatUtil.formatDate(endTime.getTime(),
            DateFormatUtil.createUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")));
    }
}
