/*
 * Receives Firebase Cloud Messaging callbacks and hands them to PushNotificationUtil. Each message
 * is cut down to three data fields and routed. Each new token is saved and reported only when the
 * user is logged in and the stored push type is Fcm in any case. Creating the service first runs
 * the push initialization, which also enables or disables this service component.
 */
package com.telravio.directcontrol.pushnotification;

import android.os.Bundle;

import app.util.AppLockUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

public class DirectControlFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = DirectControlFcmListenerService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        PushNotificationUtil.initPushNotification();
    }

    /**
     * Called when a message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.info(TAG, "onMessageReceived");

        // Only data_key, data_value and notify_time are copied. Other data fields are dropped and
        // a missing one becomes null, so a message without data_key ends up as a plain call-home.
        Map<String, String> messageData = remoteMessage.getData();
        Bundle messageBundle = new Bundle();
        messageBundle.putString("data_key", messageData.get("data_key"));
        messageBundle.putString("data_value", messageData.get("data_value"));
        messageBundle.putString("notify_time", messageData.get("notify_time"));
        PushNotificationUtil.handleMessage(messageBundle);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogUtil.info(TAG, "onNewToken called");
        if (!AppLockUtils.isLoggedIn()) {
            LogUtil.info(TAG, "Got token but not yet authenticated");
            return;
        }
        String pushType = PushNotificationUtil.getPushType();
        if (StringUtils.isBlank(pushType)) {
            LogUtil.info(TAG, "Push Notification type is null");
            return;
        } else if (!StringUtils.equalsIgnoreCase(pushType, "Fcm")) {
            LogUtil.info(TAG, "Got token but push type isn't FCM");
            return;
        }
        // saveToken returns true only when the token differs from the stored one and was written,
        // so an unchanged token is not reported again.
        LogUtil.info(TAG, "FCM Refreshed token: ******");

        //save token
        if (PushNotificationUtil.saveToken(token)){
            //report token
            PushNotificationUtil.reportToken(token);
        }
    }

}
