package app.qrlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import app.authentication.AuthenticationFragmentTest;
import app.authentication.WebAppFragment;
import app.policy6.ProfileControllerTest;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;
import start.Enrolled;

/** QR code login from the main drawer: the scanned login URL is posted to the server, behind the MFA policy. */
@RunWith(RobolectricTestRunner.class)
public class ScanLoginQrFragmentTest {
    private ManagementServer server;
    private MainDrawerActivity main;

    @Before
    public void enroll() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private ScanLoginQrFragment openQrLogin() {
        main.selectMenu(8);
        ShadowLooper.idleMainLooper();
        return (ScanLoginQrFragment) main.getSupportFragmentManager().findFragmentByTag("8");
    }

    private static BarcodeResult scanned(String text) {
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    private DialogFragment dialog(String tag) throws InterruptedException {
        AuthenticationFragmentTest.await(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void scannedCodeLogsInAndReturnsHome() throws Exception {
        ScanLoginQrFragment scanner = openQrLogin();
        // no MFA policy: the camera is asked for at once
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        scanner.barcodeResult(scanned(server.url() + "QrLogin/Session?id=s-42"));

        DialogFragment success = dialog("SUCCESS");
        assertEquals(main.getString(R.string.success_dialog_authentication_succeeded),
                ((TextView) success.requireView().findViewById(R.id.tv_authentication_msg)).getText().toString());
        assertEquals(1, server.received("/QrLogin/Session").size());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("1") instanceof WebAppFragment);
    }

    @Test
    public void unreachableLoginUrlFailsAndOffersARetry() throws Exception {
        ScanLoginQrFragment scanner = openQrLogin();
        scanner.barcodeResult(scanned("https://127.0.0.1:1/QrLogin/Session?id=s-42"));

        DialogFragment failure = dialog("FAILURE");
        failure.requireView().findViewById(R.id.btn_try_again).performClick();
        ShadowLooper.idleMainLooper();
        Fragment reopened = main.getSupportFragmentManager().findFragmentByTag("8");
        assertTrue(reopened instanceof ScanLoginQrFragment && reopened != scanner);
    }

    @Test
    public void fingerprintPolicyWithoutBiometricsKeepsTheCameraOff() throws Exception {
        ProfileControllerTest.install("com.telravio.client.security", "com.telravio.client.security.payload",
                "\"ForceFingerprintForMobileAuthenticator\":true");
        PolicyManagerHolder.getManager().loadPolicies();
        // a device that can't check a fingerprint
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(false);

        openQrLogin();
        assertEquals(main.getString(R.string.biometric_mfa_operation_not_supported), ShadowToast.getTextOfLatestToast());
        // the camera is not even asked for
        assertNull(shadowOf(main).getLastRequestedPermission());
    }
}
