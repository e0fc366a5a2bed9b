/*
 * Maps Knox container broadcasts to container states and turns a creation status code into a user
 * message. The old and new state numbers are read from a nested bundle. When the new state is
 * creation in progress, on newer API levels it also queries the policy manager's container state
 * and reports created if that state is active. The base receiver calls resolveState and
 * creationErrorMessage from onReceive.
 */
package com.telravio.directcontrol.knox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telravio.mdm.samsung.R;

import app.policy6.SamsungAgentManager;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;

public class ContainerKnox2StateReceiver extends ContainerStateReceiver {
    private ContainerState handleContainerState(Bundle bundle) {
        if (null == bundle) {
            LogUtil.warn(logTag, "container bundle shouldn't be null.");
            return null;
        }

        // Missing keys read as 0, which matches no branch below, so the method returns null and
        // the base receiver stops.
        int containerId = bundle.getInt("containerid");
        int containerNewState = bundle.getInt("container_new_state");
        int containerOldState = bundle.getInt("container_old_state");
        LogUtil.info(logTag, "containerId: " + containerId + " newState: " + containerNewState + " oldState: " + containerOldState);

        // States: 91 active, 93 creation in progress, 94 removed
        if(containerNewState == 91
           && containerOldState == 93) {
            LogUtil.info(logTag, "Container is created.");
            return ContainerState.CREATED;
        } else if(containerNewState == 93) {
            LogUtil.info(logTag, "Container create in progress.");
            // The container may already be active, so also check the status API.
            if (KnoxApiLevel.isApiLevelAtLeast24()) {
                // For example, a broadcast with new state 93 while this call returns 91 yields
                // CREATED instead of CREATE_IN_PROGRESS.
                int status = SamsungAgentManager.getInstance().getPolicyManager().getContainerState();
                LogUtil.info(logTag, "container status: " + status);
                if (status == 91) {
                    LogUtil.info(logTag, "Knox 3.0 Container is active.");
                    return ContainerState.CREATED;
                }
            }
            return ContainerState.CREATE_IN_PROGRESS;
        } else if(containerNewState == 94) {
            LogUtil.info(logTag, "Container is removed.");
            return ContainerState.DELETED;
        }
        return null;
    }

    @Override
    protected ContainerState resolveState(Context context, Intent intent) {
        // with which to deal with Knox 2.0 action
        String action = intent.getAction();
        switch (action) {
            // CONTAINER_STATE_CHANGED
            case "com.samsung.android.knox.intent.action.CONTAINER_STATE_CHANGED":
                // The state fields sit in a bundle extra named "intent", not in the top-level
                // extras; a missing bundle gives null.
                return handleContainerState(intent.getBundleExtra("intent"));

            case "com.samsung.android.knox.intent.action.CONTAINER_CREATION_STATUS":
                return ContainerState.ERROR;

            default:
                LogUtil.warn(logTag, "unhandled action " + intent.getAction());
                return null;
        }
    }

    @Override
    protected String creationErrorMessage(Context context, Intent intent) {
        int creationStatus = intent.getIntExtra("code", 0);
        LogUtil.debug(logTag, "creationStatus: " + creationStatus);
        // Uses the same rule as the legacy receiver: a 0 or missing code gives null and no toast,
        // and a negative code without its own case shows the generic message with the code.
        if (creationStatus >= 0) {
            return null;
        }
        switch (creationStatus) {
            case -1017: // cancelled
                return context.getString(R.string.container_creation_was_cancelled);
            case -1011: // insufficient storage
                return context.getString(R.string.container_creation_insufficient_storage_error);
            default:
                return context.getString(R.string.container_creation_error, Integer.toString(creationStatus));
        }
    }
}
