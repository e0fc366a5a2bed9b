package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.mfanotification.MfaNotificationService;
import com.telravio.mdm.samsung.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.authentication.AuthenticationFragmentTest;
import app.notification.NotificationController;
import app.otp.OtpManager;
import mgmt.ManagementServer;
import notification.MfaNotification;
import start.Enrolled;
import start.FreshProcess;

/** An MFA push approved on the approval screen: the server takes the CMA account's code and the screen shows success;
 *  a number challenge answered with a number that the sign-in page did not show is refused. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationApproveActivityTest {
    /** The command loop as the system runs it. */
    static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        app.policy6.ProfileControllerTest.newProcess();
        NotificationController.instance = null;
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    /** The CMA account that the tenant sets up, fetched as the authenticator screen refreshes it. */
    private IdentityApplication cmaAccount() throws Exception {
        server.otpProfile(new JSONObject().put("Uuid", "cma-1").put("Type", "Totp").put("IsCma", true)
                .put("Issuer", "Acme").put("AccountName", "alice").put("Algorithm", "Sha1").put("Digits", 6)
                .put("Period", 30).put("Base32Secret", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        IdentityApplication app = (IdentityApplication) RuntimeEnvironment.getApplication();
        AuthenticationFragmentTest.await(() -> !OtpManager.getInstance().isBusy());
        OtpManager.getInstance().fetchAccounts(false);
        AuthenticationFragmentTest.await(() -> app.getAppComponent().getCurrentAccount() != null);
        return app;
    }

    /** The answer job, as the approval scheduled it (its work is handled in handleIntent). */
    private static void runAnswerJob(Intent extras) throws Exception {
        java.lang.reflect.Method work = MfaNotificationService.class.getDeclaredMethod("handleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(MfaNotificationService.class).create().get(), extras);
    }

    @Test
    public void approvedPushShowsSuccessAndCloses() throws Exception {
        IdentityApplication app = cmaAccount();
        server.queueCommand("SendCmaChallenge", "", "{\"AppName\":\"Portal\",\"Message\":\"Sign-in to Portal\"}");
        Robolectric.buildService(Loop.class).create().get().run();
        MfaNotification push = (MfaNotification) NotificationController.getInstance().getNotificationList().get(0);

        // as the notification controller opens it over the main screen
        Intent open = new Intent(app, AuthenticationApproveActivity.class).putExtra("is_MFA_Navigation", true)
                .putExtra("NOTIFICATION", push);
        AuthenticationApproveActivity screen = Robolectric.buildActivity(AuthenticationApproveActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TextView app1 = screen.findViewById(R.id.tv_app_mail);
        assertTrue(app1.getText().toString(), app1.getText().toString().endsWith("| Portal"));

        screen.findViewById(R.id.btn_approve).performClick();
        runAnswerJob(new Intent().putExtra("user_accepted", true).putExtra("NOTIFICATION", push).putExtra("require_toast_msg", false));
        String submitted = server.received("/IosAppRest/SubmitOtpCode").get(0);
        assertTrue(submitted, submitted.contains("userAccepted=true") && submitted.contains("oathProfileUuid=cma-1"));

        ShadowLooper.idleMainLooper();
        Fragment success = screen.getSupportFragmentManager().findFragmentByTag("SUCCESS");
        assertEquals(screen.getString(R.string.success_dialog_authentication_succeeded),
                ((TextView) success.requireView().findViewById(R.id.tv_authentication_msg)).getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongNumberOfANumberChallengeIsRefused() throws Exception {
        IdentityApplication app = cmaAccount();
        String asked = server.queueNumberChallenge("Portal");
        Robolectric.buildService(Loop.class).create().get().run();
        MfaNotification push = (MfaNotification) NotificationController.getInstance().getNotificationList().get(0);
        AuthenticationApproveActivity screen = Robolectric.buildActivity(AuthenticationApproveActivity.class,
                new Intent(app, AuthenticationApproveActivity.class).putExtra("is_MFA_Navigation", true).putExtra("NOTIFICATION", push))
                .setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // the user taps a number that the sign-in page does not show
        TextView wrong = screen.findViewById(R.id.first_number);
        if (wrong.getText().toString().equals(asked)) {
            wrong = screen.findViewById(R.id.second_number);
        }
        wrong.performClick();
        runAnswerJob(new Intent().putExtra("user_accepted", true).putExtra("NOTIFICATION", push)
                .putExtra("user_accepted_number", wrong.getText().toString()).putExtra("require_toast_msg", false));
        String submitted = server.received("/IosAppRest/SubmitOtpCode").get(0);
        assertTrue(submitted, submitted.contains("userSelectedOption=" + wrong.getText()));
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("FAILURE"));
    }
}
