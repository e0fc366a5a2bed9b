/*
 * Reconciles the container firewall with a FirewallConfig so that its enabled rules match the
 * configured lists. apply handles four rule kinds in turn. For each kind it reads the addresses of
 * the enabled rules, diffs them both ways against the configured list with subtractRules, removes
 * the extras, adds the missing ones as IPv4 rules and records one pass/fail flag. If any rule was
 * changed it enables the firewall, then syncs the domain filter report setting and reports five
 * results under one policy key. loadConfig supplies the config that apply casts and reads.
 */
package app.firewall2;

import app.knox.Knox1ContainerController;
import app.log.LogUtil;

import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

/**
 * The controller given to the constructor supplies the Firewall, which each helper fetches again
 * per call instead of caching it.
 */
public final class FirewallPolicyApplier extends BasePolicy<Knox1ContainerController>
{
    public FirewallPolicyApplier(Knox1ContainerController controller)
    {
        super(controller);
    }

    /**
     * Builds one IPv4 rule of ruleType per address, in list order, and submits them all in a
     * single addRules call. Returns false if any returned response is non-null with an error code
     * other than NO_ERROR, or if anything throws, including a null response array hitting the
     * loop. Null entries in the array count as success. apply only calls it with a non-empty list.
     */
    private boolean addFirewallRules(List<String> addRules, FirewallRule.RuleType ruleType)
    {
        boolean result = true;
        Firewall firewall = getController().getContainerManager().getFirewall();
        FirewallRule firewallRules[] = new FirewallRule[addRules.size()];
        try
        {
            for (int i = 0; i < addRules.size(); i++) {
                firewallRules[i] = new FirewallRule(ruleType, Firewall.AddressType.IPV4);
                firewallRules[i].setIpAddress(addRules.get(i));
            }

            FirewallResponse[] addIpTablesResponses = firewall.addRules(firewallRules);
            for (FirewallResponse firewallResponse : addIpTablesResponses) {
                if (firewallResponse != null && firewallResponse.getErrorCode() != FirewallResponse.ErrorCode.NO_ERROR) {
                    result = false;
                }
            }
        }
        catch (Throwable throwable)
        {
            LogUtil.errorWithCause(tag, "addIptables: ", throwable);
            result = false;
        }
        return result;
    }

