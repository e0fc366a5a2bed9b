/*
 * Exposes device-management operations over the AgentService binder interface. It gates them with
 * a signing-certificate check on the caller and carries them out through the Knox
 * EnterpriseDeviceManager and CustomDeviceManager. The public methods call isCallerAuthorized,
 * which hashes the first signing certificate of each package owning the calling uid and compares
 * it with signatureHashes. Authorized calls fetch the needed policy object, call it inside a catch
 * of Throwable, and turn the outcome into a boolean, list, string or number. Denied callers and
 * failures get a fixed value such as false, null or -1. Firewall methods share private helpers
 * that build IPv4 rules from address strings or read enabled rules back as strings. Most methods
 * are synchronized on the service instance, so they run one at a time; getPackageName and the
 * email-account methods are not.
 */
package app.knox5;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.List;

import app.security.HashUtils;

import app.knox.aidl.AgentService;
import app.knox.aidl.CertificateInfoSAFE;
import app.knox.aidl.ExchangeAccountSAFE;
import app.knox.aidl.VpnConnectionConfig;

import app.log.LogUtil;

/**
 * Abstract binder stub that subclasses extend. They share the context and the two manager fields
 * set in the constructor. Every guarded method depends on context, because isCallerAuthorized
 * reads its PackageManager afresh on each call.
 */
public abstract class SafeAgentServiceBase extends AgentService.Stub {
	/**
	 * Used for the PackageManager lookups in the authorization check and for getPackageName. It is
	 * assigned once in the constructor and never replaced here.
	 */
	protected Context context;
	/**
	 * Source of the firewall, password, certificate, application, account and inventory policy
	 * objects. Each method asks it for the policy it needs on every call instead of keeping the
	 * policy in a field.
	 */
	protected EnterpriseDeviceManager enterpriseManager;
	/**
	 * Within this class it is reached through getCustomDeviceManager by the USB mass storage
	 * methods.
	 */
	protected CustomDeviceManager customManager;

	// SHA-1 digests of the signing certificates allowed to call the agent
	private static final String[] signatureHashes = new String[] {
        "24ca0f4b891030d73a4bf5facbe8ff041727be98",
        "847701b97cc924432b3c1b4489a201c6b06b13d6",
        "27196e386b875e76adf700e7ea84e4c6eee33dfa",
        "ae178d0a573ca46625d6524150d73b25cfe0d481",
        "2eb699b3b24192cffe771e3f51b6b790cad87db9",
        "0a327d7c1976574eda474139698713d1061cfdf7",
        "750e2397ec8328d7f9a782725cb757159847f67e",
    };

	/**
	 * Both managers are obtained once, when the binder object is built. EnterpriseDeviceManager
	 * needs the context; CustomDeviceManager.getInstance takes no argument.
	 */
	public SafeAgentServiceBase(Context context)
	{
		this.context = context;
		enterpriseManager = EnterpriseDeviceManager.getInstance(context);
		customManager = CustomDeviceManager.getInstance();
	}

	private boolean addFirewallRules(List<String> rulesList, FirewallRule.RuleType ruletype)
    {
        // getFirewall and rulesList.size() run before the try, so a failure here or a null
        // rulesList escapes to the caller instead of becoming false. Every public add method wraps
        // this call in its own catch, which turns that into false.
        Firewall firewall = enterpriseManager.getFirewall();
        FirewallRule[] firewallRules = new FirewallRule[rulesList.size()];
        boolean result = true;
        try
        {
            for (int i = 0; i < rulesList.size(); i++)
            {
                // The address string is passed to setIpAddress as given; nothing in this method
                // checks its format or removes duplicates.
                FirewallRule newRule = new FirewallRule(ruletype, Firewall.AddressType.IPV4);
                newRule.setIpAddress(rulesList.get(i));
                firewallRules[i] = newRule;
            }
            FirewallResponse[] getResults = firewall.addRules(firewallRules);
            for (FirewallResponse firewallResponse : getResults)
            {
                // A null entry in the responses is skipped, so it counts as success; only an
                // explicit non-NO_ERROR code clears result.
                if (firewallResponse != null && firewallResponse.getErrorCode() != FirewallResponse.ErrorCode.NO_ERROR)
                {
                    result = false;
                }
            }
        }
        catch (Throwable e)
        {
            LogUtil.errorWithCause("SAFEAgentServiceBase", "addIptables: ", e);
            result = false;
        }
        return result;
    }

    /**
     * Reads back only the ENABLED rules of the given type and keeps just their IP address strings;
     * all other rule fields are dropped. It returns an empty list, never null, both when no rules
     * exist and when any Throwable occurs, so callers cannot tell an error from an empty rule set.
     * The type values 1, 2, 4 and 8 that the public getters pass are the same values the matching
     * clear methods pass to clearRules.
     */
    private List<String> getFirewallRules(int ruleType)
    {
        List<String> list = new ArrayList<String>();
        try
        {
            Firewall firewall = enterpriseManager.getFirewall();
            // Passing FirewallRule.Status.ENABLED limits the read to enabled rules; rules in any
            // other status are not returned.
            FirewallRule[] firewallRules = firewall.getRules(ruleType, FirewallRule.Status.ENABLED);
            if (firewallRules != null && firewallRules.length > 0)
            {
                for (FirewallRule firewallRule : firewallRules)
                {
                    // Rules are appended in the order getRules returns them, so the list order
                    // follows the platform's order.
                    list.add(firewallRule.getIpAddress());
                }
            }
        }
        catch (Throwable e)
        {
            LogUtil.errorWithCause("SAFEAgentServiceBase", "getIpTables: ", e);
        }
        return list;
    }

    /**
     * Rebuilds DENY or other typed IPv4 rules from the address strings and asks the firewall to
     * remove them in one call. Unlike addFirewallRules, getFirewall and rulesList.size() are
     * inside the try, so a null list or a firewall failure returns false here rather than
     * throwing.
     */
    private boolean removeFirewallRules(List<String> rulesList, FirewallRule.RuleType ruletype)
    {
        boolean result = true;
        try
        {
            Firewall firewall = enterpriseManager.getFirewall();
            FirewallRule[] firewallRules = new FirewallRule[rulesList.size()];
            for (int i = 0; i < rulesList.size(); i++)
            {
                FirewallRule newRule = new FirewallRule(ruletype, Firewall.AddressType.IPV4);
                newRule.setIpAddress(rulesList.get(i));
                firewallRules[i] = newRule;
            }
            FirewallResponse[] removeResults = firewall.removeRules(firewallRules);
            for (FirewallResponse firewallResponse : removeResults)
            {
                // Same success rule as addFirewallRules: null responses are ignored, and any
                // explicit error code makes the whole removal report false.
                if (firewallResponse != null && firewallResponse.getErrorCode() != FirewallResponse.ErrorCode.NO_ERROR)
                {
                    result = false;
                }
            }
        }
        catch (Throwable e)
        {
            LogUtil.errorWithCause("SAFEAgentServiceBase", "removeIPTables: ", e);
            result = false;
        }
        return result;
    }

	/**
	 * Lets subclasses reach the custom manager. The USB methods call this getter rather than the
	 * field, so an override changes which manager they use.
	 */
	protected CustomDeviceManager getCustomDeviceManager()
	{
		return customManager;
	}

	/**
	 * Returns the manager set in the constructor; the methods of this class use the field directly
	 * rather than this getter.
	 */
	protected EnterpriseDeviceManager getEnterpriseDeviceManager()
	{
		return enterpriseManager;
	}

