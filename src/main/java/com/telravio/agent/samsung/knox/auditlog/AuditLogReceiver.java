package com.telravio.agent.samsung.knox.auditlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

/**
 * The class is used to receive audit log intent.
 * Please refer to AuditLogCommandController.handleCommand for more info.
 */
public class AuditLogReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogUtil.debug("AuditLogReceiver", "received: " + intent);
        // Every broadcast is passed on unfiltered; the controller checks the action and ignores
        // any it does not expect.
        AuditLogCommandController.getInstance().onLogComplete(intent);
    }
}
