/*
 * Builds a new payload map on each call that links one payload identifier to a PolicyMapping,
 * which combines the key-to-number and number-to-name maps below.
 */
package knox.timakeystore;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

public class TimaKeyStorePayloads {
    public static Map<String, PolicyMapping> getPayloads() {
        Map<String, PolicyMapping> payloads = new HashMap<>();

        PolicyMapping timakeyStoreKnox = new PolicyMapping("knox_timakeystore", getPolicyKeys(), getPolicyNames());
        payloads.put("com.telravio.mobile.timakeystore.knox.payload", timakeyStoreKnox);
        return payloads;
    }

    public static Map<Integer, String> getPolicyNames() {
        Map<Integer, String> names = new HashMap<>();
        // 5801 must match the number in getPolicyKeys, because the two maps are joined through it.
        names.put(5801, "knox_timakeystore");
        return names;
    }

    public static Map<String, Integer> getPolicyKeys() {
        Map<String, Integer> keys = new HashMap<>();
        keys.put("EnableTimaKeyStore", 5801);
        return keys;
    }
}
