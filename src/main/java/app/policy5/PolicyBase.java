/*
 * Builds a PlayPolicySettings from KnoxProviderUtils' indexed policy values and passes it to
 * setConfig; only index 5701 is read, and an empty map yields defaults.
 */
package app.policy5;

import app.knox.ContainerManagerBase;
import app.log.LogUtil;

import java.util.Map;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

public abstract class PolicyBase<T extends ContainerManagerBase> extends BasePolicy<T> {
    protected PolicyBase(T ctx) {
        super(ctx);
    }

    @Override
    public void loadConfig() {
        Map<Integer, String> policyIndexes = KnoxProviderUtils.getGooglePlayPolicies();

        if(policyIndexes.size() == 0) {
            LogUtil.debug(tag, "No policies defined, use default settings");
            setConfig(new PlayPolicySettings());

        } else {
            PlayPolicySettings settings = new PlayPolicySettings();

            String value = policyIndexes.get(5701);
            if(value != null) {
                // Boolean.valueOf is true only for "true" ignoring case, so "yes" or "1" leaves
                // enabled false.
                settings.setEnabled(Boolean.valueOf(value));
            }

            setConfig(settings);
        }
    }
}
