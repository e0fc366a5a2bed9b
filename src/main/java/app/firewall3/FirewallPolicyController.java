/*
 * Turns firewall payloads into stored policy rows and applies them to the device's firewall
 * manager, keyed by numeric codes from 900 to 908 per rule kind. apply parses the first dictionary
 * of a payload's content array into rows, merges them with the stored rows, cleans any kind no
 * longer present and replaces the table. loadPolicies later pushes each row not yet applied and
 * saves each outcome. Allow rules always carry a set of default host rules, which
 * checkDefaultUrlChange rebuilds from preferences into defaultUrls; addIptablesAllowRules reads
 * that field, so the check must run first. applyRemovals and handleProfileIfDependExist undo the
 * rules on the device.
 */
package app.firewall3;

import android.content.res.Resources;
import android.text.TextUtils;

import app.log.LogUtil;
import app.knox5.KnoxApiLevel;
import app.prefs.PrefUtils;
import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.CachedPolicyController;

/**
 * The inherited cache is replaced on each countCompliant and getPolicyMap call, so hasPolicies
 * reflects the last refresh.
 */
public final class FirewallPolicyController extends CachedPolicyController {
    /**
     * Default allow rules filled by checkDefaultUrlChange; set to null by
     * handleProfileIfDependExist until the next check.
     */
    private List<String> defaultUrls;
    /**
     * Number of supported rows not yet applied, as counted by the last countCompliant.
     */
    private int policyCount;

    public FirewallPolicyController() {
        // Starts empty so hasPolicies returns false until the first refresh.
        this.cache = new HashMap();
    }

    @Override
    public void countCompliant() {
        // Reset first so a null map from the database leaves the count at zero instead of a stale
        // value.
        this.policyCount = 0;
        HashMap<Integer, SimplePolicy> map = this.database.getProfilePolicies(getTableId());
        this.cache = map;
        if (map != null) {
            for (SimplePolicy policy : map.values()) {
                // count supported policies that are not applied yet
                if (policy.policySupported && !policy.policyResult) {
                    this.policyCount++;
                }
            }
        }
    }

    @Override
    public boolean hasPolicies() {
        // A null map and an empty map both mean no policies.
        return this.cache != null && this.cache.size() > 0;
    }

    @Override
    public String getDescription() {
        return "com.telravio.mobile.firewall.safe.mdm56";
    }

