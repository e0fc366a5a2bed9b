/*
 * Wraps stored GenericVpnProfile objects as a ListPolicy whose applied state is the inverse of
 * KnoxProviderUtils' generic-VPN changed flag. isApplied is true while the flag is clear, and
 * setApplied(true) clears it.
 */
package app.vpn4;

import app.vpn3.ListPolicy;
import knox.provider.KnoxProviderUtils;

import java.util.List;

public class VpnProfileListAdapter extends ListPolicy<GenericVpnProfile> {

    public VpnProfileListAdapter(List<GenericVpnProfile> objects) {
        super(objects);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isGenericVpnPolicyChanged();
    }

    @Override
    public void setApplied(boolean load) {
        KnoxProviderUtils.setGenericVpnPolicyChanged(!load);
    }
}
