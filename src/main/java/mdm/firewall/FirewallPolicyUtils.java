/*
 * Converts JSON policy text into rule objects for the firewall manager and holds the
 * policy-name-to-key map. For domain filters, it parses an array of per-package entries, then
 * appends an entry that lets this app reach its own server hosts. For IP rules, keys 1401–1404
 * select the rule type, each JSON object becomes a FirewallRuleProfile, and profiles already in
 * the current rule list are dropped. Allow and deny policies also get two extra allow profiles.
 * toBitmask and buildFirewallRules map the same keys to the same types, so both must change
 * together.
 */
package mdm.firewall;

import android.content.Context;
import android.net.Uri;

import app.knox.aidl.DomainFilter;
import app.knox.aidl.FirewallRuleProfile;
import app.log.LogUtil;
import app.prefs.PrefUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirewallPolicyUtils {
    private static final String logTag = "FirewallPolicyMDM56Utils";

    /**
     * Built on the first getPolicyKeys call and then shared by every caller.
     */
    private static Map<String, Integer> policyKeys;

    private static boolean addAllowedDomain(List<String> allowDomainList,String url) {
        boolean result = false;
        if(!StringUtils.isBlank(url)) {
            if (StringUtils.startsWith(url, "https://") || StringUtils.startsWith(url, "http://")) {
                Uri hostUri = Uri.parse(url);
                url = hostUri.getHost();
            }
            if(!allowDomainList.contains(url)){
                LogUtil.debug(logTag, "add domain: "+url);
                result =  allowDomainList.add(url);
            }else{
                LogUtil.debug(logTag, "domain: "+url+" already exist.");
            }
        }else{
            LogUtil.info(logTag, "addAllowedDomain url can't be empty " + url);
        }

        return result;
    }

    /**
     * The input must be a JSON array. Each element must have a PackageName, or getString throws
     * JSONException. The domain lists are optional: a missing key gives an empty string, which
     * splitDomains turns into an empty list.
     */
    public static List<DomainFilter> parseDomainFilterRules(String json) throws JSONException {
        JSONArray data = new JSONArray(json);

        List<DomainFilter>  rules = new ArrayList<DomainFilter>();
        int size = data.length();
        for (int i = 0; i < size; i++) {
            JSONObject rule = data.getJSONObject(i);
            String appid = rule.getString("PackageName");
            String denyDomains = rule.optString("DenyDomainList");
            String allowDomains = rule.optString("AllowDomainList");
            List<String> denyDomainList = splitDomains(denyDomains);
            List<String> allowDomainList = splitDomains(allowDomains);
            DomainFilter filter = new DomainFilter(appid, denyDomainList, allowDomainList);
            rules.add(filter);
        }
        return rules;
    }
    public static List<DomainFilter> buildDomainFilterRules(String json) throws JSONException {
        // The parsed entries come first, and this app's own entry is appended last with an empty
        // deny list.
        List<DomainFilter>  rules = parseDomainFilterRules(json);
        // let this app reach its own server hosts
        Context ctx = IdentityApplication.getInstance();
        String packageName = ctx.getPackageName();
        List<String> denyDomainList = new ArrayList<String>();

        List<String> allowDomainList = new ArrayList<String>();
        addAllowedDomain(allowDomainList,PrefUtils.getString("LOGINURL", ""));
        addAllowedDomain(allowDomainList,PrefUtils.getString("POD_URL", ""));
        addAllowedDomain(allowDomainList, PrefUtils.getString("PREFERRED_URL", ""));
        // The resource domain is prefixed with "*" as a wildcard pattern; it has no scheme, so it
        // is stored unchanged.
        addAllowedDomain(allowDomainList, "*" + ctx.getString(R.string.domain_url));
        DomainFilter filter = new DomainFilter(packageName, denyDomainList, allowDomainList);
        rules.add(filter);
        return rules;
    }


    /**
     * The separator argument is a set of characters, so both '|' and backslash split the text.
     * Adjacent separators produce no empty tokens, e.g. "a.com||b.com" gives [a.com, b.com]. An
     * empty string gives an empty list. When domains are found, the list returned comes from
     * Arrays.asList and is fixed-size.
     */
    private static List<String> splitDomains(String data) {
        List<String> domains = new ArrayList<String>();
        if (data != null) {
            String[] domainArray = StringUtils.split(data, "\\|");
            if (domainArray != null && domainArray.length > 0) {
                domains = Arrays.asList(domainArray);
            }
        }
        return domains;
    }

    /**
     * Gives one bit per IP rule type, e.g. 1403 gives 4. Any other key is logged and gives 0,
     * which callers treat as unknown.
     */
    public static int toBitmask(int type) {
        int bitmask = 0;
        switch (type) {
            case 1401: {
                bitmask = 1;
                break;
            }
            case 1402: {
                bitmask = 2;
                break;
            }
            case 1403: {
                bitmask = 4;
                break;
            }
            case 1404: {
                bitmask = 8;
                break;
            }
            default: {
                LogUtil.error(logTag, "policyKey " + type);
            }
        }
        return bitmask;
    }

    /**
     * Uses the same key-to-type mapping as toBitmask. An unknown type returns null rather than an
     * empty list, and that null travels on through buildRulesWithDefaults.
     */
    public static List<FirewallRuleProfile> buildFirewallRules(int type, String json, List<FirewallRuleProfile> currentRules) throws JSONException {
        List<FirewallRuleProfile> rules = null;
        FirewallRule.RuleType ruleType = null;
        switch (type) {
            case 1401: {
                ruleType = FirewallRule.RuleType.ALLOW;
                break;
            }
            case 1402: {
                ruleType = FirewallRule.RuleType.DENY;
                break;
            }
            case 1403: {
                ruleType = FirewallRule.RuleType.REDIRECT;
                break;
            }
            case 1404: {
                ruleType = FirewallRule.RuleType.REDIRECT_EXCEPTION;
                break;
            }
            default: {
                LogUtil.error(logTag, "Unknown type: " + type);
            }
        }
        if (ruleType != null) {
            rules = parseRules(ruleType, json, currentRules);
        }
        return rules;
    }

    /**
     * Profiles already installed are skipped by FirewallRuleProfile equality through contains.
     * Duplicates within the same JSON array are not removed, and each element must be a JSON
     * object, or getJSONObject throws.
     */
    private static List<FirewallRuleProfile> parseRules(FirewallRule.RuleType ruleType, String jsonString, List<FirewallRuleProfile> currentRules) throws JSONException {
        List<FirewallRuleProfile> rules = new ArrayList<FirewallRuleProfile>();
        JSONArray data = new JSONArray(jsonString);
        int size = data.length();
        for (int i = 0; i < size; i++) {
            JSONObject rule = data.getJSONObject(i);
            FirewallRuleProfile profile = new FirewallRuleProfile(ruleType, rule);
            if (currentRules == null || !currentRules.contains(profile)) {
                rules.add(profile);
            }
        }
        return rules;
    }

    public static List<FirewallRuleProfile> buildRulesWithDefaults(int type, String json, List<FirewallRuleProfile> currentRules) throws JSONException {
        List<FirewallRuleProfile> rules = buildFirewallRules(type, json, currentRules);
        // A null from an unknown type is returned unchanged, without the default profiles.
        if (rules != null) {
            // always allow this app and ports 5228-5230
            if (type == 1401 || type == 1402) {
                FirewallRuleProfile profile = new FirewallRuleProfile(FirewallRule.RuleType.ALLOW).setPackageName(IdentityApplication.getInstance().getPackageName());
                if (currentRules == null || !currentRules.contains(profile)) {
                    rules.add(profile);
                }
                profile = new FirewallRuleProfile(FirewallRule.RuleType.ALLOW).setPortNumber("5228-5230");
                if (currentRules == null || !currentRules.contains(profile)) {
                    rules.add(profile);
                }
            }
        }
        return rules;
    }

    /**
     * Maps the five policy names to keys 1400–1404 and returns the same map instance on every
     * call.
     */
    public static Map<String, Integer> getPolicyKeys() {
        if (policyKeys == null) {
            policyKeys = new HashMap<String, Integer>();
            policyKeys.put("DomainFilterRules", 1400);
            policyKeys.put("IPAllowRules", 1401);
            policyKeys.put("IPDenyRules", 1402);
            policyKeys.put("IPRedirectRules", 1403);
            policyKeys.put("IPRedirectExceptionRules", 1404);
        }
        return policyKeys;
    }
}
