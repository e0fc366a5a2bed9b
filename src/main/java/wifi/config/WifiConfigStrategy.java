/*
 * Base type for Wi-Fi profile strategies; subclasses fill the protected profile and return whether
 * WifiPolicy accepted it.
 */
package wifi.config;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import app.knox.aidl.WifiAdminConfig;

public abstract class WifiConfigStrategy {
    protected WifiAdminProfile profile;

    public abstract boolean applyConfig(WifiPolicy wifiPolicy, WifiAdminConfig wifiAdminConfig);
}
