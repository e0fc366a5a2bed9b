/*
 * Builds the lookup tables for the six Knox browser settings: payload dictionary keys to numeric
 * ids 5101–5106, ids to internal names, and both wrapped in one PolicyMapping under the browser
 * payload identifier. Every call creates fresh HashMaps, so a caller changing one does not affect
 * others.
 */
package app.knox2;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

public class KnoxBrowserPolicyTables {
    /**
     * Holds a single entry keyed by the payload type string.
     */
    public static Map<String, PolicyMapping> payloadMap() {
        Map<String, PolicyMapping> policyMap = new HashMap<String, PolicyMapping>();
        policyMap.put(
                "com.telravio.mobile.browser.knox.payload",
                new PolicyMapping("knox_browser", policyNameToId(), policyIdToName()));
        return policyMap;
    }

    /**
     * The ids must match those in policyNameToId and the constants handleProfile writes.
     */
    public static Map<Integer, String> policyIdToName() {
        Map<Integer, String> policyMap = new HashMap<Integer, String>();
        // Browser
        policyMap.put(5101,
                "knox_browser_javascript");
        policyMap.put(5102,
                "knox_browser_autofill");
        policyMap.put(5103,
                "knox_browser_force_warning");
        policyMap.put(5104,
                "knox_browser_popup");
        policyMap.put(5105,
                "knox_browser_cookie");
        policyMap.put(5106,
                "knox_browser_smartcard");
        // Browser end
        return policyMap;
    }

    /**
     * The keys are the exact dictionary keys handleProfile looks up in each payload.
     */
    public static Map<String, Integer> policyNameToId() {
        Map<String, Integer> policyMap = new HashMap<String, Integer>();
        // Browser
        policyMap.put("SetJavaScriptSetting",
                5101);
        policyMap.put("SetAutoFillSetting",
                5102);
        policyMap.put("SetForceFraudWarningSetting",
                5103);
        policyMap.put("SetPopupsSetting",
                5104);
        policyMap.put("SetCookiesSetting",
                5105);
        policyMap.put("SmartCardAuth",
                5106);
        // Browser end
        return policyMap;
    }
}
