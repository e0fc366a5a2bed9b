/*
 * Builds a KnoxPremiumVpnPolicy as its config when loadConfig runs; apply does nothing and
 * isRequired reports false.
 */
package app.vpn3;

import app.knox.Knox1ContainerController;

import knox.provider.BasePolicy;

public class KnoxVpnPolicyController extends BasePolicy<Knox1ContainerController> {

    public KnoxVpnPolicyController(Knox1ContainerController containerController) {
        super(containerController);
    }

    @Override
    public void apply() {
    }

    @Override
    public void loadConfig() {
        this.setConfig(new KnoxPremiumVpnPolicy());
    }

    @Override
    protected boolean isRequired() {
        return false;
    }
}
