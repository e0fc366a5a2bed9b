/*
 * The ContainerManagerBase counterpart of IpsecProfileListTask. It passes true rather than false
 * to the base constructor and loads KnoxProviderUtils.getPerAppVpns() into a DataItemListPolicy,
 * while still applying profiles through ContainerGenericVpnPolicy.
 */
package app.vpn4;

import app.knox.ContainerManagerBase;
import app.vpn3.DataItemListPolicy;
import knox.provider.KnoxProviderUtils;

public final class IpsecProfileListTaskAsync extends PerAppVpnPolicy<ContainerManagerBase> {
    public IpsecProfileListTaskAsync(ContainerManagerBase containerManagerBase) {
        super(containerManagerBase, true);
    }

    @Override
    public void loadConfig() {
        setConfig(new DataItemListPolicy(KnoxProviderUtils.getPerAppVpns()));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new ContainerGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
