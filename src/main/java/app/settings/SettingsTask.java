/*
 * Base for settings tasks that fill a SettingsRequest from provider values and install it as the
 * config; subclasses supply runSettings.
 */
package app.settings;

import app.knox.ContainerManagerBase;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

public abstract class SettingsTask<T extends ContainerManagerBase> extends BasePolicy<T> {

    protected SettingsTask() {
        super(null);
    }

    @Override
    public void loadConfig() {
        SettingsRequest request = new SettingsRequest();
        request.setPrimaryValue(KnoxProviderUtils.getCustomerId());

        // Only the first two entries are read, so the array needs at least two elements.
        String[] companyInfo = KnoxProviderUtils.getCompanyInfo();
        request.setSecondaryValue(companyInfo[0]);
        request.setTertiaryValue(companyInfo[1]);
        request.setDomains(KnoxProviderUtils.getSsoPackageNames());

        setConfig(request);
    }

    public abstract void runSettings();
}
