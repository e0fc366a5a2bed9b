/*
 * Holds a list of Exchange accounts as a BaseConfig, keeping no applied flag of its own.
 */
package app.exchange;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class DeviceAccounts extends BaseConfig {
    List<ExchangeAccountInfo> accounts;

    public DeviceAccounts() {
    }

    @Override
    public boolean isApplied() {
        // Applied means the shared exchange-policy-changed flag is clear. setApplied(true) clears
        // it and setApplied(false) sets it.
        return !KnoxProviderUtils.isExchangePolicyChanged();
    }

    @Override
    public void setApplied(boolean applied) {
        KnoxProviderUtils.setExchangePolicyChanged(!applied);
    }

    public List<ExchangeAccountInfo> getAccounts() {
        return this.accounts;
    }

    public DeviceAccounts(List<ExchangeAccountInfo> accounts) {
        this.accounts = accounts;
    }
}
