package app.policy.keystore;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class TimaKeystoreSettings extends BaseConfig {

    private boolean enabled;

    /**
     * Applied state is kept in a shared KnoxProviderUtils flag, not in this object.
     * setApplied(true) clears that flag, so isApplied then returns true.
     */
    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isTimaKeystorePolicyChanged();
    }

    @Override
    public void setApplied(boolean applied) {
        KnoxProviderUtils.setTimaKeystorePolicyChanged(!applied);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
