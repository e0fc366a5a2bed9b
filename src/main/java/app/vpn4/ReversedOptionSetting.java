/*
 * Policy over a list of WipeSetting values whose applied flag is stored inverted: isApplied is
 * true exactly when the per-device app VPN changed flag is false. setApplied(x) writes !x, so
 * reading back gives x.
 */
package app.vpn4;

import app.vpn3.ListPolicy;
import app.vpn3.WipeSetting;

import java.util.List;

import knox.provider.KnoxProviderUtils;

public class ReversedOptionSetting extends ListPolicy<WipeSetting> {

    public ReversedOptionSetting(List<WipeSetting> values) {
        super(values);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isPerDeviceAppVpn2PolicyChanged();
    }

    @Override
    public void setApplied(boolean value) {
        KnoxProviderUtils.setPerDeviceAppVpn2PolicyChanged(!value);
    }
}