    @Override
    public void loadPolicies() {
        LogUtil.debug("FirewallPolicyController", "loadFirewallPolicies-begin");
        FirewallPolicy firewallManager = FirewallPolicyManager.getInstance();
        // Without a firewall manager nothing can be applied, so the stored rows are left
        // untouched.
        if (firewallManager == null) {
            LogUtil.debug("FirewallPolicyController", "wifiManager is null, probably it is a non-SAFE, return...");
            return;
        }
        List<SimplePolicy> policyList = this.database.getPolicyList(getTableId());
        // With no stored rows the default allow rules are not checked either.
        if (policyList.isEmpty()) {
            LogUtil.debug("FirewallPolicyController", "return as there is no old firewall policies");
            return;
        }
        // Called before the loop even when it returns false, because it also fills defaultUrls,
        // which the allow-rule case 900 reads. When the defaults changed, the stored allow rules
        // are pushed again together with the new defaults.
        if (checkDefaultUrlChange()) {
            LogUtil.debug("FirewallPolicyController", "Add default firewall polices.");
            addIptablesAllowRules(null);
        }
        boolean enableAllRules = false;
        List<String> ruleList;
        boolean result;
        List<String> array;
        boolean result2;
        for (SimplePolicy policy : policyList) {
            LogUtil.debug("FirewallPolicyController", policy.toString());
            // Applied rows are skipped, so a row is only pushed again after mergePolicy resets its
            // result to false or a previous attempt failed.
            if (!policy.policyResult) {
                switch (policy.policyKey) {
                    case 900:
                        // Allow rules are rewritten together with the default rules; see
                        // addIptablesAllowRules.
                        policy.policyResult = addIptablesAllowRules(convertToStringArray(policy.policyValue, ","));
                        LogUtil.debug("FirewallPolicyController", "addIptablesAllowRules: " + policy.policyResult);
                        continue;
                    case 901:
                        ruleList = convertToStringArray(policy.policyValue, ",");
                        // Deny rules are cleared before adding, so the device ends with exactly
                        // this row's list; if clearing fails the row stays unapplied and is
                        // retried on the next load.
                        result = firewallManager.cleanDenyRules();
                        LogUtil.debug("FirewallPolicyController", "cleanIptablesDenyRules: " + result);
                        if (result) {
                            policy.policyResult = firewallManager.addDenyRules(ruleList);
                        }
                        LogUtil.debug("FirewallPolicyController", "addIptablesDenyRules: " + policy.policyResult);
                        break;
                    case 902:
                        ruleList = convertToStringArray(policy.policyValue, ",");
                        // Same clear-then-add pattern as the deny rules.
                        result = firewallManager.cleanRerouteRules();
                        LogUtil.debug("FirewallPolicyController", "clear before add, cleanIptablesRerouteRules: " + result);
                        if (result) {
                            policy.policyResult = firewallManager.addRerouteRules(ruleList);
                        }
                        LogUtil.debug("FirewallPolicyController", "addIptablesRerouteRules: " + policy.policyResult);
                        break;
                    case 903:
                        // Each entry is split on ':' into address and port, e.g. "h:8080" becomes
                        // ["h", "8080"]; entries without exactly two parts are skipped. Proxy
                        // rules are cleared before every well-formed entry, so the last one stays
                        // set and the row's result comes from that entry's set and enable calls;
                        // with no well-formed entry the row stays unapplied.
                        for (String rule : convertToStringArray(policy.policyValue, ",")) {
                            LogUtil.debug("FirewallPolicyController", "FIREWALLPOLICYSET_IP_TABLES_PROXY_RULES: " + rule);
                            array = convertToStringArray(rule, ":");
                            if (array.size() == 2) {
                                LogUtil.debug("FirewallPolicyController", "cleanIptablesProxyRules: " + firewallManager.cleanProxyRules());
                                policy.policyResult = firewallManager.setProxyRules(array.get(0), array.get(1));
                                LogUtil.debug("FirewallPolicyController", "setIptablesProxyRules: " + policy.policyResult);
                                result2 = firewallManager.setProxyOption(true);
                                LogUtil.debug("FirewallPolicyController", "setIptablesProxyOption: " + result2);
                                policy.policyResult &= result2;
                            }
                        }
                        continue;
                    case 905:
                        // The filter list is only set when enabling filtering succeeds; otherwise
                        // the row stays unapplied.
                        if (firewallManager.setUrlFilterEnabled(true)) {
                            array = convertToStringArray(policy.policyValue, ",");
                            LogUtil.debug("FirewallPolicyController", "convertStringToArray, array=" + array);
                            array = formatUrls(array);
                            LogUtil.debug("FirewallPolicyController", "formatUrls, array=" + array);
                            policy.policyResult = firewallManager.setUrlFilterList(array);
                        }
                        LogUtil.debug("FirewallPolicyController", "setURLFilterList: " + policy.policyResult);
                        continue;
                    case 906:
                        // Boolean.valueOf gives true only for "true" in any letter case; anything
                        // else, including null, turns reporting off.
                        policy.policyResult = firewallManager.setUrlFilterReportEnabled(Boolean.valueOf(policy.policyValue));
                        LogUtil.debug("FirewallPolicyController", "setURLFilterReportEnabled: " + policy.policyResult);
                        continue;
                    case 907:
                        // Integer.valueOf throws NumberFormatException for a non-numeric value,
                        // which leaves loadPolicies before the rows are saved.
                        policy.policyResult = firewallManager.setNetworkForMarket(Integer.valueOf(policy.policyValue));
                        LogUtil.debug("FirewallPolicyController", "setNetworkForMarket: " + policy.policyResult);
                        continue;
                    case 908:
                        ruleList = convertToStringArray(policy.policyValue, ",");
                        // Redirect exceptions follow the same clear-then-add pattern.
                        result2 = firewallManager.cleanRedirectExceptionRules();
                        LogUtil.debug("FirewallPolicyController", "cleanIptablesRedirectExceptionsRules: " + result2);
                        if (result2) {
                            policy.policyResult = firewallManager.addRedirectExceptionRules(ruleList);
                        }
                        LogUtil.debug("FirewallPolicyController", "addIptablesRedirectExceptionsRules: " + policy.policyResult);
                        break;
                    default:
                        // Unknown keys stay unapplied and do not turn on the iptables option.
                        continue;
                }
                // reached only for deny, reroute and redirect exception rules
                enableAllRules = true;
            }
        }
        LogUtil.debug("FirewallPolicyController", "enableAllRules=" + enableAllRules);
        // The option is switched on once after the loop when any deny, reroute or
        // redirect-exception row was pushed, whether or not that push succeeded.
        if (enableAllRules) {
            LogUtil.debug("FirewallPolicyController", "result=" + firewallManager.setIptablesOption(true));
        }
        // Saves every row with its updated result so applied rows are skipped on the next load.
        this.database.insertPolicies("profile", policyList);
        LogUtil.debug("FirewallPolicyController", "loadFirewallPolicies-end");
    }

