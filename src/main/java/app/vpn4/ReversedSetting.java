/*
 * Policy over a list of LockSetting values whose applied flag is stored as the inverse of the
 * per-app VPN changed flag, so setApplied(true) writes false and isApplied then returns true.
 */
package app.vpn4;

import app.vpn3.ListPolicy;
import app.vpn3.LockSetting;

import java.util.List;

import knox.provider.KnoxProviderUtils;

public class ReversedSetting extends ListPolicy<LockSetting> {

    protected ReversedSetting(List<LockSetting> items) {
        super(items);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isPerAppVpn2PolicyChanged();
    }

    @Override
    public void setApplied(boolean value) {
        KnoxProviderUtils.setPerAppVpn2PolicyChanged(!value);
    }
}
