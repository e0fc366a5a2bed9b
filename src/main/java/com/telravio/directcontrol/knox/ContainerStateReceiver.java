/*
 * Handles container broadcasts in one fixed order. It skips blank actions, unenrolled devices and
 * devices where the app is not the MDM, then lets the subclass map the intent to a state. It then
 * refreshes the container id, runs the per-state action and triggers a container-state report.
 * Subclasses supply only resolveState and creationErrorMessage; created and deleted handling is
 * submitted to the task executor, while the error toast is posted to the main looper.
 */
package com.telravio.directcontrol.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.reporting.ReportingManager;

import app.policy6.SamsungAgentManager;
import app.policy7.KnoxContainerEvents;
import app.log.LogUtil;
import app.security.MdmState;
import app.prefs.PrefUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import org.apache.commons.lang3.StringUtils;

public abstract class ContainerStateReceiver extends BroadcastReceiver {
    public enum ContainerState {
        UNKNOWN,
        CREATE_IN_PROGRESS,
        CREATED,
        DELETED,
        ERROR
    }

    /**
     * Takes the runtime subclass's simple name, so logs show which receiver handled the broadcast.
     */
    protected String logTag = getClass().getSimpleName();
    protected abstract ContainerState resolveState(Context context, Intent intent);
    protected abstract String creationErrorMessage(Context context, Intent intent);

    /**
     * Submits the state update to the task executor with the application instance as its context,
     * so onReceive does not wait for it.
     */
    protected void handleContainerCreated() {
        TaskExecutor.getInstance().submit(new Runnable() {
            @BackgroundTask
            @Override
            public void run() {
                KnoxContainerEvents.updateContainerState(IdentityApplication.getInstance());
            }
        });
    }

    protected void handleContainerDeleted() {
        TaskExecutor.getInstance().submit(new Runnable() {
            @BackgroundTask
            @Override
            public void run() {
                KnoxContainerEvents.onContainerDeleted(IdentityApplication.getInstance());
            }
        });
    }

    /**
     * A null message from the subclass means no toast; otherwise the toast is posted to the main
     * looper so that it is shown on the UI thread.
     */
    protected void showErrorToast(Context context, Intent intent) {
        String errorMessage = creationErrorMessage(context, intent);
        if (null == errorMessage) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> showToast(context, errorMessage));
    }

    private static void showToast(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // make sure we're called only on an enrolled device with MDM enabled
        String action = null == intent ? null : intent.getAction();
        LogUtil.info(logTag, "action: " + action);
        if (StringUtils.isBlank(action)) {
            LogUtil.info(logTag, "action is blank skip it.");
            return;
        }
        // Only the exact status "LOGGED IN SETTINGS" counts as enrolled; a missing preference
        // reads as empty and is skipped.
        if (!PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
            LogUtil.info(logTag, "Device is not enrolled. Skip it.");
            return;
        }
        if (!MdmState.isAppAsMdm()) {
            LogUtil.info(logTag, "MDM is not enabled, skip it.");
            return;
        }
        ContainerState containerAction = resolveState(context, intent);
        if (null == containerAction) {
            LogUtil.warn(logTag, "Failed to convert the container action.");
            return;
        }

        LogUtil.info(logTag, "container Action: " + containerAction);
        // Update MDM container state
        SamsungAgentManager.getInstance().getPolicyManager().refreshContainerId();

        switch (containerAction) {
            case UNKNOWN:
                break;
            case CREATE_IN_PROGRESS:
                break;
            case ERROR:
                showErrorToast(context, intent);
                break;
            case CREATED:
                // The flag is written at once, before the background update is submitted.
                PrefUtils.setBoolean("KnoxContainerExisted", true);
                handleContainerCreated();
                break;
            case DELETED:
                handleContainerDeleted();
                break;
        }
        // Reporting fires for every resolved state, errors included; only the early returns above
        // skip it.
        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.CONTAINER_STATE_CHANGE);
        LogUtil.debug(logTag, "onReceived End.");
    }
}