    @Override
    public void load(File plistFile) {
        // Refreshes the cache so hasPolicies sees the stored rows; allow rules are rebuilt only
        // when rows exist and the default rules differ from those saved.
        getPolicyMap();
        if (hasPolicies() && checkDefaultUrlChange()) {
            LogUtil.info("FirewallPolicyController", "Add Iptables rules while initialise");
            addIptablesAllowRules(null);
        }
    }

    @Override
    public void applyRemovals(String profileDescription) {
        LogUtil.debug("FirewallPolicyController", "resetFirewallPolicySAFE-begin");
        // Rows are read first because each one is undone on the device before the table is
        // cleared.
        List<SimplePolicy> policyList = this.database.getPolicyList(getTableId());
        LogUtil.debug("FirewallPolicyController", "resetPolicy: " + policyList.size());
        if (policyList.size() > 0) {
            for (SimplePolicy current : policyList) {
                cleanPolicy(current);
            }
            this.database.deleteProfiles(getTableId());
        }
        LogUtil.debug("FirewallPolicyController", "resetFirewallPolicySAFE-end");
    }

    @Override
    public void reset() {
        // Removes every stored firewall row and its device rules through applyRemovals.
        applyRemovals("com.telravio.mobile.firewall.safe");
    }

    public boolean isDifferentProfile(String profileDescription) {
        // StringUtils.equals is null-safe: null matches only null, so a null description counts as
        // different.
        return !StringUtils.equals(profileDescription, getDescription());
    }

    @Override
    protected int getTableId() {
        // Table id for firewall rows; addIptablesAllowRules also queries table 14 directly, so the
        // two must change together.
        return 14;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String nameMapName) {
        return FirewallPolicyUtils.payloadMaps.get(nameMapName);
    }

    private List<String> convertToStringArray(String str, String separator) {
        LogUtil.debug("FirewallPolicyController", "convertToStringArray--->Begin,  str=" + str);
        // StringUtils.split drops empty tokens, so "a,,b" gives ["a", "b"].
        String[] arr = StringUtils.split(str, separator);
        LogUtil.debug("FirewallPolicyController", "arr" + arr);
        // Arrays.asList returns a fixed-size list backed by the array, so callers copy it before
        // adding or removing items.
        List<String> array = Arrays.asList(arr);
        LogUtil.debug("FirewallPolicyController", "array" + array);
        LogUtil.debug("FirewallPolicyController", "convertToStringArray--->End");
        return array;
    }

    private List<String> formatUrls(List<String> urlList) {
        List<String> formatedUrls = new ArrayList();
        for (String url : urlList) {
            int index = url.indexOf("://");
            if (index != -1) {
                url = url.substring(index + 3);
            }
            formatedUrls.add(stripPath(url));
        }
        return formatedUrls;
    }

    private String stripPath(String url) {
        int index = url.indexOf("/");
        if (index != -1) {
            return url.substring(0, index);
        }
        return url;
    }

