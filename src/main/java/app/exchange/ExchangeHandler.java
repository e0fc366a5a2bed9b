package app.exchange;

import app.knox.KnoxContainerController2;

public final class ExchangeHandler extends ExchangeSyncAdapter<KnoxContainerController2> {

    public ExchangeHandler(KnoxContainerController2 service) {
        super(service);
    }

    /**
     * Returns a fresh policy object bound to the service on each call.
     */
    @Override
    protected DevicePolicy getExchangeManager() {
        return new ExchangePolicyImpl(getController());
    }
}
