/*
 * Builds a PolicyAdapter from an ApplicationPolicyManagerProvider, creating a fresh provider when
 * none is passed in.
 */
package app.context;

import policy.PolicyAdapter;

import provider.ApplicationPolicyManagerProvider;

public class DefaultContextHolder extends PolicyAdapter {

    public DefaultContextHolder() {
        this(new ApplicationPolicyManagerProvider());
    }

    public DefaultContextHolder(ApplicationPolicyManagerProvider provider) {
        super(provider);
    }
}
