package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.authentication.AuthenticationFragmentTest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.policy6.KeyValueStore;
import app.prefs.PrefUtils;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.SamsungAgentActivity;
import com.telravio.directcontrol.enrollment.AuthenticationService;
import com.telravio.mdm.samsung.R;
import mgmt.ManagementServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import start.FreshProcess;
import start.ProgramStart;

/** Enrollment from the login screen: the web login's loginresult redirect runs the enrollment flow. */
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
        FreshProcess.reset();
        server = new ManagementServer().start();
        // the installed package's signing certificate, which the enrollment payload hashes
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(server.signerCertificate().getEncoded())};
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LOGINURL", server.url()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    private static void redirect(Activity login, String result) {
        WebView web = login.findViewById(R.id.loginmfawebview);
        Shadows.shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "loginresult://?Result=" + Uri.encode(result));
    }

    private boolean scheduled(Class<?> service) {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginRedirectEnrollsUntilTheLicenceIsRefused() throws Exception {
        Activity login = ProgramStart.launch(ProgramStart.launcherIntent());
        assertEquals(server.url() + "login?new_mobile_design=true",
                Shadows.shadowOf((WebView) login.findViewById(R.id.loginmfawebview)).getLastLoadedUrl());
        redirect(login, "{\"Auth\":\"token-1\",\"User\":\"alice\",\"PodFqdn\":\"" + server.url() + "\"}");
        assertTrue(scheduled(AuthenticationService.class));

        // the work that startEnrollment enqueued
        Intent work = new Intent(context, AuthenticationService.class).putExtra("enrollment-type", 1)
                .putExtra("meta_login_auth", "{\"auth\":\"token-1\"}");
        Robolectric.buildService(Job.class).create().get().run(work);
        AuthenticationFragmentTest.await(() -> !server.devices().isEmpty());
        assertEquals(1, server.devices().size());

        // the device-admin step on a Knox device whose agent app is in place: the user goes on and grants the right
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = "com.telravio.agent.samsung";
        Shadows.shadowOf(context.getPackageManager()).installPackage(agentApp);
        ShadowDevicePolicyManager admins = Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class));
        admins.setActiveAdmin(new ComponentName(agentApp.packageName, agentApp.packageName + ".DAReceiver"));
        AuthenticationFragmentTest.await(() -> Shadows.shadowOf(context).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(context).getNextStartedActivity();
        assertEquals(SamsungAgentActivity.class.getName(), started.getComponent().getClassName());
        Activity agent = Robolectric.buildActivity(SamsungAgentActivity.class, started).setup().get();
        for (Dialog prompt : ShadowDialog.getShownDialogs()) {
            if (prompt instanceof AlertDialog && prompt.isShowing() && context.getString(R.string.continue_text)
                    .equals(((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())) {
                ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        Intent ask = Shadows.shadowOf(agent).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        admins.setActiveAdmin(new ComponentName(context, DAReceiver.class));
        Shadows.shadowOf(agent).receiveResult(ask, Activity.RESULT_OK, null);

        // the licence step: the Knox licence server refuses the key, the enrollment is undone and announced
        AtomicBoolean undone = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                undone.set(true);
            }
        }, new IntentFilter("ACTION_UNENROLLMENT"));
        AuthenticationFragmentTest.await(undone::get);
        assertEquals(1, server.received("/IosAppRest/AnnounceUnenroll").size());
        assertEquals(context.getString(R.string.elm_activation_failed_inavlid_key), KeyValueStore.get("ESERRORMESSAGE"));
    }

    @Test
    public void redirectWithoutAuthStartsNoEnrollment() throws Exception {
        Activity login = ProgramStart.launch(ProgramStart.launcherIntent());
        redirect(login, "{\"User\":\"alice\"}");
        assertFalse(scheduled(AuthenticationService.class));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelAfterLicenceNetworkErrorUnenrolls() throws Exception {
        KeyValueStore.put("ENROLLMENT_ERROR_TYPE", "ELM_NETWORK_ERROR");
        KeyValueStore.put("ESERRORMESSAGE", "network");
        ProgramStart.launch(ProgramStart.launcherIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scheduled(MdmRetrieveService.class));
    }

    @Test
    public void invitationOpensItsCloudsLoginWithTheOneTimePass() throws Exception {
        String cloud = "https://invite.acme.test";
        Activity login = ProgramStart.launch(new Intent(context, LoginMfaActivity.class).putExtra("EnrollmentData",
                "{\"CloudUrl\":\"" + cloud + "\",\"UserName\":\"alice\",\"OneTimePass\":\"otp-1\"}"));
        String loaded = Shadows.shadowOf((WebView) login.findViewById(R.id.loginmfawebview)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(cloud) && loaded.endsWith("&username=alice&OneTimePass=otp-1"));
        assertEquals(cloud + "/", PrefUtils.getString("LOGINURL", ""));
    }
}
