/*
 * Builds fresh maps on each call. They link the advanced restrictions payload identifier to a
 * PolicyMapping under the knox_garlaro group, map plist key names to the ids 5901 and 5902 that
 * AdvancedRestrictionController stores, and map those ids back to the names its status lookup
 * reads.
 */
package garlaro;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

/**
 * Policy mappings for the Knox advanced restrictions payload.
 */
public class GarlaRoConfig {
    public static Map<String, PolicyMapping> getGarlaRoPolicies() {
        Map<String, PolicyMapping> policies = new HashMap<>();

        PolicyMapping mapping = new PolicyMapping("knox_garlaro",
                getKeyIds(),
                getKeyNamesById());
        policies.put("com.telravio.mobile.garlaro.knox.payload", mapping);

        return policies;

    }

    public static Map<Integer, String> getKeyNamesById() {
        Map<Integer, String> keyNamesById = new HashMap<>();
        keyNamesById.put(5902, "knox_garlaro_cc_mode");
        keyNamesById.put(5901, "knox_garlaro_ode_trusted_boot_verification");
        return keyNamesById;
    }

    /**
     * Keys must match the plist entry names saveProfile reads.
     */
    public static Map<String, Integer> getKeyIds() {
        Map<String, Integer> keyIds = new HashMap<>();
        keyIds.put("CCMode", 5902);
        keyIds.put("ODETrustedBootVerification", 5901);
        return keyIds;
    }

}
