package asynctask;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.database.DBAdapter;
import app.prefs.PrefUtils;
import app.util.SimplePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The policy detail screen lists the stored policies of its profile type with their titles and values. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailFragmentTest {

    @Test
    public void roamingPoliciesAreListed() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        DBAdapter.getInstance().insertPolicy("profile", new SimplePolicy(601, 9, "true", true, true));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle args = new Bundle();
        args.putString("profile_type", "roaming_policy_key");
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(fragment, "detail").commit();
        activity.getFragmentManager().executePendingTransactions();

        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals(1, screen.getPreferenceCount());
        Preference row = screen.getPreference(0);
        assertEquals(activity.getString(com.telravio.mdm.samsung.R.string.policy_enable_disable_roaming_data), row.getTitle());
        assertEquals(activity.getString(com.telravio.mdm.samsung.R.string.enabled), row.getSummary());
    }

    @Test
    public void bluetoothUuidInLowerCaseIsNamed() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        DBAdapter.getInstance().insertPolicy("profile", new SimplePolicy(1007, 15, "0000110b-0000-1000-8000-00805f9b34fb", true, true));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle args = new Bundle();
        args.putString("profile_type", "bluetooth_policy_key");
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(fragment, "detail").commit();
        activity.getFragmentManager().executePendingTransactions();

        Preference row = fragment.getPreferenceScreen().getPreference(0);
        assertEquals(activity.getString(com.telravio.mdm.samsung.R.string.bluetooth_feature_a2dp_receiver), row.getSummary());
    }
}
