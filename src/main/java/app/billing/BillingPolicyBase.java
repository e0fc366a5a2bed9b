/*
 * Builds the billing config from stored provider values and exposes the shared support check used
 * by subclasses. loadConfig always installs a fresh BillingConfig, setting its profile JSON only
 * when group 30 holds a value under key 8001, so earlier JSON never survives a reload.
 */
package app.billing;

import app.knox.ContainerManagerBase;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import java.util.Map;

/**
 * Base policy that loads the Knox billing profile setting.
 */
public abstract class BillingPolicyBase<T extends ContainerManagerBase> extends BasePolicy<T> {
    protected BillingPolicyBase(T containerManager) {
        super(containerManager);
    }

    public boolean isEnabled() {
        // The policy is enabled only when the Knox API level is at least 13.
        return isSupported();
    }

    @Override
    public void loadConfig() {
        LogUtil.debug(TAG, "LoadPolicy == ");
        BillingConfig cfg = new BillingConfig();

        Map<Integer, String> policyList = KnoxProviderUtils.getProfilePolicyValues(30);
        // An empty map still replaces the previous config, which clears any earlier profile JSON.
        if (policyList.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setConfig(cfg);
            return;
        }

        String policyValue;

        LogUtil.debug(TAG, "load the billing setting");
        // When the key is absent, the JSON stays null and buildProfile later yields no profile.
        policyValue = policyList.get(8001);
        if (policyValue != null) {
            cfg.setProfileJson(policyValue);
        }
        LogUtil.debug(TAG, "set the new policy");
        setConfig(cfg);
    }

    public boolean isSupported() {
        return KnoxApiLevel.isApiLevelAtLeast13();
    }
}