    private String toHostRule(String url) {
        String result = null;
        if (StringUtils.isNotBlank(url)) {
            try {
                // Keeps only the host and appends ":*;*;*", e.g. a URL with host h gives
                // "h:*;*;*". Blank or malformed input returns null, which the caller filters out
                // with isNotBlank.
                result = new URL(url).getHost() + ":*;*;*";
            } catch (MalformedURLException e) {
                LogUtil.errorException("FirewallPolicyController", e);
            }
        }
        return result;
    }

    private List<String> buildDefaultUrls() {
        Resources r = IdentityApplication.getInstance().getApplicationContext().getResources();
        List<String> list = new ArrayList();
        // The login URL stored in preferences wins over the bundled resource default.
        String loginUrl = PrefUtils.getString("LOGINURL", r.getString(R.string.loginpage_url));
        String loginUrlHostRule = toHostRule(loginUrl);
        if (StringUtils.isNotBlank(loginUrlHostRule)) {
            list.add(loginUrlHostRule);
        }
        // POD_URL has no default, so when it is unset toHostRule returns null and no rule is added
        // for it.
        String podUrl = PrefUtils.getString("POD_URL", null);
        LogUtil.info("FirewallPolicyController", "login url: " + loginUrl + " podUrl: " + podUrl);
        String pushUrlHostRule = toHostRule(podUrl);
        if (StringUtils.isNotBlank(pushUrlHostRule)) {
            list.add(pushUrlHostRule);
        }
        // This fixed rule is always added last, so the list holds one to three entries.
        list.add("*:5228-5230;*;*");
        return list;
    }

    private boolean checkDefaultUrlChange() {
        LogUtil.info("FirewallPolicyController", "checkDefaultUrlChange-begin");
        boolean urlsChanged = false;
        String firewallPolicyDefaultUrls = PrefUtils.getString("firewall_default_urls", null);
        // A missing or blank saved value counts as no saved defaults, which always reports a
        // change since the current list has at least one entry.
        if (StringUtils.isBlank(firewallPolicyDefaultUrls)) {
            this.defaultUrls = new ArrayList();
        } else {
            this.defaultUrls = convertToStringArray(firewallPolicyDefaultUrls, ",");
        }
        List<String> currentDefaultUrls = buildDefaultUrls();
        LogUtil.info("FirewallPolicyController", "savedDefaultUrls: " + this.defaultUrls.toString());
        LogUtil.info("FirewallPolicyController", "currentDefaultUrls: " + currentDefaultUrls.toString());
        // Order is ignored: saved [A, B] and current [B, A] match, while saved [A] and current [A,
        // B] differ.
        if (!(this.defaultUrls.size() == currentDefaultUrls.size() && this.defaultUrls.containsAll(currentDefaultUrls))) {
            urlsChanged = true;
        }
        if (urlsChanged) {
            // Saved as a comma-joined string, the format read back by convertToStringArray above;
            // when nothing changed, defaultUrls stays the list read from preferences.
            PrefUtils.setString("firewall_default_urls", TextUtils.join(",", currentDefaultUrls));
            this.defaultUrls = currentDefaultUrls;
        }
        LogUtil.info("FirewallPolicyController", "are default urls changed: " + urlsChanged);
        return urlsChanged;
    }

