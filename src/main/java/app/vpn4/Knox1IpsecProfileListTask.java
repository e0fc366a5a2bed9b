/*
 * Passes false to the PerAppVpnPolicy base. loadConfig reads getPerAppVpns2() into a
 * ReversedSetting, and each createPolicy call hands the controller, profile id and flag to a new
 * DeviceGenericVpnPolicy.
 */
package app.vpn4;

import app.knox.Knox1ContainerController;
import knox.provider.KnoxProviderUtils;

/**
 * Loads the same list as IpsecProfileListTask, but for Knox1ContainerController, applying through
 * DeviceGenericVpnPolicy instead.
 */
public final class Knox1IpsecProfileListTask extends PerAppVpnPolicy<Knox1ContainerController> {
    public Knox1IpsecProfileListTask(Knox1ContainerController controller) {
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
