/*
 * Implements the firewall interface as a singleton that passes each call to a remote agent service
 * taken from the agent manager. Every method works the same way: start from a default (false, -1
 * or null), call the service only if it is non-null, keep its answer, and on RemoteException log
 * the message and return the default. The static service reference is read again in each
 * getInstance call, so going through getInstance before use picks up a service that has connected
 * since.
 */
package app.firewall3;

import android.os.RemoteException;

import java.util.List;

import app.policy6.SamsungAgentManager;

import app.knox.aidl.AgentService;

import app.log.LogUtil;

public final class SafeFirewallPolicyManager implements FirewallPolicy {
	
	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static SafeFirewallPolicyManager instance;
	/**
	 * Shared by all calls. While it is null every method returns its default without contacting
	 * anything.
	 */
	private static AgentService service;

	/**
	 * Constructor
	 */
	private SafeFirewallPolicyManager() {
		super();
		// getInstance reads the service again right after constructing, so this value holds only
		// until then.
		service = SamsungAgentManager.getInstance().getAgentService();
	}
    
	public static SafeFirewallPolicyManager getInstance() {
		if (instance == null) {
			instance = new SafeFirewallPolicyManager();

		}
		// Runs on every call, not just the first, so the singleton follows whatever service the
		// agent manager holds now, including null.
		service = SamsungAgentManager.getInstance().getAgentService();
		return instance;
	}

