/*
 * Removes the device admin through ResetUtils when the agent broadcasts DA_DEACTIVATED; any other
 * action is only logged.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

public class SamsungAgentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info("SamsungAgentReceiver", "Receive broadcast: " + intent.getAction());

        if(intent.getAction().equals("com.telravio.agent.samsung.DA_DEACTIVATED"))
            ResetUtils.removeDeviceAdmin(context);
    }
}
