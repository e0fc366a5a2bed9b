package app.vpn4;

import app.knox.KnoxContainerController;
import knox.provider.KnoxProviderUtils;

import java.util.List;

/**
 * Generic VPN task for KnoxContainerController. It loads stored GenericVpnProfile objects
 * directly, so no conversion is needed, and applies them through ContainerGenericVpnPolicy.
 */
public class VpnProfileListTask extends AbstractGenericVpnPolicy<KnoxContainerController> {
    public VpnProfileListTask(KnoxContainerController controller) {
        super(controller, false);
    }

    @Override
    public void loadPolicy() {
        List<GenericVpnProfile> vpnList = KnoxProviderUtils.getGenericVpns();
        setPolicy(new VpnProfileListAdapter(vpnList));
    }

    @Override
    protected VpnNativeApi createVpnApi(String vpnProfileId, boolean flag) {
        return new ContainerGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
