package app.firewall3;

import app.policy6.SamsungAgentManager;

/**
 * Returns the firewall policy implementation for SAFE devices, or null otherwise.
 */
public final class FirewallPolicyManager{
	/**
	 * Non-SAFE devices get null, so callers must check before use.
	 */
	public static FirewallPolicy getInstance(){
		return (SamsungAgentManager.getInstance().isSafeDevice()) ? 
				SafeFirewallPolicyManager.getInstance() : null;
	}	
	
}
