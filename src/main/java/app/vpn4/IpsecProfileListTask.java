/*
 * Connects the per-app VPN policy flow to a KnoxContainerController. loadConfig wraps
 * KnoxProviderUtils.getPerAppVpns2() in a ReversedSetting, and createPolicy builds a
 * ContainerGenericVpnPolicy from the controller, profile id and flag.
 */
package app.vpn4;

import app.knox.KnoxContainerController;
import knox.provider.KnoxProviderUtils;

public final class IpsecProfileListTask extends PerAppVpnPolicy<KnoxContainerController> {
    public IpsecProfileListTask(KnoxContainerController controller) {
        super(controller, false);
    }

    @Override
    public void loadConfig() {
        setConfig(new ReversedSetting(KnoxProviderUtils.getPerAppVpns2()));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new ContainerGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
