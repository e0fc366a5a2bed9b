/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.firewall.DomainFilterRule): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class DomainFilterRule {
    private final AppIdentity application;
    private final List<String> denyDomains;
    private final List<String> allowDomains;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.application = application;
        this.denyDomains = denyDomains == null ? new ArrayList<>() : new ArrayList<>(denyDomains);
        this.allowDomains = allowDomains == null ? new ArrayList<>() : new ArrayList<>(allowDomains);
    }

    public AppIdentity getApplication() { return application; }
    public List<String> getDenyDomains() { return denyDomains; }
    public List<String> getAllowDomains() { return allowDomains; }
}
