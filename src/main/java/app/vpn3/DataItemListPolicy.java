/*
 * Holds LockSetting items and ties its applied state to the per-app VPN changed flag in
 * KnoxProviderUtils, stored inverted: applied means not changed.
 */
package app.vpn3;

import knox.provider.KnoxProviderUtils;

import java.util.List;

public class DataItemListPolicy extends ListPolicy<LockSetting> {

    public DataItemListPolicy(List<LockSetting> settings) {
        super(settings);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isPerAppVpnPolicyChanged();
    }

    @Override
    public void setApplied(boolean b) {
        KnoxProviderUtils.setPerAppVpnPolicyChanged(!b);
    }
}
