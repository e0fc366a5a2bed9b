/*
 * Describes how the Knox firewall payload maps onto stored policy rows. The payload key maps to a
 * PolicyMapping named "knox_firewall" that carries two matching tables. One maps payload key names
 * to the integer rule types of KnoxFirewallStore, and the other maps those types back to row
 * names. Only the four iptables types appear in these tables, and each call builds new maps.
 */
package app.firewall;

import app.policy7.PolicyMapping;

import java.util.HashMap;
import java.util.Map;

public class KnoxFirewallConfig {
    public static Map<String, PolicyMapping> getPayloadMap() {
        Map<String, PolicyMapping> payloadMap = new HashMap<>();
        payloadMap.put(
                "com.telravio.mobile.firewall.knox.payload",
                new PolicyMapping("knox_firewall", getRuleTypes(), getRuleNames())
        );
        return payloadMap;
    }

    /**
     * Keyed by the same four constants as getRuleTypes, so the maps chain: "IptablesDenyRules"
     * gives 2, and 2 gives "knox_firewall_deny_rules".
     */
    public static Map<Integer, String> getRuleNames() {
        Map<Integer, String> ruleMap = new HashMap<>();
        ruleMap.put(KnoxFirewallStore.IPTABLES_ALLOW_RULES, "knox_firewall_allow_rules");
        ruleMap.put(KnoxFirewallStore.IPTABLES_DENY_RULES, "knox_firewall_deny_rules");
        ruleMap.put(KnoxFirewallStore.IPTABLES_REDIRECT_EXCEPTIONS_RULES, "knox_firewall_redirect_ex_rules");
        ruleMap.put(KnoxFirewallStore.IPTABLES_REROUTE_RULES, "knox_firewall_reroute_rules");
        return ruleMap;
    }

    public static Map<String, Integer> getRuleTypes() {
        Map<String, Integer> typeMap = new HashMap<>();
        typeMap.put("IptablesAllowRules", KnoxFirewallStore.IPTABLES_ALLOW_RULES);
        typeMap.put("IptablesDenyRules", KnoxFirewallStore.IPTABLES_DENY_RULES);
        typeMap.put("IptablesRedirectExceptionsRules", KnoxFirewallStore.IPTABLES_REDIRECT_EXCEPTIONS_RULES);
        typeMap.put("IptablesRerouteRules", KnoxFirewallStore.IPTABLES_REROUTE_RULES);
        return typeMap;
    }
}
