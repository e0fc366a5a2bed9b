package com.telravio.directcontrol.command.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telravio.directcontrol.command.ClientCommandService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

import app.prefs.PrefUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/**
 * With the restrictions profile's DisableUnreachableClient set, the unreachable alarm counts down from the
 * last failed contact, and the cloud answering again stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachableClientReceiverTest {
    private static final String RESTRICTIONS = "{\"id\":\"com.telravio.client.restrictions\",\"name\":\"Restrictions\",\"version\":1,"
            + "\"removalDisallowed\":false,\"content\":[{\"id\":\"com.telravio.client.restrictions.payload\",\"DisableUnreachableClient\":"
            + "{\"DisableUnreachableClient\":true,\"DaysUntilDisableAction\":10,\"DisableAction\":\"adminLock\"}}]}";

    /** The command loop as the system runs it. */
    static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;
    private Application app;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private int unreachableAlarms() {
        int count = 0;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null && saved.getComponent().getClassName().equals(UnreachableClientReceiver.class.getName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void alarmCountsDownUntilTheCloudAnswers() {
        server.queueCommand("InstallClientAppProfile", "com.telravio.client.restrictions", RESTRICTIONS);
        Robolectric.buildService(Loop.class).create().get().run();
        PrefUtils.setLong("PREF_FAILED_CONTACT_CLOUD_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));

        app.sendBroadcast(new Intent(app, UnreachableClientReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, unreachableAlarms());

        app.sendBroadcast(new Intent("com.telravio.android.action.CONTACT_CLOUD_RESUMED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, unreachableAlarms());
    }
}
