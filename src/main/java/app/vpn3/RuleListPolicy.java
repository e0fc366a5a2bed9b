/*
 * Holds WipeSetting items and ties its applied state to the per-device app VPN changed flag,
 * stored inverted: applied means not changed.
 */
package app.vpn3;

import knox.provider.KnoxProviderUtils;

import java.util.List;

public class RuleListPolicy extends ListPolicy<WipeSetting> {
    public RuleListPolicy(List<WipeSetting> settings) {
        super(settings);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isPerDeviceAppVpnPolicyChanged();
    }

    @Override
    public void setApplied(boolean b) {
        KnoxProviderUtils.setPerDeviceAppVpnPolicyChanged(!b);
    }
}
