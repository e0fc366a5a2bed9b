/*
 * The ContainerManagerBase counterpart of SslProfileListTask. It passes true rather than false to
 * the base constructor and loads KnoxProviderUtils.getPerDeviceAppVpns() into a RuleListPolicy,
 * while still applying profiles through ContainerGenericVpnPolicy.
 */
package app.vpn4;

import app.knox.ContainerManagerBase;
import app.vpn3.RuleListPolicy;
import knox.provider.KnoxProviderUtils;

public final class SslProfileListTaskAsync extends PerDeviceAppVpnPolicy<ContainerManagerBase> {
    public SslProfileListTaskAsync(ContainerManagerBase containerManagerBase) {
        super(containerManagerBase, true);
    }

    @Override
    public void loadConfig() {
        setConfig(new RuleListPolicy(KnoxProviderUtils.getPerDeviceAppVpns()));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new ContainerGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
