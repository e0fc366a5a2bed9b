package app.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;

import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppLockUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/** The lock screen offers a strong biometric when the device has one: a cancelled prompt leaves it locked, a recognised one unlocks. */
@RunWith(RobolectricTestRunner.class)
public class BiometricManagerNativeTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        AppLockUtils.setEncryptedAppLockPin("2468");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void biometricUnlocksTheLockScreen() {
        ShadowBiometricManager biometrics = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        AppLockActivity noSensor = Robolectric.buildActivity(AppLockActivity.class, new Intent()).setup().get();
        assertEquals(View.GONE, noSensor.findViewById(R.id.use_biometric_linkTxt).getVisibility());

        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(Authenticators.BIOMETRIC_STRONG);
        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, new Intent()).setup().get();
        View link = screen.findViewById(R.id.use_biometric_linkTxt);
        assertEquals(View.VISIBLE, link.getVisibility());

        link.performClick();
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());

        link.performClick();
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
