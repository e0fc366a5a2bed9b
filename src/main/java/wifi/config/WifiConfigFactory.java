/*
 * Returns the strategy that matches the reported Knox API level: 20 or higher, 17 or higher, or
 * otherwise the basic one.
 */
package wifi.config;

import app.knox5.KnoxApiLevel;

public class WifiConfigFactory {
    public static WifiConfigStrategy create() {
        if (KnoxApiLevel.isApiLevelAtLeast20()) {
            return new AuthProxyWifiProfile();
        }
        if (KnoxApiLevel.isApiLevelAtLeast17()) {
            return new ProxyWifiProfile();
        }
        return new BasicWifiConfig();
    }
}
