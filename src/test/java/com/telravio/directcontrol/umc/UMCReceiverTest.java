package com.telravio.directcontrol.umc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.PendingJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di2.ComponentHolder;
import app.prefs.PrefUtils;

/** The Knox UMC broadcasts: a launch hands its payload to the login, an unenroll needs the UMC secret. */
@RunWith(RobolectricTestRunner.class)
public class UMCReceiverTest {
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

    private boolean retrieveJobPending() {
        return PendingJobs.has(1014);
    }

    @Test
    public void launchAppliesThePayloadAndOpensTheLogin() {
        send(new Intent("com.sec.enterprise.knox.intent.action.LAUNCH_APP")
                .putExtra("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD",
                        "{\"loginUrl\":\"umc.example.com\",\"deviceUdid\":\"UDID-7\"}")
                .putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", "s3cret"));

        assertEquals("https://umc.example.com/", PrefUtils.getString("LOGINURL", ""));
        assertEquals("UDID-7", PrefUtils.getString("DEVICE_UDID", ""));
        assertEquals("UDID-7", ComponentHolder.getComponent().getDeviceInfo().getDeviceId());
        assertEquals("s3cret", UmcUtils.getSecret());
        assertTrue(UmcUtils.isUmcInstall());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Identity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void enrolledDeviceUnenrollsOnlyWithTheSecretAndReenrollsOnLaunch() {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        UmcUtils.setSecret("s3cret");
        String deviceId = ComponentHolder.getComponent().getDeviceInfo().getDeviceId();

        send(new Intent("com.sec.enterprise.knox.intent.action.UNENROLL_FROM_UMC")
                .putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", "wrong")
                .putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId));
        assertFalse(retrieveJobPending());

        send(new Intent("com.sec.enterprise.knox.intent.action.UNENROLL_FROM_UMC")
                .putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", "s3cret")
                .putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId));
        assertTrue(retrieveJobPending());

        // a launch of an enrolled agent re-enrolls instead of opening the login
        app.getSystemService(JobScheduler.class).cancelAll();
        send(new Intent("com.sec.enterprise.knox.intent.action.LAUNCH_APP"));
        assertTrue(retrieveJobPending());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
