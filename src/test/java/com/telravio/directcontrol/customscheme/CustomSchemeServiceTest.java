package com.telravio.directcontrol.customscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telravio.directcontrol.PendingJobs;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.utils.CustomSchemeActivity;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;
import start.FreshProcess;

/** The links that CustomSchemeActivity hands on: a passwordless enrollment invitation and a web sign-in (appsso). */
@RunWith(RobolectricTestRunner.class)
public class CustomSchemeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    @Before
    public void fresh() throws Exception {
        FreshProcess.reset();
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        FreshProcess.reset();
    }

    /** The work as CustomSchemeActivity enqueues it for a link. */
    private void open(String link) {
        Robolectric.buildService(CustomSchemeService.class).create().get()
                .handleIntent(new Intent().putExtra("uri_data", link));
    }

    @Test
    public void invitationOpensTheLoginUntilEnrolled() throws Exception {
        String invitation = "{\"CloudUrl\":\"https://invite.acme.test\",\"UserName\":\"alice\",\"OneTimePass\":\"otp-1\"}";
        open("https://tenant.acme.test/apppasswordlessenrollment?EnrollmentData=" + Uri.encode(invitation));
        Intent login = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(LoginMfaActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(invitation, login.getStringExtra("EnrollmentData"));

        server = Enrolled.enroll();
        open("https://tenant.acme.test/apppasswordlessenrollment?EnrollmentData=" + Uri.encode(invitation));
        assertEquals(MainDrawerActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInLinkAuthenticatesItsSession() throws Exception {
        server = Enrolled.enroll();
        String link = "https://tenant.acme.test/appsso?SsoRequest=" + Uri.encode("{\"SessionId\":\"session-7\"}");
        // the browser's VIEW intent for the link goes where the manifest's filters send it
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(CustomSchemeActivity.class.getName(), handler.activityInfo.name);
        Robolectric.buildActivity(CustomSchemeActivity.class, view).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PendingJobs.has(1004));
        open(link);
        assertEquals(1, server.received("/zso/AuthenticateSession").size());
        assertTrue(server.received("/zso/AuthenticateSession").get(0).contains("sessionId=session-7"));
    }
}
