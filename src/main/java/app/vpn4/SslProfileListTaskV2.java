package app.vpn4;

import app.knox.KnoxContainerController2;
import knox.provider.KnoxProviderUtils;

/**
 * Loads the same list as SslProfileListTask, but for KnoxContainerController2, applying through
 * DeviceGenericVpnPolicy instead.
 */
public final class SslProfileListTaskV2 extends PerDeviceAppVpnPolicy<KnoxContainerController2> {

    public SslProfileListTaskV2(KnoxContainerController2 controller) {
        super(controller, false);
    }

    @Override
    public void loadConfig() {
        setConfig(new ReversedOptionSetting(KnoxProviderUtils.getPerDeviceAppVpns2()));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new DeviceGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
