/*
 * Uploads all audit log files when Wi-Fi reports a connected network while the device is enrolled
 * (STATUS equals LOGGED IN SETTINGS). A null intent is logged and ignored.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.auditlog.AuditLogController;
import app.log.LogUtil;
import app.prefs.PrefUtils;

public class WifiStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            LogUtil.warn("WifiStateReceiver", "Wifi state intent receiver but intent is null");
            return;
        }

        LogUtil.info("WifiStateReceiver", intent.getAction());
        String status = PrefUtils.getString("STATUS", "");
        if (!status.equals("LOGGED IN SETTINGS")) {
            LogUtil.info("WifiStateReceiver", "Device is not enrolled. Skip it");
            return;
        }

        if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo extra or a state that is not yet connected skips the upload,
            // so only connected states send the logs.
            if (networkInfo != null && networkInfo.isConnected()) {
                AuditLogController.getInstance().sendAllLogFiles();
            }
        }
    }
}
