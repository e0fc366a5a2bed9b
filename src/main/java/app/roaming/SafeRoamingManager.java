/*
 * Implements the roaming setters by forwarding each one to the Samsung agent's AgentService
 * obtained from SamsungAgentManager. A setter returns false when no agent service is available or
 * the remote call throws RemoteException, and otherwise returns the service's answer. The single
 * instance is created on first request.
 */
package app.roaming;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import app.knox.aidl.AgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

public final class SafeRoamingManager implements RoamingManager
{
	private static SafeRoamingManager instance;

	private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private SamsungAgentManager deviceState;

	private SafeRoamingManager()
	{
		LogUtil.debug("PasscodeManagerSAFE", "PasscodeManagerSAFE-Begin");

		// Uses the application context, so the instance does not depend on any activity.
		this.devicePolicyManager = ((DevicePolicyManager)IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE));
        this.adminComponent = new ComponentName(IdentityApplication.getInstance(), DAReceiver.class);
        this.deviceState = SamsungAgentManager.getInstance();

        LogUtil.debug("PasscodeManagerSAFE", "PasscodeManagerSAFE-end");
	}



    public static SafeRoamingManager getInstance()
    {
    	if (instance == null)
    	{
    		instance = new SafeRoamingManager();
    	}
    	return instance;
    }



    @Override
    public boolean setRoamingSync(boolean enabled)
    {
    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingSync-begin enable: " + enabled);

    	boolean result = false;
    	// The service is fetched on every call instead of cached, so a reconnected agent is picked
    	// up.
    	AgentService agentService = this.deviceState.getAgentService();

    	if (agentService == null)
		{
			return false;
		}

    	try
    	{
			// A RemoteException is logged and leaves result false, so the caller sees the setting
			// as not applied.
			result = agentService.setRoamingSync(enabled);
    	}
    	catch (RemoteException ex)
    	{
    		LogUtil.error("PasscodeManagerSAFE", ex.getMessage());
    	}

    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingSync-end result: " + result);
    	return result;
    }



    @Override
    public boolean setRoamingVoiceCalls(boolean enabled)
    {
    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingVoiceCalls-begin enable: " + enabled);

    	boolean result = false;
    	// Same pattern as setRoamingSync: false when no service is available.
    	AgentService agentService = this.deviceState.getAgentService();

    	if (agentService == null)
		{
			return false;
		}

    	try
    	{
			result = agentService.setRoamingVoiceCalls(enabled);
    	}
    	catch (RemoteException ex)
    	{
    		LogUtil.error("PasscodeManagerSAFE", ex.getMessage());
    	}

    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingVoiceCalls-end result: " + result);
    	return result;
    }



    @Override
    public boolean setRoamingData(boolean enabled)
    {
    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingData-begin enable: " + enabled);

    	boolean result = false;
    	// Same pattern: false when no service is available or the remote call fails.
    	AgentService agentService = this.deviceState.getAgentService();

    	if (agentService == null)
		{
			return false;
		}

    	try
    	{
			result = agentService.setRoamingData(enabled);
    	}
    	catch (RemoteException ex)
    	{
    		LogUtil.error("PasscodeManagerSAFE", ex.getMessage());
    	}

    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingData-end result: " + result);
    	return result;
    }



    @Override
    public boolean setRoamingPush(boolean enabled)
    {
    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingPush-begin enable: " + enabled);

    	boolean result = false;
    	// Same pattern: false when no service is available or the remote call fails.
    	AgentService agentService = this.deviceState.getAgentService();

    	if (agentService == null)
		{
			return false;
		}

    	try
    	{
			result = agentService.setRoamingPush(enabled);
    	}
    	catch (RemoteException ex)
    	{
    		LogUtil.error("PasscodeManagerSAFE", ex.getMessage());
    	}

    	LogUtil.debug("PasscodeManagerSAFE", "setRoamingPush-end result: " + result);
    	return result;
    }
}
