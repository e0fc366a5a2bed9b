package app.password;

import java.util.HashMap;

import app.knox.ContainerManagerBase;
import app.log.LogUtil;
import knox.provider.BaseConfig;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

/**
 * Applies the Knox multifactor authentication policy (profile type 28, key 6001,
 * MultifactorAuthController) to the container's password policy. Without a stored value the
 * enforcement is turned off.
 */
public class PasswordComponent<T extends ContainerManagerBase> extends BasePolicy<T> {

    public PasswordComponent(T controller) {
        super(controller);
    }

    @Override
    public void loadConfig() {
        MultifactorSettings settings = new MultifactorSettings();
        settings.enforced = Boolean.parseBoolean(KnoxProviderUtils.getProfilePolicyValues(28).get(6001));
        setConfig(settings);
    }

    @Override
    public void apply() {
        MultifactorSettings settings = (MultifactorSettings) getConfig();
        HashMap<String, Boolean> results = new HashMap<>();
        boolean result = false;
        try {
            result = getController().getContainerManager().getPasswordPolicy()
                    .enforceMultifactorAuthentication(settings.enforced);
            settings.setApplied(true);
        } catch (SecurityException e) {
            LogUtil.warn(tag, "Failed to apply multifactor authentication policy " + e);
        }
        results.put("knox_multi_factor_authentication_enable", result);
        PolicyReporter.report("knox_multi_factor_authentication", 1, result ? 1 : 0, results);
    }

    /** Applied while no multifactor authentication change is flagged. */
    static class MultifactorSettings extends BaseConfig {
        boolean enforced;

        @Override
        public boolean isApplied() {
            return !KnoxProviderUtils.isMultiFactorAuthenticationPolicyChanged();
        }

        @Override
        public void setApplied(boolean applied) {
            KnoxProviderUtils.setMultiFactorAuthenticationPolicyChanged(!applied);
        }
    }
}
