/*
 * Feeds KnoxProviderUtils.getPerDeviceAppVpns2(), wrapped in a ReversedOptionSetting, to the
 * PerDeviceAppVpnPolicy base. It builds a ContainerGenericVpnPolicy from the
 * KnoxContainerController for each profile id and flag.
 */
package app.vpn4;

import app.knox.KnoxContainerController;
import knox.provider.KnoxProviderUtils;

public final class SslProfileListTask extends PerDeviceAppVpnPolicy<KnoxContainerController> {

    public SslProfileListTask(KnoxContainerController controller) {
        super(controller, false);
    }

    @Override
    public void loadConfig() {
        setConfig(new ReversedOptionSetting(KnoxProviderUtils.getPerDeviceAppVpns2()));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new ContainerGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