    /**
     * Makes the device allow list equal the default rules plus the user rules, but skips the
     * clean-and-add when the device already matches. A null argument means the stored 900 row is
     * read; with none stored the user list stays null. Returns true when skipped, otherwise
     * whether adding succeeded. defaultUrls must already be set by checkDefaultUrlChange.
     */
    private boolean addIptablesAllowRules(List<String> userAllowRules) {
        LogUtil.debug("FirewallPolicyController", "addIptablesAllowRules-begin");
        boolean result = false;
        if (userAllowRules == null) {
            // Queries the firewall table id and the allow-rule key.
            List<SimplePolicy> policyList = this.database.getPoliciesByTypeAndKey(14, 900);
            if (policyList.size() > 0) {
                userAllowRules = convertToStringArray(policyList.get(0).policyValue, ",");
            }
        }
        FirewallPolicy firewallManager = FirewallPolicyManager.getInstance();
        List<String> currentAllow = firewallManager.getAllowRules();
        // Copied because entries are removed while matching, and a null list from the manager
        // becomes empty.
        List<String> urlsToAdd = currentAllow != null ? new ArrayList(currentAllow) : new ArrayList();
        boolean shouldAdd = true;
        Iterator<String> urlToAddIt = urlsToAdd.iterator();
        // Device rules found inside any default rule are dropped; finding one is taken to mean the
        // defaults were installed earlier, so shouldAdd turns false.
        while (urlToAddIt.hasNext()) {
            String add = urlToAddIt.next();
            for (String defaultUrl : this.defaultUrls) {
                if (defaultUrl.contains(add)) {
                    urlToAddIt.remove();
                    shouldAdd = false;
                    break;
                }
            }
        }
        if (!shouldAdd) {
            LogUtil.info("FirewallPolicyController", "default urls are already added, check the policy values");
            // What remains are non-default device rules: a count differing from the user rules
            // forces a rewrite, equal non-zero counts are compared one by one, and zero on both
            // sides means nothing to add.
            int userAllowSize = userAllowRules != null ? userAllowRules.size() : 0;
            if (userAllowSize != urlsToAdd.size()) {
                shouldAdd = true;
            } else if (userAllowSize != 0) {
                LogUtil.info("FirewallPolicyController", "same number (non zero) of values are found in policy and device, compare them");
                Iterator<String> allowRuleToAddIt = urlsToAdd.iterator();
                while (allowRuleToAddIt.hasNext()) {
                    String allowRuleToAdd = allowRuleToAddIt.next();
                    for (String allowRule : userAllowRules) {
                        // Example: defaults [D1, D2], device [D1, D2, U1], user [U1]; the first
                        // pass leaves [U1], both counts are 1, U1 is found in the user list and
                        // removed, so nothing is left and the rewrite is skipped.
                        if (allowRule.contains(allowRuleToAdd)) {
                            allowRuleToAddIt.remove();
                            break;
                        }
                    }
                }
                shouldAdd = urlsToAdd.size() != 0;
            }
        }
        if (shouldAdd) {
            // Defaults come first, then each user rule not already present; building a new list
            // leaves defaultUrls itself unchanged.
            List<String> urls = new ArrayList(this.defaultUrls);
            if (userAllowRules != null) {
                for (String item : userAllowRules) {
                    if (!urls.contains(item)) {
                        urls.add(item);
                    }
                }
            }
            // The whole allow list is cleared before adding; the clean result is only logged, so a
            // failed clean still goes on to the add.
            boolean cleanResult = firewallManager.cleanAllowRules();
            LogUtil.info("FirewallPolicyController", "cleanIptablesAllowRules: " + cleanResult);
            // With an empty combined list nothing is added and the result stays false.
            if (urls.size() > 0) {
                result = firewallManager.addAllowRules(urls);
                LogUtil.info("FirewallPolicyController", "addIptablesAllowRules: " + result);
            }
            // The iptables option is only turned on after a successful add.
            if (result) {
                boolean iptablesOption = firewallManager.setIptablesOption(true);
                LogUtil.info("FirewallPolicyController", "setIptablesOption: " + iptablesOption);
            }
            LogUtil.debug("FirewallPolicyController", "add: " + urls.toString() + " success: " + result);
            return result;
        }
        LogUtil.info("FirewallPolicyController", "already added in the allow table, skip it");
        return true;
    }

    /**
     * Puts back only the default rules. When defaultUrls is not set, the defaults are built
     * afresh without saving them.
     */
    private boolean removeIptablesAllowRules() {
        LogUtil.debug("FirewallPolicyController", "removeIptablesAllowRules-begin");
        List<String> urls = new ArrayList(this.defaultUrls != null ? this.defaultUrls : buildDefaultUrls());
        FirewallPolicy firewallManager = FirewallPolicyManager.getInstance();
        // Unlike addIptablesAllowRules, this always clears and rewrites, and it never writes
        // defaultUrls or the saved preference.
        firewallManager.cleanAllowRules();
        boolean result = firewallManager.addAllowRules(urls);
        if (result) {
            boolean iptablesOption = firewallManager.setIptablesOption(true);
            LogUtil.info("FirewallPolicyController", "setIptablesOption: " + iptablesOption);
        }
        LogUtil.debug("FirewallPolicyController", "removeIptablesAllowRules-end");
        return result;
    }

