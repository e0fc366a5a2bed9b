/*
 * Follows the same flow as VpnProfileListTask but for a ContainerManagerBase, passing true to the
 * base constructor. Its config holds app.vpn3.VpnProfile items in a VpnProfilePolicy rather than
 * GenericVpnProfile objects, so getProfiles is overridden to read those items back and convert
 * them with toPolicies.
 */
package app.vpn4;

import app.knox.ContainerManagerBase;
import app.vpn3.VpnProfile;
import app.vpn3.VpnProfilePolicy;
import knox.provider.KnoxProviderUtils;

import java.util.List;

public class VpnProfileListTaskAsync extends AbstractGenericVpnPolicy<ContainerManagerBase> {

    public VpnProfileListTaskAsync(ContainerManagerBase containerManagerBase) {
        super(containerManagerBase, true);
    }

    @Override
    public void loadConfig() {
        List<VpnProfile> profiles = KnoxProviderUtils.getVpns();
        setConfig(new VpnProfilePolicy(profiles));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new ContainerGenericVpnPolicy(getController(), vpnProfileId, flag);
    }

    @Override
    protected List<GenericVpnProfile> getProfiles() {
        // The cast holds only after loadConfig has run, since loadConfig is the only place here
        // that sets a VpnProfilePolicy as the config.
        VpnProfilePolicy vpnProfilePolicy = (VpnProfilePolicy) getConfig();
        List<VpnProfile> profiles = vpnProfilePolicy.getItems();
        List<GenericVpnProfile> result = toPolicies(profiles);
        return result;
    }
}
