package app.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.ResetPasswordActivity;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.profile.ui.IdentityPasswordProfile;
import com.telravio.mdm.samsung.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import app.adapter.PolicyItem;
import app.authentication.AuthenticationFragmentTest;
import app.database.DBAdapter;
import mgmt.ManagementServer;
import start.Enrolled;

/**
 * A passcode profile sent by the server: the common payload is stored and applied to the device admin, a password
 * that falls short asks the user to set a new one; the setup section lists the policy and opens its detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodePolicyControllerTest {
    /** The command loop as the system runs it. */
    public static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(RuntimeEnvironment.getApplication(), DAReceiver.class));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private String install(String id, String payloadKeys) throws Exception {
        return install(server, id, payloadKeys);
    }

    /** Sends a profile of one payload and runs the command loop; returns the status acknowledged. */
    public static String install(ManagementServer server, String id, String payloadKeys) throws Exception {
        String profile = "{\"id\":\"" + id + "\",\"name\":\"n\",\"version\":1,\"removalDisallowed\":false,"
                + "\"content\":[{\"id\":\"" + id + ".payload\"," + payloadKeys + "}]}";
        String cmdUid = server.queueCommand("InstallClientAppProfile", id, profile);
        Robolectric.buildService(Loop.class).create().get().run();
        String status = null;
        for (JSONObject ack : server.acks()) {
            JSONArray responses = ack.getJSONArray("Responses");
            for (int i = 0; i < responses.length(); i++) {
                if (cmdUid.equals(responses.getJSONObject(i).getString("cmdUid"))) {
                    status = responses.getJSONObject(i).getString("Status");
                }
            }
        }
        return status;
    }

    @Test
    public void passcodeProfileIsListedInSetupAndOpensItsDetail() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.passcode", "\"minLength\":6,\"maxFailedAttempts\":5"));
        Map<Integer, String> rows = DBAdapter.getInstance().getPolicyValueMap(1);
        assertEquals("6", rows.get(11));
        assertEquals("5", rows.get(12));

        // on Android 10 and later the passcode is not enforced as it arrives; the profile counts once the
        // controllers are reloaded, as the enrollment's completion does
        policy2.PolicyManagerHolder.getManager().reloadPolicies();
        AuthenticationFragmentTest.await(() -> policy2.PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.passcode").hasPolicies());
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(7);
        ShadowLooper.idleMainLooper();
        ListView setup = main.findViewById(android.R.id.list);
        String title = main.getString(R.string.policy_password_title);
        int[] row = {-1};
        AuthenticationFragmentTest.await(() -> {
            for (int i = 0; setup.getAdapter() != null && i < setup.getAdapter().getCount(); i++) {
                Object item = setup.getAdapter().getItem(i);
                if (item instanceof PolicyItem && title.equals(((PolicyItem) item).title)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        setup.performItemClick(null, row[0], row[0]);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(IdentityPasswordProfile.class.getName(), opened.getComponent().getClassName());

        IdentityPasswordProfile detail = Robolectric.buildActivity(IdentityPasswordProfile.class, opened).setup().get();
        ListView policies = detail.findViewById(R.id.password_listview);
        // the quality row, then the two policies
        assertEquals(3, policies.getAdapter().getCount());
        Map<?, ?> minLength = (Map<?, ?>) policies.getAdapter().getItem(1);
        assertEquals(detail.getString(R.string.min_password_length_), minLength.get("title"));
        assertEquals("6", minLength.get("summary"));
        detail.findViewById(R.id.password_setting).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(detail).getNextStartedActivity().getAction());
    }

    @Test
    public void removedPasscodeProfileLeavesNoPasswordQuality() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.passcode", "\"minLength\":6"));
        server.queueCommand("RemoveClientAppProfile", "com.telravio.mobile.passcode", "{}");
        Robolectric.buildService(Loop.class).create().get().run();
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)
                .getPasswordQuality(new ComponentName(RuntimeEnvironment.getApplication(), DAReceiver.class)));
    }

    @Test
    public void safePasscodeProfileIsStoredAndRemovedWithItsProfile() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.password.safe",
                "\"MaximumFailedPasswordsForDeviceDisable\":4,\"ForbiddenStrings\":[\"acme\"]"));
        Map<Integer, String> rows = DBAdapter.getInstance().getPolicyValueMap(8);
        assertEquals("4", rows.get(303));
        assertEquals("[\"acme\"]", rows.get(310));

        server.queueCommand("RemoveClientAppProfile", "com.telravio.mobile.password.safe", "{}");
        Robolectric.buildService(Loop.class).create().get().run();
        assertTrue(DBAdapter.getInstance().getPolicyValueMap(8).isEmpty());
    }

    @Test
    public void resetPasswordScreenOpensTheSystemPasswordScreen() {
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ResetPasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        screen.findViewById(R.id.message_primary_button).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }
}
