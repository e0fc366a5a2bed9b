package app.knox5;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import app.knox.aidl.DomainFilter;
import app.knox.aidl.FirewallResponseSAFE;
import app.knox.aidl.FirewallRuleProfile;
import app.knox.aidl.WifiAdminConfig;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import java.security.InvalidParameterException;
import java.util.List;
import org.json.JSONArray;

/**
 * Every public method follows one pattern. It checks isCallerAuthorized first and touches a Knox
 * policy only when that check passes. An unauthorized caller gets the method's default value
 * instead of an exception: false, null, 0 or 3. A SecurityException from Knox is logged and ends
 * in the same default, so the caller cannot tell a denied call from a genuine false result.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {
    /**
     * No method null-checks this field before using it, so it must be set before the first
     * authorized call arrives.
     */
    private EnterpriseDeviceManager enterpriseDeviceManager;

	@Override
	public synchronized boolean isBluetoothLogEnabled() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothLogEnabled-->Begin");

		boolean result = false;
		boolean success = false;

		success = isCallerAuthorized();
		if (success == true) {
			BluetoothPolicy policy = enterpriseDeviceManager.getBluetoothPolicy();

			try {
				// false covers both a disabled log and a refused query.
				result = policy.isBluetoothLogEnabled();
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothLogEnabled-->end success: " + result);
		return result;
	}

	@Override
	public synchronized boolean setAllowWifiApSettingUserModification(boolean allow) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification-begin allow: " + allow);

		boolean result = false;
		boolean success = false;

		success = isCallerAuthorized();
		if (success == true) {
			WifiPolicy policy = enterpriseDeviceManager.getWifiPolicy();

			try {
				result = policy.allowWifiApSettingUserModification(allow);

				// Knox reports refusal of the setting as false. Only a SecurityException is logged
				// at warn level.
				if (result == true) {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification is Success");
				} else {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification is Failure");
				}
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification-end");
		return result;
	}

	@Override
	public String getPreferredApnSettings() {
		String result = null;
		boolean success = false;

		success = isCallerAuthorized();
		if (success == true) {
			try {
				// The policy getter sits inside the try and its result is null-checked. A missing
				// APN policy is logged as an error and returns null.
				ApnSettingsPolicy policy = enterpriseDeviceManager.getApnSettingsPolicy();
				if (policy != null) {

					ApnSettings apnSettings = policy.getPreferredApnSettings();
					if (apnSettings != null) {
						// The preferred APN is returned as JSON text built by ObjectConverter.
						result = ObjectConverter.apnSettingsToJson(apnSettings);
					} else {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getPreferredApnSettings is null");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "getPreferredApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "getPreferredApnSettings SecurityException: " + e);
				// Clearing success changes only the log line below. The return value is null in
				// four cases: denial, a missing policy, no preferred APN, and an exception.
				success = false;
			}
		}

        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPreferredApnSettings success: " + success);
		return result;
	}

	@Override
	public synchronized boolean setBluetoothState2(boolean state) {
		boolean success = false;
		boolean result = false;

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothState-->Begin");

		success = isCallerAuthorized();
		if (success == true) {
			try {
				CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
				// This path goes through CustomDeviceManager, not enterpriseDeviceManager. It
				// returns an int status rather than a boolean.
				int retValue = customDeviceManager.getSettingsManager().setBluetoothState(state);
				// Only status 0 counts as success. Every other code becomes false.
				if (retValue == 0) {
					result = true;
				} else {
					result = false;
				}

				LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.setBluetoothState");
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		} else {
			result = false;
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothState-->End");
		return result;
	}

	@Override
	public synchronized boolean setMicrophoneState(boolean state) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setMicrophoneState--->Begin enable: " + state);
		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();
		if (success == true) {
			RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

			try {
				// The microphone state is set through RestrictionPolicy, and its own result is
				// returned.
				result = restrictionPolicy.setMicrophoneState(state);

				LogUtil.debug("SAFEAgentServiceNewNamespace", "setMicrophoneState : " + result);
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setMicrophoneState--->end");
		return result;
	}

	@Override
	public synchronized boolean addAppPackageNameToBlackList(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageNameToBlackList-->Begin  packageName=" + packageName);

		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();
		if (success == true) {
			ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
			try {
				// The package name is passed through unchecked. A null or duplicate name is left
				// for ApplicationPolicy to accept or refuse.
				result = appPolicy.addAppPackageNameToBlackList(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addAppPackageNameToBlackList");
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageNameToBlackList-->End");
		return result;
	}

	@Override
	public synchronized boolean allowVpn(boolean enable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn--->Begin enable: " + enable);

		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();
		if (success == true) {
			RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
				// The result from RestrictionPolicy is returned unchanged. A refusal and an
				// unauthorized caller both give false.
				result = restrictionPolicy.allowVpn(enable);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn : " + result);
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}

		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn--->end");
		return result;
	}

	@Override
	public synchronized boolean isOTAUpgradeAllowed() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isOTAUpgradeAllowed--->Begin");

		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();
		if (success == true) {
			RestrictionPolicy policy = enterpriseDeviceManager.getRestrictionPolicy();
			try {
				// false here means either that OTA upgrade is disallowed or that the query itself
				// was refused.
				result = policy.isOTAUpgradeAllowed();
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isOTAUpgradeAllowed--->end");
		return result;
	}
	@Override
	public synchronized boolean removeAgentDeviceAdminRight() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAgentDeviceAdminRight-->Begin");

		boolean success = false;

		success = isCallerAuthorized();

		if (success == true) {
			ComponentName componentName = new ComponentName(context, AgentAdminReceiver.class);
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

			boolean isAdminActive = devicePolicyManager.isAdminActive(componentName);
			LogUtil.debug("SAFEAgentServiceNewNamespace", "isAdminActive: " + isAdminActive);
			// Removal is attempted only while the admin is active. If it is already inactive, an
			// authorized caller still gets true.
			if (isAdminActive) {
				try {
					LogUtil.info("SAFEAgentServiceNewNamespace", "removeActiveAdmin from agent - Begin");
					devicePolicyManager.removeActiveAdmin(componentName);
					LogUtil.info("SAFEAgentServiceNewNamespace", "removeActiveAdmin from agent - End");
				} catch (SecurityException e) {
					LogUtil.error("SAFEAgentServiceNewNamespace", e.getMessage());
					// Only a SecurityException from removeActiveAdmin turns the result false. The
					// value returned is therefore the authorization result, lowered only by that
					// exception.
					success = false;
				}
			}
		}

		return success;
	}

	@Override
	public synchronized boolean clearBluetoothUUIDsFromWhiteList() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromWhiteList-->Begin");

		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();
		if (success == true) {
			BluetoothPolicy policy = enterpriseDeviceManager.getBluetoothPolicy();
			try {
				// The whitelist is cleared in one Knox call, and its boolean is returned as is.
				result = policy.clearBluetoothUUIDsFromWhiteList();
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromWhiteList-->end success: " + result);
		return result;
	}

	@Override
	public synchronized boolean setVPNIPSecCaCertificate(String key,
			String certificate) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecCaCertificate-Begin"
				+ " profileName: " + key + " certificate: " + certificate);
		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();
		if (success == true) {
			VpnPolicy policy = enterpriseDeviceManager.getVpnPolicy();

			try {
				// The key is passed as the VPN profile name, as the log line above labels it.
				result = policy.setIPSecCaCertificate(key, certificate);

				LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setIPSecCaCertificate: " + result);
			} catch (SecurityException se) {
				LogUtil.warn("VPNPolicy", "Exception: " + se);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecCaCertificate-End");
		return result;
	}


	@Override
	public synchronized boolean setDesktopConnectivityState(boolean state) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setDesktopConnectivityState-->Begin enable: " + state);
		boolean result = false;
		boolean success = false;

		success = isCallerAuthorized();
		if (success == true) {
			BluetoothPolicy policy = enterpriseDeviceManager.getBluetoothPolicy();
			try {
				result = policy.setDesktopConnectivityState(state);
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setDesktopConnectivityState-->end success: " + result);
		return result;
	}

	@Override
	public synchronized boolean isSdCardEnabled() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled--->Begin");
		boolean result = false;
		boolean success = false;
		success = isCallerAuthorized();
		if (success == true) {
			RestrictionPolicy policy = enterpriseDeviceManager.getRestrictionPolicy();
			try {
				// false means either that the SD card is disabled or that the query was refused.
				result = policy.isSdCardEnabled();
				LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled : " + result);
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled--->end");
		return result;
	}

	@Override
	public synchronized boolean addBluetoothDevicesToBlackList(List<String> devices) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToBlackList-->Begin");

		boolean result = false;
		boolean success = false;

		success = isCallerAuthorized();
		if (success == true) {
			BluetoothPolicy policy = enterpriseDeviceManager.getBluetoothPolicy();

			try {
				// The device list goes to Knox as given. Its result is returned unchanged, and an
				// empty or null list is handled there.
				result = policy.addBluetoothDevicesToBlackList(devices);
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToBlackList-->end success: " + result);
		return result;
	}

	@Override
	public synchronized boolean allowKillingActivitiesOnLeave(boolean state) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowKillingActivitiesOnLeave--->Begin");

		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();

		if (success == true) {
			RestrictionPolicy policy = enterpriseDeviceManager.getRestrictionPolicy();
			try {
				result = policy.allowKillingActivitiesOnLeave(state);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "allowKillingActivitiesOnLeave: " + result);
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowKillingActivitiesOnLeave--->end");
		return result;
	}

	@Override
	public synchronized String getApiCallDataByAdmin2(String key) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getApiCallDataByAdmin--->Begin packageName: " + key);
		boolean success = false;
		String result = null;

		success = isCallerAuthorized();

		if (success == true) {
			// There is no try block here, unlike the other methods. Any exception from the license
			// manager reaches the caller instead of becoming a null result.
			EnterpriseLicenseManager mELM = EnterpriseLicenseManager.getInstance(context);
			JSONArray apiCallArray = mELM.getApiCallDataByAdmin(key); //passed as packagename
			if (apiCallArray != null) {
				// The array is returned in its string form. A null array from Knox, or an
				// unauthorized caller, yields null.
				result = apiCallArray.toString();
				LogUtil.debug("SAFEAgentServiceNewNamespace", "getApiCallDataByAdmin returns: " + result);
			} else {
				LogUtil.debug("SAFEAgentServiceNewNamespace", "getApiCallDataByAdmin returns null");
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getApiCallDataByAdmin--->End");
		return result;
	}

	@Override
	public synchronized boolean setVPNServerName(String key, String serverName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNServerName-Begin"
				+ " profileName: " + key + " serverName: " + serverName);
		boolean success = false;

		success = isCallerAuthorized();
		if (success == true) {
			VpnPolicy policy = enterpriseDeviceManager.getVpnPolicy();

			try {
				// The value returned by setServerName is ignored. This method returns true
				// whenever the caller is authorized and no SecurityException is thrown, whatever
				// Knox reports.
				policy.setServerName(key, serverName);
			} catch (SecurityException se) {
				LogUtil.warn("VPNPolicy", "Exception: " + se);
				success = false;
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNServerName-End");
		return success;
	}

	@Override
	public synchronized int getPasswordExpires() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordExpires-Begin");

		boolean success = false;
		int result = 0;

		success = isCallerAuthorized();
		if (success == true) {
			PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
			try {
				// Expiry is read for the admin component given by DeviceAdminUtils for this
				// context. An unauthorized or denied call returns 0.
				result = passwordPolicy.getPasswordExpires(DeviceAdminUtils.getAdminComponentName(context));
				LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getPasswordExpires: in days: " + result);
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordExpires-end");
		return result;
	}

	@Override
	public synchronized int getCredentialStorageStatus() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getCredentialStorageStatus-Begin");

		// 3 is returned when the caller is not authorized or the call is denied
		int result = 3;

		if (isCallerAuthorized()) {
			CertificateProvisioning certificateProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
			try {
				result = certificateProvisioning.getCredentialStorageStatus();
			} catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
				// This resets result to 3, so a caller that Knox refuses sees the same value as
				// one that fails isCallerAuthorized.
				result = 3;
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "getCredentialStorageStatus-end result: " + result);
		return result;
	}

	@Override
	public boolean setInComingServerAcceptAllCertificates(boolean acceptAllCertificates, long emailAccountId) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAcceptAllCertificates--->begin");

		boolean success = false;
		boolean result = false;

		success = isCallerAuthorized();
		if (success == true) {
			try{
				EmailAccountPolicy policy = enterpriseDeviceManager.getEmailAccountPolicy();
				// A null EmailAccountPolicy leaves the result false, the same as a refusal.
				if(policy != null){
					result = policy.setInComingServerAcceptAllCertificates(acceptAllCertificates, emailAccountId);
				}
			}catch(SecurityException se){
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAcceptAllCertificates--->end, success=" + result);
		return result;
	}

	@Override
	public boolean setInComingServerPassword(String password, long emailAccountId) {
		// Neither log line in this method includes the password or the account id.
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPassword--->begin");

	    boolean success = false;
        boolean result = false;

        success = isCallerAuthorized();
        if (success == true) {
        	try{
        		EmailAccountPolicy policy = enterpriseDeviceManager.getEmailAccountPolicy();
        		if(policy != null){
        			// The password and account id are passed to Knox unchanged. Whether an empty
        			// password or an unknown id is accepted is decided there.
        			result = policy.setInComingServerPassword(password, emailAccountId);
        		}
        	}catch(SecurityException se){
        		LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        	}
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPassword--->end, success=" + result);
        return result;
	}

	@Override
	public synchronized boolean isExternalStorageEncrypted() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageEncrypted-begin");

	    boolean success = false;
        boolean result = false;

        success = isCallerAuthorized();
        if (success == true) {
            DeviceSecurityPolicy securityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
            try {
                // false covers both unencrypted storage and a refused query.
                result = securityPolicy.isExternalStorageEncrypted();
            } catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
            }
            // The value is logged outside the try, so it also reports false after a
            // SecurityException.
            LogUtil.debug("SAFEAgentServiceNewNamespace", "securityPolicy.isExternalStorageEncrypted: " + result);
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageEncrypted-End");
        return result;
	}

	@Override
	public synchronized boolean removePackagesFromWidgetBlackList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetBlackList-->Begin" + ", packageList=" + packageList);

        boolean success = false;
        boolean result = false;

        success = isCallerAuthorized();
        if (success == true) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();

            try {
                // The list goes to Knox unchanged. Its boolean is both logged and returned.
                result = appPolicy.removePackagesFromWidgetBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace",  "appPolicy.removePackagesFromWidgetBlackList" + " success=" + result);
            } catch (SecurityException se) {
				LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetBlackList-->End");
        return result;
	}

	@Override
	public synchronized boolean isScreenLockPatternVisibilityEnabled() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenLockPatternVisibilityEnabled-begin");

	    boolean success = false;
        boolean result = false;

        success = isCallerAuthorized();
        if (success == true) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // false covers both a disabled setting and a refused query.
                result = passwordPolicy.isScreenLockPatternVisibilityEnabled();

	            LogUtil.warn("SAFEAgentServiceNewNamespace", "passwordPolicy.isScreenLockPatternVisibilityEnabled() success : " + result);
            } catch (SecurityException se) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenLockPatternVisibilityEnabled-end");
        return result;
	}

	@Override
	public FirewallResponseSAFE[] addDomainFilterRules(List<DomainFilter> domains) {
		FirewallResponse[] firewallResponse = null;
	    if(isCallerAuthorized()){
	        Firewall firewallClientInstance = enterpriseDeviceManager.getFirewall();
	        try {
				// The aidl DomainFilter list is converted into Knox domain filter rules. Knox
				// returns one FirewallResponse array, which is converted back for the caller.
				firewallResponse = firewallClientInstance.addDomainFilterRules(ObjectConverter.domainFilterRulesFromSafe(domains));
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "addDomainFilterRules", e);
			}
	    }
	    // On denial, or on a SecurityException, null reaches the converter. So what the caller
	    // receives in those cases is decided entirely by firewallResponsesToSafe.
	    return ObjectConverter.firewallResponsesToSafe(firewallResponse);
	}

	@Override
	public FirewallResponseSAFE[] removeDomainFilterRules(List<DomainFilter> domains) {
		FirewallResponse[] firewallResponse = null;
		if(isCallerAuthorized()){
	        Firewall firewallClientInstance = enterpriseDeviceManager.getFirewall();
	        try {
				// This mirrors addDomainFilterRules. The same converters are used in both
				// directions, and a denial has the same null outcome.
				firewallResponse = firewallClientInstance.removeDomainFilterRules(ObjectConverter.domainFilterRulesFromSafe(domains));
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "removeDomainFilterRules", e);
			}
	    }
	    return ObjectConverter.firewallResponsesToSafe(firewallResponse);
	}

	@Override
	@Deprecated
	public synchronized String getValueByKey(String key) {
        // This method does not call isCallerAuthorized itself. Its result depends entirely on what
        // getWifiProfile2 returns for the key.
        WifiAdminConfig wifiAdminConfig = getWifiProfile2(key);

        String returnValue = null;
        if (wifiAdminConfig != null) {
        	// Only the clientCertification field of the profile is returned. A missing profile
        	// yields null.
        	returnValue = wifiAdminConfig.clientCertification;
        }

		return returnValue;
	}

	@Override
	public FirewallResponseSAFE[] removeRules(List<FirewallRuleProfile> firewallRuleProfiles) {
		FirewallResponse[] firewallResponses = null;
	    if(isCallerAuthorized()){
	        Firewall firewallClientInstance = enterpriseDeviceManager.getFirewall();
	        try {
				// The incoming profiles are converted by ObjectConverter before Knox sees them. A
				// rule the converter rejects surfaces as one of the exceptions caught below.
				firewallResponses = firewallClientInstance.removeRules(ObjectConverter.firewallRulesToSafe(firewallRuleProfiles));
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "removeRules", e);
			} catch (InvalidParameterException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "removeRules", e);
			}
	    }
	    return ObjectConverter.firewallResponsesToSafe(firewallResponses);
	}
}
