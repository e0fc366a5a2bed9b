/*
 * Picks the passcode backend: PasscodeManager when SamsungAgentManager reports isSafeDevice,
 * otherwise the DevicePolicyManager-based DevicePasscodePolicy.
 */
package app.passcode;

import app.policy6.SamsungAgentManager;

public final class PasscodePolicyFactory {

    public static PasscodePolicy getPasscodePolicy(){
        SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
        // Both backends are singletons, so repeated calls return the same object for a given
        // device state.
        return agentManager.isSafeDevice() ? PasscodeManager.getInstance() : DevicePasscodePolicy.getInstance();
    }
}