	/**
	 * Returns false both when the service is missing and when the call fails remotely, so callers
	 * cannot tell these apart from the service answering false.
	 */
	@Override
	public boolean cleanAllowRules(){
		boolean result = false;
		LogUtil.debug(TAG, "cleanIptablesAllowRules-begin");
		if(service!=null){
			try {
				result = service.clearIptablesAllowRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "cleanIptablesAllowRules-end");
		return result;
	}
	
	/**
	 * The list is passed on unchecked, whether it is null or empty.
	 */
	@Override
	public boolean removeDenyRules(List<String> rules){
		boolean result = false;
		LogUtil.debug(TAG, "removeIptablesDenyRules-begin");
		if(service!=null){
			try {
				result = service.removeIptablesDenyRules(rules);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "removeIptablesDenyRules-end");
		return result;
	}	

	@Override
	public int getNetworkForMarket(){
		// -1 is the fallback for no service or a RemoteException; any other value comes from the
		// service unchanged.
		int networkType = -1;
		LogUtil.debug(TAG, "getNetworkForMarket-begin");
		if(service!=null){
			try {
				networkType = service.getNetworkForMarket();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getNetworkForMarket-end");
		return networkType;
	}
	
	/**
	 * Returns the service's own boolean reply, or false when the service is absent or the call
	 * fails.
	 */
	@Override
	public boolean addAllowRules(List<String> allowRules) {
		boolean result = false;
		LogUtil.debug(TAG, "addIptablesAllowRules-begin");
		if(service!=null){
			try {
				result = service.addIptablesAllowRules(allowRules);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "addIptablesAllowRules-end");
		return result;
	}

	@Override
	public boolean setNetworkForMarket(int networkType){
		boolean result = false;
		// Logs the requested type before calling, so a failed call still leaves the value in the
		// log.
		LogUtil.debug(TAG, "setNetworkForMarket-begin networkType: "+networkType);
		if(service!=null){
			try {
				result = service.setNetworkForMarket(networkType);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setNetworkForMarket-end");
		return result;
	}
	

	/**
	 * Returns null rather than an empty list when the service is absent or throws; callers must
	 * check for null before iterating.
	 */
	@Override
	public List<String> getProxyRules() {
		List<String> list = null;
		LogUtil.debug(TAG, "getIptablesProxyRules-begin");
		if(service!=null){
			try {
				list = service.getIptablesProxyRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getIptablesProxyRules-end");
		return list;
	}

	
	/**
	 * Only RemoteException is caught; a runtime exception from the service reaches the caller.
	 */
	@Override
	public boolean setUrlFilterReportEnabled(boolean enable) {
		boolean result = false;
		LogUtil.debug(TAG, "setURLFilterReportEnabled-begin enable: "+enable);
		if(service!=null){
			try {
				result = service.setUrlFilterReportEnabled(enable);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setURLFilterReportEnabled-end");
		return result;
	}

	
	/**
	 * Sends the flag to the service's setUrlFilterEnabled and returns its reply, or false on
	 * failure.
	 */
	@Override
	public boolean setUrlFilterEnabled(boolean enable) {
		boolean result = false;
		LogUtil.debug(TAG, "setURLFilterEnabled-begin enable: "+enable);
		if(service!=null){
			try {
				result =  service.setUrlFilterEnabled(enable);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setURLFilterEnabled-end");
		return result;
	}

	/**
	 * A false result does not show whether the option was refused or the call never happened.
	 */
	@Override
	public boolean setIptablesOption(boolean status){
		boolean result = false;
		LogUtil.debug(TAG, "setIptablesOption-begin status: "+status);
		if(service!=null){
			try {
				result = service.setIptablesOption(status);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setIptablesOption-end");
		return result;
	}

	
	/**
	 * Null means nothing could be read, which differs from an empty list returned by the service.
	 */
	@Override
	public List<String> getRedirectExceptionRules(){
		List<String> list = null;
		LogUtil.debug(TAG, "getIptablesRedirectExceptionsRules-begin");
		if(service!=null){
			try {
				list = service.getIptablesRedirectExceptionRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getIptablesRedirectExceptionsRules-end");
		return list;
	}
	
	
	/**
	 * The service does the clearing; this class holds no copy of the rules to reset.
	 */
	@Override
	public boolean cleanRedirectExceptionRules(){
		boolean result = false;
		LogUtil.debug(TAG, "cleanIptablesRedirectExceptionsRules-begin");
		if(service!=null){
			try {
				result = service.clearIptablesRedirectExceptionRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "cleanIptablesRedirectExceptionsRules-end");
		return result;

	}
	

	@Override
	public boolean cleanDenyRules(){
		boolean result = false;
		LogUtil.debug(TAG, "cleanIptablesDenyRules-begin");
		if(service!=null){
			try {
				result = service.clearIptablesDenyRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "cleanIptablesDenyRules-end");
		return result;
	}
	
	/**
	 * Address and port are logged together and sent as strings, with no parsing or checks here.
	 */
	@Override
	public boolean setProxyRules(String ipAddress, String port) {
		boolean result = false;
		LogUtil.debug(TAG, "setIptablesProxyRules-begin ip: "+ipAddress+ " port:"+port);
		if(service!=null){
			try {
				result = service.setIptablesRerouteRules(ipAddress, port);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setIptablesProxyRules-end");
		return result;
	}


	/**
	 * The list goes to the service as given; nothing here removes duplicates.
	 */
	@Override
	public boolean addDenyRules(List<String> rules) {
		boolean result = false;
		LogUtil.debug(TAG, "addIptablesDenyRules-begin");
		if(service!=null){
			try {
				result = service.addIptablesDenyRules(rules);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "addIptablesDenyRules-end");
		return result;
	}

	@Override
	public boolean addRerouteRules(List<String> rules) {
		boolean result = false;
		LogUtil.debug(TAG, "addIptablesRerouteRules-begin");
		if(service!=null){
			try {
				result = service.addIptablesRerouteRules(rules);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "addIptablesRerouteRules-end");
		return result;
	}

	/**
	 * A null return means the read did not happen, not that the list is empty.
	 */
	@Override
	public List<String> getAllowRules() {
		List<String> list = null;
		LogUtil.debug(TAG, "getIptablesAllowRules-begin");
		if(service!=null){
			try {
				list = service.getIptablesAllowRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getIptablesAllowRules-end");
		return list;
	}

	/**
	 * Logs the requested status, then hands it to the service's proxy option setter.
	 */
	@Override
	public boolean setProxyOption(boolean status) {
		boolean result = false;
		LogUtil.debug(TAG, "setIptablesProxyOption-begin status: "+status);
		if(service!=null){
			try {
				result = service.setIptablesProxyOption(status);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setIptablesProxyOption-end");
		return result;
	}

	/**
	 * Reports false when no service is connected, so a missing agent looks the same as a disabled
	 * option.
	 */
	@Override
	public boolean getIptablesOption() {
		boolean result = false;
		LogUtil.debug(TAG, "getIptablesOption-begin");
		if(service!=null){
			try {
				result = service.isIptablesOptionEnabled();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getIptablesOption-end");
		return result;		
	}

	/**
	 * The whole filter list is sent in one call.
	 */
	@Override
	public boolean setUrlFilterList(List<String> urlfilterRules) {
		boolean result = false;
		LogUtil.debug(TAG, "setURLFilterList-begin");
		if(service!=null){
			try {
				result = service.setUrlFilterList(urlfilterRules);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setURLFilterList-end");
		return result;
	}

	/**
	 * Null when there is no service or the call throws.
	 */
	@Override
	public List<String> getRerouteRules() {
		List<String> list = null;
		LogUtil.debug(TAG, "getIptablesRerouteRules-begin");
		if(service!=null){
			try {
				list = service.getIptablesRerouteRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getIptablesRerouteRules-end");
		return list;
	}

	/**
	 * Same null fallback as the other getters.
	 */
	@Override
	public List<String> getDenyRules() {
		List<String> list = null;
		LogUtil.debug(TAG, "getIptablesDenyRules-begin");
		if(service!=null){
			try {
				list = service.getIptablesDenyRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getIptablesDenyRules-end");
		return list;
	}

	/**
	 * False on no service, RemoteException or a negative reply.
	 */
	@Override
	public boolean cleanRerouteRules() {
		boolean result = false;
		LogUtil.debug(TAG, "cleanIptablesRerouteRules-begin");
		if(service!=null){
			try {
				result = service.cleanIptablesRerouteRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "cleanIptablesRerouteRules-end");
		return result;
	}
	
	/**
	 * The rules are passed unchanged to the service's add call.
	 */
	@Override
	public boolean addRedirectExceptionRules(List<String> rules) {
		boolean result = false;
		LogUtil.debug(TAG, "addIptablesRedirectExceptionsRules-begin");
		if(service!=null){
			try {
				result = service.addIptablesRedirectExceptionRules(rules);
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "addIptablesRedirectExceptionsRules-end");
		return result;
	}

	/**
	 * Returns the service's reply, or false if it could not be reached.
	 */
	@Override
	public boolean cleanProxyRules() {
		boolean result = false;
		LogUtil.debug(TAG, "cleanIptablesProxyRules-begin");
		if(service!=null){
			try {
				result = service.cleanIptablesProxyRules();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}
		}
		LogUtil.debug(TAG, "cleanIptablesProxyRules-end");
		return result;
	}

	/**
	 * Log tag used by every method above.
	 */
	private static final String TAG = "FirewallPolicyManagerSAFE";

}
