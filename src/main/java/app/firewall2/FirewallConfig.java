/*
 * Holds the wanted firewall state as address lists per rule kind plus a URL-report flag, built by
 * sorting PolicyEntry records on their type code. Whether it is applied is not stored here but
 * kept as the inverse of KnoxProviderUtils' firewall-policy-changed flag.
 */
package app.firewall2;

import app.log.IntBoolConverter;

import java.util.ArrayList;
import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class FirewallConfig extends BaseConfig {
   private List<String> allowRules = new ArrayList<>();
   private List<String> denyRules = new ArrayList<>();
   private List<String> redirectExceptionRules = new ArrayList<>();
   private List<String> rerouteRules = new ArrayList<>();
   private List<String> otherRules = new ArrayList<>();
   private boolean urlReportEnabled;

   public FirewallConfig() {
   }

   // Sorts the policy entries into the rule lists by their type code
   public FirewallConfig(List<PolicyEntry> entries) {
      // Codes 1 to 5 append the address to the matching list, keeping order and duplicates; codes
      // other than 1 to 6 are ignored.
      for (PolicyEntry entry : entries) {
         int type = entry.type;
         if (type == 1) {
            this.allowRules.add(entry.address);
         } else if (type == 2) {
            this.denyRules.add(entry.address);
         } else if (type == 3) {
            this.redirectExceptionRules.add(entry.address);
         } else if (type == 4) {
            this.rerouteRules.add(entry.address);
         } else if (type == 5) {
            this.otherRules.add(entry.address);
         } else if (type == 6) {
            // For code 6 the address is parsed as an integer, so a non-numeric value throws
            // NumberFormatException, and a later code 6 entry overrides an earlier one.
            this.urlReportEnabled = IntBoolConverter.toBoolean(Integer.valueOf(entry.address));
         }
      }
   }

   @Override
   public boolean isApplied() {
      return !KnoxProviderUtils.isFirewallPolicyChanged();
   }

   @Override
   public void setApplied(boolean unlocked) {
      // Passing true clears the changed flag, so isApplied then returns true.
      KnoxProviderUtils.setFirewallPolicyChanged(!unlocked);
   }

   /**
    * The getters return the internal lists themselves, so a caller's changes alter this config.
    */
   public List<String> getAllowRules() {
      return this.allowRules;
   }

   public List<String> getDenyRules() {
      return this.denyRules;
   }

   public List<String> getRedirectExceptionRules() {
      return this.redirectExceptionRules;
   }

   public List<String> getRerouteRules() {
      return this.rerouteRules;
   }

   public boolean isUrlReportEnabled() {
      return this.urlReportEnabled;
   }
}
