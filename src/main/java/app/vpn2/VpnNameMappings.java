/*
 * Lazily built tables of the payload keys each Knox VPN handler accepts. Both keys in a table map
 * to the same value, and callers in this package only check whether a key is present.
 */
package app.vpn2;

import java.util.HashMap;
import java.util.Map;

public class VpnNameMappings {
    private static Map<String, String> perAppVpnNames;
    private static Map<String, String> perDeviceVpnNames;

    static Map<String, String> getPerAppVpnNames() {
        if (perAppVpnNames == null) {
            perAppVpnNames = new HashMap<String, String>();
            perAppVpnNames.put("perAppVpn", "knox_vpn_name");
            perAppVpnNames.put("AllAppVpn", "knox_vpn_name");
        }
        return perAppVpnNames;
    }

    static Map<String, String> getPerDeviceVpnNames() {
        if (perDeviceVpnNames == null) {
            perDeviceVpnNames = new HashMap<String, String>();
            perDeviceVpnNames.put("perDeviceAppVpn", "knox_device_vpn_name");
            perDeviceVpnNames.put("AllDeviceAppVpn", "knox_device_vpn_name");
        }
        return perDeviceVpnNames;
    }
}
