package com.telravio.directcontrol.activity;

import static app.authentication.AuthenticationFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.mdm.samsung.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.adapter.WebAppListAdapter;
import app.otp.HotpGenerator;
import app.otp.OtpAccount;
import app.otp.OtpUtil;
import app.util.AppLockUtils;
import appcache.AppCacheUtil;
import mgmt.ManagementServer;
import start.Enrolled;
import webapps.totp.WebAppsTotpViewModel;

/** A web app's saved password is shown on its details screen once the user passes the server's MFA challenge. */
@RunWith(RobolectricTestRunner.class)
public class WebAppDetailsActivityTest {
    /** The catalogue job as the system runs it. */
    static class Catalogue extends AppsUpdateService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Web").put("Automatic", true).put("_RowKey", "app-1").put("Icon", "/icons/crm.png").put("Name", "CRM")
                .put("Description", "CRM").put("Username", "alice").put("PasswordIsSet", true).put("SupportsTOTP", true)));
        server.appCredentials("app-1", "alice", "s3cret");
        AppLockUtils.setEncryptedAppLockPin("2468");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void passwordIsRevealedAfterTheMfaChallenge() throws Exception {
        Robolectric.buildService(Catalogue.class).create().get().run();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        WebAppListAdapter.openDetails(list, AppCacheUtil.getWebAppsFromCache().findByRowKey("app-1"));
        Activity details = Robolectric.buildActivity(WebAppDetailsActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        shadowOf(details).clearNextStartedActivities();
        EditText password = details.findViewById(R.id.password);
        details.findViewById(R.id.pwdeye_image).performClick();
        // the app lock asks for the PIN (behind the biometric prompt) first
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) lock.findViewById(R.id.applock_confirm_pwd)).setText("2468");
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the server asks for MFA first; the challenge page ends on its loginresult: address
        await(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult challenge = shadowOf(details).getNextStartedActivityForResult();
        MfaWebViewActivity mfa = Robolectric.buildActivity(MfaWebViewActivity.class, challenge.intent).setup().get();
        WebView page = (WebView) ((ViewGroup) mfa.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new Done());
        shadowOf(details).receiveResult(challenge.intent, shadowOf(mfa).getResultCode(), shadowOf(mfa).getResultIntent());

        await(() -> "s3cret".equals(password.getText().toString()));
        assertEquals(2, server.received("/uprest/GetMCFA").size());
    }

    @Test
    public void savedTotpSeedShowsItsCode() throws Exception {
        server.settings(new JSONObject().put("MobileSSOWebAppsTOTPEnabled", true));
        Robolectric.buildService(PinOptionActivityTest.Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.GET_CLOUD_SETTING"));
        Robolectric.buildService(Catalogue.class).create().get().run();
        OtpAccount seed = OtpUtil.parseUri(Uri.parse("otpauth://totp/ACME:alice?secret=JBSWY3DPEHPK3PXP"));
        WebAppsTotpViewModel saved = new WebAppsTotpViewModel();
        saved.setWebApp("app-1", false);
        saved.saveSeedInfo(seed);
        await(() -> !server.received("/uprest/SaveTotpSeedForApp").isEmpty());

        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        WebAppListAdapter.openDetails(list, AppCacheUtil.getWebAppsFromCache().findByRowKey("app-1"));
        Activity details = Robolectric.buildActivity(WebAppDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TextView code = details.findViewById(R.id.code_text);
        await(() -> details.findViewById(R.id.totp_card).getVisibility() == View.VISIBLE && code.getText().length() > 0);
        // the code of this 30-second window, or of the one before when the window turned since it was shown
        long window = System.currentTimeMillis() / 30000;
        HotpGenerator codes = new HotpGenerator(OtpUtil.createSigner(seed), 6);
        String shown = code.getText().toString();
        assertTrue(shown, shown.equals(codes.generateCode(window)) || shown.equals(codes.generateCode(window - 1)));
    }

    /** The challenge page's last address. */
    private static class Done implements WebResourceRequest {
        public Uri getUrl() {
            return Uri.parse("loginresult://done");
        }

        public boolean isForMainFrame() {
            return true;
        }

        public boolean isRedirect() {
            return true;
        }

        public boolean hasGesture() {
            return false;
        }

        public String getMethod() {
            return "GET";
        }

        public java.util.Map<String, String> getRequestHeaders() {
            return java.util.Collections.emptyMap();
        }
    }
}
