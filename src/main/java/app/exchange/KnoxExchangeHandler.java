package app.exchange;

import app.knox.KnoxConfigCloningController;

public final class KnoxExchangeHandler extends ExchangeSyncAdapter<KnoxConfigCloningController> {

    public KnoxExchangeHandler(KnoxConfigCloningController service) {
        super(service);
    }

    /**
     * Builds a new Knox2 policy object around the service on every call.
     */
    @Override
    protected DevicePolicy getExchangeManager() {
        return new ExchangePolicyKnox2Impl(getController());
    }
}
