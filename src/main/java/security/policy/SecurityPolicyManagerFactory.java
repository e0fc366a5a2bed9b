package security.policy;

import app.policy6.SamsungAgentManager;

public final class SecurityPolicyManagerFactory {
  /**
   * Picks the manager on each call: the agent-backed one when isSafeDevice holds, otherwise the
   * platform one.
   */
  public static SecurityPolicyManager getPolicyManager(){
    return SamsungAgentManager.getInstance().isSafeDevice() ?
        SecurityPolicyManagerSafe.getInstance() : SecurityPolicyManagerNative.getInstance();
  }
}
