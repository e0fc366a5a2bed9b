/*
 * Carries the VPN profile list; it counts as applied while the VPN changed flag in
 * KnoxProviderUtils is clear, and setApplied stores the inverse.
 */
package app.vpn3;

import knox.provider.KnoxProviderUtils;

import java.util.List;

public class VpnProfilePolicy extends ListPolicy<VpnProfile> {

    public VpnProfilePolicy(List<VpnProfile> vpnProfiles) {
        super(vpnProfiles);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isVpnPolicyChanged();
    }

    @Override
    public void setApplied(boolean b) {
        KnoxProviderUtils.setVpnPolicyChanged(!b);
    }
}
