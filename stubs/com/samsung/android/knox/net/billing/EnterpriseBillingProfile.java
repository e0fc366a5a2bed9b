/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.billing.EnterpriseBillingProfile): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseBillingProfile {
    private final String profileName;
    final List<EnterpriseApn> apns = new ArrayList<>();

    public EnterpriseBillingProfile(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileName() { return profileName; }
    public void addApnsToProfile(List<EnterpriseApn> list) { if (list != null) apns.addAll(list); }
}
