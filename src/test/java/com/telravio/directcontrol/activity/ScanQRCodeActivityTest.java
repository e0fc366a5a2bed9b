package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.authentication.AuthenticationFragmentTest;
import mgmt.ManagementServer;
import start.Enrolled;

/**
 * Adding an authenticator account by scanning its QR code: the scanner hands the code back, the account is saved on
 * the server; the scanner's manual button opens the key form instead; a tenant that asks for MFA first gets the
 * challenge run in MfaWebViewActivity, and the save is sent again with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeActivityTest {
    private static final String CODE = "otpauth://totp/ACME:alice?secret=JBSWY3DPEHPK3PXP&issuer=ACME";
    private ManagementServer server;
    private MainDrawerActivity main;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(6);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private ShadowActivity.IntentForResult openScanner() {
        main.findViewById(R.id.add_account_button).performClick();
        main.findViewById(R.id.scanQRButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanQRCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    /** The scanner as the barcode decoder answers it: a decoded code posted to the view's result handler. */
    private static ScanQRCodeActivity scan(Intent intent, String text) throws Exception {
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, intent).setup().get();
        Fragment fragment = scanner.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        BarcodeView view = ((CompoundBarcodeView) fragment.requireView().findViewById(R.id.barcode_scanner)).getBarcodeView();
        Field results = BarcodeView.class.getDeclaredField("resultCallback");
        results.setAccessible(true);
        ((Handler.Callback) results.get(view)).handleMessage(Message.obtain(null,
                com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)));
        return scanner;
    }

    private void handBack(ShadowActivity.IntentForResult request, Activity from) {
        shadowOf(main).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<>();
            }
        };
    }

    @Test
    public void scannedCodeIsSavedAsAnAccount() throws Exception {
        ShadowActivity.IntentForResult request = openScanner();
        ScanQRCodeActivity scanner = scan(request.intent, CODE);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        handBack(request, scanner);
        AuthenticationFragmentTest.await(() -> server.received("/oath/SaveProfile").size() == 1);
        assertTrue(server.received("/oath/SaveProfile").get(0).contains("JBSWY3DPEHPK3PXP"));
    }

    @Test
    public void codeThatIsNoAccountIsRefused() throws Exception {
        ShadowActivity.IntentForResult request = openScanner();
        handBack(request, scan(request.intent, "https://acme.test/welcome"));
        ShadowLooper.idleMainLooper();
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.otp_parse_error),
                ((android.widget.TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, server.received("/oath/SaveProfile").size());
    }

    @Test
    public void manualButtonOpensTheKeyForm() throws Exception {
        ShadowActivity.IntentForResult request = openScanner();
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, request.intent).setup().get();
        scanner.findViewById(R.id.enter_key_manually_button).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scanner).getResultCode());
        handBack(request, scanner);
        assertEquals(OtpAccountDetailsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void mfaChallengeIsPassedInTheWebViewThenTheSaveIsSentAgain() throws Exception {
        server.requireOtpChallenge("ch-1");
        ShadowActivity.IntentForResult request = openScanner();
        handBack(request, scan(request.intent, CODE));
        ShadowActivity.IntentForResult[] challenge = new ShadowActivity.IntentForResult[1];
        AuthenticationFragmentTest.await(() -> challenge[0] != null
                || (challenge[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(MfaWebViewActivity.class.getName(), challenge[0].intent.getComponent().getClassName());

        MfaWebViewActivity mfa = Robolectric.buildActivity(MfaWebViewActivity.class, challenge[0].intent).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) mfa.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/security/mfachallenge?challengeId=ch-1"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("loginresult:?Result=ok")));
        assertTrue(mfa.isFinishing());
        handBack(challenge[0], mfa);
        AuthenticationFragmentTest.await(() -> server.received("/oath/SaveProfile").size() == 2);
        // the list as the server now holds it
        ((app.authentication.AuthenticationFragment) main.getSupportFragmentManager().findFragmentByTag("6")).onRefresh();
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.recycler_view);
        AuthenticationFragmentTest.await(() -> list.getAdapter().getItemCount() == 1);
    }
}
