package garlaro;

import static app.policy6.ProfileControllerTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.database.DBAdapter;
import com.telravio.directcontrol.profile.ui.IdentityProfileDetail;
import mgmt.ManagementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;
import start.ProgramStart;

/** The Knox advanced-restrictions payload, handed on by the registry's Knox lookup. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedRestrictionControllerTest {
    private static final String ID = "com.telravio.mobile.garlaro.knox";

    @Before
    public void newProcess() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
    }

    @Test
    public void ccModeIsStoredAndANewPayloadWithoutItClearsIt() {
        assertTrue(install(ID, ID + ".payload",
                "\"CCMode\":{\"CCModeEnable\":true,\"CCModeMaximumAttemptsBeforeWipe\":5},\"ODETrustedBootVerification\":true"));
        AdvancedRestrictionController controller = AdvancedRestrictionController.getInstance();
        assertTrue(controller.isCcModeEnabled());
        assertEquals(5, controller.getCcModeMaxAttemptsBeforeWipe());
        assertEquals(2, DBAdapter.getInstance().getProfilePolicies(27).size());

        install(ID, ID + ".payload", "\"Other\":1");
        assertFalse(controller.isCcModeEnabled());
        assertEquals(10, controller.getCcModeMaxAttemptsBeforeWipe());
        assertEquals(0, DBAdapter.getInstance().getProfilePolicies(27).size());
    }

    /** The policy detail screen lists what the payload stored. */
    @Test
    public void detailScreenListsTheStoredPolicy() throws Exception {
        ManagementServer server = Enrolled.enroll();
        install(ID, ID + ".payload", "\"ODETrustedBootVerification\":true");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IdentityProfileDetail.class).putExtra("content type", 121);
        Activity screen = ProgramStart.launch(open);
        ShadowLooper.idleMainLooper();
        server.stop();
        assertTrue(ProgramStart.visibleTexts(screen).contains("ODE trusted boot verification"));
    }
}
