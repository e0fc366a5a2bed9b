package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.prefs.PrefUtils;

/**
 * Broadcasts of the system reach the manifest receivers: boot schedules OnBootService, and the
 * shutdown time (unreachable-client check) and the auto-lock alarm time are kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemBroadcastReceiversTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PendingJobs.clear();
        PrefUtils.init(app);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutdownIsRecordedOnlyWhenEnrolled() {
        send(Intent.ACTION_SHUTDOWN);
        assertEquals(0, PrefUtils.getLong("PREF_SHUT_DOWN_TIME", 0));

        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        send(Intent.ACTION_SHUTDOWN);
        assertTrue(PrefUtils.getLong("PREF_SHUT_DOWN_TIME", 0) > 0);
    }

    @Test
    public void bootSchedulesTheBootServiceAndClearsThePinMode() {
        PrefUtils.setBoolean("pref_afw_screen_pin_mode_status", true);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(PrefUtils.getBoolean("pref_afw_screen_pin_mode_status", true));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the alarm fires 30 s later and the boot job is enqueued
        app.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(OnBootService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void autoLockAlarmRecordsTheLockTime() {
        send("app_autolock_alarm");
        assertTrue(PrefUtils.getLong("pref_app_lock_time_in_millis", 0) > 0);
    }
}
