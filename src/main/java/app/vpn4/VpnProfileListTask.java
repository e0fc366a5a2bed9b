/*
 * Loads stored GenericVpnProfile objects from KnoxProviderUtils.getGenericVpns() into a
 * VpnProfileListAdapter and passes false to the base. Each profile id is applied through a
 * ContainerGenericVpnPolicy bound to the KnoxContainerController.
 */
package app.vpn4;

import app.knox.KnoxContainerController;
import knox.provider.KnoxProviderUtils;

import java.util.List;

public class VpnProfileListTask extends AbstractGenericVpnPolicy<KnoxContainerController> {
    public VpnProfileListTask(KnoxContainerController controller) {
        super(controller, false);
    }

    @Override
    public void loadConfig() {
        List<GenericVpnProfile> vpnList = KnoxProviderUtils.getGenericVpns();
        setConfig(new VpnProfileListAdapter(vpnList));
    }

    @Override
    protected VpnNativeApi createPolicy(String vpnProfileId, boolean flag) {
        return new ContainerGenericVpnPolicy(getController(), vpnProfileId, flag);
    }
}
