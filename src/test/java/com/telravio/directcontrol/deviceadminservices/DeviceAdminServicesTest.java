package com.telravio.directcontrol.deviceadminservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.PendingJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import app.auditlog.AuditLogController;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;

/**
 * The device-admin side: the 3-hourly Polling alarm keeps DeviceAdminForegroundService running, and that
 * service watches Wi-Fi to send the audit logs that wait for it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminServicesTest {
    private static final String START = "com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_START";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PendingJobs.clear();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean jobPending(int id) {
        return PendingJobs.has(id);
    }

    @Test
    public void pollingStartsTheForegroundServiceOnlyForTheDeviceAdmin() {
        send(new Intent(app, Polling.class));
        assertNull(shadowOf(app).getNextStartedService());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(DAReceiver.getComponentName(app));
        AppLockUtils.setInForeground(true);
        send(new Intent(app, Polling.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceAdminForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(START, started.getAction());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent next = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Polling.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void foregroundServiceSendsWaitingAuditLogsOnWifi() throws Exception {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        File dir = new File(AuditLogController.getInstance().getLogDirectory());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "audit1.log"))) {
            out.write("audit".getBytes());
        }
        PrefUtils.setString("audit1.log", "{\"wifionly\":true,\"emailaddress\":\"admin@example.com\"}");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);

        ServiceController<DeviceAdminForegroundService> service =
                Robolectric.buildService(DeviceAdminForegroundService.class, new Intent(START)).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        send(connected);
        assertTrue(jobPending(1010));

        // shut down, the service no longer listens
        app.getSystemService(JobScheduler.class).cancelAll();
        service.withIntent(new Intent("com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_SHUTDOWN"))
                .startCommand(0, 2).destroy();
        send(connected);
        assertFalse(jobPending(1010));
    }

    @Test
    public void shutdownStopsTheServiceEvenWhenMonitoringNeverStarted() {
        // device admin turned off in a process that never started monitoring: the shutdown starts the service
        ServiceController<DeviceAdminForegroundService> service = Robolectric.buildService(DeviceAdminForegroundService.class,
                new Intent("com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_SHUTDOWN"))
                .create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
