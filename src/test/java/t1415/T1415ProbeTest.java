package t1415;

import app.policy6.ProfileControllerTest;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Enrolled;

@RunWith(RobolectricTestRunner.class)
public class T1415ProbeTest {
    @Test
    public void probe() throws Exception {
        ProfileControllerTest.newProcess();
        ManagementServer server = Enrolled.enroll();
        String[][] p = {
            {"com.telravio.mobile.enterpriseapnsetting.safe", "com.telravio.mobile.enterpriseapnsetting.safe.payload", "\"APNSettings\":[{\"name\":\"corp\",\"apn\":\"corp.apn\",\"MCC\":\"310\",\"MNC\":\"260\",\"DefaultAPN\":true}]"},
            {"com.telravio.mobile.bluetooth.safe", "com.telravio.mobile.bluetooth.safe.payload", "\"AllowOutgoingCalls\":false"},
            {"com.telravio.profile.vpn", "com.telravio.profile.vpn.payload", "\"AllowOnlySecureConnections\":true"},
            {"com.telravio.profile.vpn.Office", "com.telravio.profile.vpn.payload", "\"type\":\"com.telravio.vpn.managed.safe\",\"UserDefinedName\":\"Office\",\"VPNType\":\"PPTP\",\"PPP\":{\"CommRemoteAddress\":\"vpn.corp\",\"AuthName\":\"bob\",\"CCPEnabled\":true}"},
            {"com.telravio.mobile.wifi.safe", "com.telravio.mobile.wifi.safe.payload", "\"AllowUserProfiles\":false"},
            {"com.telravio.mobile.wifi.Office", "com.telravio.mobile.wifi", "\"type\":\"com.telravio.wifi.managed\",\"SSID_STR\":\"Office\",\"EncryptionType\":\"WPA\",\"Password\":\"pw123456\""},
            {"com.telravio.mobile.firewall.safe", "com.telravio.mobile.firewall.safe.payload", "\"IptablesDenyRules\":[\"10.1.1.1:80\"]"},
            {"com.telravio.mobile.firewall.safe.mdm56", "com.telravio.mobile.firewall.safe.mdm56.payload", "\"DomainFilterRules\":[\"*bad.com\"]"},
            {"com.telravio.mobile.firewall.knox", "com.telravio.mobile.firewall.knox.payload", "\"IptablesDenyRules\":[\"10.1.1.1:80\"]"},
            {"com.telravio.profile.vpn.knox.general", "com.telravio.profile.vpn.knox.general.payload", "\"VPNModeOfOperation\":1"},
            {"com.telravio.mobile.email.imap.safe.Mail", "com.telravio.mobile.email.imap.safe", "\"EmailAddress\":\"a@corp.com\",\"IncomingProtocol\":\"imap\",\"IncomingAddress\":\"imap.corp.com\",\"IncomingPort\":993,\"IncomingLogin\":\"a\",\"OutgoingAddress\":\"smtp.corp.com\",\"OutgoingPort\":465,\"OutgoingLogin\":\"a\",\"name\":\"Mail\""},
            {"com.telravio.mobile.exchange.eas.safe.Ex", "com.telravio.mobile.exchange.eas.payload", "\"type\":\"com.telravio.eas.account.safe\",\"EmailAddress\":\"a@corp.com\",\"UserName\":\"a\",\"Host\":\"mail.corp.com\",\"AuthDomain\":\"CORP\",\"SSL\":true,\"name\":\"Ex\""},
            {"com.telravio.mobile.exchange.eas.knox.Ex", "com.telravio.mobile.exchange.eas.payload", "\"type\":\"com.telravio.eas.account.knox\",\"EmailAddress\":\"a@corp.com\",\"UserName\":\"a\",\"Host\":\"mail.corp.com\",\"AuthDomain\":\"CORP\",\"SSL\":true,\"name\":\"Ex\""},
        };
        for (String[] x : p) {
            try {
                System.out.println("PROBE install " + x[0] + " -> " + ProfileControllerTest.install(x[0], x[1], x[2]));
            } catch (Throwable t) { System.out.println("PROBE install " + x[0] + " threw"); t.printStackTrace(System.out); }
        }
        try { PolicyManagerHolder.getManager().loadPolicies(); } catch (Throwable t) { System.out.println("PROBE load threw"); t.printStackTrace(System.out); }
        for (String[] x : p) {
            try {
                System.out.println("PROBE report " + x[0] + " -> " + PolicyManagerHolder.getManager().getProfilesJson().optJSONObject(x[0]));
            } catch (Throwable t) { System.out.println("PROBE report " + x[0] + " threw " + t); }
        }
        for (String t : new String[] {"vpn", "knox_email", "exchangeaccount", "knox_firewall", "profile"}) {
            android.database.Cursor c = app.database.DBAdapter.getInstance().queryTable(t, null, null, null, null);
            System.out.println("PROBE table " + t + " " + android.database.DatabaseUtils.dumpCursorToString(c).replace("\n", " "));
            c.close();
        }
        server.stop();
    }
}
