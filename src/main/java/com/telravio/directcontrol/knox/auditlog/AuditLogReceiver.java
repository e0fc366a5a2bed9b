/*
 * Forwards the Knox audit-log result broadcast. When the action is
 * "com.telravio.mdm.knox.audit.log.result", it passes the "filename" extra to
 * AuditLogController.sendLogFile, and it ignores null intents and any other action.
 */
package com.telravio.directcontrol.knox.auditlog;

import app.auditlog.AuditLogController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

public class AuditLogReceiver extends BroadcastReceiver {

    private static final String TAG = "AuditLogReceiver";

    /**
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug(TAG, "received: " + intent);
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.debug(TAG, "action: " + action);
            if (action != null && action.equals("com.telravio.mdm.knox.audit.log.result")) {
                // If the extra is absent, a null filename is passed on unchanged.
                String fileName = intent.getStringExtra("filename");
                AuditLogController.getInstance().sendLogFile(fileName);
            }
        }
    }
}
