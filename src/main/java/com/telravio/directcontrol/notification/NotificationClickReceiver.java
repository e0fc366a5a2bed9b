/*
 * Turns a notification-click broadcast into a launch of NotificationClickHandlerActivity, copying
 * every extra from the received intent. A null intent is only logged.
 */
package com.telravio.directcontrol.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

public class NotificationClickReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if (null == intent) {
            LogUtil.warn("NotificationReceiver", "intent is null");
        }
        else {
            Intent handlerIntent = new Intent(context, NotificationClickHandlerActivity.class);
            handlerIntent.putExtras(intent);
            // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
            // removes activities above an existing handler instance in that task.
            handlerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(handlerIntent);
        }
    }
}
