package afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.UserManager;
import android.util.Base64;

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

import static app.policy6.ProfileControllerTest.install;
import static app.policy6.ProfileControllerTest.results;

import start.Enrolled;

/** The work-profile handlers, on a device where the agent is the profile owner. */
@RunWith(RobolectricTestRunner.class)
public class AfwHandlersTest {
    private ManagementServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void enrollAsProfileOwner() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
        dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        admin = DAReceiver.getComponentName(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        server = Enrolled.enroll();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        java.lang.reflect.Field f = app.policy6.ProfileController.class.getDeclaredField("profileRepository");
        f.setAccessible(true);
        System.out.println("PROBE2 " + app.policy6.MdmSettings.getInstance(RuntimeEnvironment.getApplication()).isEntitled() + " " + app.security.AfwUtils.isAfwMode(RuntimeEnvironment.getApplication()) + " " + app.license.LicenseStore.isAfwEntitled());
        System.out.println("PROBE " + ((policy2.PolicyControllerRegistry) f.get(PolicyManagerHolder.getManager())).getControllers().keySet());
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void deviceRestrictionsBecomeUserRestrictions() throws Exception {
        assertTrue(install("com.telravio.mobile.restrictions.androidforwork", "com.telravio.mobile.restrictions.androidforwork.payload",
                "\"PermitScreenCapture\":false,\"PermitUSBDebugging\":false"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(dpm.getScreenCaptureDisabled(admin));
        assertTrue(dpm.getUserRestrictions(admin).getBoolean(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    @Test
    public void roamingOffDisallowsDataRoaming() throws Exception {
        assertTrue(install("com.telravio.mobile.roaming.androidforwork", "com.telravio.mobile.roaming.androidforwork.payload",
                "\"RoamingDataEnabled\":false"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(dpm.getUserRestrictions(admin).getBoolean(UserManager.DISALLOW_DATA_ROAMING));
    }

    @Test
    public void alwaysOnVpnIsSet() throws Exception {
        assertTrue(install("com.telravio.mobile.vpn.androidforwork", "com.telravio.mobile.vpn.androidforwork.payload",
                "\"AlwaysOnVPN\":[{\"VPNClientPackage\":\"com.example.vpn\",\"LockdownEnabled\":true}]"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals("com.example.vpn", dpm.getAlwaysOnVpnPackage(admin));
    }

    @Test
    public void appRestrictionsReachTheApp() throws Exception {
        assertTrue(install("com.telravio.mobile.application.restrictions.androidforwork.com.example.mail",
                "com.telravio.mobile.application.restrictions.androidforwork.payload",
                "\"appPackageId\":\"com.example.mail\",\"appName\":\"Mail\",\"generatedDate\":\"1\","
                        + "\"content\":{\"Server\":{\"Type\":\"string\",\"Value\":\"mx.example.com\"}}"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals("mx.example.com", dpm.getApplicationRestrictions(admin, "com.example.mail").getString("Server"));
    }

    @Test
    public void caCertificateIsInstalledAndReported() throws Exception {
        byte[] cert = server.signerCertificate().getEncoded();
        String id = "com.telravio.mobile.certificate.androidforwork.ca1";
        assertTrue(install(id, "com.telravio.mobile.certificate.androidforwork.payload",
                "\"certificateFileName\":\"ca1.cer\",\"IsCaCert\":true,\"content\":\"" + Base64.encodeToString(cert, Base64.NO_WRAP) + "\""));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(dpm.hasCaCertInstalled(admin, cert));
        assertTrue(results(id, "com.telravio.mobile.certificate.androidforwork.payload").getJSONObject("Success").has("certificateFileName"));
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
