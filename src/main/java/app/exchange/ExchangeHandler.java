/*
 * Binds the Exchange sync adapter to a Knox1ContainerController and builds a new
 * ExchangePolicyImpl over it on each call.
 */
package app.exchange;

import app.knox.Knox1ContainerController;

public final class ExchangeHandler extends ExchangeSyncAdapter<Knox1ContainerController> {

    public ExchangeHandler(Knox1ContainerController service) {
        super(service);
    }

    @Override
    protected DevicePolicy getExchangeManager() {
        return new ExchangePolicyImpl(getController());
    }
}
