package app.knox.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.broadcast.LocalBroadcaster;
import app.policy7.KlmsActivator;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import mgmt.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/**
 * The licence module, as KnoxLicenseHandlingService runs it past its licence check: the device's Knox keys come from
 * the server, the enterprise key goes to the device's licence server, which refuses it, and a failure is reported to
 * the screens by local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenseHandlingModuleTest {
    private ManagementServer server;
    private final List<Intent> reports = new ArrayList<>();

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter("com.telravio.mdm.samsung.klmsactivation"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void serverKeysAreActivatedAndTheLicenceServerRefusesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KlmsActivator.setKnoxModeActivated(true);
        KnoxLicenseHandlingModule module = new KnoxLicenseHandlingModule();
        module.activateKnoxLicense();
        assertTrue(server.received("/IosAppRest/GetLicenseKey").get(0).endsWith("configKey=KLMSLicenseKey"));
        // a new key: Knox mode is off until the device activates it
        assertFalse(KlmsActivator.isKnoxModeActivated());

        app.getSystemService(JobScheduler.class).cancelAll();
        com.telravio.directcontrol.PendingJobs.clear();
        module.activateElmKnoxLicense();
        ShadowLooper.idleMainLooper();
        assertEquals(0, reports.size());
        // the refusal reaches ELMReceiver, which hands it to the licence service
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(KnoxLicenseHandlingService.class.getName(), jobs.get(jobs.size() - 1).getService().getClassName());
    }

    @Test
    public void withTheServerUnreachableBothActivationsReportFailure() throws Exception {
        server.stop();
        KnoxLicenseHandlingModule module = new KnoxLicenseHandlingModule();
        module.activateKnoxLicense();
        // no key was fetched, so there is no enterprise key to send
        module.activateElmKnoxLicense();
        ShadowLooper.idleMainLooper();
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).getStringExtra("Klms_ErrorMessage").contains("127.0.0.1"));
        assertEquals(RuntimeEnvironment.getApplication().getString(com.telravio.mdm.samsung.R.string.elm_activation_failed),
                reports.get(1).getStringExtra("Elm_ErrorMessage"));
    }
}
