package app.vpn4;

import app.knox.KnoxContainerController2;
import knox.provider.KnoxProviderUtils;

/**
 * Loads the same list as IpsecProfileListTask, but for KnoxContainerController2, applying through
 * DeviceGenericVpnPolicy instead.
 */
public final class IpsecProfileListTaskV2 extends PerAppVpnPolicy<KnoxContainerController2> {
    public IpsecProfileListTaskV2(KnoxContainerController2 controller) {
        super(controller, false);
    }

    @Override
    public void loadConfig() {
        setConfig(new ReversedSetting(KnoxProviderUtils.getPerAppVpns2()));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new DeviceGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