    /**
     * Returns the items of addRules that are absent from subRules, keeping their order and any
     * duplicates; the HashSet makes each lookup constant time. Example: current [A, B] and
     * configured [B, C] give rulesToRemove = [A] and rulesToAdd = [C]. Matching is exact string
     * equality.
     */
    private List<String> subtractRules(List<String> addRules, List<String> subRules) {
        List result = new ArrayList<String>();
        Set subSet = new HashSet<String>(subRules);
        for (String rule : addRules) {
            if (!subSet.contains(rule)) {
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * Returns the IP addresses of enabled rules for the given numeric type. Gives an empty list
     * when there are none or the query throws, and apply then treats every configured rule of that
     * kind as missing and tries to add it.
     */
    private  List<String> getFirewallRules(int ruleType) {
        List<String> rlts = new ArrayList<String>();
        try {
            Firewall firewall = getController().getContainerManager().getFirewall();
            FirewallRule[] firewallRules = firewall.getRules(ruleType, FirewallRule.Status.ENABLED);
            if(firewallRules!=null  && firewallRules.length > 0 ) {
                for (FirewallRule rule: firewallRules) {
                    rlts.add(rule.getIpAddress());
                }
            }
        } catch (Throwable throwable){
            LogUtil.errorWithCause(tag, "getIpTables: ", throwable);
        }
        return rlts;
    }
    /**
     * Debug-logs the message, then each rule on its own line; a null list logs only the message.
     */
    private void logRules(String msg, List<String> rules){
        LogUtil.debug(tag, msg);
        if(rules == null) return;
        for(String item : rules ){
            LogUtil.debug(tag, item);
        }
    }

    /**
     * Counterpart of addFirewallRules: builds IPv4 rules of ruleType from the addresses, passes
     * them to removeRules and applies the same result rules, false on any non-NO_ERROR response or
     * any throwable.
     */
    private boolean removeFirewallRules(List<String> removeRules, FirewallRule.RuleType ruleType)
    {
        boolean result = true;
        try
        {
            Firewall firewall = getController().getContainerManager().getFirewall();
            FirewallRule firewallRules[] = new FirewallRule[removeRules.size()];
            for (int i = 0; i < removeRules.size(); i++) {
                firewallRules[i] = new FirewallRule(ruleType, Firewall.AddressType.IPV4);
                firewallRules[i].setIpAddress(removeRules.get(i));
            }

            FirewallResponse[] removeIpTablesResponses = firewall.removeRules(firewallRules);
            for (FirewallResponse firewallResponse : removeIpTablesResponses) {
                if (firewallResponse != null && firewallResponse.getErrorCode() != FirewallResponse.ErrorCode.NO_ERROR) {
                    result = false;
                }
            }
        }
        catch (Throwable throwable)
        {
            LogUtil.errorWithCause(tag, "removeIPTables: ", throwable);
            result = false;
        }
        return result;
    }


    /**
     * Each section starts its flag at true, so a kind that needs no change counts as a success.
     * Only SecurityException is caught here. The helpers absorb their own failures, but exceptions
     * of other types from the firewall calls made directly in this method propagate to the caller.
     */
    @Override
    public void apply()
    {
        LogUtil.info(tag, "Attempt to apply firewall policy.");
        FirewallConfig config = (FirewallConfig) getConfig();
        try
        {
            Firewall firewall = getController().getContainerManager().getFirewall();
            boolean isFirewallEnabled = false;
            HashMap<String, Boolean> result = new HashMap<String, Boolean>();
            int numSuccess = 0;
            // Total number of rules added or removed across all rule types
            int changeRules = 0;
            /**
             * Allow Rules Policy
             */
            List<String> currentAllowCidrRules = getFirewallRules(1);
            // Two-way diff: enabled rules missing from the config are removed, configured rules
            // not yet enabled are added, and rules in both are left untouched.
            List<String> rulesToRemove = subtractRules(currentAllowCidrRules, config.getAllowRules());
            List<String> rulesToAdd = subtractRules(config.getAllowRules(), currentAllowCidrRules);

            boolean resultAllowRules = true;
            // Removals run before additions, and the flag takes the remove result first, so a
            // later successful add cannot clear a failed removal.
            if(rulesToRemove.size() > 0) {
                resultAllowRules = removeFirewallRules(rulesToRemove, FirewallRule.RuleType.ALLOW);
                logRules("remove AllowRules", rulesToRemove);
                LogUtil.debug(tag, "actuall remove allow rule: return " + resultAllowRules);
            }
            if(rulesToAdd.size() > 0) {
                boolean rlt = addFirewallRules(rulesToAdd, FirewallRule.RuleType.ALLOW);
                resultAllowRules = resultAllowRules && rlt;
                logRules("add AllowRules:", rulesToAdd);
                LogUtil.debug(tag, "actuall add allow rule: return " + rlt);
            }
            // Counts every requested change, whether it succeeded or not, so a failed add still
            // triggers the enable call below.
            changeRules += rulesToRemove.size() + rulesToAdd.size();

            LogUtil.info(tag, "Set IP table allow rules " + Arrays.toString(config.getAllowRules().toArray()) + ", result="
                    + resultAllowRules);
            result.put("knox_firewall_allow_rules", resultAllowRules);
            // One of the five settings counted toward the report; the map entry records this
            // section's own flag.
            if(resultAllowRules) numSuccess ++;

            /**
             *  Deny rules
             */
            List<String> currentDenyCidrRules = getFirewallRules(2);
            // Same steps as the allow section. The two lists are reassigned here, so changeRules
            // below adds only this section's sizes.
            rulesToRemove = subtractRules(currentDenyCidrRules, config.getDenyRules());
            rulesToAdd = subtractRules(config.getDenyRules(), currentDenyCidrRules);
            boolean resultDenyRules = true;
            if(rulesToRemove.size() > 0){
                resultDenyRules = removeFirewallRules(rulesToRemove, FirewallRule.RuleType.DENY);
                logRules("removeDenyRules:", rulesToRemove);
                LogUtil.debug(tag, "actuall remove rule: return " + resultDenyRules);
            }
            if(rulesToAdd.size() > 0) {
                boolean rlt = addFirewallRules(rulesToAdd, FirewallRule.RuleType.DENY);
                resultDenyRules = resultDenyRules && rlt;
                logRules("addDenyRules:", rulesToAdd);
                LogUtil.debug(tag, "actuall add rule: return " + rlt);
            }
            changeRules += rulesToRemove.size() + rulesToAdd.size();

            LogUtil.info(tag, "Set IP table deny rules " + Arrays.toString(config.getDenyRules().toArray()) + ", result="
                    + resultDenyRules);
            result.put("knox_firewall_deny_rules", resultDenyRules);
            if(resultDenyRules) numSuccess ++;

            /**
             *  Redirect exception rules
             * */
            List<String> currentRedirectCidrRules = getFirewallRules(8);
            // Redirect-exception section, handled like the allow and deny sections but with the
            // REDIRECT_EXCEPTION rule type.
            rulesToRemove = subtractRules(currentRedirectCidrRules, config.getRedirectExceptionRules());
            rulesToAdd = subtractRules(config.getRedirectExceptionRules(), currentRedirectCidrRules);
            boolean resultRedirectRules = true;
            if(rulesToRemove.size() > 0){
                resultRedirectRules = removeFirewallRules(rulesToRemove, FirewallRule.RuleType.REDIRECT_EXCEPTION);
                logRules("removeRedirectRules:", rulesToRemove);
                LogUtil.debug(tag, "actuall remove rule: return " + resultRedirectRules);
            }
            if(rulesToAdd.size() > 0){
                boolean rlt = addFirewallRules(rulesToAdd, FirewallRule.RuleType.REDIRECT_EXCEPTION);
                resultRedirectRules = resultRedirectRules && rlt;
                logRules("addRedirectRules:", rulesToAdd);
                LogUtil.debug(tag, "actuall add rule: return " + rlt);
            }
            changeRules += rulesToRemove.size() + rulesToAdd.size();
            LogUtil.info(tag, "Set redirect exceptions rules " + Arrays.toString(config.getRedirectExceptionRules().toArray()) + ", result="
                    + resultRedirectRules);
            result.put("knox_firewall_redirect_ex_rules", resultRedirectRules);
            if(resultRedirectRules) numSuccess ++;

            /**
             *  Reroute Rules
             * */
            List<String> currentRerouteRules = getFirewallRules(4);
            // Reroute section: the config's reroute list is diffed against the current rules and
            // written with the REDIRECT rule type.
            rulesToRemove = subtractRules(currentRerouteRules, config.getRerouteRules());
            rulesToAdd = subtractRules(config.getRerouteRules(), currentRerouteRules);
            boolean resultRerouteRules = true;
            if(rulesToRemove.size() > 0){
                resultRerouteRules = removeFirewallRules(rulesToRemove, FirewallRule.RuleType.REDIRECT);
                logRules("removeRerouteRules:", rulesToRemove);
                LogUtil.debug(tag, "actuall remove rule: return " + resultRerouteRules);
            }
            if(rulesToAdd.size() > 0){
                boolean rlt = addFirewallRules(rulesToAdd, FirewallRule.RuleType.REDIRECT);
                resultRerouteRules = resultRerouteRules && rlt;
                logRules("addRerouteRules:", rulesToAdd);
                LogUtil.debug(tag, "actuall add rule: return " + rlt);
            }
            changeRules += rulesToRemove.size() + rulesToAdd.size();
            LogUtil.info(tag, "Set reroute rules " + Arrays.toString(config.getRerouteRules().toArray()) + ", result="
                    + resultRerouteRules);
            result.put("knox_firewall_reroute_rules", resultRerouteRules);
            if( resultRerouteRules ) numSuccess++;

            // The firewall is enabled only when at least one rule was added or removed in this
            // run; otherwise its on/off state is left unchanged. The enableFirewall outcome is
            // logged but is not added to result or numSuccess.
            if(changeRules > 0 ){
                // Enable firewall
                isFirewallEnabled = true;
                boolean resultEnableFirewall = false;
                FirewallResponse enableFirewallResponse = firewall.enableFirewall(isFirewallEnabled);
                if (FirewallResponse.Result.SUCCESS == enableFirewallResponse.getResult())
                {
                    resultEnableFirewall = true;
                }
                LogUtil.info(tag, "Set IP table options " + isFirewallEnabled + ", result="
                        + resultEnableFirewall);
            }



        /**
         * Set URL Filter Report
         */
        boolean result_report = true;
        // The report setting is written only when the current state differs from the config, so
        // result_report stays true when it already matches. For example, if it is already enabled
        // and the config wants it enabled, no call is made and it counts as a success.
        if(firewall.isDomainFilterReportEnabled() !=  config.isUrlReportEnabled() ){
            FirewallResponse enableURLFilter = firewall.enableDomainFilterReport(config.isUrlReportEnabled());
            result_report = FirewallResponse.Result.SUCCESS == enableURLFilter.getResult();
            LogUtil.debug(tag, "actually setURLFilterReportEnabled:" + config.isUrlReportEnabled() );
        }

        LogUtil.info(tag, "Set url filter report enabled to " + config.isUrlReportEnabled() + ", result="
                + result_report);
        boolean firewallOptResult = result_report;
        result.put("knox_firewall_url_filtering_report", firewallOptResult);
        if (firewallOptResult)
        {
            numSuccess++;
        }



        // Marked applied whenever this point is reached, even if some of the five settings failed;
        // a SecurityException thrown earlier skips both this and the detailed report.
        config.setApplied(true);
        // Report back all results: 5 settings in total, numSuccess of them succeeded
        PolicyReporter.report("knox_firewall", 5, numSuccess, result);
        }
        catch (SecurityException securityException)
        {
            LogUtil.warn(tag, "Failed to apply firewall policy. " + '\n' + securityException);
            // On SecurityException only an overall failure is reported, without the per-setting
            // map.
            PolicyReporter.report("knox_firewall", false);
        }
    }

    /**
     * Builds the config from KnoxProviderUtils.getFirewalls(); apply casts getConfig() to
     * FirewallConfig, so this has to run before apply.
     */
    @Override
    public void loadConfig()
    {
        setConfig(new FirewallConfig(KnoxProviderUtils.getFirewalls()));
    }

}