	/**
	 * Result starts as the authorization outcome. It then stays true only if every response from
	 * clearRules reports SUCCESS. An empty response array leaves it true. A null array or a null
	 * element throws inside the try and gives false, unlike the add helpers, which skip null
	 * responses.
	 */
	@Override
	public synchronized boolean cleanIptablesRerouteRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesRerouteRules-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
	            // Passes 4, the same value that cleanIptablesProxyRules passes and that
	            // getIptablesRerouteRules reads, so both clean methods clear the same set of
	            // rules.
	            FirewallResponse[] responses = fireWallPolicy.clearRules(4);
                for (FirewallResponse firewallResponse : responses) {
                    // The check uses getResult and SUCCESS, while the add and remove helpers test
                    // getErrorCode against NO_ERROR; the two tests read different fields of
                    // FirewallResponse.
                    if (firewallResponse.getResult() != FirewallResponse.Result.SUCCESS) {
                        LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules Error=" + firewallResponse.getResult());
                        result = false;
                    }
                }
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesRerouteRules-->End");
		return result;
	}

	/**
	 * Same steps and the same clearRules argument of 4 as cleanIptablesRerouteRules. Its log lines
	 * reuse the cleanIptablesAllowRules wording, so searching the logs by that name also matches
	 * this method.
	 */
	@Override
	public synchronized boolean cleanIptablesProxyRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesProxyRules-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
                FirewallResponse[] responses = fireWallPolicy.clearRules(4);
                for (FirewallResponse firewallResponse : responses) {
                    if (firewallResponse.getResult() != FirewallResponse.Result.SUCCESS) {
                        LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules Error=" + firewallResponse.getResult());
                        result = false;
                    }
                }
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesProxyRules-->End");
		return result;
	}

	/**
	 * Clears the rules of type 8, the value that getIptablesRedirectExceptionRules reads. It
	 * applies the same all-responses-SUCCESS test as the other clear methods.
	 */
	@Override
	public synchronized boolean clearIptablesRedirectExceptionRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesRedirectThrowablesRules-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
                FirewallResponse[] responses = fireWallPolicy.clearRules(8);
                for (FirewallResponse firewallResponse : responses) {
                    if (firewallResponse.getResult() != FirewallResponse.Result.SUCCESS) {
                        LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules Error=" + firewallResponse.getResult());
                        result = false;
                    }
                }
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesRedirectThrowablesRules-->End");
		return result;
	}

	/**
	 * Clears type 1, the value getIptablesAllowRules reads. When nothing is stored, the response
	 * array is empty, the loop never runs, and the method reports true.
	 */
	@Override
	public synchronized boolean clearIptablesAllowRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesAllowRules-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
	            FirewallResponse[] responses = fireWallPolicy.clearRules(1);
                for (FirewallResponse firewallResponse : responses) {
                    if (firewallResponse.getResult() != FirewallResponse.Result.SUCCESS) {
                        LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules Error=" + firewallResponse.getResult());
                        result = false;
                    }
                }
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesAllowRules-->End");
		return result;
	}

	/**
	 * Clears type 2, the value getIptablesDenyRules reads, so rules added by addIptablesDenyRules
	 * are removed all at once here rather than by address.
	 */
	@Override
	public synchronized boolean clearIptablesDenyRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesDenyRules-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
                FirewallResponse[] responses = fireWallPolicy.clearRules(2);
                for (FirewallResponse firewallResponse : responses) {
                    if (firewallResponse.getResult() != FirewallResponse.Result.SUCCESS) {
                        LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules Error=" + firewallResponse.getResult());
                        result = false;
                    }
                }
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.cleanIptablesAllowRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "cleanIptablesDenyRules-->End");
		return result;
	}

	// Every package of the calling uid must be signed with a trusted certificate
	protected boolean isCallerAuthorized()
	{
		// Binder.getCallingUid returns the uid of the process behind the binder transaction now
		// being handled. Outside a transaction it returns this process's own uid, so a call made
		// from the agent's own thread checks the agent itself.
		int callingUid = Binder.getCallingUid();
		PackageManager pm = context.getPackageManager();
		// Several packages can share one uid. All of them are checked below, so a single untrusted
		// package sharing the uid denies the whole call.
		String[] packageNames = pm.getPackagesForUid(callingUid);
		// A uid with no packages, for which getPackagesForUid gives null or an empty array, is
		// denied before any signature is read.
		if(packageNames == null || packageNames.length == 0)
		{
			LogUtil.warn("SAFEAgentServiceBase", "Caller uid [" + callingUid + "] has no package, return...");
			return false;
		}
		// For example, if packages A and B share the calling uid and only A is signed with a
		// listed certificate, A passes, B fails, and the method returns false at B.
		for(String packageName: packageNames)
		{
			if(!isPackageTrusted(packageName))
			{
				LogUtil.warn("SAFEAgentServiceBase", "Caller [" + packageName + "] has no permission to access agent, return...");
				return false;
			}
		}
		return true;
	}

	//Check package signature if it is trusted
	protected boolean isPackageTrusted(String packageName) {
        // Fetches the package with GET_SIGNATURES and hashes only signatures[0]; a match with any
        // one entry of signatureHashes is enough. Only NameNotFoundException is caught, and it
        // yields false. Any other exception from the lookup or the hashing propagates through
        // isCallerAuthorized. Every public method calls the check outside its try, so such an
        // exception leaves the binder method itself.
        try {
        	PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Computes signature's sha1 digest.
            String sha1 = HashUtils.sha1(pkgInfo.signatures[0].toByteArray());

            // String.equals is case-sensitive, so the text returned by HashUtils.sha1 matches only
            // if it has exactly the form of the stored lowercase entries.
            for (String hash : signatureHashes) {
                if (sha1.equals(hash)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("SAFEAgentServiceBase", e.getMessage());
        }
        return false;
    }

	/**
	 * Calls unlock on the password policy. Success means only that the caller passed the check and
	 * unlock did not throw.
	 */
	@Override
	public synchronized boolean removeDeviceLockout ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "removeDeviceLockout-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			PasswordPolicy securityPolicy = enterpriseManager.getPasswordPolicy();
			try {
				securityPolicy.unlock();
				LogUtil.debug("SAFEAgentServiceBase", "securityPolicy.removeDeviceLockout");
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "removeDeviceLockout-->End");
		return result;
	}

	/**
	 * Calls lock on the password policy with no arguments. Like removeDeviceLockout, it judges
	 * success only by the absence of a Throwable.
	 */
	@Override
	public synchronized boolean lockoutDevice (String title, String message, List<String> adminEmails)
	{
		LogUtil.debug("SAFEAgentServiceBase", "lockoutDevice-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			PasswordPolicy securityPolicy = enterpriseManager.getPasswordPolicy();
			try {
				securityPolicy.lock();
				LogUtil.debug("SAFEAgentServiceBase", "securityPolicy.lockoutDevice");
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "lockoutDevice-->End");
		return result;
	}

	/**
	 * Result is overwritten with the firewall state. A false return therefore covers three cases a
	 * caller cannot tell apart: the caller was denied, the firewall is disabled, or the query
	 * threw.
	 */
	@Override
	public synchronized boolean isIptablesOptionEnabled ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesOption-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
				// isFirewallEnabled reports the platform's current state, so the answer reflects
				// changes made by other administrators as well as by setIptablesOption.
				result = fireWallPolicy.isFirewallEnabled();
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.getIptablesOption success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesOption-->End");
		return result;
	}

	/**
	 * The same method enables and disables the firewall, depending on option. The return is true
	 * only when the response result is SUCCESS.
	 */
	@Override
	public synchronized boolean setIptablesOption (boolean option)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setIptablesOption-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
				// A null response makes getResult throw inside the try, so it is reported as false
				// rather than crashing the binder call.
				result = fireWallPolicy.enableFirewall(option).getResult() == FirewallResponse.Result.SUCCESS;
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.setIptablesOption success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setIptablesOption-->End");
		return result;
	}

	/**
	 * After the check, it fetches the firewall and sets result to false. It returns false to every
	 * caller, whatever option is passed.
	 */
	@Override
	public synchronized boolean setIptablesProxyOption (boolean option)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setIptablesProxyOption-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getFirewall();
			result = false;
			try {
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.setIptablesProxyOption success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setIptablesProxyOption-->End");
		return result;
	}

	/**
	 * Returns -1 to every caller. Authorization only changes which debug lines are written.
	 */
	@Override
	public synchronized int getNetworkForMarket ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getNetworkForMarket-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getFirewall();
			try {
				int network = -1;
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.getNetworkForMarket result=" + network);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getNetworkForMarket-->End");
		return -1;
	}

	/**
	 * Returns false to every caller, authorized or not; network appears nowhere but the method
	 * signature.
	 */
	@Override
	public synchronized boolean setNetworkForMarket (int network)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setNetworkForMarket-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getFirewall();
			result = false;
			try {
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.setNetworkForMarket success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setNetworkForMarket-->End");
		return result;
	}

	/**
	 * Calls enableDomainFilterReport, the same call that setUrlFilterReportEnabled makes, so the
	 * two methods change the same platform setting. The return is true only on a SUCCESS response.
	 */
	@Override
	public synchronized boolean setUrlFilterEnabled (boolean enable)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setURLFilterEnabled-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
				// A null response from enableDomainFilterReport throws here and becomes false
				// through the catch below.
				result = fireWallPolicy.enableDomainFilterReport(enable).getResult() == FirewallResponse.Result.SUCCESS;
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.setURLFilterEnabled success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setURLFilterEnabled-->End");
		return result;
	}

	/**
	 * Toggles domain-filter reporting on the firewall. A SUCCESS result maps to true; any other
	 * result or any Throwable maps to false.
	 */
	@Override
	public synchronized boolean setUrlFilterReportEnabled (boolean enable)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setURLFilterReportEnabled-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			Firewall fireWallPolicy = enterpriseManager.getFirewall();
			try {
				result = fireWallPolicy.enableDomainFilterReport(enable).getResult() == FirewallResponse.Result.SUCCESS;
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.setURLFilterReportEnabled success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setURLFilterReportEnabled-->End");
		return result;
	}

	/**
	 * Returns false to every caller; the given list is only part of the signature.
	 */
	@Override
	public synchronized boolean setUrlFilterList (List<String> urlList)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setURLFilterList-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getFirewall();
			result = false;
			try {
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.setURLFilterList success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setURLFilterList-->End");
		return result;
	}

	/**
	 * A null return means the caller failed the check. An authorized caller always gets a list,
	 * because getFirewallRules never returns null; the list is empty when no enabled type-4 rules
	 * exist or the read failed.
	 */
	@Override
	public synchronized List<String> getIptablesRerouteRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesRerouteRules-->Begin");
		boolean result = isCallerAuthorized();
		List<String> rules = null;
		if(result)
		{
			try {
				rules = getFirewallRules(4);
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.getIptablesRerouteRules rules=" + rules);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesRerouteRules-->End");
		return rules;
	}

	/**
	 * Same null-versus-list contract as getIptablesRerouteRules, applied to the type-8 rules that
	 * clearIptablesRedirectExceptionRules removes.
	 */
	@Override
	public synchronized List<String> getIptablesRedirectExceptionRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesRedirectThrowablesRules-->Begin");
		boolean result = isCallerAuthorized();
		List<String> rules = null;
		if(result)
		{
			try {
				rules = getFirewallRules(8);
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.getIptablesRedirectExceptionRules rules=" + rules);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesRedirectThrowablesRules-->End");
		return rules;
	}

	/**
	 * Same null-versus-list contract for type-1 rules. Its success log prints the authorization
	 * flag, not the rules.
	 */
	@Override
	public synchronized List<String> getIptablesAllowRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesAllowRules-->Begin");

		boolean result = isCallerAuthorized();
		List<String> rules = null;
		if(result)
		{
        	try {
				rules = getFirewallRules(1);
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.getIptablesAllowRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesAllowRules-->End");
		return rules;
	}

	/**
	 * For an authorized caller it reads the type-4 rules, but it returns null to everyone. The
	 * same addresses come back from getIptablesRerouteRules, which reads that type.
	 */
	@Override
	public synchronized List<String> getIptablesProxyRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesProxyRules-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			try {
				getFirewallRules(4);
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.getIptablesProxyRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesProxyRules-->End");
		return null;
	}

	/**
	 * Returns type-2 rules under the same null-versus-list contract; these are the addresses
	 * addIptablesDenyRules adds and removeIptablesDenyRules takes away.
	 */
	@Override
	public synchronized List<String> getIptablesDenyRules ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesDenyRules-->Begin");

		boolean result = isCallerAuthorized();
		List<String> rules = null;
		if(result)
		{
			try {
				rules = getFirewallRules(2);
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.getIptablesDenyRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getIptablesDenyRules-->End");
		return rules;
	}

    /**
     * Adds REDIRECT rules. The catch here turns a null rulesList or a getFirewall failure inside
     * addFirewallRules into false, because both happen before that helper's own try.
     */
    @Override
    public synchronized boolean addIptablesRerouteRules (List<String> rulesList)
    {
        // The whole rulesList is written to the debug log before the authorization check, so it is
        // logged even for callers that are then denied.
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesRerouteRules-->Begin rulesList=" + rulesList);
        boolean result = isCallerAuthorized();
        if(result)
        {
            try {
                result = addFirewallRules(rulesList, FirewallRule.RuleType.REDIRECT);
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.addIptablesRerouteRules success=" + result);
            }
            catch (Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesRerouteRules-->End");
        return result;
    }

	/**
	 * Adds REDIRECT_EXCEPTION rules with the same per-response success rule as the other add
	 * methods. It has no matching remove method; clearIptablesRedirectExceptionRules clears them
	 * all at once.
	 */
	@Override
	public synchronized boolean addIptablesRedirectExceptionRules(List<String> rulesList) {
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesRedirectThrowablesRules-->Begin rulesList=" + rulesList);
        boolean result = isCallerAuthorized();
        if(result)
        {
            try {
                result = addFirewallRules(rulesList, FirewallRule.RuleType.REDIRECT_EXCEPTION);
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.addIptablesRedirectThrowablesRules success=" + result);
            }
            catch (Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesRedirectThrowablesRules-->End");
        return result;
	}

	/**
	 * Adds ALLOW rules. Adding an address a second time goes to the firewall as a new rule;
	 * whether that succeeds is decided by the platform's response codes.
	 */
	@Override
	public synchronized boolean addIptablesAllowRules(List<String> rulesList) {
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesAllowRules-->Begin rulesList=" + rulesList);
        boolean result = isCallerAuthorized();
        if (result)
        {
            try
            {
                result = addFirewallRules(rulesList, FirewallRule.RuleType.ALLOW);
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.addIptablesAllowRules success=" + result);
            }
            catch (Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesAllowRules-->End");
        return result;
	}

	/**
	 * Adds DENY rules. These can later be taken away one address at a time by
	 * removeIptablesDenyRules or all at once by clearIptablesDenyRules.
	 */
	@Override
	public synchronized boolean addIptablesDenyRules(List<String> rulesList) {
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesDenyRules-->Begin rulesList=" + rulesList);
        boolean result = isCallerAuthorized();
        if (result)
        {
            try
            {
                result = addFirewallRules(rulesList, FirewallRule.RuleType.DENY);
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.addIptablesDenyRules success=" + result);
            }
            catch (Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "addIptablesDenyRules-->End");
        return result;
	}

	/**
	 * Deny rules are the only type with a by-address remove here. The method builds DENY rules
	 * from the given addresses, and it returns false if the list is null or any removal response
	 * reports an error.
	 */
	@Override
	public synchronized boolean removeIptablesDenyRules(List<String> rules)
    {
        LogUtil.debug("SAFEAgentServiceBase", "removeIptablesDenyRules-->Begin");
        boolean result = isCallerAuthorized();
        if (result)
        {
            try
            {
            	result = removeFirewallRules(rules, FirewallRule.RuleType.DENY);
                LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.removeIptablesDenyRules success=" + result);
            }
            catch (Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "removeIptablesDenyRules-->End");
        return result;
    }

	/**
	 * Returns false to every caller. Its logs are labelled setIptablesProxyRules, so search the
	 * logs under that name.
	 */
	@Override
	public synchronized boolean setIptablesRerouteRules (String ip, String port)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setIptablesProxyRules-->Begin");

		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getFirewall();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "fireWallPolicy.setIptablesProxyRules success=" + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setIptablesProxyRules-->End");
		return result;
	}

	/**
	 * Reports false to every caller. Because of that, false here does not mean the statistic was
	 * checked.
	 */
	@Override
	public synchronized boolean isDataCallStatisticsEnabled ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDataCallStatisticsEnabled--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "getDataCallStatisticsEnabled: " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDataCallStatisticsEnabled--->end");
		return result;
	}

	/**
	 * Returns -1 whether or not the caller is authorized, so -1 cannot signal denial separately
	 * from a missing value.
	 */
	@Override
	public synchronized long getBytesReceivedNetwork ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getBytesReceivedNetwork--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				long bytesReceived = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getBytesReceivedNetwork: " + bytesReceived);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getBytesReceivedNetwork--->end");
		return -1;
	}

	/**
	 * Returns -1 to every caller, matching getBytesReceivedNetwork.
	 */
	@Override
	public synchronized long getBytesSentNetwork ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getBytesSentNetwork--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				long bytesSent = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getBytesSentNetwork : " + bytesSent);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getBytesSentNetwork--->end");
		return -1;
	}

	/**
	 * Returns false to every caller; enable appears only in the first debug line.
	 */
	@Override
	public synchronized boolean setDataCallStatisticsEnabled (boolean enable)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setDataCallStatisticsEnabled--->Begin status: " + enable);
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "setDataCallStatisticsEnabled : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setDataCallStatisticsEnabled--->end");
		return result;
	}

	/**
	 * Reads the USB mass storage state from the custom SystemManager; hasPopupTip only reaches the
	 * log. A false return covers denial, a disabled state and a thrown exception alike.
	 */
	@Override
	public synchronized boolean isUsbMassStorageEnabled (boolean hasPopupTip)
	{
		LogUtil.debug("SAFEAgentServiceBase", "isUsbMassStorageEnabled--->Begin showMsg: " + hasPopupTip);
		boolean result = isCallerAuthorized();
		if(result)
		{
			SystemManager systemPolicy = getCustomDeviceManager().getSystemManager();
			try {
				// getUsbMassStorageState returns a boolean directly, so no result-code mapping is
				// needed here, unlike in setUsbMassStorage.
				result = systemPolicy.getUsbMassStorageState();
				LogUtil.debug("SAFEAgentServiceBase", "isUsbMassStorageEnabled : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "isUsbMassStorageEnabled--->end");
		return result;
	}

	/**
	 * The setter returns an int status rather than a boolean, so the result is mapped through
	 * CustomDeviceManager.SUCCESS.
	 */
	@Override
	public synchronized boolean setUsbMassStorage (boolean enabled)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setUsbMassStorage--->Begin enable: " + enabled);
		boolean result = isCallerAuthorized();
		if(result)
		{
			SystemManager systemPolicy = getCustomDeviceManager().getSystemManager();
			try {
				int resultValue = systemPolicy.setUsbMassStorageState(enabled);
				// Any status other than CustomDeviceManager.SUCCESS becomes false, so distinct
				// platform error codes are collapsed and reach the caller only as false.
				result = resultValue == CustomDeviceManager.SUCCESS;
				LogUtil.debug("SAFEAgentServiceBase", "setUsbMassStorage : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setUsbMassStorage--->end");
		return result;
	}

	/**
	 * Returns -1 to every caller, like the network byte counters.
	 */
	@Override
	public synchronized long getBytesReceivedWifi ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getBytesReceivedWiFi--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				long bytesReceived = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getBytesReceivedWiFi : " + bytesReceived);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getBytesReceivedWiFi--->end");
		return -1;
	}

	/**
	 * Returns -1 to every caller, matching getBytesReceivedWifi.
	 */
	@Override
	public synchronized long getBytesSentWifi ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getBytesSentWiFi--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				long bytesSent = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getBytesSentWiFi : " + bytesSent);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getBytesSentWiFi--->end");
		return -1;
	}

	/**
	 * Returns false to every caller. Its catch leaves result as it is, but nothing in the try can
	 * set it to true.
	 */
	@Override
	public synchronized boolean enableCallingCapture(boolean status)
	{
		LogUtil.debug("SAFEAgentServiceBase", "enableCallingCapture--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "result : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "enableCallingCapture--->end");
		return result;
	}

	/**
	 * Returns null to every caller, authorized or not.
	 */
	@Override
	public synchronized List<String> getIncomingCallingCaptured()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getIncomingCallingCaptured--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				List<String> incomingNumbers = null;
				LogUtil.debug("SAFEAgentServiceBase", "getIncomingCallingCaptured : " + incomingNumbers);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getIncomingCallingCaptured--->end");
		return null;
	}

	/**
	 * Returns null to every caller, like getIncomingCallingCaptured.
	 */
	@Override
	public synchronized List<String> getOutgoingCallingCaptured()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getOutgoingCallingCaptured--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				List<String> outgoingNumbers = null;
				LogUtil.debug("SAFEAgentServiceBase", "getOutgoingCallingCaptured : " + outgoingNumbers);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getOutgoingCallingCaptured--->end");
		return null;
	}

	/**
	 * Returns false to every caller.
	 */
	@Override
	public synchronized boolean isCallingCaptureEnabled()
	{
		LogUtil.debug("SAFEAgentServiceBase", "isCallingCaptureEnabled--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "isCallingCaptureEnabled : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "isCallingCaptureEnabled--->end");
		return result;
	}

	/**
	 * Returns false to every caller, so clearing cannot be confirmed through this method.
	 */
	@Override
	public synchronized boolean clearCallingLog()
	{
		LogUtil.debug("SAFEAgentServiceBase", "clearCallingLog--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "clearCallingLog : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "clearCallingLog--->end");
		return result;
	}

	/**
	 * Returns false to every caller; enable appears only in the method signature.
	 */
	@Override
	public synchronized boolean enableSmsCapture(boolean enable)
	{
		LogUtil.debug("SAFEAgentServiceBase", "enableSMSCapture--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "enableSMSCapture : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "enableSMSCapture--->end");
		return result;
	}

	/**
	 * Returns null to every caller.
	 */
	@Override
	public synchronized List<String> getInboundSmsCaptured()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getInboundSMSCaptured--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				List<String> inboundNumbers = null;
				LogUtil.debug("SAFEAgentServiceBase", "getInboundSMSCaptured : " + inboundNumbers);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getInboundSMSCaptured--->end");
		return null;
	}

	/**
	 * Returns null to every caller, like getInboundSmsCaptured.
	 */
	@Override
	public synchronized List<String> getOutboundSmsCaptured()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getOutboundSMSCaptured--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				List<String> outBoundNumbers = null;
				LogUtil.debug("SAFEAgentServiceBase", "getOutboundSMSCaptured : " + outBoundNumbers);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getOutboundSMSCaptured--->end");
		return null;
	}

	/**
	 * Returns false to every caller.
	 */
	@Override
	public synchronized boolean isSmsCaptureEnabled()
	{
		LogUtil.debug("SAFEAgentServiceBase", "isSMSCaptureEnabled--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "isSMSCaptureEnabled : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "isSMSCaptureEnabled--->end");
		return result;
	}

	/**
	 * Returns false to every caller.
	 */
	@Override
	public synchronized boolean clearSmsLog()
	{
		LogUtil.debug("SAFEAgentServiceBase", "clearSMSLog--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "clearSMSLog: " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "clearSMSLog--->end");
		return result;
	}

	/**
	 * Returns false to every caller; enable is only logged.
	 */
	@Override
	public synchronized boolean setDataCallLoggingEnabled(boolean enable)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setDataCallLoggingEnabled--->Begin status: " + enable);
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "result : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setDataCallLoggingEnabled--->end");
		return result;
	}

	/**
	 * Returns false to every caller, so false does not report the real logging state.
	 */
	@Override
	public synchronized boolean isDataCallLoggingEnabled()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDataCallLoggingEnabled--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "getDataCallLoggingEnabled : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDataCallLoggingEnabled--->end");
		return result;
	}

	/**
	 * Returns null to every caller; fileName appears only in the signature.
	 */
	@Override
	public synchronized List<String> getDataCallLog(String fileName)
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDataCallLog--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				List<String> dataCallLog = null;
				LogUtil.debug("SAFEAgentServiceBase", "getDataCallLog : " + dataCallLog);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDataCallLog--->end");
		return null;
	}

	/**
	 * resetDataCallLogging using name
	 * @param name
	 * @return boolean value true or false
	 */
	@Override
	public synchronized boolean resetDataCallLogging(String name)
	{
		// The name argument is logged under a "time" label. The method returns false to every
		// caller, authorized or not.
		LogUtil.debug("SAFEAgentServiceBase", "resetDataCallLogging--->Begin time: " + name);
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "result : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "resetDataCallLogging--->end");
		return result;
	}

	/**
	 * Returns false to every caller; enable is only logged.
	 */
	@Override
	public synchronized boolean setWifiStatisticEnabled(boolean enable)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setWifiStatisticEnabled--->Begin enable: " + enable);
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "setWifiStatisticEnabled: " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setWifiStatisticEnabled--->end");
		return result;
	}

	/**
	 * Returns false to every caller.
	 */
	@Override
	public synchronized boolean getWifiStatisticEnabled()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getWifiStatisticEnabled--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "getWifiStatisticEnabled : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getWifiStatisticEnabled--->end");
		return result;
	}

	/**
	 * Returns false to every caller; timerperiod is only logged, labelled as seconds.
	 */
	@Override
	public synchronized boolean setDataUsageTimer(int timerperiod)
	{
		LogUtil.debug("SAFEAgentServiceBase", "setDataUsageTimer--->Begin seconds: " + timerperiod);
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "setDataUsageTimer : " + result);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setDataUsageTimer--->end");
		return result;
	}

	/**
	 * Returns -1 to every caller, so it never reports a value set through setDataUsageTimer.
	 */
	@Override
	public synchronized int getDataUsageTimer()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDataUsageTimer--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				int timerperiod = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getDataUsageTimer : " + timerperiod);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDataUsageTimer--->end");
		return -1;
	}

	/**
	 * The only method here without a try block. After the check it sets result to false, so every
	 * caller gets false.
	 */
	@Override
	public synchronized boolean resetDataUsage()
	{
		LogUtil.debug("SAFEAgentServiceBase", "resetDataUsage--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			result = false;
		}
		LogUtil.debug("SAFEAgentServiceBase", "resetDataUsage--->end");
		return result;
	}

	/**
	 * Returns -1 to every caller.
	 */
	@Override
	public synchronized int getPlatformSdk()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getPlatformSDK--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				int sdkVersion = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getPlatformSDK : " + sdkVersion);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getPlatformSDK--->end");
		return -1;
	}

	// The package the agent runs in, so that a caller can tell an update of the agent itself.
	@Override
	public String getPackageName()
	{
		// Not synchronized and not guarded by isCallerAuthorized, so any client bound to the
		// service gets the package name.
		return context.getPackageName();
	}

	/**
	 * Returns null to a denied caller and an empty string to an authorized one. The other string
	 * inventory getters down to getDeviceName follow the same split.
	 */
	@Override
	public synchronized String getPlatformVersion()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getPlatformVersion--->Begin");
		boolean result = isCallerAuthorized();
		String version = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				version = "";
				LogUtil.debug("SAFEAgentServiceBase", "getPlatformVersion : " + version);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getPlatformVersion--->end");
		return version;
	}

	/**
	 * Returns null when denied and an empty string when authorized.
	 */
	@Override
	public synchronized String getDeviceProcessorType()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceProcessorType--->Begin");
		boolean result = isCallerAuthorized();
		String processorType = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				processorType = "";
				LogUtil.debug("SAFEAgentServiceBase", "getDeviceProcessorType : " + processorType);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceProcessorType--->end");
		return processorType;
	}

	/**
	 * Returns null when denied and an empty string when authorized, like getDeviceProcessorType.
	 */
	@Override
	public synchronized String getDeviceProcessorSpeed()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceProcessorSpeed--->Begin");
		boolean result = isCallerAuthorized();
		String processorSpeed = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				processorSpeed = "";
				LogUtil.debug("SAFEAgentServiceBase", "getDeviceProcessorSpeed : " + processorSpeed);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceProcessorSpeed--->end");
		return processorSpeed;
	}

	/**
	 * Returns -1 to every caller, authorized or not.
	 */
	@Override
	public synchronized long getAvailableRamMemory ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getAvailableRamMemory--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				long availableMemory = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getAvailableRamMemory: " + availableMemory);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getAvailableRamMemory--->end");
		return -1;
	}

	/**
	 * Returns -1 to every caller, like getAvailableRamMemory.
	 */
	@Override
	public synchronized long getTotalRamMemory ()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getTotalRamMemory--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				long ramMemory = -1;
				LogUtil.debug("SAFEAgentServiceBase", "getTotalRamMemory : " + ramMemory);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getTotalRamMemory--->end");
		return -1;
	}

	/**
	 * Returns null when denied and an empty string when authorized.
	 */
	@Override
	public synchronized String getModemFirmware()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getModemFirmware--->Begin");
		boolean result = isCallerAuthorized();
		String firmware = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				firmware = "";
				LogUtil.debug("SAFEAgentServiceBase", "getModemFirmware : " + firmware);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getModemFirmware--->end");
		return firmware;
	}

	/**
	 * Returns null when denied and an empty string when authorized.
	 */
	@Override
	public synchronized String getDeviceMaker()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceMaker--->Begin");
		boolean result = isCallerAuthorized();
		String deviceMaker = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				deviceMaker = "";
				LogUtil.debug("SAFEAgentServiceBase", "getDeviceMaker : " + deviceMaker);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceMaker--->end");
		return deviceMaker;
	}

	/**
	 * Returns null when denied and an empty string when authorized.
	 */
	@Override
	public synchronized String getDevicePlatform()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDevicePlatform--->Begin");
		boolean result = isCallerAuthorized();
		String devicePlatform = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				devicePlatform = "";
				LogUtil.debug("SAFEAgentServiceBase", "getDevicePlatform : " + devicePlatform);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDevicePlatform--->end");
		return devicePlatform;
	}

	/**
	 * Returns null when denied and an empty string when authorized, the same values as
	 * getPlatformVersion.
	 */
	@Override
	public synchronized String getPlatformVersionName()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getPlatformVersionName--->Begin");
		boolean result = isCallerAuthorized();
		String version = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				version = "";
				LogUtil.debug("SAFEAgentServiceBase", "getPlatformVersionName : " + version);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getPlatformVersionName--->end");
		return version;
	}

	/**
	 * Returns null when denied and an empty string when authorized.
	 */
	@Override
	public synchronized String getModelNumber()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getModelNumber--->Begin");
		boolean result = isCallerAuthorized();
		String modelNumber = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				modelNumber = "";
				LogUtil.debug("SAFEAgentServiceBase", "getModelNumber : " + modelNumber);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getModelNumber--->end");
		return modelNumber;
	}

	/**
	 * Returns null when denied and an empty string when authorized.
	 */
	@Override
	public synchronized String getModelName()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getModelName--->Begin");
		boolean result = isCallerAuthorized();
		String modelName = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				modelName = "";
				LogUtil.debug("SAFEAgentServiceBase", "getModelName : " + modelName);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getModelName--->end");
		return modelName;
	}

	/**
	 * Returns null when denied and an empty string when authorized.
	 */
	@Override
	public synchronized String getDeviceName()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceName--->Begin");
		boolean result = isCallerAuthorized();
		String deviceName = null;
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				deviceName = "";
				LogUtil.debug("SAFEAgentServiceBase", "getDeviceName : " + deviceName);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getDeviceName--->end");
		return deviceName;
	}

	/**
	 * Unlike the string getters above, it returns the fixed text UNKNOWN_CID to every caller,
	 * denied or not, so a caller cannot detect denial from the value.
	 */
	@Override
	public synchronized String getCellTowerCid()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerCID--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				String cellTowerCid = "UNKNOWN_CID";
				LogUtil.debug("SAFEAgentServiceBase", "getCellTowerCID : " + cellTowerCid);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerCID--->end");
		return "UNKNOWN_CID";
	}

	/**
	 * Returns the same UNKNOWN_CID text as getCellTowerCid, to every caller.
	 */
	@Override
	public synchronized String getCellTowerLac()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerLAC--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				String cellTowerLac = "UNKNOWN_CID";
				LogUtil.debug("SAFEAgentServiceBase", "getCellTowerLAC : " + cellTowerLac);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerLAC--->end");
		return "UNKNOWN_CID";
	}

	/**
	 * Returns the UNKNOWN_CID text to every caller, like the other two cell tower id getters.
	 */
	@Override
	public synchronized String getCellTowerPsc()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerPSC--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				String cellTowerPsc = "UNKNOWN_CID";
				LogUtil.debug("SAFEAgentServiceBase", "getCellTowerPSC : " + cellTowerPsc);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerPSC--->end");
		return "UNKNOWN_CID";
	}

	/**
	 * Returns UNKNOWN_RSSI to every caller, denied or not.
	 */
	@Override
	public synchronized String getCellTowerRssi()
	{
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerRSSI--->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			enterpriseManager.getDeviceInventory();
			try {
				String cellTowerRssi = "UNKNOWN_RSSI";
				LogUtil.debug("SAFEAgentServiceBase", "getCellTowerRSSI : " + cellTowerRssi);
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "getCellTowerRSSI--->end");
		return "UNKNOWN_RSSI";
	}

	/**
	 * Asks certificate provisioning to install certificates from the SD card. Success is judged
	 * only by the absence of a Throwable.
	 */
	@Override
	public synchronized boolean installCertificatesFromSdCard() {
		LogUtil.debug("SAFEAgentServiceBase", "installCertificatesFromSdCard-->Begin");
		boolean result = isCallerAuthorized();
		if(result)
		{
			CertificateProvisioning securityPolicy = enterpriseManager.getCertificateProvisioning();

			try {
				securityPolicy.installCertificatesFromSdCard();
				LogUtil.debug("SAFEAgentServiceBase", "securityPolicy.installCertificatesFromSdCard");
			}
			catch (Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "installCertificatesFromSdCard-->End");
		return result;
	}

    /**
     * The check runs only for its logging; its result is not kept, and every caller gets null.
     */
    @Override
    public synchronized List<app.knox.aidl.CertificateInfoSAFE> getClientCertificates(
            String targetAgents) {

        LogUtil.debug("SAFEAgentServiceBase", "getClientCertificates()-->Begin");
        isCallerAuthorized();

        LogUtil.debug("SAFEAgentServiceBase", "getClientCertificates()-->End");
        return null;
    }

    /**
     * Returns null when the caller is denied, when the platform list is null, or when the call
     * throws before the list is created. An authorized caller with an empty platform list gets an
     * empty list.
     */
    @Override
    public synchronized List<app.knox.aidl.CertificateInfoSAFE> getSystemCertificates() {
        LogUtil.debug("SAFEAgentServiceBase", "getSystemCertificates-->Begin");
        boolean result = isCallerAuthorized();

        List<app.knox.aidl.CertificateInfoSAFE> safeCertList = null;
        if (result)
        {
            CertificateProvisioning securityPolicy = enterpriseManager.getCertificateProvisioning();

            try{
                // The platform returns CertificateInfo objects; each is turned into the parcelable
                // CertificateInfoSAFE type that the binder interface carries.
                List<CertificateInfo> certList = securityPolicy.getSystemCertificates();
                LogUtil.debug("SAFEAgentServiceBase", "securityPolicy.getSystemCertificates");
                if (certList != null) {
                    LogUtil.debug("SAFEAgentServiceBase", "certList.size()=" + certList.size());
                    safeCertList = new ArrayList<app.knox.aidl.CertificateInfoSAFE>();
                    for (CertificateInfo cert : certList) {
                        // safeCertList is already assigned before this loop, so if a conversion
                        // throws partway, the caller gets the entries converted so far instead of
                        // null.
                        safeCertList.add(ObjectConverter.certificateInfoToSafe(cert));
                    }
                }
            } catch (Throwable e) {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "getSystemCertificates-->End");
        return safeCertList;
    }

    /**
     * Returns just the authorization outcome. Nothing else happens, so an authorized caller gets
     * true.
     */
    @Override
    public synchronized boolean installClientCertificate(String certName, byte[] certBytes, String certPassword) {
        LogUtil.debug("SAFEAgentServiceBase", "installClientCertificate()-->Begin");
        boolean result = isCallerAuthorized();
        LogUtil.debug("SAFEAgentServiceBase", "installClientCertificate()-->End");
        return result;
    }

    /**
     * Passes certType and certBytes unchanged to certificate provisioning. True means the caller
     * was authorized and the install call did not throw.
     */
    @Override
    public synchronized boolean installCertificateWithType(String certType, byte[] certBytes) {
        LogUtil.debug("SAFEAgentServiceBase", "installCertificateWithType-->Begin, type=" + certType);
        boolean result = isCallerAuthorized();
        if(result)
        {
            CertificateProvisioning securityPolicy = enterpriseManager.getCertificateProvisioning();

            try {
                // Only the type string and raw bytes are passed; decoding the bytes is left to the
                // platform call.
                securityPolicy.installCertificateWithType(certType, certBytes);
                LogUtil.debug("SAFEAgentServiceBase", "securityPolicy.installCertificateWithType");
            }
            catch (Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "installCertificateWithType-->End");
        return result;

    }

    /**
     * The check only logs; every caller gets null.
     */
    @Override
    public synchronized app.knox.aidl.VpnConnectionConfig getEnterpriseVpnConnection(String targetAgents, String serviceName) {
        LogUtil.debug("SAFEAgentServiceBase", "getEnterpriseVpnConnection()-->Begin" + " type: " + targetAgents + " name:" + serviceName);
        isCallerAuthorized();
        LogUtil.debug("SAFEAgentServiceBase", "getEnterpriseVpnConnection()-->End");
        return null;
    }

    /**
     * The check only logs; every caller gets null.
     */
    @Override
    public synchronized List<app.knox.aidl.VpnConnectionConfig> getAllEnterpriseVpnConnections() {
        LogUtil.debug("SAFEAgentServiceBase", "getAllEnterpriseVpnConnections()-->Begin");
        isCallerAuthorized();
        LogUtil.debug("SAFEAgentServiceBase", "getAllEnterpriseVpnConnections()-->End");
        return null;
    }

    /**
     * The check only logs; every caller gets false.
     */
    @Override
    public synchronized boolean removeEnterpriseVpnConnection(String targetAgents, String serviceName) {
        LogUtil.debug("SAFEAgentServiceBase", "removeEnterpriseVpnConnection()-->Begin");
        isCallerAuthorized();
        LogUtil.debug("SAFEAgentServiceBase", "removeEnterpriseVpnConnection()-->End");
        return false;
    }

    /**
     * The check only logs; every caller gets false.
     */
    @Override
    public synchronized boolean setEnterpriseVpnConnection(app.knox.aidl.VpnConnectionConfig vpnConfig, String targetAgents) {
        LogUtil.debug("SAFEAgentServiceBase", "setEnterpriseVpnConnection()-->Begin");
        isCallerAuthorized();
        LogUtil.debug("SAFEAgentServiceBase", "setEnterpriseVpnConnection()-->End");
        return false;
    }

    /**
     * Install an apk
     * @param filepath
     * @param overwrite
     * @return true if the package was installed
     */
     @Override
     public synchronized boolean installApplication(String filepath, boolean overwrite)
     {
        // Unlike most methods, it writes no Begin or End log lines. The boolean from
        // installApplication becomes the result, and overwrite is passed through unchanged.
        boolean result = isCallerAuthorized();
        if(result)
        {
            ApplicationPolicy applicationPolicy = enterpriseManager.getApplicationPolicy();
            try
            {
                // A false return from the platform and a thrown exception both give false. Only
                // the log line tells them apart: a warning with the Throwable, or a plain failure
                // warning.
                result = applicationPolicy.installApplication(filepath, overwrite);
                if(result)
                {
                    LogUtil.debug("SAFEAgentServiceBase", "Installing an application package has been successful!");
                }
                else
                {
                    LogUtil.warn("SAFEAgentServiceBase", "Installing an application package has failed.");
                }
            }
            catch (Throwable t)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + t);
                result = false;
            }
        }
        return result;
	}

     /**
      * Converts each Exchange account at the same index through ObjectConverter. Returns null when
      * denied, when the platform returns null, or when the call throws before the array exists.
      */
     @Override
     public synchronized ExchangeAccountSAFE[] getAllEasAccounts()
     {
         LogUtil.debug("SAFEAgentServiceBase", "getAllEASAccount-Begin");
         ExchangeAccountSAFE[] accountsToRet = null;
         boolean result = isCallerAuthorized();
         if(result)
         {
             ExchangeAccountPolicy exchangeAccountPolicy = enterpriseManager.getExchangeAccountPolicy();
             try
             {
                 // A null from getAllEASAccounts leaves accountsToRet null. An empty platform
                 // array gives an empty, non-null result.
                 Account[] accounts = exchangeAccountPolicy.getAllEASAccounts();
                 if(accounts!=null)
                 {
                     // The array is assigned before the loop, so a conversion that throws leaves
                     // null in the remaining slots, and that partly filled array is still
                     // returned.
                     accountsToRet = new ExchangeAccountSAFE[accounts.length];
                     for(int i=0;i<accounts.length;i++)
                     {
                         accountsToRet[i] = ObjectConverter.accountToExchangeSafe(accounts[i]);
                     }
                 }
             }
             catch(Throwable e)
             {
                 LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
             }
         }
         LogUtil.debug("SAFEAgentServiceBase", "getExchangeAccount-End");
         return accountsToRet;
     }

     /**
      * @param accId
      * @return the Exchange account with the given id, or null
      */
    @Override
    public synchronized app.knox.aidl.ExchangeAccountSAFE getExchangeAccount(long accId)
    {
        // The log labels here reuse the getAllEASAccount and getExchangeAccount names. Returns
        // null when denied, when no account has this id, or on any Throwable.
        LogUtil.debug("SAFEAgentServiceBase", "getAllEASAccount-Begin");
        app.knox.aidl.ExchangeAccountSAFE safeAcc = null;
        boolean result = isCallerAuthorized();
        if(result)
        {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseManager.getExchangeAccountPolicy();
            try
            {
                // accId is passed directly to the Exchange policy. An unknown id that yields null
                // is reported as null, just like a denial.
                Account acc = exchangeAccountPolicy.getAccountDetails(accId);
                if(acc!=null)
                {
                	safeAcc = ObjectConverter.accountToExchangeSafe(acc);
                }
            }
            catch(Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "getExchangeAccount-End");
        return safeAcc;
    }

    /**
     * Not supported; always reports failure.
     * @return -1
     */
    @Override
    public synchronized long setExchangeAccountPassword(String domain,
            String userName,
            String password,
            String serverName,
            long accId)
    {
        // Logs domain, user, host and id before the check. The password argument is left out of
        // this line.
        LogUtil.debug("SAFEAgentServiceBase", "setExchangeAccountPassword-Begin " +
                "domain: " + domain +
                " user: " + userName +
                " host: " + serverName +
                " accId: " + accId);

        // Returns -1 to every caller. For an authorized one, it writes two debug lines reporting
        // failure without calling an account setter.
        boolean result = isCallerAuthorized();
        if(result)
        {
            enterpriseManager.getExchangeAccountPolicy();
            try
            {
				LogUtil.debug("SAFEAgentServiceBase", "exchangeAccountPolicy.setAccountBaseParameters: " + -1L);
				LogUtil.debug("SAFEAgentServiceBase", "setAccountBaseParameters is Failure !!!");
            }
            catch(Throwable e)
            {
                LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "setExchangeAccountPassword-end");
        return -1;
    }

    /**
     * Its only platform call is the accounts-changed broadcast; the host name and id reach nothing
     * but the log. True means the caller was authorized and the broadcast call did not throw.
     */
    @Override
    public synchronized boolean setHost(String HostNme, long elementId) {
        LogUtil.debug("SAFEAgentServiceBase", "setHost-Begin" +
                " host: " + HostNme +
                " accId: " + elementId);
        boolean result = isCallerAuthorized();
        if(result)
        {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseManager.getExchangeAccountPolicy();
            try
            {
                // The broadcast is sent even though no account field was changed in this method.
                exchangeAccountPolicy.sendAccountsChangedBroadcast();
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "setHost-end");
        return result;
    }

    /**
     * Behaves like setHost: it sends the accounts-changed broadcast, and it returns true unless
     * the caller is denied or the broadcast throws.
     */
    @Override
    public synchronized boolean setDomain(String domain, long elementId) {
        LogUtil.debug("SAFEAgentServiceBase", "setDomain-Begin" +
                " domain: " + domain +
                " accId: " + elementId);
        boolean result = isCallerAuthorized();
        if(result)
        {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseManager.getExchangeAccountPolicy();
            try
            {
                exchangeAccountPolicy.sendAccountsChangedBroadcast();
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "setDomain-end");
        return result;
    }

    /**
     * Inside the authorized branch result is already true, so the inner test always passes and the
     * broadcast is always sent. The address and id are only logged.
     */
    @Override
    public synchronized boolean setEmailAddress(String emlAddr, long elementId) {
        LogUtil.debug("SAFEAgentServiceBase", "setEmailAddress-Begin" +
                " emailAddress: " + emlAddr +
                " accId: " + elementId);
        boolean result = isCallerAuthorized();
        if(result)
        {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseManager.getExchangeAccountPolicy();
            try
            {
            	LogUtil.debug("SAFEAgentServiceBase", "ExchangeAccountPolicy." +"setEmailAddress" + " success : " + result);
            	if(result)
                {
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                }
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "setEmailAddress-end");
        return result;
    }

    /**
     * Delete managed application info for given packagName; not supported, reports failure.
     */
    @Override
    public synchronized boolean	deleteManagedAppInfo(String packageName)
    {
        // Denied and authorized callers both get false, so the result cannot show which case
        // happened.
        LogUtil.debug("SAFEAgentServiceBase", "deleteManagedAppInfo-->Begin" + "  packageName=" + packageName);
        boolean   result = isCallerAuthorized();
        if(result)
        {
            enterpriseManager.getApplicationPolicy();
            try{
                result = false;
                LogUtil.debug("SAFEAgentServiceBase", "appPolicy.deleteManagedAppInfo");
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceBase", "deleteManagedAppInfo-->End");

        return result;
    }

    /**
     * Clear packages from permission white list
     */
    @Override
    public synchronized boolean		clearPackagesFromPermissionWhiteList()
    {
        // An authorized caller gets true. The only platform call is getApplicationPolicy, so true
        // means the caller passed the check.
        LogUtil.debug("SAFEAgentServiceBase", "clearPackagesFromPermissionWhiteList-->Begin");
        boolean   result = isCallerAuthorized();
        if(result)
        {
        	enterpriseManager.getApplicationPolicy();
            try{
               LogUtil.debug("SAFEAgentServiceBase",  "permissionCtlPolicy.clearPackagesFromPermissionWhiteList success=" + result);
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceBase", "clearPackagesFromPermissionWhiteList-->End");

        return result;
    }

    /**
     * Clear packages from permission black list
     */
    @Override
    public synchronized boolean	clearPackagesFromPermissionBlackList()
    {
        // Same as clearPackagesFromPermissionWhiteList: true for any authorized caller, whose only
        // platform call is getApplicationPolicy.
        LogUtil.debug("SAFEAgentServiceBase", "clearPackagesFromPermissionBlackList-->Begin");
        boolean   result = isCallerAuthorized();
        if(result)
        {
        	enterpriseManager.getApplicationPolicy();
            try{
               LogUtil.debug("SAFEAgentServiceBase",  "permissionCtlPolicy.clearPackagesFromPermissionBlackList success=" + result);
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceBase", "clearPackagesFromPermissionBlackList-->End");

        return result;
    }

    /**
     * Add packages to permission white list
     */
    @Override
    public synchronized boolean	addPackagesToPermissionWhiteList(String permission, List<String> packagesList)
    {
        // Returns true for any authorized caller. The permission and package list are not handed
        // to a platform call.
        LogUtil.debug("SAFEAgentServiceBase", "addPackagesToPermissionWhiteList-->Begin");
        boolean   result = isCallerAuthorized();
        if(result)
        {
            enterpriseManager.getApplicationPolicy();
            try{
                LogUtil.debug("SAFEAgentServiceBase", "permissionCtlPolicy.addPackagesToPermissionWhiteList success=" + result);
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceBase", "addPackagesToPermissionWhiteList-->End");

        return result;
    }

    /**
     * Add packages to permission black list
     */
    @Override
    public synchronized boolean	addPackagesToPermissionBlackList(String permission, List<String> packagesList)
    {
        // The only whitelist or blacklist method here that calls a platform setter. The result is
        // the boolean from addAppPermissionToBlackList.
        LogUtil.debug("SAFEAgentServiceBase", "addPackagesToPermissionBlackList-->Begin");
        boolean   result = isCallerAuthorized();
        if(result)
        {
            ApplicationPolicy permissionCtlPolicy = enterpriseManager.getApplicationPolicy();
            try{
                // Only the permission string is passed to addAppPermissionToBlackList.
                result = permissionCtlPolicy.addAppPermissionToBlackList(permission);
                LogUtil.debug("SAFEAgentServiceBase", "permissionCtlPolicy.addPackagesToPermissionBlackList success=" + result);
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceBase", "addPackagesToPermissionBlackList-->End");

        return result;
    }

    /**
     * Reports false to every caller, so false does not mean the device was examined.
     */
    @Override
    public synchronized boolean isDeviceRooted()
    {
        LogUtil.debug("SAFEAgentServiceBase", "isDeviceRooted--->Begin");
        boolean result = isCallerAuthorized();
        if(result)
        {
            enterpriseManager.getDeviceInventory();
            try{
                result = false;
                LogUtil.debug("SAFEAgentServiceBase", "isDeviceRooted : " + result);
            }catch(Throwable e){
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceBase", "isDeviceRooted--->end");

        return result;
    }

    /**
     * setSilentVibrateOnEmailNotification
     * @param enable : boolean value to enable or disable the policy
     * @param accid  : long account id
     * @return boolean : true if the caller is authorized and the broadcast was sent
     */
    @Override
    public synchronized boolean setSilentVibrateOnNotification(boolean enable, long accid)
    {
        // Inside the authorized branch the inner if(result) is always true, so an authorized
        // caller always reaches the broadcast; its else branch is never taken. enable and accid
        // are only logged.
        LogUtil.debug("SAFEAgentServiceBase", "setSilentVibrateOnEmailNotification-Begin " +
                "enable: " + enable +
                " accId: " + accid);

        boolean result = isCallerAuthorized();
        if(result)
        {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseManager.getExchangeAccountPolicy();
            try
            {
                if(result)
                {
                    LogUtil.debug("SAFEAgentServiceBase", "setAlwaysVibrateOnEmailNotification has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                }
                else
                {
                    LogUtil.debug("SAFEAgentServiceBase", "setSilentVibrateOnEmailNotification has failed.");
                }
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "setSilentVibrateOnEmailNotification-end");
        return result;
    }

    /**
     * setEmailSilentVibrateOnNotification; not supported, reports failure.
     * @param Vibrate
     * @param accid
     * @return boolean
     */
    @Override
    public boolean setEmailSilentVibrateOnNotification(boolean Vibrate, long accid)
    {
    	// Not synchronized, so it can run at the same time as the synchronized methods. Result is
    	// forced to false after the email policy lookup, whether or not the lookup threw.
    	LogUtil.debug("SAFEAgentServiceBase", "setEmailSilentVibrateOnEmailNotification--->begin");
        boolean result = isCallerAuthorized();
        if(result)
        {
            try
            {
                enterpriseManager.getEmailAccountPolicy();
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
            }
            result = false;
        }
        LogUtil.debug("SAFEAgentServiceBase", "setEmailSilentVibrateOnEmailNotification--->end, success=" + result);
        return result;
    }

    /**
     * setEmailSyncInterval; not supported, reports failure.
     * @param Interval
     * @param accid
     * @return boolean
     */
    @Override
    public boolean setEmailSyncInterval(int Interval, long accid)
    {
    	// Not synchronized. Like setEmailSilentVibrateOnNotification, it forces false after the
    	// email policy lookup, so every caller gets false.
    	LogUtil.debug("SAFEAgentServiceBase", "setEmailSyncInterval--->begin");
        boolean result = isCallerAuthorized();
        if(result)
        {
            try
            {
                enterpriseManager.getEmailAccountPolicy();
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
            }
            result = false;
        }
        LogUtil.debug("SAFEAgentServiceBase", "setEmailSyncInterval--->end, success=" + result);
        return result;
    }

    /**
     * Not synchronized. The accounts come from the email account policy even though they are
     * returned as ExchangeAccountSAFE. The result is null when denied, when the policy or its
     * account array is null, or on an early Throwable.
     */
    @Override
    public ExchangeAccountSAFE[] getEmailAccountIds()
    {
    	LogUtil.debug("SAFEAgentServiceBase", "getEmailAccountId--->begin");
        boolean isAuthorized = isCallerAuthorized();
        ExchangeAccountSAFE[] eacResults = null;

        if(isAuthorized)
        {
            try
            {
            	EmailAccountPolicy eap = enterpriseManager.getEmailAccountPolicy();
                if(eap!=null)
                {
                    // As in getAllEasAccounts, the result array exists before conversion, so a
                    // failing conversion returns the entries done so far, with null in the rest.
                    Account[] accounts = eap.getAllEmailAccounts();
                    if(accounts!=null)
                    {
                        eacResults = new ExchangeAccountSAFE[accounts.length];
                        for(int i=0;i<accounts.length;i++)
                        {
                            eacResults[i] = ObjectConverter.accountToExchangeSafe(accounts[i]);
                        }
                    }
                }
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "getEmailAccountId--->end");
        return eacResults;
    }

    /**
     * Not synchronized. Unlike the array getters, its catch resets the result to null, so a failed
     * conversion never returns partial data.
     */
    @Override
    public ExchangeAccountSAFE getEmailAccountDetails(long accId)
    {
    	LogUtil.debug("SAFEAgentServiceBase", "getEmailAccountDetails--->begin, accid=" + accId);
        boolean isAuthorized = isCallerAuthorized();
        ExchangeAccountSAFE eacResults = null;

        if(isAuthorized)
        {
            try
            {
                EmailAccountPolicy eap = enterpriseManager.getEmailAccountPolicy();
                if(eap!=null)
                {
                    Account accounts = eap.getAccountDetails(accId);
                    if(accounts!=null)
                    {
                        // The email Account is converted with the same accountToExchangeSafe used
                        // for Exchange accounts.
                        eacResults = ObjectConverter.accountToExchangeSafe(accounts);
                    }
                }
            }
            catch(Throwable e)
            {
            	LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
                eacResults = null;
            }
        }
        LogUtil.debug("SAFEAgentServiceBase", "getEmailAccountDetails--->end");
        return eacResults;
    }

    /**
     * setTlsCertificateSecurityLevel; not supported, reports failure.
     *
     * @param level
     */
    @Override
    public synchronized boolean setTlsCertificateSecurityLevel(int level)
    {
    	// Result is set false before the try, so every caller gets false and level is only logged.
    	LogUtil.debug("SAFEAgentServiceBase", "setTlsCertificateSecurityLevel-begin "+"level: " + level);
    	boolean result = isCallerAuthorized();
    	if (result)
    	{
    		result = false;
    		try
    		{
    			LogUtil.debug("SAFEAgentServiceBase", "setTlsCertificateSecurityLevel was failed.");
    		}
    		catch(Throwable e)
    		{
    			LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
    		}
    	}
    	LogUtil.debug("SAFEAgentServiceBase", "setTlsCertificateSecurityLevel-end");
		return result;
    }

    /**
     * setAsManagedApp; not supported, reports failure.
     * @param packageName
     */
    @Override
    public synchronized boolean setAsManagedApp(String packageName)
    {
		// The package name is logged before the check. Every caller gets false, authorized or not.
		LogUtil.debug("SAFEAgentServiceBase", "setAsManagedApp-->Begin packageName=" + packageName);

		boolean result = isCallerAuthorized();
		if(result)
		{
	    	enterpriseManager.getApplicationPolicy();
			try{
				result = false;
				LogUtil.debug("SAFEAgentServiceBase", "appPolicy.setAsManagedApp success=" + result);
			}
			catch(Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
				result = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceBase", "setAsManagedApp-->End");
	    return result;
    }

    /**
     * Not synchronized. newAccountId is never reassigned after it starts at -1, so every caller
     * gets -1.
     */
    @Override
    public long setEmailAccountAddress(String emailAddress, long accId)
    {
    	LogUtil.debug("SAFEAgentServiceBase", "setEmailAccountAddress--->begin");
    	boolean result = isCallerAuthorized();
        long newAccountId = -1;
    	if(result)
    	{
			try
			{
				enterpriseManager.getEmailAccountPolicy();
			}
			catch(Throwable e)
			{
				LogUtil.warn("SAFEAgentServiceBase", "Throwable: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceBase", "setEmailAccountAddress--->end, newAccountId=" + newAccountId);
    	return newAccountId;
    }

}
