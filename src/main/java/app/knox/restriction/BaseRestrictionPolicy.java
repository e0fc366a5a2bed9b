/*
 * Shared base for both CC mode restriction policies: marks them as not required, and builds their
 * AdvancedRestrictionData config from the profile policy values fetched with 27.
 */
package app.knox.restriction;

import app.knox.ContainerManagerBase;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

public abstract class BaseRestrictionPolicy<T extends ContainerManagerBase> extends BasePolicy<T> {

    protected BaseRestrictionPolicy(T container) {
        super(container);
    }

    @Override
    protected boolean isRequired() {
        return false;
    }

    @Override
    public void loadConfig() {
        setConfig(new AdvancedRestrictionData(KnoxProviderUtils.getProfilePolicyValues(27)));
    }
}
