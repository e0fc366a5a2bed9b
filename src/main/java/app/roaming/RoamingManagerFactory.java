/*
 * Returns the SAFE-backed roaming manager on devices SamsungAgentManager reports as SAFE and null
 * on all others, so every caller has to check for null.
 */
package app.roaming;

import app.policy6.SamsungAgentManager;

public final class RoamingManagerFactory
{
	public static RoamingManager getInstance()
	{
		RoamingManager roamingManager;
		SamsungAgentManager deviceState = SamsungAgentManager.getInstance();
		if (deviceState.isSafeDevice())
		{
			roamingManager = SafeRoamingManager.getInstance();
		}
		else
		{
			roamingManager = null;
		}
		return roamingManager;
	}
}
