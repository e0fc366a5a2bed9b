/*
 * Reads the two device-account policy lists from the provider when constructed and maps the
 * applied state onto the provider's changed flag.
 */
package app.account;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class AccountListsPolicy extends BaseConfig {

    public List<String> whitelist;

    public List<String> blacklist;

    public AccountListsPolicy() {
        whitelist = KnoxProviderUtils.getDeviceAccountPolicyList(1);
        blacklist = KnoxProviderUtils.getDeviceAccountPolicyList(2);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isDeviceAccountPolicyChanged();
    }

    @Override
    public void setApplied(boolean success) {
        // The changed flag is set to the opposite of success, which isApplied negates again; both
        // list statuses receive the same result.
        KnoxProviderUtils.setDeviceAccountPolicyChanged(success ^ true);
        KnoxProviderUtils.updateDeviceAccountPolicyStatus(success, 1);
        KnoxProviderUtils.updateDeviceAccountPolicyStatus(success, 2);
    }

}
