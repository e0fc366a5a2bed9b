package app.vpn4;

import app.knox.KnoxContainerController2;
import knox.provider.KnoxProviderUtils;

import java.util.List;

/**
 * Loads the same stored GenericVpnProfile list as VpnProfileListTask, but for
 * KnoxContainerController2, through DeviceGenericVpnPolicy.
 */
public class VpnProfileListTaskV2 extends AbstractGenericVpnPolicy<KnoxContainerController2> {
    public VpnProfileListTaskV2(KnoxContainerController2 controller) {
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
