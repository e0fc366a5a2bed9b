/*
 * Maps legacy Knox container broadcasts to container states and turns a creation status code into
 * a user message; the base receiver calls both from onReceive.
 */
package com.telravio.directcontrol.knox;

import android.content.Context;
import android.content.Intent;

import com.telravio.mdm.samsung.R;

import app.log.LogUtil;

public class ContainerKnox1StateReceiver extends ContainerStateReceiver {
    @Override
    protected ContainerState resolveState(Context context, Intent intent) {
        // with which to deal with Knox 1.0 action
        String action = intent.getAction();

        // The base receiver rejects blank actions before calling here, so this string switch never
        // sees null.
        switch (action) {
            case "enterprise.container.setup.success":
                return ContainerState.CREATED;

            case "com.samsung.knox.container.creation.status":
                // Every creation-status broadcast counts as an error; whether a toast appears
                // depends on creationErrorMessage.
                return ContainerState.ERROR;

            case "enterprise.container.uninstalled":
                return ContainerState.DELETED;

            case "com.telravio.directcontrol.action.KNOX_CONTAINER_MOUNTED":
                return ContainerState.CREATE_IN_PROGRESS;

            default:
                LogUtil.warn(logTag, "unhandled action " + intent.getAction());
                return null;
        }
    }

    @Override
    protected String creationErrorMessage(Context context, Intent intent) {
        int creationStatus = intent.getIntExtra("code", 0);
        LogUtil.debug(logTag, "creationStatus: " + creationStatus);
        // A missing code reads as 0, and any non-negative code yields null, so no toast is shown.
        // For example, -5 falls to the default case and shows the generic message with "-5".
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
