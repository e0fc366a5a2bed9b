/*
 * Holds the identity values and domain list for a settings request, and maps its applied state
 * onto the shared SSO-changed flag, so the state lives outside this object.
 */
package app.settings;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class SettingsRequest extends BaseConfig {
    private String primaryValue;
    private String secondaryValue;
    private String tertiaryValue;
    private List<String> domains;

    @Override
    public boolean isApplied() {
        // Applied means no SSO policy change is pending.
        return !KnoxProviderUtils.isSsoPolicyChanged();
    }

    /**
     * Writes the inverse, so setApplied(false) marks the SSO policy as changed.
     */
    @Override
    public void setApplied(boolean enabled) {
        KnoxProviderUtils.setSsoPolicyChanged(!enabled);
    }

    /**
     * Stored as given; SettingsTask passes the SSO package names here.
     */
    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public void setSecondaryValue(String secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

    public void setTertiaryValue(String tertiaryValue) {
        this.tertiaryValue = tertiaryValue;
    }

    public void setPrimaryValue(String primaryValue) {
        this.primaryValue = primaryValue;
    }
}
