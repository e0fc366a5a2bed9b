/*
 * Responds to broadcasts by driving the unreachable-client manager of the client restrictions
 * policy. A cloud-contact-resumed action cancels the unreachable alarm. Any other action,
 * including one from a null intent, triggers a check. Nothing happens before login or when that
 * policy is not a ClientRestrictionPolicyController.
 */
package com.telravio.directcontrol.command.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLockUtils;

import app.log.LogUtil;
import app.policy6.ProfileController;
import client.policy.ClientRestrictionPolicyController;
import client.policy.UnreachableClientManager;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import org.apache.commons.lang3.StringUtils;

public class UnreachableClientReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!AppLockUtils.isLoggedIn()) {
            LogUtil.info(TAG, "Client is not enrolled");
            return;
        }
        String action = null;
        // The action stays null for a null intent, which falls through to checkUnreachable below.
        if(intent != null)
            action = intent.getAction();
        LogUtil.info(TAG, "action: " + action);
        ProfileController profileController = PolicyManagerHolder.getManager();
        AbstractPolicyController policy = profileController.getPolicy("com.telravio.client.restrictions");
        if(policy instanceof ClientRestrictionPolicyController)
        {
            UnreachableClientManager unreachableClientManager = ((ClientRestrictionPolicyController) policy).getUnreachableManager();
            // StringUtils.equals is null-safe, so a null action compares as not equal and leads to
            // a check.
            if(StringUtils.equals(action, "com.telravio.android.action.CONTACT_CLOUD_RESUMED"))
            {
                unreachableClientManager.cancelUnreachableAlarm();
            }
            else
                unreachableClientManager.checkUnreachable();
        }
    }
    private static final String TAG = "UnreachableClientReceiver";

}
