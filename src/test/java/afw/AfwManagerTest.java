package afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.PersistableBundle;
import android.provider.Settings;

import app.database.DBAdapter;
import app.prefs.PrefUtils;
import com.telravio.directcontrol.DAReceiver;
import mgmt.ManagementServer;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** The work-profile setup that the setup screen's items start: profile creation with a one-time password, and the
 *  Google Play account setup. */
@RunWith(RobolectricTestRunner.class)
public class AfwManagerTest {
    private ManagementServer server;
    private Application context;

    @Before
    public void enrollOnAManagedUsersDevice() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
        context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature("android.software.managed_users", true);
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Lets the setup's background call and its answer on the main thread run. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        T value = null;
        for (int i = 0; i < 200 && value == null; i++) {
            ShadowLooper.idleMainLooper();
            value = result.get();
            Thread.sleep(25);
        }
        return value;
    }

    @Test
    public void workProfileProvisioningCarriesTheServersOneTimePassword() throws Exception {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // the platform's provisioning app
        ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "com.android.managedprovisioning.Provision");
        Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(provisioning);
        IntentFilter filter = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(provisioning, filter);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        AfwManager.getInstance().startOtpFetch(screen);
        ShadowActivity.IntentForResult started = await(() -> Shadows.shadowOf(screen).getNextStartedActivityForResult());

        assertNotNull(started);
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, started.intent.getAction());
        assertEquals(new ComponentName(context, DAReceiver.class),
                started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle extras = started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String otp = server.oneTimePasswords().get(0);
        assertEquals(otp, extras.getString("user_otp_code"));
        assertEquals(otp, PrefUtils.getString("prefs_otp", ""));
        assertTrue(server.received("/security/GetOneTimePassword").get(0).contains("use=AfwEnroll"));
    }

    @Test
    public void googlePlaySetupStoresTheTenantsAccountsAndAsksToSignIn() throws Exception {
        PrefUtils.setString("pref_cloud_version", "17.7");
        server.afwSetupInfo(new JSONObject().put("AfwAccountMode", "GoogleAccount")
                .put("AfwLoginUsers", new JSONArray().put("alice@gmail.com").toString()));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        AfwManager.getInstance().startGooglePlaySetup(screen);
        android.os.Bundle signIn = await(() -> Shadows.shadowOf(AccountManager.get(screen)).getNextAddAccountOptions());

        assertNotNull(signIn);
        assertEquals("alice@gmail.com", signIn.getString(AccountManager.KEY_ACCOUNT_NAME));
        Cursor rows = DBAdapter.getInstance().queryTable("afw_profile_new", null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertEquals("GoogleAccount", rows.getString(rows.getColumnIndex("afw_account_mode")));
        assertTrue(rows.getString(rows.getColumnIndex("accounts")).contains("alice@gmail.com"));
        rows.close();
    }
}
