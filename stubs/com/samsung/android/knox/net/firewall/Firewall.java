/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.firewall.Firewall): a plain device model for builds and tests, not the maker's code.
   Keeps the firewall's rules and domain filters for real; one response per rule given. */
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Firewall {
    public enum AddressType { IPV4 }
    public enum Direction { ALL }
    public enum NetworkInterface { ALL_NETWORKS }
    public enum PortLocation { ALL }
    public enum Protocol { ALL }

    /** Rule-type bits, as getRules and clearRules take them. */
    private static final int ALLOW = 1, DENY = 2, REDIRECT = 4, REDIRECT_EXCEPTION = 8;

    private final List<FirewallRule> rules = new ArrayList<>();
    private final Map<String, DomainFilterRule> domainRules = new LinkedHashMap<>();
    private boolean enabled, domainFilterReport;

    private static int bit(FirewallRule.RuleType type) {
        switch (type) {
            case ALLOW: return ALLOW;
            case DENY: return DENY;
            case REDIRECT: return REDIRECT;
            default: return REDIRECT_EXCEPTION;
        }
    }

    private static boolean valid(FirewallRule r) {
        return r != null && r.getRuleType() != null && (r.getIpAddress() != null || r.getApplication() != null);
    }

    public synchronized FirewallResponse[] addRules(FirewallRule[] list) {
        FirewallResponse[] out = new FirewallResponse[list == null ? 0 : list.length];
        for (int i = 0; i < out.length; i++) {
            FirewallRule r = list[i];
            boolean ok = valid(r);
            if (ok && rules.stream().noneMatch(r::sameAs)) rules.add(r);
            out[i] = new FirewallResponse(ok, ok ? "rule added" : "invalid rule");
        }
        return out;
    }

    public synchronized FirewallResponse[] removeRules(FirewallRule[] list) {
        FirewallResponse[] out = new FirewallResponse[list == null ? 0 : list.length];
        for (int i = 0; i < out.length; i++) {
            FirewallRule r = list[i];
            boolean ok = r != null && rules.removeIf(r::sameAs);
            out[i] = new FirewallResponse(ok, ok ? "rule removed" : "no such rule");
        }
        return out;
    }

    public synchronized FirewallResponse[] clearRules(int types) {
        rules.removeIf(r -> (bit(r.getRuleType()) & types) != 0);
        return new FirewallResponse[]{new FirewallResponse(true, "rules cleared")};
    }

    public synchronized FirewallRule[] getRules(int types, FirewallRule.Status status) {
        List<FirewallRule> out = new ArrayList<>();
        for (FirewallRule r : rules) if ((bit(r.getRuleType()) & types) != 0) out.add(r);
        return out.toArray(new FirewallRule[0]);
    }

    public synchronized FirewallResponse enableFirewall(boolean enable) {
        enabled = enable;
        return new FirewallResponse(true, enable ? "firewall enabled" : "firewall disabled");
    }
    public synchronized boolean isFirewallEnabled() { return enabled; }

    public synchronized FirewallResponse enableDomainFilterReport(boolean enable) {
        domainFilterReport = enable;
        return new FirewallResponse(true, enable ? "report enabled" : "report disabled");
    }
    public synchronized boolean isDomainFilterReportEnabled() { return domainFilterReport; }

    private static String app(DomainFilterRule r) { return r.getApplication() == null ? "*" : r.getApplication().getPackageName(); }

    public synchronized FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> list) {
        List<FirewallResponse> out = new ArrayList<>();
        if (list != null) for (DomainFilterRule r : list) {
            boolean ok = r != null;
            if (ok) domainRules.put(app(r), r);
            out.add(new FirewallResponse(ok, ok ? "domain rule added" : "invalid rule"));
        }
        return out.toArray(new FirewallResponse[0]);
    }

    public synchronized FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> list) {
        List<FirewallResponse> out = new ArrayList<>();
        if (list != null) for (DomainFilterRule r : list) {
            boolean ok = r != null && domainRules.remove(app(r)) != null;
            out.add(new FirewallResponse(ok, ok ? "domain rule removed" : "no such rule"));
        }
        return out.toArray(new FirewallResponse[0]);
    }

    /** The rules of the named packages, or all rules when the list is null. */
    public synchronized List<DomainFilterRule> getDomainFilterRules(List<String> packages) {
        List<DomainFilterRule> out = new ArrayList<>();
        for (Map.Entry<String, DomainFilterRule> e : domainRules.entrySet()) {
            if (packages == null || packages.contains(e.getKey())) out.add(e.getValue());
        }
        return out;
    }
}
