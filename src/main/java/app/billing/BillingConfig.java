package app.billing;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

/**
 * Configuration holding the billing profile JSON.
 */
public class BillingConfig extends BaseConfig {

    private String profileJson;

    @Override
    public boolean isApplied() {
        // Allowed until a billing policy change is flagged. setApplied(true) clears that
        // flag.
        return !KnoxProviderUtils.isKnoxBillingPolicyChanged();
    }

    @Override
    public void setApplied(boolean isAllowed) {
        KnoxProviderUtils.setKnoxBillingPolicyChanged(!isAllowed);
    }
    public String getProfileJson() {
        return profileJson;
    }

    public void setProfileJson(String profileJson) {
        this.profileJson = profileJson;
    }

}
