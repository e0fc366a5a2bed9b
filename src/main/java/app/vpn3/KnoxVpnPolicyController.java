package app.vpn3;

import app.knox.KnoxContainerController2;

import knox.provider.BasePolicy;

public class KnoxVpnPolicyController extends BasePolicy<KnoxContainerController2> {

    public KnoxVpnPolicyController(KnoxContainerController2 containerController) {
        super(containerController);
    }

    @Override
    public void apply() {
    }

    /**
     * Only the premium VPN policy is loaded. apply does nothing, and the policy is not required.
     */
    @Override
    public void loadConfig() {
        this.setConfig(new KnoxPremiumVpnPolicy());
    }

    @Override
    protected boolean isRequired() {
        return false;
    }
}
