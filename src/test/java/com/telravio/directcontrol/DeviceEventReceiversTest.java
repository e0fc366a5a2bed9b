package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.knox.deviceinfo.SimChangeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import app.database.DBAdapter;
import com.telravio.directcontrol.reporting.ReportingManager;
import app.prefs.PrefUtils;
import app.util.SimplePolicy;

/**
 * Device events that the manifest hands to the agent: SD card, SIM change, the Samsung agent's
 * device-admin loss, the Knox install result and account changes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventReceiversTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PendingJobs.clear();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enrolled() {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
    }

    @Test
    public void sdCardStateIsRecordedOnlyWhenEnrolled() {
        // sent without the card's file: uri, since Robolectric's manifest filters keep no data scheme
        send(new Intent(Intent.ACTION_MEDIA_REMOVED));
        assertFalse(PrefUtils.contains("SDCRARD_STATUS"));

        enrolled();
        send(new Intent(Intent.ACTION_MEDIA_REMOVED));
        assertFalse(PrefUtils.getBoolean("SDCRARD_STATUS", true));
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        assertTrue(PrefUtils.getBoolean("SDCRARD_STATUS", false));
    }

    @Test
    public void simRemovalIsAuditedAndReportedOnce() {
        enrolled();
        ReportingManager.reset();
        SimplePolicy audit = new SimplePolicy();
        audit.policyCategory = 10;
        audit.policyKey = 410;
        audit.policyValue = "true";
        DBAdapter.getInstance().insertPolicy("profile", audit);

        // a broadcast without the change info changes nothing
        send(new Intent("com.samsung.android.knox.intent.action.SIM_CARD_CHANGED"));
        assertFalse(PrefUtils.contains("pref_is_sim_card_removed"));

        SimChangeInfo removed = new SimChangeInfo();
        removed.changeOperation = 1;
        send(new Intent("com.samsung.android.knox.intent.action.SIM_CARD_CHANGED")
                .putExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO", removed));
        assertEquals(1, PrefUtils.getInt("pref_is_sim_card_removed", 3));
        assertTrue(PrefUtils.getStringSet("pref_device_activities_need_report", new HashSet<>()).contains("SimCardRemoval"));
        // the device-activities report went to ReportingService
        assertTrue(PendingJobs.has(1021));
    }

    @Test
    public void agentDeactivationRemovesTheDeviceAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(DAReceiver.getComponentName(app));
        assertTrue(DAReceiver.isAdminActive());
        // as on a device, unbinding the agent calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        send(new Intent("com.telravio.agent.samsung.DA_DEACTIVATED"));
        assertFalse(DAReceiver.isAdminActive());
    }

    @Test
    public void installResultNotifiesOnlyForAKnownApp() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        send(new Intent("com.telravio.mdm.knox.install").putExtra("result", true).putExtra("packageName", "com.example.unknown"));
        assertNull(nm.getNotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID"));

        ContentValues row = new ContentValues();
        row.put("name", "Example");
        row.put("package_name", "com.example.mail");
        row.put("status", 1);
        DBAdapter.getInstance().insertRow("mobileapp", row);
        send(new Intent("com.telravio.mdm.knox.install").putExtra("result", true).putExtra("packageName", "com.example.mail"));
        assertNotNull(nm.getNotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID"));
        assertNotNull(shadowOf(nm).getNotification(9034));
    }

    @Test
    public void accountChangeStartsTheBackgroundServiceOnlyInAfwMode() {
        send(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        assertFalse(PendingJobs.has(1009));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(DAReceiver.getComponentName(app));
        send(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        assertTrue(PendingJobs.has(1009));
    }
}
