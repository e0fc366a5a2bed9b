package policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.deviceinfo.SimChangeInfo;
import com.telravio.agent.samsung.SAFEAgentService;
import com.telravio.directcontrol.SimChangedReceiver;

import app.database.DBAdapter;
import app.policy6.ProfileControllerTest;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import app.task2.TaskExecutor;
import app.vpn.VpnConfiguration;
import mgmt.ManagementServer;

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
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/**
 * SAFE policies on a device whose agent is bound: each call reaches the agent, whose caller check refuses this
 * build's signer, so the device keeps its settings and the policy is stored and reported as the code handles a refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeAgentPoliciesTest {
    private static final String APN = "com.telravio.mobile.enterpriseapnsetting.safe";
    private ManagementServer server;
    private Application app;
    private EnterpriseDeviceManager device;

    @Before
    public void enrollAndBindAgent() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        app = RuntimeEnvironment.getApplication();
        device = EnterpriseDeviceManager.getInstance(app);
        java.lang.reflect.Field instance = SamsungAgentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Intent bind = new Intent("com.telravio.agent.samsung.action.BIND_SAFE_SERVICE")
                .setClassName(app.getPackageName(), "com.telravio.agent.samsung.SAFEAgentService");
        IBinder binder = Robolectric.buildService(SAFEAgentService.class, bind).create().get().onBind(bind);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SAFEAgentService.class), binder);
        // behind the licence check: the device reported the Knox licence activated
        PrefUtils.setString("edm.intent.extra.knox_license.status", "success");
        PrefUtils.setInt("edm.intent.extra.knox_license.errorcode", 0);
        Thread binding = new Thread(() -> SamsungAgentManager.getInstance().getAgentService());
        binding.start();
        while (binding.isAlive()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertNotNull(SamsungAgentManager.getInstance().getAgentService());
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static boolean install(String id, String payload) {
        return ProfileControllerTest.install(id, id + ".payload", payload);
    }

    private static JSONObject results(String id) throws Exception {
        return ProfileControllerTest.results(id, id + ".payload");
    }

    private static JSONArray storedApns() throws Exception {
        String value = DBAdapter.getInstance().getPolicyValueMap(31).get(9001);
        return value == null ? null : new JSONArray(value);
    }

    private static void drainTasks() throws Exception {
        java.lang.reflect.Field pool = TaskExecutor.class.getDeclaredField("executor");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) pool.get(TaskExecutor.getInstance());
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
            Thread.sleep(10);
        }
    }

    /** Create, update and the default APN are refused by the agent; a SIM change retries the default; removal drops the rows. */
    @Test
    public void apnCreateUpdateDefaultAndRemoval() throws Exception {
        String corp = "{\"name\":\"corp\",\"apn\":\"corp.apn\",\"MCC\":\"310\",\"MNC\":\"260\",\"DefaultAPN\":true}";
        assertTrue(install(APN, "\"APNSettings\":[" + corp + "]"));
        PolicyManagerHolder.getManager().loadPolicies();
        JSONObject stored = storedApns().getJSONObject(0);
        assertFalse(stored.has("id"));
        assertFalse(stored.has("isApnApplied"));
        assertTrue(results(APN).getJSONObject("Failure").has("APNSettings"));
        assertTrue(device.getApnSettingsPolicy().getApnList().isEmpty());

        // a new SIM retries the unapplied default APN and records the outcome
        SimChangeInfo inserted = new SimChangeInfo();
        inserted.changeOperation = 3;
        new SimChangedReceiver().onReceive(app, new Intent("com.samsung.android.knox.intent.action.SIM_CARD_CHANGED")
                .putExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO", inserted));
        drainTasks();
        assertTrue(storedApns().getJSONObject(0).has("isApnApplied"));
        assertFalse(apn.proxy.ApnController.isApnApplied(storedApns().getJSONObject(0)));
        assertEquals(null, device.getApnSettingsPolicy().getPreferredApnSettings());

        // the changed entry is stored under its name in place of the old one, still not on the device
        assertTrue(install(APN, "\"APNSettings\":[" + corp.replace("corp.apn", "corp2.apn") + "]"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, storedApns().length());
        assertEquals("corp2.apn", storedApns().getJSONObject(0).getString("apn"));
        assertFalse(storedApns().getJSONObject(0).optBoolean("isApnApplied", true));

        assertTrue(PolicyManagerHolder.getManager().installPolicy(APN));
        assertEquals(null, storedApns());
    }

    /** Wi-Fi restrictions, the MDM 5.6 firewall, the VPN secure-connection switch and Bluetooth: refused, device unchanged. */
    @Test
    public void devicePoliciesAreRefusedByTheAgentAndReportedFailed() throws Exception {
        String[][] policies = {
                {"com.telravio.mobile.wifi.safe", "\"BlockedNetworkSSID\":[\"Guest\"]"},
                {"com.telravio.mobile.firewall.safe.mdm56", "\"IPDenyRules\":[\"10.2.2.2:443\"]"},
                {"com.telravio.profile.vpn", "\"AllowOnlySecureConnections\":true"},
                {"com.telravio.mobile.bluetooth.safe", "\"DiscoverableState\":false"}};
        for (String[] policy : policies) {
            assertTrue(policy[0], install(policy[0], policy[1]));
        }
        PolicyManagerHolder.getManager().loadPolicies();

        assertTrue(results("com.telravio.mobile.wifi.safe").getJSONObject("Failure").has("BlockedNetworkSSID"));
        assertTrue(results("com.telravio.mobile.firewall.safe.mdm56").getJSONObject("Failure").has("IPDenyRules"));
        assertTrue(results("com.telravio.profile.vpn").getJSONObject("Failure").has("AllowOnlySecureConnections"));
        assertTrue(results("com.telravio.mobile.bluetooth.safe").getJSONObject("Failure").has("DiscoverableState"));
        assertEquals(1, DBAdapter.getInstance().getPolicyList(11).size());
        assertEquals(1, DBAdapter.getInstance().getPolicyList(35).size());
        assertEquals("true", DBAdapter.getInstance().getPolicyValueMap(16).get(1100));
        assertFalse(device.getVpnPolicy().isOnlySecureConnectionsAllowed());
        assertEquals(0, device.getFirewall().getRules(0xF, null).length);
    }

    /** A Wi-Fi hotspot without a Password goes to the agent with no key and is reported failed, not thrown. */
    @Test
    public void openWifiHotspotWithoutPasswordIsReportedFailed() throws Exception {
        assertTrue(install("com.telravio.mobile.wifi.safe", "\"WiFiAP\":{\"SSID\":\"Hotspot\",\"SecurityType\":\"Open\"}"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(results("com.telravio.mobile.wifi.safe").getJSONObject("Failure").has("WiFiAP"));
    }

    /** The ZSO root certificate is stored; the agent's refusal leaves it out of the device store (status 4, precondition
     *  not met); its removal drops it. */
    @Test
    public void zsoRootCertificateIsStoredNotInstalledAndRemoved() throws Exception {
        String id = "com.telravio.mobile.certificate.androidforwork.devicezso.root";
        String cert = android.util.Base64.encodeToString(server.signerCertificate().getEncoded(), android.util.Base64.NO_WRAP);
        assertTrue(ProfileControllerTest.install(id, id + ".payload", "\"certificateFileName\":\"zso_root\",\"IsCaCert\":true,"
                + "\"Alias\":\"ZSO CA\",\"ZsoHostName\":\"zso.corp\",\"ZsoPort\":443,\"content\":\"" + cert + "\""));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("zso_cert", "safe_status=4"));
        assertTrue(device.getCertificateProvisioning().getCertificatesFromKeystore(0xFF).isEmpty());

        assertTrue(PolicyManagerHolder.getManager().installPolicy(id));
        assertEquals(0, count("zso_cert", null));
    }

    /** A SAFE L2TP/IPSec VPN profile goes to the agent, which refuses it, so it stays unknown for the next pass;
     *  removing a profile that was never added leaves the stored ones as they are. */
    @Test
    public void safeVpnProfileIsRefusedAndUnknownRemovalChangesNothing() throws Exception {
        assertTrue(ProfileControllerTest.install("com.telravio.profile.vpn.Office", "com.telravio.profile.vpn.payload",
                "\"type\":\"com.telravio.vpn.managed.safe\",\"UserDefinedName\":\"Office\",\"VPNType\":\"L2TPIPSecPSK\","
                        + "\"CommRemoteAddress\":\"vpn.corp\",\"L2TPIPSecPSK\":{\"AuthName\":\"bob\",\"AuthPassword\":\"pw\","
                        + "\"IPSecPreSharedKey\":\"psk\"}"));
        PolicyManagerHolder.getManager().loadPolicies();
        String unknown = "vpnstatus=" + VpnConfiguration.VpnState.STATE_UNKNOWN.ordinal();
        assertEquals(1, count("vpn", "displayName='Office' AND server='vpn.corp' AND " + unknown));
        assertEquals(0, device.getVpnPolicy().getVpnList().length);

        assertTrue(PolicyManagerHolder.getManager().installPolicy("com.telravio.profile.vpn.Ghost"));
        assertEquals(1, count("vpn", unknown));
        assertEquals(1, count("vpn", null));
    }

    private static int count(String table, String where) {
        android.database.Cursor rows = DBAdapter.getInstance().queryTable(table, null, where, null, null);
        int n = rows.getCount();
        rows.close();
        return n;
    }
}
