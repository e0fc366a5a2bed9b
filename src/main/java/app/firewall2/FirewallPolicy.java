/*
 * Brings the container firewall in line with a loaded FirewallConfig. For the allow, deny,
 * redirect-exception and reroute rule kinds in turn, it reads the enabled rules on the device,
 * removes addresses no longer wanted and adds new ones, then syncs the domain-filter report
 * setting. apply resets the shared counters, flags and per-step result map, runs applyRules, and
 * reports how many steps succeeded through PolicyReporter. apply reads the config that loadConfig
 * sets.
 */
package app.firewall2;

import app.knox.KnoxConfigCloningController;

import app.log.LogUtil;

import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

public final class FirewallPolicy extends BasePolicy<KnoxConfigCloningController> {
   /**
    * applyCount counts the steps tried and successCount those that succeeded in the current run.
    */
   int applyCount;
   /**
    * Maps one result key per step to whether that step succeeded; replaced on each apply.
    */
   HashMap<String, Boolean> resultMap = new HashMap<>();
   /**
    * Outcome of the last remove and add call for the rule kind being processed; both are reset to
    * true before each kind, so a kind with nothing to change counts as a success.
    */
   boolean removeOk = true;
   boolean addOk = true;
   int successCount;

   public FirewallPolicy(KnoxConfigCloningController controller) {
      super(controller);
   }

   /**
    * Builds one IPV4 rule per address, in list order, and sends them in a single call. Null
    * responses do not count as failures. A throwable is logged and counts as a failure.
    */
   private boolean addIptables(List<String> ipAddresses, FirewallRule.RuleType ruleType) {
      // Uses the container's firewall, the same one passed to applyRules.
      Firewall firewall = this.getController().getEnterpriseManager().getKnoxContainerManager(this.getController().getContainerId()).getFirewall();
      // The firewall is fetched before the try, so a failure there propagates to apply's catch
      // instead of returning false; a failure while building any rule means addRules is never
      // called.
      FirewallRule[] rules = new FirewallRule[ipAddresses.size()];
      boolean allSucceeded = true;

      try {
         for (int index = 0; index < ipAddresses.size(); ++index) {
            FirewallRule rule = new FirewallRule(ruleType, Firewall.AddressType.IPV4);
            rules[index] = rule;
            rule.setIpAddress(ipAddresses.get(index));
         }

         // One failing response makes the whole batch false, but the other rules in the batch stay
         // added.
         for (FirewallResponse response : firewall.addRules(rules)) {
            if (response != null && response.getErrorCode() != FirewallResponse.ErrorCode.NO_ERROR) {
               allSucceeded = false;
            }
         }
      } catch (Throwable e) {
         LogUtil.errorWithCause(TAG, "addIptables: ", e);
         allSucceeded = false;
      }

      return allSucceeded;
   }

