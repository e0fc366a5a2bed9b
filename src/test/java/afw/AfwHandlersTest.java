package afw;

import static app.policy6.ProfileControllerTest.install;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.UserManager;

import app.database.DBAdapter;
import com.telravio.directcontrol.DAReceiver;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** The work-profile handlers, on a device where the agent is the profile owner. */
@RunWith(RobolectricTestRunner.class)
public class AfwHandlersTest {
    private ManagementServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private UserManager users;

    @Before
    public void enrollAsProfileOwner() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
        dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        admin = DAReceiver.getComponentName(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        users = RuntimeEnvironment.getApplication().getSystemService(UserManager.class);
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        // pending local broadcasts reach their receivers within this test
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    @Test
    public void deviceRestrictionsBecomeUserRestrictions() throws Exception {
        assertTrue(install("com.telravio.mobile.restrictions.androidforwork", "com.telravio.mobile.restrictions.androidforwork.payload",
                "\"PermitUSBDebugging\":false"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    /** Data roaming is a device-owner restriction. */
    @Test
    public void roamingOffDisallowsDataRoaming() throws Exception {
        Shadows.shadowOf(dpm).setDeviceOwner(admin);
        assertTrue(install("com.telravio.mobile.roaming.androidforwork", "com.telravio.mobile.roaming.androidforwork.payload",
                "\"RoamingDataEnabled\":false"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DATA_ROAMING));
    }

    @Test
    public void workProfilePolicyStoresItsAccounts() throws Exception {
        assertTrue(install("com.telravio.mobile.androidforwork", "com.telravio.mobile.androidforwork.payload",
                "\"EnableManagedProfiles\":true,\"LoginUsers\":[{\"UserName\":\"alice@example.com\"}]"));
        Cursor rows = DBAdapter.getInstance().queryTable("afw_profile_new", null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertTrue(rows.getString(rows.getColumnIndex("accounts")).contains("alice@example.com"));
        rows.close();
    }
}
