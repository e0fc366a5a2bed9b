package app.wifi;

import static app.policy6.ProfileControllerTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.database.DBAdapter;
import com.telravio.directcontrol.DAReceiver;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.Enrolled;

/** Wi-Fi profiles (com.telravio.mobile.wifi.) on a work-profile device, where they go to the system's WifiManager. */
@RunWith(RobolectricTestRunner.class)
public class WifiProfilesTest {
    private ManagementServer server;
    private WifiManager wifi;

    @Before
    public void enrollAsProfileOwner() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        ComponentName admin = DAReceiver.getComponentName(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static boolean installWifi(String ssid, String type) {
        return install("com.telravio.mobile.wifi." + ssid, "com.telravio.mobile.wifi", "\"type\":\"" + type + "\","
                + "\"SSID_STR\":\"" + ssid + "\",\"EncryptionType\":\"WPA\",\"Password\":\"secret-psk\"");
    }

    private int configured(String ssid) {
        int n = 0;
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        for (WifiConfiguration network : networks) {
            if (("\"" + ssid + "\"").equals(network.SSID)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void wpaProfileIsConfiguredStoredAndRemoved() throws Exception {
        assertTrue(installWifi("Corp", "com.telravio.wifi.managed"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, configured("Corp"));
        assertEquals(1, DBAdapter.getInstance().getWifiNetworks("name=? AND target=?", new String[] {"Corp", "0"}).size());

        // the profile's removal takes the network off the device
        assertTrue(PolicyManagerHolder.getManager().installPolicy("com.telravio.mobile.wifi.Corp"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(0, configured("Corp"));
        assertEquals(0, DBAdapter.getInstance().getAllWifiNetworks().size());
    }
}