   /**
    * Each kind follows the same pattern: current minus wanted is removed, wanted minus current is
    * added, removal first. For example, enabled allow rules [A, B] and wanted [B, C] give remove
    * [A] and add [C]; B is left alone.
    */
   private void applyRules(FirewallConfig config, Firewall firewall) {
      // Code 1 is read for ALLOW rules; codes 2, 8 and 4 below are read for DENY,
      // REDIRECT_EXCEPTION and REDIRECT. If reading fails the current list is empty, so every
      // wanted address is added again and nothing is removed.
      List<String> currentAllowRules = this.getIpAddresses(1);
      List<String> allowRulesToRemove = this.differenceOf(currentAllowRules, config.getAllowRules());
      List<String> allowRulesToAdd = this.differenceOf(config.getAllowRules(), currentAllowRules);
      if (allowRulesToRemove.size() > 0) {
         this.removeOk = this.removeIptables(allowRulesToRemove, FirewallRule.RuleType.ALLOW);
         this.logList("remove AllowRules", allowRulesToRemove);
         LogUtil.debug(TAG, "actuall remove allow rule: return " + this.removeOk);
      }

      if (allowRulesToAdd.size() > 0) {
         this.addOk = this.addIptables(allowRulesToAdd, FirewallRule.RuleType.ALLOW);
         this.logList("add AllowRules:", allowRulesToAdd);
         LogUtil.debug(TAG, "actuall add allow rule: return " + this.addOk);
      }

      LogUtil.info(TAG, "Set IP table allow rules " + Arrays.toString(config.getAllowRules().toArray()) + ", result=" + (this.removeOk && this.addOk));
      // The stored result is true only if both the remove and the add call succeeded or were
      // skipped.
      this.resultMap.put("knox_firewall_allow_rules", this.removeOk && this.addOk);
      ++this.applyCount;
      if (this.removeOk && this.addOk) {
         ++this.successCount;
      }

      // Resetting here keeps a failure in the allow step from being counted against the deny step;
      // the same holds before each later kind.
      this.removeOk = true;
      this.addOk = true;
      List<String> currentDenyRules = this.getIpAddresses(2);
      List<String> denyRulesToRemove = this.differenceOf(currentDenyRules, config.getDenyRules());
      List<String> denyRulesToAdd = this.differenceOf(config.getDenyRules(), currentDenyRules);
      if (denyRulesToRemove.size() > 0) {
         this.removeOk = this.removeIptables(denyRulesToRemove, FirewallRule.RuleType.DENY);
         this.logList("removeDenyRules:", denyRulesToRemove);
         LogUtil.debug(TAG, "actuall remove rule: return " + this.removeOk);
      }

      if (denyRulesToAdd.size() > 0) {
         this.addOk = this.addIptables(denyRulesToAdd, FirewallRule.RuleType.DENY);
         this.logList("addDenyRules:", denyRulesToAdd);
         LogUtil.debug(TAG, "actuall add rule: return " + this.addOk);
      }

      LogUtil.info(TAG, "Set IP table deny rules " + Arrays.toString(config.getDenyRules().toArray()) + ", result=" + (this.removeOk && this.addOk));
      this.resultMap.put("knox_firewall_deny_rules", this.removeOk && this.addOk);
      ++this.applyCount;
      if (this.removeOk && this.addOk) {
         ++this.successCount;
      }

      this.removeOk = true;
      this.addOk = true;
      List<String> currentRedirectExceptionRules = this.getIpAddresses(8);
      List<String> redirectExceptionRulesToRemove = this.differenceOf(currentRedirectExceptionRules, config.getRedirectExceptionRules());
      List<String> redirectExceptionRulesToAdd = this.differenceOf(config.getRedirectExceptionRules(), currentRedirectExceptionRules);
      if (redirectExceptionRulesToRemove.size() > 0) {
         this.removeOk = this.removeIptables(redirectExceptionRulesToRemove, FirewallRule.RuleType.REDIRECT_EXCEPTION);
         this.logList("removeRedirectRules:", redirectExceptionRulesToRemove);
         LogUtil.debug(TAG, "actuall remove rule: return " + this.removeOk);
      }

      if (redirectExceptionRulesToAdd.size() > 0) {
         this.addOk = this.addIptables(redirectExceptionRulesToAdd, FirewallRule.RuleType.REDIRECT_EXCEPTION);
         this.logList("addRedirectRules:", redirectExceptionRulesToAdd);
         LogUtil.debug(TAG, "actuall add rule: return " + this.addOk);
      }

      LogUtil.info(TAG, "Set redirect exceptions rules " + Arrays.toString(config.getRedirectExceptionRules().toArray()) + ", result=" + (this.removeOk && this.addOk));
      this.resultMap.put("knox_firewall_redirect_ex_rules", this.removeOk && this.addOk);
      ++this.applyCount;
      if (this.removeOk && this.addOk) {
         ++this.successCount;
      }

      this.removeOk = true;
      this.addOk = true;
      List<String> currentRerouteRules = this.getIpAddresses(4);
      List<String> rerouteRulesToRemove = this.differenceOf(currentRerouteRules, config.getRerouteRules());
      List<String> rerouteRulesToAdd = this.differenceOf(config.getRerouteRules(), currentRerouteRules);
      if (rerouteRulesToRemove.size() > 0) {
         this.removeOk = this.removeIptables(rerouteRulesToRemove, FirewallRule.RuleType.REDIRECT);
         this.logList("removeRerouteRules:", rerouteRulesToRemove);
         LogUtil.debug(TAG, "actuall remove rule: return " + this.removeOk);
      }

      if (rerouteRulesToAdd.size() > 0) {
         this.addOk = this.addIptables(rerouteRulesToAdd, FirewallRule.RuleType.REDIRECT);
         this.logList("addRerouteRules:", rerouteRulesToAdd);
         LogUtil.debug(TAG, "actuall add rule: return " + this.addOk);
      }

      LogUtil.info(TAG, "Set reroute rules " + Arrays.toString(config.getRerouteRules().toArray()) + ", result=" + (this.removeOk && this.addOk));
      this.resultMap.put("knox_firewall_reroute_rules", this.removeOk && this.addOk);
      ++this.applyCount;
      if (this.removeOk && this.addOk) {
         ++this.successCount;
      }

      // The firewall is only (re-)enabled when any rule was added or removed
      if (allowRulesToAdd.size() + allowRulesToRemove.size() + denyRulesToAdd.size() + denyRulesToRemove.size()
            + rerouteRulesToAdd.size() + rerouteRulesToRemove.size() + redirectExceptionRulesToAdd.size()
            + redirectExceptionRulesToRemove.size() > 0) {
         // The outcome of enabling is only logged and is not counted in applyCount or resultMap.
         FirewallResponse response = firewall.enableFirewall(true);
         boolean enabled;
         if (response != null && response.getResult() == FirewallResponse.Result.SUCCESS) {
            enabled = true;
         } else {
            enabled = false;
         }

         LogUtil.info(TAG, "Set IP table options true, result=" + enabled);
      }

      boolean reportResult;
      // The report setting is written only when it differs from the device; an unchanged setting
      // counts as a success without any call.
      if (firewall.isDomainFilterReportEnabled() != config.isUrlReportEnabled()) {
         FirewallResponse response = firewall.enableDomainFilterReport(config.isUrlReportEnabled());
         if (response != null && FirewallResponse.Result.SUCCESS == response.getResult()) {
            reportResult = true;
         } else {
            reportResult = false;
         }

         LogUtil.debug(TAG, "actually setURLFilterReportEnabled:" + config.isUrlReportEnabled());
      } else {
         reportResult = true;
      }

      LogUtil.info(TAG, "Set url filter report enabled to " + config.isUrlReportEnabled() + ", result=" + reportResult);
      this.resultMap.put("knox_firewall_url_filtering_report", reportResult);
      ++this.applyCount;
      if (reportResult) {
         ++this.successCount;
      }

   }

