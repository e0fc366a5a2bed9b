/*
 * Receives kiosk-related intents as queued background work and routes each one by action to the
 * kiosk policy controller. startService enqueues an intent under a fixed job id. onHandleWork
 * checks the intent, action and extras, reads the result code, looks up the kiosk policy and calls
 * the matching handler. After a kiosk app update, the upgrade alarm is cancelled first, and then
 * restoreKioskAfterUpdate asks the policy to reapply kiosk mode unless the updated package is the
 * agent's own.
 */
package com.telravio.directcontrol.kiosk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.core.app.JobIntentService;

import org.apache.commons.lang3.StringUtils;

import app.policy6.SamsungAgentManager;
import app.knox.aidl.AgentService;
import app.kiosk.DeviceKioskManager;
import app.log.LogUtil;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;
import identity.sdk.ServiceIdRegistry;

/**
 * This class handles any broadcasts from the Knox kiosk APIs
 */
public class DeviceKioskService extends JobIntentService {

    /**
     * Serves both as the log tag and as the key for the job id lookup in startService, so it
     * follows the class's simple name.
     */
    private static final String TAG = DeviceKioskService.class.getSimpleName();

    /**
     * Reapplies kiosk mode through the kiosk policy only when the updated package differs from the
     * agent service's package. StringUtils.equals treats two nulls as equal, so a null name paired
     * with a null agent package also skips the reapply.
     */
    private void restoreKioskAfterUpdate(String packageName) {
        LogUtil.info(TAG, "Kiosk app update is complete, put the device back in kiosk");
        try {
            AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
            if (agentService == null) {
                LogUtil.warn(TAG, "agentService is null");
                return;
            }
            /* Check if the updated package is the agent itself */
            if (!StringUtils.equals(agentService.getPackageName(), packageName)) {
                AbstractPolicyController devicePolicy = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
                if (devicePolicy != null && devicePolicy instanceof DeviceKioskManager) {
                    ((DeviceKioskManager) devicePolicy).requestKioskReapply();
                }
            }
        } catch (RemoteException exception) {
            // A failed remote call is logged and kiosk mode is not reapplied.
            LogUtil.error(TAG, "RemoteException" + exception);
        }
    }

    public static void startService(Context context, Intent intent) {
        LogUtil.debug(TAG, "starting service");
        // JobIntentService needs one job id per service class, and this one comes from the
        // registry under TAG.
        int serviceId = ServiceIdRegistry.serviceIds.get(TAG);
        enqueueWork(context, DeviceKioskService.class, serviceId, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            LogUtil.warn(TAG, TAG + " called with empty intent");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            LogUtil.error(TAG, TAG + " action is null");
            return;
        }
        LogUtil.info(TAG, "invoked " + TAG + " with action:" + action);

        Bundle extras = intent.getExtras();
        // Only the timeout action may arrive without extras, and its branch reads none, so the
        // branches below that read extras directly always get a non-null bundle.
        if (extras == null && !action.equals("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMEOUT")) {
            LogUtil.error(TAG, "extra param was not sent for action:" + action);
            return;
        }
        // Defaults to 0 both when extras are absent and when the bundle lacks the result key.
        int kioskResult = extras != null ? extras.getInt("com.samsung.android.knox.intent.extra.KIOSK_RESULT") : 0;
        LogUtil.info(TAG, "Kiosk call back result =" + kioskResult);

        AbstractPolicyController devicePolicy = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
        // Without a registered DeviceKioskManager, every action is dropped after the result is
        // logged; an unknown action also falls through with no effect.
        if (devicePolicy != null && devicePolicy instanceof DeviceKioskManager) {
            if (action.equals("com.telravio.directcontrol.action.KIOSK.MODE.ENABLE.RESULT")) {
                ((DeviceKioskManager) devicePolicy).handleEnableKioskCallBack(kioskResult);

            } else if (action.equals("com.telravio.directcontrol.action.KIOSK.MODE.DISBALE.RESULT")) {
                ((DeviceKioskManager) devicePolicy).handleDisableKioskCallBack(kioskResult);

            } else if (action.equals("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMER")) {
                String packageName = extras.getString("app_pkg_name");
                String filePath = extras.getString("app_file_path");
                // A missing force flag means a normal, non-forced upgrade.
                boolean forceUpgrade = extras.getBoolean("app_force_update", false);
                ((DeviceKioskManager) devicePolicy).requestKioskUpgrade(filePath,  packageName, forceUpgrade);

            } else if (action.equals("com.telravio.directcontrol.action.KIOSK_APP_UPDATED")) {
                /** Get the kiosk app package name */
                String packageName = extras.getString("app_pkg_name");
                /** Cancel the upgrade timer first */
                ((DeviceKioskManager) devicePolicy).cancelAlarm();
                /** put the device back in kiosk */
                restoreKioskAfterUpdate(packageName);

            } else if (action.equals("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMEOUT")) {
                ((DeviceKioskManager) devicePolicy).upgradeKioskAppTimedOut();

            } else if (action.equals("com.telravio.directcontrol.action.KIOSK.UNEXPECTED.BEHAVIOR")) {
                ((DeviceKioskManager) devicePolicy).handleUnexpectedKioskError(kioskResult);
            }
        }
    }
}
