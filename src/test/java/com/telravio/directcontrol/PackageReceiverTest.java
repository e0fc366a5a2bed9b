package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.authentication.AuthenticationFragmentTest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telravio.directcontrol.deviceadminservices.DeviceAdminService;
import com.telravio.directcontrol.reporting.ReportingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.prefs.PrefUtils;

/**
 * Package events: the agent's own update runs the upgrade steps, and an app change that the device-admin
 * service's receiver hears is reported once the apps delay is over. Both run on the task executor.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PendingJobs.clear();
    }

    @Test
    public void ownUpdateMigratesTheSettingsOnlyWhenEnrolled() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 18100;
        PrefUtils.setInt("pref_mdm_app_version", 16050);
        PrefUtils.setBoolean("pref_admin_app_locked", true);
        Intent updated = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());

        app.sendBroadcast(updated);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16050, PrefUtils.getInt("pref_mdm_app_version", 0));

        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        app.sendBroadcast(updated);
        AuthenticationFragmentTest.await(() -> PrefUtils.getInt("pref_mdm_app_version", 0) == 18100);
        assertEquals(18100, PrefUtils.getInt("pref_mdm_app_version", 0));
        assertEquals(1, PrefUtils.getInt("admin_lock_status", 0));
        assertFalse(PrefUtils.contains("pref_admin_app_locked"));
        assertTrue(PrefUtils.getBoolean("PIN_PROD_SERVER", false));
    }

    @Test
    public void appRemovalIsReportedAfterTheAppsDelay() throws Exception {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        ReportingManager.reset();
        Robolectric.buildService(DeviceAdminService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.mail", null)));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent[] appsAlarm = new Intent[1];
        AuthenticationFragmentTest.await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent saved = shadowOf(alarm.operation).getSavedIntent();
                if ("repotinging_manager_apps_alarm".equals(saved.getAction())) {
                    appsAlarm[0] = saved;
                }
            }
            return appsAlarm[0] != null;
        });
        assertNotNull(appsAlarm[0]);
        assertFalse(PendingJobs.has(1021));

        app.sendBroadcast(appsAlarm[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PendingJobs.has(1021));
    }
}
