package app.vpn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.telravio.directcontrol.db.KnoxProvider;

import app.database.DBAdapter;
import app.knox.LegacyKnoxContainerController;
import app.policy6.ProfileControllerTest;
import app.prefs.PrefUtils;
import app.vpn4.GenericVpnProfile;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import policy2.PolicyManagerHolder;
import start.Enrolled;

/** Knox generic VPN profiles (com.telravio.profile.vpn2.knox.) and the per-app / per-device VPN mappings of the
 *  Knox payload, kept in their tables for the container. */
@RunWith(RobolectricTestRunner.class)
public class KnoxVpnProfilesTest {
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static int count(String table, String where) {
        Cursor rows = DBAdapter.getInstance().queryTable(table, null, where, null, null);
        int n = rows.getCount();
        rows.close();
        return n;
    }

    private static boolean installVpn(String name, String vpnType) {
        return ProfileControllerTest.install("com.telravio.profile.vpn2.knox." + name, "com.telravio.profile.vpn2.knox.payload",
                "\"type\":\"com.telravio.vpn2.managed.knox\",\"UserDefinedName\":\"" + name + "\",\"VPNType\":\"" + vpnType + "\","
                        + "\"VPN\":{\"Host\":\"vpn.corp.com\",\"VendorType\":\"CiscoAnyConnect\",\"Username\":\"bob\"}");
    }

    @Test
    public void genericVpnProfileIsStoredAndItsRemovalMarksItDeleted() throws Exception {
        assertTrue(installVpn("Corp", "ssl"));
        assertEquals(1, count("genericvpn", "profile_name='Corp' AND status<>2"));
        assertTrue(PrefUtils.getBoolean("KNOX_GENERICVPN_POLICY_CHANGED", false));

        assertTrue(PolicyManagerHolder.getManager().installPolicy("com.telravio.profile.vpn2.knox.Corp"));
        assertEquals(1, count("genericvpn", "profile_name='Corp' AND status=2"));

        // pushed again unchanged after its removal, the profile is live again
        assertTrue(installVpn("Corp", "ssl"));
        assertEquals(1, count("genericvpn", "profile_name='Corp' AND status<>2"));
    }

    /** The Knox side binds the profile's vendor and creates the profile in the vendor's VPN policy, marking it applied. */
    @Test
    public void genericVpnProfileReachesTheVendorVpnPolicy() throws Exception {
        android.content.pm.PackageInfo vendor = new android.content.pm.PackageInfo();
        vendor.packageName = "com.cisco.anyconnect.vpn.android.avf";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vendor);
        assertTrue(installVpn("Corp", "ssl"));
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.perappvpn2", "com.telravio.mobile.perappvpn2.payload",
                "\"perAppVpn\":[{\"package\":\"com.corp.mail\",\"vpn\":\"Corp\"}]"));

        // the Knox agent applies pending policies off the main thread; the bind result arrives on it
        Thread agent = new Thread(() -> new LegacyKnoxContainerController().applyPendingPolicies());
        agent.start();
        while (agent.isAlive()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        GenericVpnPolicy policy = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication())
                .getGenericVpnPolicy("com.cisco.anyconnect.vpn.android.avf", 0);
        assertTrue(policy.getVpnProfile("Corp").contains("vpn.corp.com"));
        assertEquals(1, count("genericvpn", "profile_name='Corp' AND status=1"));
        // the per-app mapping routes the app through the profile
        java.util.List<String> routed = new java.util.ArrayList<>(java.util.Arrays.asList(policy.getAllPackagesInVpnProfile("Corp")));
        routed.addAll(java.util.Arrays.asList(policy.getAllContainerPackagesInVpnProfile(
                new LegacyKnoxContainerController().getContainerId(), "Corp")));
        assertTrue(routed.toString(), routed.contains("com.corp.mail"));
    }

    /** A profile's ipsec password and pre-shared key are stored encrypted in profile_json and read back as given. */
    @Test
    public void genericVpnSecretsAreStoredEncryptedAndReadBack() throws Exception {
        GenericVpnProfile profile = new GenericVpnProfile();
        profile.profileName = profile.profileAttributes.profileName = "Corp";
        profile.profileAttributes.vpnType = "ipsec";
        profile.ipsecParams = new GenericVpnProfile.IpsecParams();
        profile.ipsecParams.password = "s3cret-pw";
        profile.ipsecParams.psk = "s3cret-psk";
        DBAdapter.getInstance().insertRow("genericvpn", profile.toContentValues());
        assertEquals(0, count("genericvpn", "profile_json LIKE '%s3cret%'"));

        GenericVpnProfile stored = DBAdapter.getInstance().getGenericVpn("Corp");
        assertEquals("s3cret-pw", stored.ipsecParams.password);
        assertEquals("s3cret-psk", stored.ipsecParams.psk);
        assertTrue(stored.equals(profile));
    }

    /** Only ssl and ipsec are Knox generic VPN types; another is not stored, and neither is a profile without its VPN settings. */
    @Test
    public void unsupportedTypeOrMissingSettingsStoreNothing() throws Exception {
        installVpn("Lab", "pptp");
        assertEquals(0, count("genericvpn", "profile_name='Lab'"));
        assertFalse(ProfileControllerTest.install("com.telravio.profile.vpn2.knox.Bare", "com.telravio.profile.vpn2.knox.payload",
                "\"type\":\"com.telravio.vpn2.managed.knox\",\"UserDefinedName\":\"Bare\",\"VPNType\":\"ssl\""));
        assertEquals(0, count("genericvpn", "profile_name='Bare'"));
    }

    /** The Knox payload's per-app and per-device VPN keys reach their tables; a mapping no longer sent is marked deleted. */
    @Test
    public void perAppAndPerDeviceVpnMappingsAreStored() throws Exception {
        String mail = "{\"package\":\"com.corp.mail\",\"vpn\":\"Corp\"}";
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.knox", "com.telravio.mobile.knox.payload",
                "\"perAppVpn\":[" + mail + "],\"AllAppVpn\":\"Corp\",\"perDeviceAppVpn\":[{\"package\":\"com.corp.web\",\"vpn\":\"Corp\"}]"));
        assertEquals(1, count("per_app_vpn", "package_name='com.corp.mail' AND vpn_name='Corp' AND policy_status=0"));
        assertEquals(1, count("per_app_vpn", "package_name='*' AND vpn_name='Corp' AND policy_status=0"));
        assertEquals(1, count("per_device_app_vpn", "package_name='com.corp.web' AND vpn_name='Corp' AND policy_status=0"));

        assertTrue(ProfileControllerTest.install("com.telravio.mobile.knox", "com.telravio.mobile.knox.payload",
                "\"perAppVpn\":[],\"AllAppVpn\":\"Corp\",\"perDeviceAppVpn\":[]"));
        assertEquals(1, count("per_app_vpn", "package_name='com.corp.mail' AND policy_status=1"));
        assertEquals(1, count("per_device_app_vpn", "package_name='com.corp.web' AND policy_status=1"));
    }
}
