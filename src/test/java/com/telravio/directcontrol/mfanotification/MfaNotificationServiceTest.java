package com.telravio.directcontrol.mfanotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.authentication.AuthenticationFragmentTest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import app.notification.NotificationController;
import app.otp.OtpManager;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.mdm.samsung.R;
import mgmt.ManagementServer;
import notification.MfaNotification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import start.Enrolled;
import start.FreshProcess;

/** An MFA challenge from the server, answered with the code of the user's CMA account that the tenant set up. */
@RunWith(RobolectricTestRunner.class)
public class MfaNotificationServiceTest {
    private final IdentityApplication app = (IdentityApplication) org.robolectric.RuntimeEnvironment.getApplication();
    private ManagementServer server;

    /** The job services as the system runs them. */
    static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
        app.getSystemService(JobScheduler.class).cancelAll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    /** The challenge that the command loop brings, as the notification list holds it. */
    private MfaNotification challenge(String content) {
        String cmdUid = server.queueCommand("SendCmaChallenge", "", content);
        Robolectric.buildService(Loop.class).create().get().run();
        return (MfaNotification) listed(cmdUid);
    }

    private static notification.BaseNotification listed(String cmdUid) {
        for (notification.BaseNotification item : NotificationController.getInstance().getNotificationList()) {
            if (item.getCmdUid().equals(cmdUid)) {
                return item;
            }
        }
        return null;
    }

    /** The answer as startWithoutNumber hands it to the job. */
    private void answer(MfaNotification challenge, boolean accepted) {
        Robolectric.buildService(MfaNotificationService.class).create().get().handleIntent(new Intent().putExtra("user_accepted", accepted)
                .putExtra("NOTIFICATION", challenge).putExtra("require_toast_msg", true));
        ShadowLooper.idleMainLooper();
    }

    private boolean scheduled() {
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(MfaNotificationService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deniedChallengeSubmitsTheCmaAccountsCode() throws Exception {
        server.otpProfile(new JSONObject().put("Uuid", "cma-1").put("Type", "Totp").put("IsCma", true)
                .put("Issuer", "Acme").put("AccountName", "alice").put("Algorithm", "Sha1").put("Digits", 6)
                .put("Period", 30).put("Base32Secret", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        // the accounts fetched as the authenticator screen refreshes them
        AuthenticationFragmentTest.await(() -> !OtpManager.getInstance().isBusy());
        OtpManager.getInstance().fetchAccounts(false);
        AuthenticationFragmentTest.await(() -> app.getAppComponent().getCurrentAccount() != null);
        assertEquals("cma-1", app.getAppComponent().getCurrentAccount().getUuid());

        MfaNotification challenge = challenge("{\"AppName\":\"Portal\",\"Message\":\"Sign-in to Portal\"}");
        // the user denies it on the notifications screen
        NotificationController.getInstance().startMfa(null, challenge, false, true);
        assertTrue(scheduled());
        answer(challenge, false);

        String submitted = server.received("/IosAppRest/SubmitOtpCode").get(0);
        assertTrue(submitted, submitted.contains("userAccepted=false") && submitted.contains("oathProfileUuid=cma-1"));
        // the stand-in took the code: the challenge is done and nothing is reported to the user
        assertNull(listed(challenge.getCmdUid()));
        assertNull(ShadowToast.getTextOfLatestToast());

        // the tenant re-keys the account: the device's code is refused and the user reads the server's reason
        server.otpProfile(new JSONObject().put("Uuid", "cma-1").put("Base32Secret", "JBSWY3DPEHPK3PXP"));
        answer(challenge("{\"AppName\":\"Portal\"}"), false);
        assertEquals("The code is not valid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAccountOrAfterExpiryNothingIsSubmitted() throws Exception {
        answer(challenge("{\"AppName\":\"Portal\"}"), true);
        assertEquals(app.getString(R.string.otp_code_submit_failed), ShadowToast.getTextOfLatestToast());

        answer(challenge("{\"AppName\":\"Portal\",\"ExpiryDate\":\"2020-01-01T00:00:00.000Z\"}"), true);
        assertEquals(app.getString(R.string.otp_submit_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/IosAppRest/SubmitOtpCode").isEmpty());
    }
}
