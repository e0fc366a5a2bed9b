/*
 * Passes false to the PerDeviceAppVpnPolicy base. loadConfig reads
 * KnoxProviderUtils.getPerDeviceAppVpns2() into a ReversedOptionSetting, and each createPolicy
 * call passes the Knox1ContainerController, profile id and flag to a new DeviceGenericVpnPolicy.
 */
package app.vpn4;

import app.knox.Knox1ContainerController;
import knox.provider.KnoxProviderUtils;

/**
 * Loads the same list as SslProfileListTask, but for Knox1ContainerController, applying through
 * DeviceGenericVpnPolicy instead.
 */
public final class Knox1SslProfileListTask extends PerDeviceAppVpnPolicy<Knox1ContainerController> {

    public Knox1SslProfileListTask(Knox1ContainerController controller) {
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
