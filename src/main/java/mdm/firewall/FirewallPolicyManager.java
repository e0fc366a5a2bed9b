/*
 * Wraps the remote agent service and turns each firewall call into a boolean. The service is
 * looked up once, when the instance is built. Every call catches RemoteException, logs it, and
 * passes the possibly null response to checkResponse or checkResponses. As a result, a missing
 * service, a remote failure and a FAILED result all come back as false. getRules returns null in
 * those same cases instead of a list.
 */
package mdm.firewall;

import android.os.RemoteException;

import app.knox.aidl.AgentService;
import app.knox.aidl.DomainFilter;
import app.knox.aidl.FirewallResponseSAFE;
import app.knox.aidl.FirewallRuleProfile;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

import com.samsung.android.knox.net.firewall.FirewallResponse;

import java.util.List;

public class FirewallPolicyManager {
    private static final String logTag = "FirewallPolicyMDM56Manager";

    private AgentService firewallService;

    public FirewallPolicyManager() {
        firewallService = SamsungAgentManager.getInstance().getAgentService();
    }

    /**
     * A response counts as success when it is non-null and its result is non-null and not FAILED,
     * so any other result value passes.
     */
    private boolean checkResponse(FirewallResponseSAFE response) {
        boolean ok = false;
        if (response != null) {
            LogUtil.debug(logTag, "checkResponse: " + response.toString());
            FirewallResponse.Result result = response.getResult();
            if (result != null && result != FirewallResponse.Result.FAILED) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Returns true only when there is at least one response and every one passes. For example, 3
     * responses with 2 successes gives false, and a null or empty array gives false. The rule list
     * is used only for logging: rules are printed by matching index, and only when the list is the
     * same length as the response array.
     */
    private <T> boolean checkResponses(FirewallResponseSAFE[] responses, List<T> rules) {
        boolean result = false;
        int successCount = 0;
        int ruleSize = rules != null ? rules.size() : 0;
        int responseSize = responses != null ? responses.length : 0;

        if (responses != null) {
            for (int i = 0; i < responseSize; i++) {
                if(responseSize == ruleSize){
                      LogUtil.info(logTag, rules.get(i).toString());
                }
                if (checkResponse(responses[i])) {
                    successCount++;
                }
            }
        }
        LogUtil.debug(logTag, "checkResponses successCount: "+successCount +" responseLength: "+responseSize+" ruleLength: "+ruleSize);
        if (successCount != 0 && successCount == responseSize) {
            result = true;
        }
        return result;
    }

    public boolean addDomainFilterRules(List<DomainFilter> rules){
        FirewallResponseSAFE[] firewallResponses = null;
        if (firewallService != null) {
            try {
                firewallResponses =  firewallService.addDomainFilterRules(rules);
            } catch (RemoteException e) {
                LogUtil.errorWithCause(logTag, "addDomainFilterRules", e);
            }
        }
        return checkResponses(firewallResponses, rules);
    }
    public boolean addRules(List<FirewallRuleProfile> rules) {
        FirewallResponseSAFE[] firewallResponses = null;
        if (firewallService != null) {
            try {
                firewallResponses =  firewallService.addFirewallRules(rules);
            } catch (RemoteException e) {
                LogUtil.errorWithCause(logTag, "addRules", e);
            }
        }
        return checkResponses(firewallResponses, rules);
    }
    /**
     * Passes a null list to removeDomainFilterRules, so the outcome is judged on the responses
     * alone, with no per-rule logging.
     */
    public boolean clearDomainFilterRules(){
            return removeDomainFilterRules(null);
    }
    public boolean clearRules(int bitmask) {
        FirewallResponseSAFE[] firewallResponses = null;
        if (firewallService != null) {
            try {
                firewallResponses = firewallService.clearFirewallRules(bitmask);
            } catch (RemoteException e) {
                LogUtil.errorWithCause(logTag, "clearRules", e);
            }
        }
        // There is no rule list to pair with the responses, so only the success count decides the
        // result.
        return checkResponses(firewallResponses, null);
    }

    public boolean enableFirewall(boolean enable) {
        FirewallResponseSAFE firewallResponse = null;
        if (firewallService != null) {
            try {
                firewallResponse = firewallService.enableFirewall(enable);
            } catch (RemoteException e) {
                LogUtil.errorWithCause(logTag, "enableFirewall", e);
            }
        }
        return checkResponse(firewallResponse);
    }

    /**
     * Returns null when the service is missing or the call throws. The rule builder treats a null
     * current list as meaning there are no existing rules.
     */
    public List<FirewallRuleProfile> getRules(int bitmask, String appid){
        List<FirewallRuleProfile> rules = null;
        if (firewallService != null) {
            try {
                rules = firewallService.getFirewallRules(bitmask, appid);
            } catch (RemoteException e) {
                LogUtil.errorWithCause(logTag, "clearRules", e);
            }
        }
        return rules;
    }

    /**
     * Returns false when the service is unreachable. loadFirewallPolicy then tries to enable the
     * firewall, and applyRemovals skips disabling it.
     */
    public boolean isFirewallEnabled() {
        boolean isEnabled = false;

        if (firewallService != null) {
            try {
                isEnabled = firewallService.isFirewallEnabled();
            } catch (RemoteException e) {
                LogUtil.errorWithCause(logTag, "isFirewallEnabled", e);
            }
        }
        return isEnabled;
    }

    public boolean removeDomainFilterRules(List<DomainFilter> rules){
        FirewallResponseSAFE[] firewallResponses = null;
        if (firewallService != null) {
            try {
                firewallResponses =  firewallService.removeDomainFilterRules(rules);
            } catch (RemoteException e) {
                LogUtil.errorWithCause(logTag, "removeDomainFilterRules", e);
            }
        }
        return checkResponses(firewallResponses, rules);
    }
}
