package app.billing;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

/**
 * Configuration holding the billing profile JSON.
 */
public class BillingConfig extends BaseConfig {

    private String profileJson;

    @Override
    public boolean isAllowed() {
        // Allowed until a billing policy change is flagged. setBillingEnabled(true) clears that
        // flag.
        return !KnoxProviderUtils.isKnoxBillingPolicyChanged();
    }

    @Override
    public void setBillingEnabled(boolean isAllowed) {
        KnoxProviderUtils.setKnoxBillingPolicyChanged(!isAllowed);
    }
    public String getProfileJson() {
        return profileJson;
    }

    public void setProfileJson(String profileJson) {
        this.profileJson = profileJson;
    }

}