   /**
    * Keeps source order and any duplicates in source; a HashSet of excluded makes each lookup
    * constant time instead of a scan per element. Neither input list is modified.
    */
   private List<String> differenceOf(List<String> source, List<String> excluded) {
      List<String> result = new ArrayList<>();
      HashSet<String> excludedSet = new HashSet<>(excluded);
      Iterator<String> iterator = source.iterator();

      while(iterator.hasNext()) {
         String address = iterator.next();
         if (!excludedSet.contains(address)) {
            result.add(address);
         }
      }

      return result;
   }

   // Returns the addresses of the enabled firewall rules of the given rule type
   private List<String> getIpAddresses(int ruleType) {
      // Stays empty when the firewall returns null, no rules or throws, so callers cannot tell a
      // failed read from no rules.
      List<String> addresses = new ArrayList<>();

      try {
         FirewallRule[] rules = this.getController().getEnterpriseManager().getKnoxContainerManager(this.getController().getContainerId()).getFirewall().getRules(ruleType, FirewallRule.Status.ENABLED);
         if (rules != null && rules.length > 0) {
            int count = rules.length;

            for(int index = 0; index < count; ++index) {
               addresses.add(rules[index].getIpAddress());
            }
         }
      } catch (Throwable e) {
         LogUtil.errorWithCause(TAG, "getIpTables: ", e);
      }

      return addresses;
   }

