package webapps.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.authentication.AuthenticationFragmentTest;
import app.otp.HotpGenerator;
import app.otp.OtpAccount;
import app.otp.OtpUtil;
import mgmt.ManagementServer;
import start.Enrolled;

/** A web app's TOTP seed, scanned and saved to the server, comes back from it as the app's current code. */
@RunWith(RobolectricTestRunner.class)
public class WebAppsTotpViewModelTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void savedSeedShowsTheAppsCode() throws Exception {
        OtpAccount scanned = OtpUtil.parseUri(Uri.parse("otpauth://totp/ACME:alice?secret=JBSWY3DPEHPK3PXP"));
        WebAppsTotpViewModel editor = new WebAppsTotpViewModel();
        editor.setWebApp("app-7", false);
        editor.saveSeedInfo(scanned);
        AuthenticationFragmentTest.await(() -> !server.received("/uprest/SaveTotpSeedForApp").isEmpty());
        JSONObject saved = new JSONObject(server.received("/uprest/SaveTotpSeedForApp").get(0));
        assertEquals("app-7", saved.getString("appkey"));
        assertEquals("JBSWY3DPEHPK3PXP", saved.getString("totpSecret"));

        WebAppsTotpViewModel viewer = new WebAppsTotpViewModel();
        viewer.setWebApp("app-7", false);
        viewer.loadSeedInfoOfWebApp();
        AuthenticationFragmentTest.await(() -> Boolean.FALSE.equals(viewer.getCodeUnavailable().getValue()));
        assertFalse(viewer.getFetchFailed().getValue());
        // the code of this 30-second window, or of the one before when the window turned since it was shown
        long window = System.currentTimeMillis() / 30000;
        HotpGenerator codes = new HotpGenerator(OtpUtil.createSigner(scanned), 6);
        String shown = viewer.getAccountLabel().getValue();
        assertTrue(shown, shown.equals(codes.generateCode(window)) || shown.equals(codes.generateCode(window - 1)));
        viewer.stopTicker();
    }
}
