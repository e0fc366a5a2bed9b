package app.policy6;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.prefs.PrefUtils;
import mgmt.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** The screen-on receiver that the program's start registers. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOnReceiverTest {

    /** A password reset the user was asked for is enforced when the screen comes on. */
    @Test
    public void screenOnEnforcesAPromptedPasswordReset() throws Exception {
        ProfileControllerTest.newProcess();
        ManagementServer server = Enrolled.enroll();
        try {
            PrefUtils.setBoolean("PREF_PROMPT_RESET_PWD", true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            ShadowLooper.idleMainLooper();
            assertTrue(PrefUtils.getBoolean("PREF_PWD_ENFORCED", false));
            assertFalse(PrefUtils.getBoolean("PREF_PROMPT_RESET_PWD", true));
        } finally {
            server.stop();
        }
    }
}
