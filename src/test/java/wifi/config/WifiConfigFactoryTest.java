package wifi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.knox.aidl.WifiAdminConfig;

/**
 * The Knox legacy agent's Wi-Fi job: the strategy for the device's Knox level turns the agent's
 * WifiAdminConfig into a WifiAdminProfile on the device's WifiPolicy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiConfigFactoryTest {

    @Test
    public void profileWithStaticIpAndProxyAuthReachesTheDevice() {
        WifiPolicy wifiPolicy = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getWifiPolicy();
        WifiAdminConfig config = new WifiAdminConfig();
        config.ssid = "corp";
        config.security = "PSK";
        config.psk = "secret";
        config.staticIpEnabled = true;
        config.staticIp = "10.0.0.5";
        config.proxyHostname = "proxy.corp";
        config.proxyPort = 8080;
        config.proxyUsername = "user";
        config.proxyPassword = "pass";

        assertTrue(WifiConfigFactory.create().applyConfig(wifiPolicy, config));

        WifiAdminProfile profile = wifiPolicy.getWifiProfile("corp");
        assertEquals("secret", profile.psk);
        assertTrue(profile.staticIpEnabled);
        assertEquals("10.0.0.5", profile.staticIp);
        assertEquals("proxy.corp", profile.proxyHostname);
        assertEquals(1, profile.proxyAuthConfigList.size());
        assertEquals("user", profile.proxyAuthConfigList.get(0).getUsername());
    }
}