    /**
     * Undoes one stored row on the device by key; results are only logged, so a failure does not
     * stop applyRemovals or apply from going on.
     */
    private void cleanPolicy(SimplePolicy policy) {
        boolean result;
        FirewallPolicy firewallManager = FirewallPolicyManager.getInstance();
        if (firewallManager == null) {
            LogUtil.debug("FirewallPolicyController", "firewallManager is null, probably it is a non-SAFE, return...");
            return;
        }
        switch (policy.policyKey) {
            case 900:
                // Allow rules fall back to the default rules instead of an empty list.
                result = removeIptablesAllowRules();
                return;
            case 901:
                // Only the listed deny rules are removed, while reroute and redirect-exception
                // rows clear their whole tables.
                result = firewallManager.removeDenyRules(convertToStringArray(policy.policyValue, ","));
                LogUtil.debug("FirewallPolicyController", "cleanIptablesDenyRules: " + result);
                return;
            case 902:
                result = firewallManager.cleanRerouteRules();
                LogUtil.debug("FirewallPolicyController", "cleanIptablesRerouteRules: " + result);
                return;
            case 903:
                result = firewallManager.cleanProxyRules();
                LogUtil.debug("FirewallPolicyController", "cleanIptablesProxyRules: " + result);
                return;
            case 905:
                // The list is emptied before filtering is turned off.
                result = firewallManager.setUrlFilterList(new ArrayList());
                LogUtil.debug("FirewallPolicyController", "setURLFilterList: " + result);
                result = firewallManager.setUrlFilterEnabled(false);
                LogUtil.debug("FirewallPolicyController", "setURLFilterEnabled(false): " + result);
                return;
            case 906:
                result = firewallManager.setUrlFilterReportEnabled(false);
                LogUtil.debug("FirewallPolicyController", "setURLFilterReportEnabled: " + result);
                return;
            case 907:
                // Zero is also the value handleProfileIfDependExist treats as no network policy.
                result = firewallManager.setNetworkForMarket(0);
                LogUtil.debug("FirewallPolicyController", "setNetworkForMarket: " + result);
                return;
            case 908:
                result = firewallManager.cleanRedirectExceptionRules();
                LogUtil.debug("FirewallPolicyController", "cleanIptablesRedirectExceptionsRules: " + result);
                return;
            default:
                LogUtil.debug("FirewallPolicyController", "policy not found, policy=" + policy.policyKey + ", value=" + policy.policyValue);
                return;
        }
    }

