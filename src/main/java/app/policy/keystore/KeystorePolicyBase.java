/*
 * Base for keystore policies. It reports itself as always supported and builds a
 * TimaKeystoreSettings from the profile policy map returned by KnoxProviderUtils. An empty map
 * keeps the default settings. Otherwise the enabled flag is taken from entry 5801 when that entry
 * is present.
 */
package app.policy.keystore;

import app.knox.ContainerManagerBase;
import app.log.LogUtil;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import java.util.Map;

public abstract class KeystorePolicyBase<T extends ContainerManagerBase>
        extends BasePolicy<T> {

    protected KeystorePolicyBase(T details) {
        super(details);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void loadConfig() {
        Map<Integer, String> policies =
                KnoxProviderUtils.getProfilePolicyValues(26);
        if (policies.size() == 0) {
            LogUtil.debug(tag, "No policies defined, use default settings");
            setConfig(new TimaKeystoreSettings());
            return;
        }

        TimaKeystoreSettings settings = new TimaKeystoreSettings();
        String timaKeystorePolicy = policies.get(5801);
        if (timaKeystorePolicy != null) {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other text disables
            // the keystore.
            settings.setEnabled(Boolean.valueOf(timaKeystorePolicy));
        }
        setConfig(settings);

        setConfig(settings);
    }
}
