package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import app.prefs.PrefUtils;
import app.util.AppLockUtils;
import com.telravio.directcontrol.utilities.GenericBackgroundService;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.Enrolled;
import start.FreshProcess;

/** ClientController's device reset (confirmed on the settings screen) and its UMC re-enrollment (from MdmRetrieveService). */
@RunWith(RobolectricTestRunner.class)
public class ClientControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    /** The job service as the system runs it. */
    static class Job extends GenericBackgroundService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
        PendingJobs.clear();
        app.getSystemService(JobScheduler.class).cancelAll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    @Test
    public void resetAnnouncesTheDeviceAndWipesIt() throws Exception {
        server.otherDevice("old-phone", "Old phone");
        ClientController.resetDevice(app);
        assertTrue(PendingJobs.has(1009));

        app.getSystemService(JobScheduler.class).cancelAll();
        Robolectric.buildService(Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.RESET_DEVICE"));
        assertEquals(1, server.received("/IosAppRest/AnnounceUnenroll").size());
        // the server drops this device only
        assertEquals(java.util.Set.of("old-phone"), server.devices().keySet());
        assertFalse(PendingJobs.has(1009));
        assertEquals(1, Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
    }

    @Test
    public void umcReenrollmentUndoesTheEnrollmentAndOpensTheLoginWithThePayload() {
        android.os.Bundle launch = new android.os.Bundle();
        launch.putString("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD", "{\"loginUrl\":\"umc.acme.test\"}");
        Robolectric.buildService(MdmRetrieveService.class).create().get().onHandleWork(new Intent()
                .putExtra("extra_umc_reenroll", true).putExtra("extra_umc_launch_extras", launch));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertEquals(1, server.received("/IosAppRest/AnnounceUnenroll").size());
        assertFalse(AppLockUtils.isLoggedIn());
        assertEquals("https://umc.acme.test/", PrefUtils.getString("LOGINURL", ""));
        assertEquals(Identity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
