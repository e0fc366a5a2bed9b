package com.telravio.directcontrol.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telravio.directcontrol.activity.MainDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PrefUtils;
import notification.AlertPayload;

/** A tap on a notification goes through NotificationClickHandlerActivity; a body tap opens the notification on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationClickReceiverTest {
    @Test
    public void bodyTapOpensTheNotificationOnTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        app.sendBroadcast(new Intent(app, NotificationClickReceiver.class)
                .putExtra("com.telravio.directcontrol.notification.extra.EXTRA_ACTION", 0)
                .putExtra("NOTIFICATION", new AlertPayload("AdminLocationOptIn", "{\"CommandUuid\":\"c1\"}", "2026-12-16T10:00:00.000Z")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent handler = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationClickHandlerActivity.class.getName(), handler.getComponent().getClassName());

        NotificationClickHandlerActivity activity = Robolectric.buildActivity(NotificationClickHandlerActivity.class, handler).setup().get();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("com.telravio.directcontrol.action.OPEN_NOTIFICATION", main.getAction());
        assertTrue(activity.isFinishing());
    }
}
