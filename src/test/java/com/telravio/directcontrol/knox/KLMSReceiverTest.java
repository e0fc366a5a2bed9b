package com.telravio.directcontrol.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import app.knoxlicense.KnoxLicenseChecker;
import app.policy6.SamsungAgentManager;
import app.policy7.KlmsActivator;
import app.prefs.PrefUtils;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import mgmt.ManagementServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** The licence server refuses the activation: KLMSReceiver hands the result to the licence service, which leaves
 *  Knox mode off and the agent unbound. */
@RunWith(RobolectricTestRunner.class)
public class KLMSReceiverTest {
    /** The licence job service as the system runs it. */
    public static class LicenceJob extends KnoxLicenseHandlingService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    /** A new agent manager, as after a restart (the singleton outlives a test). */
    static void forgetAgent() throws Exception {
        java.lang.reflect.Field instance = SamsungAgentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void refusedActivationLeavesKnoxModeOffAndTheAgentUnbound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        forgetAgent();
        KnoxEnterpriseLicenseManager.getInstance(app).activateLicense("KLM-KEY");
        ShadowLooper.idleMainLooper();
        assertEquals(201, PrefUtils.getInt("edm.intent.extra.knox_license.errorcode", -1));
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(KnoxLicenseHandlingService.class.getName(), jobs.get(jobs.size() - 1).getService().getClassName());

        // the work the receiver handed on, as it builds it
        Robolectric.buildService(LicenceJob.class).create().get().run(
                new Intent("com.telravio.directcontrol.knoxlicense.activationresult").putExtra("Klms_ErrorCode", 201));
        assertFalse(KlmsActivator.isKnoxModeActivated());
        assertFalse(KnoxLicenseChecker.isLicenseValid());
        assertNull(SamsungAgentManager.getInstance().getAgentService());
    }

    /** The licence job's work as the job scheduler keeps it for the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        public static final List<Intent> WORK = new java.util.ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, android.app.job.JobWorkItem item) {
            WORK.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** Knox mode asked for by the user: KlmsActivator starts the licence job, which stops at the licence check; the
     *  refusal of an activation past that check, as KLMSReceiver and the licence service hand it back, is shown. */
    @Test
    @Config(shadows = KeptWork.class)
    public void knoxModeAskedForShowsTheRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        forgetAgent();
        com.telravio.directcontrol.PendingJobs.clear();
        KeptWork.WORK.clear();
        try {
            android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            new KlmsActivator().enableKnoxMode(screen);
            LicenceJob job = Robolectric.buildService(LicenceJob.class).create().get();
            job.run(KeptWork.WORK.get(0));
            assertEquals(1, KeptWork.WORK.size());

            KnoxEnterpriseLicenseManager.getInstance(app).activateLicense("KLM-KEY");
            ShadowLooper.idleMainLooper();
            Intent refusal = KeptWork.WORK.get(KeptWork.WORK.size() - 1);
            assertEquals("com.telravio.directcontrol.knoxlicense.activationresult", refusal.getAction());
            // the licence service hands the result on past its licence check
            java.lang.reflect.Method handOn = KnoxLicenseHandlingService.class.getDeclaredMethod("handleKlmsActivation", Intent.class);
            handOn.setAccessible(true);
            handOn.invoke(job, refusal);
            ShadowLooper.idleMainLooper();

            android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(refusal.getStringExtra("Klms_ErrorMessage"),
                    String.valueOf(org.robolectric.Shadows.shadowOf(shown).getMessage()));
            assertFalse(KlmsActivator.isKnoxModeActivated());
        } finally {
            // later tests' work goes to their own job scheduler
            com.telravio.directcontrol.PendingJobs.clear();
        }
    }
}
