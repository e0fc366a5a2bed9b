/*
 * Base config for list policies; getItems returns the very list passed in, not a copy.
 */
package app.vpn3;

import knox.provider.BaseConfig;

import java.util.List;

public abstract class ListPolicy<T> extends BaseConfig {
    private List<T> items;

    protected ListPolicy(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return this.items;
    }
}
