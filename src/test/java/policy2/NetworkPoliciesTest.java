package policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.telravio.directcontrol.db.KnoxProvider;

import app.database.DBAdapter;
import app.knox.LegacyKnoxContainerController;
import app.policy6.ProfileControllerTest;
import app.prefs.PrefUtils;
import mgmt.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Enrolled;

/** VPN, APN, Bluetooth and firewall payloads from their keys through the registry, as ClientCommandService hands them on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPoliciesTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static boolean install(String id, String payloadId, String payload) {
        return ProfileControllerTest.install(id, payloadId, payload);
    }

    private static JSONObject results(String id, String payloadId) throws Exception {
        return PolicyManagerHolder.getManager().getProfilesJson().getJSONObject(id).getJSONObject("Payloads")
                .getJSONObject(payloadId).getJSONObject("Result");
    }

    private static int count(String table, String where) {
        Cursor rows = DBAdapter.getInstance().queryTable(table, null, where, null, null);
        int n = rows.getCount();
        rows.close();
        return n;
    }

    /** Knox firewall rules are kept in knox_firewall and the container controller's pending apply sets them as iptables rules. */
    @Test
    public void knoxFirewallRulesReachTheContainerFirewall() throws Exception {
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        int container = KnoxContainerManager.createContainer("knox-b2b");
        assertTrue(install("com.telravio.mobile.firewall.knox", "com.telravio.mobile.firewall.knox.payload",
                "\"IptablesDenyRules\":[\"10.1.1.1:80\"]"));
        assertEquals(1, count("knox_firewall", "policy_type=2 AND policy_value='10.1.1.1:80'"));

        LegacyKnoxContainerController controller = new LegacyKnoxContainerController();
        controller.applyPendingPolicies();
        FirewallRule[] rules = KnoxContainerManager.get(container).getFirewall().getRules(0xF, null);
        assertEquals(1, rules.length);
        assertEquals(FirewallRule.RuleType.DENY, rules[0].getRuleType());
    }

    /** The general Knox VPN key goes to the premium VPN manager, not to the Knox VPN profile prefix. */
    @Test
    public void knoxGeneralVpnModeIsStoredForTheContainer() throws Exception {
        assertTrue(install("com.telravio.profile.vpn.knox.general", "com.telravio.profile.vpn.knox.general.payload",
                "\"VPNModeOfOperation\":true"));
        assertEquals(1, count("profile", "policykey=825 AND profiletype=19 AND policyvalue=1"));
        assertTrue(PrefUtils.getBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", false));
    }

    /** A SAFE VPN profile is stored (password-less PPTP) and stays pending without the agent; its removal marks it deleted. */
    @Test
    public void safeVpnProfileIsStoredPendingAndMarkedDeletedOnRemoval() throws Exception {
        String id = "com.telravio.profile.vpn.Office";
        assertTrue(install(id, "com.telravio.profile.vpn.payload", "\"type\":\"com.telravio.vpn.managed.safe\","
                + "\"UserDefinedName\":\"Office\",\"VPNType\":\"PPTP\",\"PPP\":{\"CommRemoteAddress\":\"vpn.corp\",\"AuthName\":\"bob\",\"CCPEnabled\":true}"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("vpn", "displayName='Office' AND server='vpn.corp' AND username='bob'"));
        assertTrue(results(id, "com.telravio.profile.vpn.payload").getJSONObject("Pending").has("UserDefinedName"));

        assertTrue(PolicyManagerHolder.getManager().installPolicy(id));
        assertEquals(1, count("vpn", "displayName='Office' AND vpnstatus=" + app.vpn.VpnConfiguration.VpnState.STATE_DELETE.ordinal()));
    }

    /** A SAFE VPN profile's account password is stored encrypted, as its pre-shared key is, and read back as given. */
    @Test
    public void safeVpnPasswordIsStoredEncryptedAndReadBack() throws Exception {
        assertTrue(install("com.telravio.profile.vpn.Office", "com.telravio.profile.vpn.payload", "\"type\":\"com.telravio.vpn.managed.safe\","
                + "\"UserDefinedName\":\"Office\",\"VPNType\":\"L2TPIPSecPSK\",\"CommRemoteAddress\":\"vpn.corp\","
                + "\"L2TPIPSecPSK\":{\"AuthName\":\"bob\",\"AuthPassword\":\"s3cret-pw\"}"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(0, count("vpn", "password LIKE '%s3cret-pw%'"));
        assertEquals("s3cret-pw", DBAdapter.getInstance().getVpns("displayName=?", new String[]{"Office"}).get(0).password);
    }

    /** APN, Bluetooth and SAFE firewall payloads are stored in their categories and reported failed without the agent. */
    @Test
    public void safeNetworkPoliciesWithoutAgentAreStoredAndReportedFailed() throws Exception {
        assertTrue(install("com.telravio.mobile.enterpriseapnsetting.safe", "com.telravio.mobile.enterpriseapnsetting.safe.payload",
                "\"APNSettings\":[{\"name\":\"corp\",\"apn\":\"corp.apn\",\"MCC\":\"310\",\"MNC\":\"260\",\"DefaultAPN\":true}]"));
        assertTrue(install("com.telravio.mobile.bluetooth.safe", "com.telravio.mobile.bluetooth.safe.payload", "\"AllowOutgoingCalls\":false"));
        assertTrue(install("com.telravio.mobile.firewall.safe", "com.telravio.mobile.firewall.safe.payload", "\"IptablesDenyRules\":[\"10.1.1.1:80\"]"));
        PolicyManagerHolder.getManager().loadPolicies();

        assertEquals(1, count("profile", "profiletype=31 AND policykey=9001 AND policyvalue LIKE '%corp.apn%'"));
        assertEquals(1, count("profile", "profiletype=15 AND policykey=1000"));
        assertEquals(1, count("profile", "profiletype=14 AND policykey=901 AND policyvalue='10.1.1.1:80'"));
        assertTrue(results("com.telravio.mobile.enterpriseapnsetting.safe", "com.telravio.mobile.enterpriseapnsetting.safe.payload")
                .getJSONObject("Failure").has("APNSettings"));
        assertTrue(results("com.telravio.mobile.bluetooth.safe", "com.telravio.mobile.bluetooth.safe.payload")
                .getJSONObject("Failure").has("AllowOutgoingCalls"));
        assertTrue(results("com.telravio.mobile.firewall.safe", "com.telravio.mobile.firewall.safe.payload")
                .getJSONObject("Failure").has("IptablesDenyRules"));
    }

    /** A Knox VPN profile is kept in enterprise_vpn for the container, and is live again when pushed after its removal; one without its VPN settings is refused. */
    @Test
    public void knoxVpnProfileIsStoredAndOneWithoutSettingsIsRefused() throws Exception {
        String vpn = "\"type\":\"com.telravio.vpn.managed.knox\",\"UserDefinedName\":\"Corp\",\"VPNType\":\"AnyConnect\"";
        assertTrue(install("com.telravio.profile.vpn.knox.Corp", "com.telravio.profile.vpn.knox.payload",
                vpn + ",\"VPN\":{\"Host\":\"vpn.corp.com\"}"));
        assertEquals(1, count("enterprise_vpn", "name='Corp' AND type='anyconnect' AND host='vpn.corp.com'"));
        assertTrue(PrefUtils.getBoolean("KNOX_VPN_POLICY_CHANGED", false));

        // removed, then pushed again unchanged, the profile is live again
        String corp = vpn + ",\"VPN\":{\"Host\":\"vpn.corp.com\",\"AuthMethod\":2}";
        assertTrue(install("com.telravio.profile.vpn.knox.Corp", "com.telravio.profile.vpn.knox.payload", corp));
        PolicyManagerHolder.getManager().installPolicy("com.telravio.profile.vpn.knox.Corp");
        assertEquals(1, count("enterprise_vpn", "name='Corp' AND status=2"));
        assertTrue(install("com.telravio.profile.vpn.knox.Corp", "com.telravio.profile.vpn.knox.payload", corp));
        assertEquals(1, count("enterprise_vpn", "name='Corp' AND status=0"));

        assertFalse(install("com.telravio.profile.vpn.knox.Lab", "com.telravio.profile.vpn.knox.payload",
                vpn.replace("Corp", "Lab")));
        assertEquals(0, count("enterprise_vpn", "name='Lab'"));
    }
}
