/*
 * loadConfig wraps KnoxProviderUtils.getGenericVpns() in a VpnProfileListAdapter, so isApplied and
 * setApplied read and write the shared generic-VPN changed flag. createPolicy passes the
 * controller, profile id and flag to DeviceGenericVpnPolicy, and false goes to the base
 * constructor.
 */
package app.vpn4;

import app.knox.Knox1ContainerController;
import knox.provider.KnoxProviderUtils;

import java.util.List;

/**
 * Loads the same stored GenericVpnProfile list as VpnProfileListTask, but for
 * Knox1ContainerController, through DeviceGenericVpnPolicy.
 */
public class Knox1VpnProfileListTask extends AbstractGenericVpnPolicy<Knox1ContainerController> {
    public Knox1VpnProfileListTask(Knox1ContainerController controller) {
        super(controller, false);
    }

    @Override
    public void loadConfig() {
        List<GenericVpnProfile> vpnList = KnoxProviderUtils.getGenericVpns();
        setConfig(new VpnProfileListAdapter(vpnList));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new DeviceGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