   private void logList(String message, List<String> entries) {
      // Logs the header, then each entry on its own line; a null list logs only the header.
      LogUtil.debug(TAG, message);
      if (entries != null) {
         Iterator<String> iterator = entries.iterator();

         while(iterator.hasNext()) {
            String entry = iterator.next();
            LogUtil.debug(TAG, entry);
         }

      }
   }

   /**
    * Mirrors addIptables, including how null responses and throwables are treated, and also uses
    * the container's firewall.
    */
   private boolean removeIptables(List<String> ipAddresses, FirewallRule.RuleType ruleType) {
      boolean allSucceeded = true;

      try {
         // Unlike addIptables, the firewall is fetched inside the try, so a failure here returns
         // false rather than reaching apply's catch.
         Firewall firewall = this.getController().getEnterpriseManager().getKnoxContainerManager(this.getController().getContainerId()).getFirewall();
         FirewallRule[] rules = new FirewallRule[ipAddresses.size()];

         for(int index = 0; index < ipAddresses.size(); ++index) {
            FirewallRule rule = new FirewallRule(ruleType, Firewall.AddressType.IPV4);
            rules[index] = rule;
            rule.setIpAddress(ipAddresses.get(index));
         }

         for (FirewallResponse response : firewall.removeRules(rules)) {
            if (response != null && response.getErrorCode() != FirewallResponse.ErrorCode.NO_ERROR) {
               allSucceeded = false;
            }
         }
      } catch (Throwable e) {
         LogUtil.errorWithCause(TAG, "removeIPTables: ", e);
         allSucceeded = false;
      }

      return allSucceeded;
   }

   @Override
   public void apply() {
      LogUtil.info(TAG, "Attempt to apply firewall policy.");
      // The cast requires that loadConfig stored a FirewallConfig.
      FirewallConfig config = (FirewallConfig)this.getConfig();

      try {
         Firewall firewall = this.getController().getEnterpriseManager().getKnoxContainerManager(this.getController().getContainerId()).getFirewall();
         // Counters, flags and the result map are reset so the report covers this run only.
         this.applyCount = 0;
         this.successCount = 0;
         HashMap<String, Boolean> previousResults = this.resultMap;
         if (previousResults != null) {
            previousResults.clear();
         }

         this.resultMap = new HashMap<>();
         this.removeOk = true;
         this.addOk = true;
         this.applyRules(config, firewall);
         // Reached only if applyRules completed; the config is marked applied even when some steps
         // failed, since failures are carried in the counts rather than thrown.
         config.setApplied(true);
         // A completed run reports five attempts; for example, a failed deny step alone gives
         // applyCount 5 and successCount 4.
         PolicyReporter.report("knox_firewall", this.applyCount, this.successCount, this.resultMap);
      } catch (SecurityException e) {
         LogUtil.warn(TAG, "Failed to apply firewall policy. \n" + e);
         PolicyReporter.report("knox_firewall", false);
      } catch (Throwable e) {
         LogUtil.errorWithCause(TAG, "applyPolicy", e);
         PolicyReporter.report("knox_firewall", false);
      }

   }

   @Override
   public void loadConfig() {
      // getFirewalls supplies the PolicyEntry list that the FirewallConfig constructor sorts by
      // type code.
      this.setConfig(new FirewallConfig(KnoxProviderUtils.getFirewalls()));
   }
}
