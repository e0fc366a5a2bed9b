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
    public void loadPolicy() {
        List<GenericVpnProfile> vpnList = KnoxProviderUtils.getGenericVpns();
        setPolicy(new VpnProfileListAdapter(vpnList));
    }

    @Override
    protected VpnNativeApi createVpnApi(String vpnProfileId, boolean flag) {
        return new DeviceGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
