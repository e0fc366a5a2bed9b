package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.telravio.directcontrol.enrollment.AuthenticationService;
import com.telravio.mdm.samsung.R;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import start.ProgramStart;

/** Enrollment from the login screen: the web login's loginresult redirect starts the enrollment flow. */
@RunWith(RobolectricTestRunner.class)
public class LoginMfaActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    /** The enrollment job as the system runs it. */
    static class Job extends AuthenticationService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; app.prefs.PrefUtils.setInt("LOG_LEVEL", 4); //DBG
        server = new ManagementServer().start();
        // the installed package's signing certificate, which the enrollment payload hashes
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(server.signerCertificate().getEncoded())};
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LOGINURL", server.url()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static void redirect(Activity login, String result) {
        WebView web = login.findViewById(R.id.loginmfawebview);
        Shadows.shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "loginresult://?Result=" + Uri.encode(result));
    }

    private boolean enrollmentScheduled() {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(AuthenticationService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginRedirectEnrollsThroughTheWorkflow() throws Exception {
        Activity login = ProgramStart.launch(ProgramStart.launcherIntent());
        redirect(login, "{\"Auth\":\"token-1\",\"User\":\"alice\",\"PodFqdn\":\"" + server.url() + "\"}");
        assertTrue(enrollmentScheduled());

        // the work that startEnrollment enqueued
        Intent work = new Intent(context, AuthenticationService.class).putExtra("enrollment-type", 1)
                .putExtra("meta_login_auth", "{\"auth\":\"token-1\"}");
        Robolectric.buildService(Job.class).create().get().run(work);
        long end = System.currentTimeMillis() + 10000;
        while (server.devices().isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, server.devices().size());
        Thread.sleep(5000); ShadowLooper.idleMainLooper(); //DBG
        System.out.println("DBG next " + Shadows.shadowOf(context).getNextStartedActivity()); //DBG
    }
}
