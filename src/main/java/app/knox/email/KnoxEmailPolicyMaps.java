/*
 * Builds the mapping for the Knox email permission payload: its key leads to a PolicyMapping on
 * the knox_email_permission table, with payload keys mapped to type codes 1 to 3 and those codes
 * mapped to setting names. Each call returns new maps, so a caller's changes do not reach other
 * callers.
 */
package app.knox.email;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

public class KnoxEmailPolicyMaps {
    public static Map<String, PolicyMapping> getPayloadMap() {
        Map<String, PolicyMapping> map = new HashMap<>();
        // Add all payload config
        map.put(
            "com.telravio.mobile.email.knox.payload",
            new PolicyMapping(
                    "knox_email_permission",
                    getPermissionCodes(),
                    getPermissionNames()));
        return map;
    }

    public static Map<Integer, String> getPermissionNames() {
        Map<Integer, String> settings = new HashMap<>();
        settings.put(1, "knox_email_permission_allow_forwarding");
        settings.put(2, "knox_email_permission_allow_html");
        settings.put(3, "knox_email_permission_addition");
        return settings;
    }

    public static Map<String, Integer> getPermissionCodes() {
        Map<String, Integer> settings = new HashMap<>();
        // These codes are the permisson_type values that KnoxEmailPermissionManager writes and
        // checks.
        settings.put("EmailForwarding", 1);
        settings.put("EmailUseHtmlFormat", 2);
        settings.put("AccountAddition", 3);
        return settings;
    }
}
