package app.authentication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.profile.ui.IdentityProfileDetail;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.adapter.PolicyItem;
import app.passcode.PasscodePolicyControllerTest;
import mgmt.ManagementServer;
import start.Enrolled;

/** The setup section lists each kind of policy the device holds; a row opens the policy detail screen of its kind. */
@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {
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
    public void roamingPolicyRowOpensItsDetail() throws Exception {
        assertEquals("Acknowledged", PasscodePolicyControllerTest.install(server, "com.telravio.mobile.roaming.safe",
                "\"RoamingDataEnabled\":false"));
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(7);
        ShadowLooper.idleMainLooper();
        ListView setup = main.findViewById(android.R.id.list);
        String title = main.getString(R.string.policy_roaming_safe_title);
        int[] row = {-1};
        AuthenticationFragmentTest.await(() -> {
            for (int i = 0; i < setup.getAdapter().getCount(); i++) {
                Object item = setup.getAdapter().getItem(i);
                if (item instanceof PolicyItem && title.equals(((PolicyItem) item).title)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        setup.performItemClick(null, row[0], row[0]);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(IdentityProfileDetail.class.getName(), opened.getComponent().getClassName());

        IdentityProfileDetail detail = Robolectric.buildActivity(IdentityProfileDetail.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment policies = (PreferenceFragment) detail.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(1, policies.getPreferenceScreen().getPreferenceCount());
        assertEquals(detail.getString(R.string.policy_enable_disable_roaming_data),
                policies.getPreferenceScreen().getPreference(0).getTitle());
    }
}
