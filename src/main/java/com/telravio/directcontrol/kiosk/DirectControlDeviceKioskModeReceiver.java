/*
 * Forwards each received broadcast to DeviceKioskService by copying its action and extras into a
 * new explicit intent and enqueuing it as background work.
 */
package com.telravio.directcontrol.kiosk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DirectControlDeviceKioskModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent taskIntent = new Intent();

        String action = intent.getAction();
        if (action != null) {
            taskIntent.setAction(action);
        }
        // Targets the service by its fully qualified class name, which must stay in step with that
        // class's package and name.
        taskIntent.setComponent(new ComponentName(context, "com.telravio.directcontrol.kiosk.DeviceKioskService"));
        Bundle extras = intent.getExtras();
        if (intent.getExtras() != null) {
            taskIntent.putExtras(extras);
        }
        DeviceKioskService.startService(context, taskIntent);
    }
}