    /**
     * Looks up the stored row's key in the incoming list. A matching key with a different value,
     * compared ignoring case, copies the incoming value and marks the row unapplied, e.g. stored
     * 901 "a,b" with incoming "a,c" becomes "a,c" and is pushed on the next loadPolicies; an equal
     * value keeps its result. The match is removed so only new keys stay in the list, and false
     * means the key is gone from the payload.
     */
    private boolean mergePolicy(SimplePolicy policy, List<SimplePolicy> tmpList) {
        for (SimplePolicy localPolicy : tmpList) {
            if (localPolicy.policyKey == policy.policyKey) {
                if (!localPolicy.policyValue.equalsIgnoreCase(policy.policyValue)) {
                    policy.policyValue = localPolicy.policyValue;
                    policy.policyResult = false;
                }
                // Removing during the for-each is followed at once by a return, so the iterator is
                // never advanced after the change.
                tmpList.remove(localPolicy);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one unapplied, supported row per known key present in the payload dictionary, with
     * its value flattened to a comma-joined string.
     */
    private List<SimplePolicy> getFirewallPolicies(NSDictionary payLoad) {
        LogUtil.debug("FirewallPolicyController", "getFirewallPolicies-begin");
        List<SimplePolicy> list = new ArrayList();
        for (Map.Entry<Integer, String> entry : FirewallPolicyUtils.getIdToName().entrySet()) {
            if (payLoad.objectForKey(entry.getValue()) != null) {
                NSObject plistObject = payLoad.objectForKey(entry.getValue());
                StringBuilder valueBuilder = new StringBuilder();
                valueBuilder.setLength(0);
                NSObject[] tmpArr;
                NSString stringWrapper;
                switch (entry.getKey().intValue()) {
                    case 900:
                    case 901:
                    case 902:
                    case 905:
                    case 908:
                        if (plistObject != null) {
                            // String arrays join as "a,b"; an element that is not an NSString
                            // throws ClassCastException.
                            tmpArr = ((NSArray) plistObject).getArray();
                            int j = tmpArr.length;
                            for (int i = 0; i < j; i++) {
                                NSObject tmpPlist = tmpArr[i];
                                if (valueBuilder.length() > 0) {
                                    valueBuilder.append(",");
                                }
                                stringWrapper = (NSString) tmpPlist;
                                valueBuilder.append(stringWrapper.toString());
                            }
                            break;
                        }
                        break;
                    case 903:
                        if (plistObject != null) {
                            tmpArr = ((NSArray) plistObject).getArray();
                            int j = tmpArr.length;
                            for (int i = 0; i < j; i++) {
                                NSObject tmpPlist = tmpArr[i];
                                if (valueBuilder.length() > 0) {
                                    valueBuilder.append(",");
                                }
                                // Each dictionary gives "IpAddress:Port", e.g. address h and port
                                // 8080 give "h:8080"; a missing address leaves ":8080", which
                                // loadPolicies splits into one part and skips.
                                NSDictionary proxyRules = (NSDictionary) tmpPlist;
                                if (proxyRules.objectForKey("IpAddress") != null) {
                                    valueBuilder.append(proxyRules.objectForKey("IpAddress").toString());
                                }
                                if (proxyRules.objectForKey("Port") != null) {
                                    valueBuilder.append(":" + proxyRules.objectForKey("Port").toString());
                                }
                            }
                            break;
                        }
                        break;
                    case 906:
                    case 907:
                        if (plistObject != null) {
                            // Scalar values keep their plist string form, later parsed by
                            // Boolean.valueOf or Integer.valueOf in loadPolicies.
                            valueBuilder.append(plistObject.toString());
                            break;
                        }
                        break;
                    default:
                        LogUtil.debug("FirewallPolicyController", "entry.getKey() is not found: " + entry.getKey());
                        break;
                }
                // A key with no matching case still gets a row, with an empty value.
                list.add(new SimplePolicy(entry.getKey().intValue(), getTableId(), valueBuilder.toString(), false, true));
            }
        }
        LogUtil.debug("FirewallPolicyController", "getFirewallPolicies-end");
        return list;
    }

    @Override
    public boolean apply(NSDictionary payload) {
        // Nothing is stored when the firewall feature is not supported.
        if (!isSupported()) {
            LogUtil.info("FirewallPolicyController", "the safe entitlment is false");
            return false;
        }
        LogUtil.debug("FirewallPolicyController", "saveFirewallPolicies-begin");
        // Only the first dictionary in content is read; an empty content array stores nothing but
        // still returns true.
        NSObject[] tmpArr = ((NSArray) payload.objectForKey("content")).getArray();
        if (tmpArr.length > 0) {
            NSDictionary firewallPolicies = (NSDictionary) tmpArr[0];
            List<SimplePolicy> tmpList = this.database.getPolicyList(getTableId());
            List<SimplePolicy> newPolicyList = getFirewallPolicies(firewallPolicies);
            Iterator<SimplePolicy> policyIt = tmpList.iterator();
            while (policyIt.hasNext()) {
                SimplePolicy policy = policyIt.next();
                // Stored rows whose key is missing from the payload are dropped and undone at
                // once; the rest take the new values through mergePolicy, which leaves only new
                // keys in newPolicyList.
                if (!mergePolicy(policy, newPolicyList)) {
                    policyIt.remove();
                    cleanPolicy(policy);
                }
            }
            tmpList.addAll(newPolicyList);
            // The table is replaced as a whole; device changes for new or changed values wait for
            // loadPolicies.
            this.database.deleteProfiles(getTableId());
            this.database.insertPolicies("profile", tmpList);
        }
        LogUtil.debug("FirewallPolicyController", "saveFirewallPolicies-end");
        return true;
    }

    @Override
    public int getCompliantCount() {
        return this.policyCount;
    }

    @Override
    protected synchronized Map<Integer, SimplePolicy> getPolicyMap() {
        // Synchronized against other getPolicyMap calls while it replaces the cache field.
        this.cache = this.database.getProfilePolicies(getTableId());
        return this.cache;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject plConfig, String version) throws JSONException {
        return evaluate(plConfig, version);
    }

    public void handleProfileIfDependExist() {
        LogUtil.info("FirewallPolicyController", "handleProfileIfDependExist");
        // Runs only at API level 19 or above; the saved default-rules preference marks that rules
        // were installed, so its absence ends the reset early.
        if (KnoxApiLevel.isApiLevelAtLeast19()) {
            String firewall_default_urls = PrefUtils.getString("firewall_default_urls", null);
            if (firewall_default_urls == null) {
                LogUtil.info("FirewallPolicyController", "We already reset all the old Firewall policies.");
                return;
            }
            LogUtil.info("FirewallPolicyController", "Reset all existing firewall policies ");
            FirewallPolicy firewallManager = FirewallPolicyManager.getInstance();
            // With no firewall manager the preference is kept, so the reset is tried again on the
            // next call.
            if (firewallManager == null) {
                LogUtil.warn("FirewallPolicyController", "Not a Safe device.");
            } else {
                List<String> tmpList;
                // Each kind is cleaned only when the device reports something set; results are
                // only logged.
                if (firewallManager.getNetworkForMarket() != 0) {
                    LogUtil.info("FirewallPolicyController", "Clean Network market: " + firewallManager.setNetworkForMarket(0));
                } else {
                    LogUtil.info("FirewallPolicyController", "No policy for Network Market.");
                }
                tmpList = firewallManager.getAllowRules();
                if (tmpList == null || tmpList.isEmpty()) {
                    LogUtil.info("FirewallPolicyController", "No policy for Ip tables allow Rules.");
                } else {
                    LogUtil.info("FirewallPolicyController", "Clean Ip tables allow Rules: " + firewallManager.cleanAllowRules());
                }
                tmpList = firewallManager.getDenyRules();
                if (tmpList == null || tmpList.isEmpty()) {
                    LogUtil.info("FirewallPolicyController", "No policy for Ip tables deny Rules.");
                } else {
                    LogUtil.info("FirewallPolicyController", "clean Ip tables deny Rules: " + firewallManager.cleanDenyRules());
                }
                tmpList = firewallManager.getRerouteRules();
                if (tmpList == null || tmpList.isEmpty()) {
                    LogUtil.info("FirewallPolicyController", "No Ip tables redirect Rules.");
                } else {
                    LogUtil.info("FirewallPolicyController", "Clean Ip tables redirect Rules: " + firewallManager.cleanRerouteRules());
                }
                tmpList = firewallManager.getProxyRules();
                if (tmpList == null || tmpList.isEmpty()) {
                    LogUtil.info("FirewallPolicyController", "No Ip tables proxy Rules.");
                } else {
                    LogUtil.info("FirewallPolicyController", "Clean Ip tables proxy Rules: " + firewallManager.cleanProxyRules());
                }
                tmpList = firewallManager.getRedirectExceptionRules();
                if (tmpList == null || tmpList.isEmpty()) {
                    LogUtil.info("FirewallPolicyController", "No Ip tables redirect exception Rules.");
                } else {
                    LogUtil.info("FirewallPolicyController", "Clean Ip tables redirect exception Rules: " + firewallManager.cleanRedirectExceptionRules());
                }
                if (firewallManager.getIptablesOption()) {
                    LogUtil.info("FirewallPolicyController", "Clean Ip tables Option: " + firewallManager.setIptablesOption(false));
                } else {
                    LogUtil.info("FirewallPolicyController", "Ip tables Option is not enabled");
                }
                // Dropping the cache, the preference and defaultUrls makes the next
                // checkDefaultUrlChange report a change and the next removeIptablesAllowRules
                // rebuild the defaults.
                clearCache();
                PrefUtils.remove("firewall_default_urls");
                this.defaultUrls = null;
            }
        }
        LogUtil.info("FirewallPolicyController", "Reset all existing firewall policies END");
    }
}
