/*
 * Picks the policy manager on each call: the agent-backed implementation when the agent manager
 * reports a SAFE device, and the no-op singleton otherwise.
 */
package app.policy4;

import app.policy6.SamsungAgentManager;

public final class PolicyManagerProvider {
    public static ApplicationPolicyManager getPolicyManager() {
        SamsungAgentManager sSAmgr = SamsungAgentManager.getInstance();
        return sSAmgr.isSafeDevice() ? ApplicationPolicyManagerImpl.getInstance() : NoOpApplicationPolicyManager.getInstance();
    }
}
