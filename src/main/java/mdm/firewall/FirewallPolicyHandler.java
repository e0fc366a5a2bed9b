/*
 * Applies and removes firewall and domain-filter policies that arrive as property-list objects.
 * createPolicy turns keys 1400–1404 into SimplePolicy objects that hold JSON text. isLoadable
 * sends key 1400 down the domain-filter path and 1401–1404 down the IP-rule path, and stores the
 * outcome in policyResult; prepareRemoval clears the matching rules. Each of these calls builds a
 * fresh FirewallPolicyManager. The IP-rule path clears the rule type before adding new rules and
 * switches the firewall on after a successful add, while applyRemovals switches it off after the
 * superclass removal.
 */
package mdm.firewall;

import app.log.LogUtil;
import app.util.SimplePolicy;

import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.Map;

import org.json.JSONException;

import policy.CachedPolicyController;

public class FirewallPolicyHandler  extends CachedPolicyController{

    /**
     * Maps the policy key to a single rule-type bit (e.g. 1402 gives 2) so only that type's rules
     * are cleared. Keys outside 1401–1404 give 0, so nothing is cleared and false is returned.
     */
    private boolean clearPolicyRules(FirewallPolicyManager manager,SimplePolicy policy) {
        int bitmask = FirewallPolicyUtils.toBitmask(policy.policyKey);
        boolean result = false;
        if (bitmask > 0) {
            result = manager.clearRules(bitmask);
            LogUtil.debug(logTag, "clear Rules policy: " + policy.policyKey + " success: " + result);
        } else {
            LogUtil.info(logTag, "Unknown Bitmask: " + bitmask);
        }
        return result;
    }

    /**
     * Replaces all domain-filter rules. New rules are parsed and added only if the clear
     * succeeded, so a failed clear returns false without adding anything. A JSON parse failure
     * also yields false.
     */
    private boolean loadDomainFilterPolicy(FirewallPolicyManager manager,SimplePolicy policy) {

        boolean result = manager.clearDomainFilterRules();
        LogUtil.info(logTag, "loadPolicy clear Domain Filter rules: " + result);
        if(result) {
            try {
                result = manager.addDomainFilterRules(FirewallPolicyUtils.buildDomainFilterRules(policy.policyValue));
            } catch (JSONException e) {
                LogUtil.errorWithCause(logTag, "loadDomainFilterRule: ", e);
                result = false;
            }
            LogUtil.info(logTag, "loadDomainFilterRule: " + result);
        }
        return result;
    }

    /**
     * Runs clear, then add, then enable, and each step runs only if the one before returned true.
     */
    private boolean loadFirewallPolicy(FirewallPolicyManager manager,SimplePolicy policy) {
        LogUtil.debug(logTag, "loadFirewallRules");
        boolean result = clearPolicyRules(manager,policy);
        if(result) {
            try {
                // 15: all rule type bits (allow, deny, redirect, redirect exception)
                result =  manager.addRules(FirewallPolicyUtils.buildRulesWithDefaults(policy.policyKey, policy.policyValue,manager.getRules(15, null)));
                LogUtil.info(logTag, "loadFirewallRules addRules policy: "+policy.policyKey+" success: "+ result);
                if(result) {
                    // The firewall is enabled only when it is off; if it is already on, the result
                    // stays the addRules outcome.
                    if (!manager.isFirewallEnabled()) {
                        result = manager.enableFirewall(true);
                        LogUtil.info(logTag, "Enable Firewall: " + result);
                    }
                }
            } catch (JSONException e) {
                LogUtil.errorWithCause(logTag, "loadFirewallRules: ", e);
                result = false;
            }
        }
        LogUtil.info(logTag, "loadFirewallRules policy: "+policy.policyKey+" success: "+ result);
        return result;
    }


    @Override
    public void reset() {
       // Delegates to applyRemovals with a fixed removal string, so a reset also disables the
       // firewall.
       applyRemovals("com.telravio.mobile.firewall.safe.mdm56");
    }

    @Override
    public  void applyRemovals(String removals){
        // The superclass removal runs first, then the firewall is switched off if it is on; the
        // disable outcome is only logged and does not change anything.
        super.applyRemovals(removals);
        FirewallPolicyManager manager = new FirewallPolicyManager();
        if(manager.isFirewallEnabled()) {
            boolean disabled = manager.enableFirewall(false);
            LogUtil.info(logTag, "disable Firewall : "+disabled);
        }
    }

    @Override
    protected int getTableId() {
        return 35;
    }

    @Override
    protected SimplePolicy createPolicy(int key, NSObject policyobj)
    {
        SimplePolicy retobj = null;
        String value = null;
        // Only keys 1400–1404 are accepted, and their plist object is converted to JSON text,
        // which the load paths later parse. Any other key is logged and gives null, so no policy
        // is created.
        switch(key) {
            case 1400:
            case 1401:
            case 1402:
            case 1403:
            case 1404:
                    value = PListUtils.toJSONPropertyList(policyobj);
                break;
            default: {
                LogUtil.warn(logTag, "unknown clientKey " + key);
            }
        }
        if (value != null) {
            // The table id passed here is the same value getTableId returns.
            retobj = new SimplePolicy(key, 35, value, false, true);
        }
        return retobj;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String description) {
        return FirewallPolicyUtils.getPolicyKeys();
    }

    @Override
    protected boolean isLoadable(SimplePolicy policy) {
        boolean result;
        FirewallPolicyManager manager = new FirewallPolicyManager();
        switch (policy.policyKey) {
            case 1400:
                policy.policyResult = loadDomainFilterPolicy(manager,policy);
                result = true;
                break;
            case 1401:
            case 1402:
            case 1403:
            case 1404:
                policy.policyResult = loadFirewallPolicy(manager,policy);
                result = true;
                break;
                default:
                LogUtil.debug(logTag, "loadPolicy Unknown policy type: " + policy.policyKey);
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected boolean prepareRemoval(SimplePolicy policy) {
        boolean result;

        FirewallPolicyManager manager = new FirewallPolicyManager();
        switch (policy.policyKey) {
            case 1400:
                result = manager.clearDomainFilterRules();
                LogUtil.info(logTag, "resetPolicy clear domain filter Rules: " + result);
                break;
            case 1401:
            case 1402:
            case 1403:
            case 1404:
                result = clearPolicyRules(manager,policy);
                LogUtil.info(logTag, "clear Firewall policy: "+policy.policyKey+" success: "+ result);
                break;
            default:
                LogUtil.debug(logTag, "resetPolicy Unknown policy type: " + policy.policyKey);
                result = false;
                break;
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "com.telravio.mobile.firewall.safe";
    }
}
