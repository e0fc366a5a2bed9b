/*
 * Decides on each received broadcast whether to unenroll, without checking the action: it logs the
 * SDK level and action, then calls ClientController.startUnenroll when the Knox API level is below
 * the minimum.
 */
package com.telravio.directcontrol.afw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.policy6.SamsungAgentManager;

import app.knox5.KnoxApiLevel;

import app.log.LogUtil;

import com.telravio.directcontrol.ClientController;

public class ProfileProvisionReceiver extends BroadcastReceiver {

    /**
     * TAG for logging
     */
    private static final String TAG = "ProfileProvisionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG, String.format("the build version is %d and action is: %s", Build.VERSION.SDK_INT, intent.getAction()));
        if (KnoxApiLevel.isBelowMinApiLevel()) {
            LogUtil.info(TAG, "this is a generic device and AFW is created, unenrolling the persona");
            ClientController.startUnenroll(context);
        } else {
            // At or above the minimum Knox level, unenrollment happens only when the policy
            // manager reports no containers of its own; otherwise nothing further is done.
            if (!SamsungAgentManager.getInstance().getPolicyManager().hasOwnContainers()) {
                LogUtil.info(TAG, "this is a samsung device and AFW is created, unenrolling the persona");
                ClientController.startUnenroll(context);
            }
        }
    }
}
