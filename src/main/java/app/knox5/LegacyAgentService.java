package app.knox5;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import app.knox.aidl.AppUsageStats;
import app.knox.aidl.CertificateInfoSAFE;
import app.knox.aidl.DomainFilter;
import app.knox.aidl.FirewallResponseSAFE;
import app.knox.aidl.FirewallRuleProfile;
import app.knox.aidl.WifiAdminConfig;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import app.security.AppUtils;
import wifi.config.WifiConfigFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Every public method first asks isCallerAuthorized(). When that fails the method returns its
 * failure value (false, -1, null, 3 or an empty list) and never touches a device policy. A
 * SecurityException thrown inside a method's try block is logged and turned into the same failure
 * value. Most methods fetch the policy object before the try, so an exception while fetching it
 * reaches the caller. Other exception types also reach the caller, apart from the
 * InvalidParameterException that the firewall add/remove methods catch. Most methods are
 * synchronized on this instance. The firewall, domain filter, APN, e-mail account,
 * notification-vibrate, alias-prefix and alias-lookup methods are not, so those can run alongside
 * the others.
 */
public class LegacyAgentService extends KnoxPolicyService {

	private static final String TAG = "SAFEAgentServiceLegacy";

	/**
	 * LegacyAgentService constructor
	 */
	public LegacyAgentService(Context context) {
		// The base class keeps the context. The encryption methods read it back as this.context to
		// find the active admin.
		super(context);
	}
	
	/** 
	 * Remove one or more packages from the collection of packages always allowed to
	 * show notifications
	 *
	 * @param packageList the app package names to be removed
	 * @return true if the packages are removed successfully else false
	 * @see ApplicationPolicy#removePackagesFromNotificationWhiteList(List) 
	 */
	@Override
	public synchronized boolean removePackagesFromNotificationWhiteList(List<String> packageList) {
		LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-->Begin, packageList=" + packageList );
		// When this is false the method returns false at once and the application policy is never
		// fetched.
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// From here the policy's own return value becomes the result.
				result = appPolicy.removePackagesFromNotificationWhiteList(packageList);	

				LogUtil.debug(TAG,"appPolicy.removePackagesFromNotificationWhiteList success="+result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-->End" );
		return result;
	}
	
	/**
	 * Resets credential storage.
	 * @return boolean providing status
	 * @see CertificateProvisioning#resetCredentialStorage 
	 */
	@Override
	public synchronized boolean resetCredentialStorage() {
		LogUtil.debug(TAG, "resetCredentialStorage-->Begin");
		boolean result = isCallerAuthorized();
		if (result) {
			CertificateProvisioning securityPolicy = getEnterpriseDeviceManager().getCertificateProvisioning();
			try {
				// result isn't taken from this call. It keeps the authorization value, so true
				// only means the call raised no SecurityException.
				securityPolicy.resetCredentialStorage();
				
				LogUtil.debug(TAG,"securityPolicy.resetCredentialStorage");

			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "resetCredentialStorage-->End" );
		return result;
	}
	
	/**
	 * Add the application signature to blacklist.
	 * 
	 * @param appSignature The application signature data.
	 * @return true if application signature was successfully added to
	 *         blacklist else false
	 * @see ApplicationPolicy#addAppSignatureToBlackList(String)
	 */
	@Override
	public synchronized boolean addAppSignatureToBlackList(String appSignature) {
		LogUtil.debug(TAG, "addAppSignatureToBlackList-->Begin  appSignature=" + appSignature  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addAppSignatureToBlackList(appSignature);

				LogUtil.debug(TAG,"appPolicy.addAppSignatureToBlackList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addAppSignatureToBlackList-->End" );
		return result;
	}
	
	/**
	 * Email notification preference request. Only the Email account policy is
	 * fetched; no setting is changed and the result is always false.
	 *
	 * @param enable requested vibrate setting
	 * @param accountId account identifier
	 * @return always false
	 */
	@Override
	public boolean setEmailSilentVibrateOnNotification(boolean enable, long accountId) {
		LogUtil.debug(TAG, "setEmailSilentVibrateOnEmailNotification--->begin" );
		boolean result = isCallerAuthorized();
		if (result) {
			try {
				// The fetched policy is not used. A SecurityException here is only logged and
				// leaves the outcome unchanged.
				getEnterpriseDeviceManager().getEmailAccountPolicy();
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
			result = false;
		}
		
		LogUtil.debug(TAG, "setEmailSilentVibrateOnEmailNotification--->end, success=" + result);
		return result;
	}
	
	/** 
	 * Uninstall the specified application. 
	 *
	 * @param packageName the app package name to be removed
	 * @param keepDataAndCache whether to keep the data and cache
	 * @return result(true) if application is removed successfully else fail
	 *         (false)
	 * @see ApplicationPolicy#uninstallApplication(String, boolean)
	 */
	@Override
	public synchronized boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
		LogUtil.debug(TAG, "uninstallApplication-->Begin packageName=" + packageName + "  keepDataAndCache=" + keepDataAndCache );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.uninstallApplication(packageName, keepDataAndCache);
				LogUtil.debug(TAG,"appPolicy.uninstallApplication success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "uninstallApplication-->End" );
		return result;
	}
	
	/**
	 * This API is used to add the specified firewall rules.
	 *
	 * @param rules firewall rules to be added
	 * @return Returns firewall response(s).
	 * @see FirewallResponse
	 * @see Firewall#addRules(FirewallRule[])
	 */
	@Override
	public FirewallResponseSAFE[] addFirewallRules(List<FirewallRuleProfile> rules) {
		FirewallResponse[] firewallResponse = null;
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// The rule conversion is inside the try, so an InvalidParameterException from
				// either the conversion or addRules is caught.
				firewallResponse = firewall.addRules(ObjectConverter.firewallRulesFromSafe(rules));
			} catch (SecurityException se) {
				Log.w(TAG, "addRules", se);
			} catch (InvalidParameterException ipe) {
				Log.w(TAG, "addRules", ipe);
			}
		}
		// firewallResponse is still null after any failure. The converter receives that null and
		// decides what the caller gets.
		return ObjectConverter.firewallResponsesToSafe(firewallResponse);		
	}
	
	/**
	 * This API is used to delete a home-screen shortcut.
	 * 
	 * @param pkgName package name of the shortcut
	 * @param homePkgName package name of the launcher
	 * @return true if the deletion is successful else false
	 * @see ApplicationPolicy#deleteHomeShortcut(String, String)
	 */
	@Override
	public synchronized boolean deleteHomeShortcut(String pkgName, String homePkgName) {
		LogUtil.debug(TAG, "deleteHomeShortcut-->Begin  pkgName=" + pkgName + "  homePkgName=" + homePkgName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.deleteHomeShortcut(pkgName, homePkgName);		

				LogUtil.debug(TAG,"appPolicy.deleteHomeShortcut" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "deleteHomeShortcut-->End" );
		return result;
	}

	/**
	 * This API is used to remove one or more packages from widget white list.
	 *
	 * @param packageList the app package names to be removed
	 * @return true if the packages are removed successfully else false
	 * @see ApplicationPolicy#removePackagesFromWidgetWhiteList(List)
	 */
	@Override
	public synchronized boolean removePackagesFromWidgetWhiteList(List<String> packageList) {
		LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-->Begin, packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removePackagesFromWidgetWhiteList(packageList);

				LogUtil.debug(TAG,"appPolicy.removePackagesFromWidgetWhiteList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-->End" );
		return result;
	}

	/**
	 * Deletes every certificate whose alias starts with the given prefix from keystore types 4 and 2.
	 * 
	 * @param aliasPrefix alias prefix of the certificates to delete
	 * @see CertificateProvisioning#deleteCertificateFromKeystore(CertificateInfo, int)
	 * @see CertificateProvisioning#getCertificatesFromKeystore(int)
	 */
	@Override
	public void removeCertificatesByAliasPrefix(String aliasPrefix) {
		// The method is void, so an unauthorized caller can't tell that nothing was deleted.
		if(!isCallerAuthorized()) return;
		CertificateProvisioning securityPolicy = getEnterpriseDeviceManager().getCertificateProvisioning();
		try {
			// Keystore type 4 is handled before type 2. A single try covers both loops, so a
			// SecurityException while handling type 4 skips type 2 completely.
			List<CertificateInfo> certificates = securityPolicy.getCertificatesFromKeystore(4);
			// result is overwritten by each deletion and only logged. A failed deletion doesn't
			// stop the loop and isn't reported to the caller, because the method is void.
			boolean result = false;
			// A null list for a store type means there is nothing to delete for that type.
			if (certificates != null) {
				for (CertificateInfo certInfo : certificates) {
					if (!StringUtils.startsWith(certInfo.getAlias(), aliasPrefix)) continue;
					result = securityPolicy.deleteCertificateFromKeystore(certInfo, 4);
					LogUtil.info(TAG, "removeCertificate: " + result);
				}				
			}
			
			certificates = securityPolicy.getCertificatesFromKeystore(2);
			if (certificates != null) {
				for (CertificateInfo certInfo : certificates) {
					if (!StringUtils.startsWith(certInfo.getAlias(), aliasPrefix)) continue;
					result = securityPolicy.deleteCertificateFromKeystore(certInfo, 2);
					LogUtil.info(TAG, "removeCertificate: " + result);
				}
			}
			
		} catch (SecurityException e) {
			LogUtil.warn(TAG, "SecurityException: " + e);
		}
	}

	
	/**
	 * Check whether a keystore currently contains an alias or not.
	 *
	 * @param alias the certificate alias to look for
	 * @param reserved passed on as the first argument of
	 *            {@link #getCertificatesFromKeystore(int, int)}
	 * @param containerId keystore type to search
	 * @return true if the alias is found else false
	 */
	@Override
	public boolean containsCertificateAlias(String alias, int reserved, int containerId) {
		// This method has no authorization check of its own. It relies on
		// getCertificatesFromKeystore, which returns null for an unauthorized caller. The
		// arguments shift position: reserved goes into that method's unused containerId slot, and
		// containerId becomes its storeType. For example, (alias, 0, 4) searches keystore type 4.
		List<String> certList = getCertificatesFromKeystore(reserved, containerId);
		// Null covers both an unauthorized caller and a keystore with no certificates, so in both
		// cases the answer is false.
		if (certList != null) {
			// This is an exact, case-sensitive String.equals match on the alias, so a prefix or
			// different case is not found.
			return certList.contains(alias);
		} else {
			return false;
		}
	}
	
	/**
	 * This API is used to stop the running application with its pkgName.
	 *
	 * @param packageName name of package to stop
	 * @return true if the application is stopped successfully else false
	 * @see ApplicationPolicy#stopApp(String)
	 */
	@Override
	public synchronized boolean stopApp(String packageName) {
		LogUtil.debug(TAG, "stopApp-->Begin packageName=" + packageName );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.stopApp(packageName);
				LogUtil.debug(TAG,"appPolicy.stopApp success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "stopApp-->End" );
		return result;
	}
	
	/**
	 * This API is used to add packages to ForceStop Whitelist.
	 *
	 * @param packageList the package names to be added
	 * @return true if accepted, otherwise false
	 * @see ApplicationPolicy#addPackagesToForceStopWhiteList(List)
	 */
	@Override
	public synchronized boolean addPackagesToForceStopWhiteList(List<String> packageList) {
		LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-->Begin  packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addPackagesToForceStopWhiteList(packageList);		

				LogUtil.debug(TAG,"appPolicy.addPackagesToForceStopWhiteList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-->End" );
		return result;
	}
		
	/**
	 * This API is used to add packages to ForceStop Blacklist.
	 *
	 * @param packageList the package names to be added
	 * @return true if accepted, otherwise false
	 * @see ApplicationPolicy#addPackagesToForceStopBlackList(List)
	 */
	@Override
	public synchronized boolean addPackagesToForceStopBlackList(List<String> packageList) {
		LogUtil.debug(TAG, "addPackagesToForceStopBlackList-->Begin  packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addPackagesToForceStopBlackList(packageList);	

				LogUtil.debug(TAG,"appPolicy.addPackagesToForceStopBlackList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addPackagesToForceStopBlackList-->End" );
		return result;
	}
	
	/**
	 * This API is used to add packages to notification indicator Whitelist.
	 *
	 * @param packageList the package names to be added
	 * @return true if accepted, otherwise false
	 * @see ApplicationPolicy#addPackagesToNotificationWhiteList(List)
	 */
	@Override
	public synchronized boolean addPackagesToNotificationWhiteList(List<String> packageList) {
		LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-->Begin  packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addPackagesToNotificationWhiteList(packageList);
				
				LogUtil.debug(TAG,"appPolicy.addPackagesToNotificationWhiteList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-->End" );
		return result;
	}
	
	/**
	 * Sets the password pattern which needs to be enforced on the
	 * entered password.
	 *
	 * @param pattern the password pattern
	 * @see PasswordPolicy#setRequiredPasswordPattern(String)
	 * @return boolean providing status
	 */
	@Override
	public synchronized boolean setRequiredPasswordPattern(String pattern) {
		LogUtil.debug(TAG, "addRequiredPasswordPattern-begin" );
		boolean result = isCallerAuthorized();
		if (result) {
			PasswordPolicy passwordPolicy = getEnterpriseDeviceManager().getPasswordPolicy();
			try {
				// The pattern string is passed unchanged. Only the policy validates it.
				result = passwordPolicy.setRequiredPasswordPattern(pattern);
				if (result)
					LogUtil.warn(TAG, "passwordPolicy.addRequiredPasswordPattern() succeeded");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addRequiredPasswordPattern-end" );
		return result;
	}
	
	/**
	 * This API is used to get the cache size of application with pkgName.
	 *
	 * @param pkgName package name whose cache needs to be calculated.
	 * @return -1 if failed, else cache size of application.
	 * @see ApplicationPolicy#getApplicationCacheSize(String)
	 */
	@Override
	public synchronized long getApplicationCacheSize(String pkgName) {
		LogUtil.debug(TAG, "getApplicationCacheSize-->Begin" );
		// -1 is the failure value for an unauthorized caller and for a SecurityException.
		// Otherwise the policy's size is returned unchanged.
		long result = -1;
		if (isCallerAuthorized()) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.getApplicationCacheSize(pkgName);
				LogUtil.debug(TAG,"appPolicy.getApplicationCacheSize size=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationCacheSize-->End" );
		return result;
	}

	
	/**
	 * This API is used to set a Wi-Fi profile on the device.
	 * @param wifiConfig contains the values for all the Wi-Fi settings.
	 * @return true if the profile was set, otherwise false
	 */
	@Override
	public synchronized boolean addWifiProfile(WifiAdminConfig wifiConfig) {
		LogUtil.debug(TAG, "addWifiProfile-begin");
		boolean result = isCallerAuthorized();
		if (result) {
			try {
				// A new configuration object comes from the factory on each call. Nothing is kept
				// between calls.
				wifi.config.WifiConfigStrategy configuration = WifiConfigFactory.create();
				// Only applyConfig's boolean decides the result. Its non-security exceptions
				// reach the caller.
				if (configuration.applyConfig(getEnterpriseDeviceManager().getWifiPolicy(), wifiConfig)) {
					LogUtil.debug(TAG, "Set Wi-Fi Profile is Success");
					result = true;
				} else {
					LogUtil.debug(TAG, "Set Wi-Fi Profile is Failure");
					result = false;
				}

			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addWifiProfile-end");
		return result;
	}
	
	/**
	 * This API is used to get details of last usage for all application.
	 *
	 * @return an array of {@link AppUsageStats}, or null.
	 * @see AppInfoLastUsage
	 * @see ApplicationPolicy#getAllAppLastUsage()
	 */
	@Override
	public synchronized AppUsageStats[] getAllAppLastUsage() {
		LogUtil.debug(TAG, "getAllAppLastUsage-->Begin" );
		AppUsageStats[] appUsageStats = null;
		if (isCallerAuthorized()) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				AppInfoLastUsage[] appInfo = appPolicy.getAllAppLastUsage();
				// A null array from the policy gives null, the same as an unauthorized caller or a
				// SecurityException, and nothing is converted.
				if (appInfo != null) {
					LogUtil.debug(TAG,"appPolicy.getAllAppLastUsage success, appInfo.length()=" + appInfo.length);
					appUsageStats = ObjectConverter.appInfoLastUsageArrayToSafe(appInfo);
				} else {
					LogUtil.debug(TAG,"appPolicy.getAllAppLastUsage failed");
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getAllAppLastUsage-->End" );
		return appUsageStats;
	}

	/**
	 * Set whether storage card encryption is required.
	 * @param encrypt boolean representing whether encryption should be set
	 * @see DeviceSecurityPolicy#setRequireStorageCardEncryption(ComponentName, boolean)
	 * @return boolean providing status
	 */
	@Override
	public synchronized boolean setRequireStorageCardEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "setRequireStorageCardEncryption-begin encrypt: " + encrypt);
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				// The admin component is looked up on every call. The lookup is inside the try, so
				// a SecurityException from it also gives false.
				ComponentName admin = DeviceAdminUtils.getActiveAdmin(this.context);
				// result keeps the authorization value. True means the call and the admin lookup
				// raised no SecurityException, not that the requirement was confirmed.
				securityPolicy.setRequireStorageCardEncryption(admin, encrypt);

				LogUtil.debug(TAG,"securityPolicy.setRequireStorageCardEncryption");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setRequireStorageCardEncryption-begin");
		return result;
	}

   /**
	* This API is used to update an existing APN
    * @return true if update is successful else false
	* @param jsonApnSettings the APN settings as a JSON string
    * @see ApnSettingsPolicy#updateApnSettings(ApnSettings)
    */
	@Override
	public boolean updateApnSettings(String jsonApnSettings) {
		boolean result = isCallerAuthorized();
		if (result) {
			// The authorization value is dropped at once, so only a successful updateApnSettings
			// returns true. Unparsable JSON or a missing APN policy returns false.
			result = false;
			try {
				// The JSON conversion runs inside the try, and a null result is treated as bad
				// input.
				ApnSettings apnSetting = ObjectConverter.apnSettingsFromJsonCopy(jsonApnSettings);
				if (apnSetting != null) {
					ApnSettingsPolicy apnPolicy = getEnterpriseDeviceManager().getApnSettingsPolicy();
					if (apnPolicy != null) {
						result = apnPolicy.updateApnSettings(apnSetting);
					} else {
						LogUtil.error(TAG, "updateApnSettings ApnPolicy is null");
					}
				} else {
					LogUtil.error(TAG, "updateApnSettings apnSetting is null");
				}
			} catch (SecurityException e) {
				LogUtil.error(TAG, "updateApnSettings SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "updateApnSettings success: " + result);
		return result;
	}

	/**
	 * This API is used to enable or disable the Boot banner feature.
	 *
	 * @param enable The boolean to enable or disable Boot banner on startup.
	 * @return true if the operation is successful else false
	 * @see BootBanner#enableRebootBanner(boolean)
	 */
	@Override
	public synchronized boolean enableRebootBanner(boolean enable) {
		LogUtil.debug(TAG, "enableRebootBanner-->Begin, isEnrolled=" + enable );
		boolean result = isCallerAuthorized();
		if (result) {
			BootBanner securityPolicy = getEnterpriseDeviceManager().getBootBanner();
			try {
				result = securityPolicy.enableRebootBanner(enable);

				LogUtil.debug(TAG,"securityPolicy.enableRebootBanner success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug( TAG, "enableRebootBanner-->End" );
		return result;
	}

	/**
	 * Remove an applications signature from the whitelist
	 *
	 * @param appSignature The application signature data
	 * @return true if the operation is successful else false
	 * @see ApplicationPolicy#removeAppSignatureFromWhiteList(String)
	 */
	@Override
	public synchronized boolean removeAppSignatureFromWhiteList(String appSignature) {
		LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-->Begin, appSignature=" + appSignature );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removeAppSignatureFromWhiteList(appSignature);			

				LogUtil.debug(TAG,"appPolicy.removeAppSignatureFromWhiteList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-->End" );
		return result;
	}

	/**
	 * This API gets the total size of application with pkgName.
	 *
	 * @param pkgName package name whose total size needs to be calculated.
	 * @return -1 if failed, else total size of application.
	 * @see ApplicationPolicy#getApplicationTotalSize(String)
	 */
	@Override
	public synchronized long getApplicationTotalSize(String pkgName) {
		LogUtil.debug(TAG, "getApplicationTotalSize-->Begin, packageName=" + pkgName );
		boolean success = isCallerAuthorized();
		// -1 stays for an unauthorized caller and for a SecurityException. Otherwise the policy's
		// size is returned unchanged.
		long result = -1;
		if (success) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.getApplicationTotalSize(pkgName);
				LogUtil.debug(TAG,"appPolicy.getApplicationTotalSize success=" + success );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationTotalSize-->End" );
		return result;
	}

	/**
	 * Gets whether internal storage encryption is active.
	 * @see DeviceSecurityPolicy#isInternalStorageEncrypted()
	 * @return true if enabled, otherwise false
	 */
	@Override
	public synchronized boolean isInternalStorageEncrypted() {
		LogUtil.debug(TAG, "isInternalStorageEncrypted-begin");
		boolean result = false;	
		// This early return skips the end log, and false here can't be told apart from "not
		// encrypted".
		if (!isCallerAuthorized()) return false;
		DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
		try {
			result = securityPolicy.isInternalStorageEncrypted();
		} catch (SecurityException e) {
			LogUtil.warn(TAG, "SecurityException: " + e);
		}
		LogUtil.debug(TAG,"securityPolicy.isInternalStorageEncrypted: " + result);
		LogUtil.debug(TAG, "isInternalStorageEncrypted-End");
		return result;
	}

	/**
	 * Set whether external storage encryption is required.
	 * @param encrypt boolean representing whether encryption should be set
	 * @see DeviceSecurityPolicy#setExternalStorageEncryption(boolean)
	 * @return boolean providing status
	 */
	@Override
	public synchronized boolean setExternalStorageEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "setExternalStorageEncryption-begin encrypt: " + encrypt);
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				// result keeps the authorization value. Whatever this call reports is not passed
				// on.
				securityPolicy.setExternalStorageEncryption(encrypt);

				LogUtil.debug(TAG,"securityPolicy.setExternalStorageEncryption");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setExternalStorageEncryption-end");
		return result;
	}
	
	/**
	 * This API is used to clear the firewall rules of the given type.
	 *
	 * @param type defines what type of deny-list or allow-list rule is to be
	 *            wiped.
	 * @return Returns firewall response(s).
	 * @see FirewallResponse
	 * @see Firewall#clearRules(int)
	 */
	@Override
	public FirewallResponseSAFE[] clearFirewallRules(int type) {
		FirewallResponse[] firewallResponse = null;
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// type is passed unchanged to clearRules. No range check is made here.
				firewallResponse = firewall.clearRules(type);
			} catch (SecurityException e) {
				Log.w(TAG, "clearRules", e);
			}
		} 
		return ObjectConverter.firewallResponsesToSafe(firewallResponse);
	}
	
	/**
	 * Add an applications package name to the white list.
	 *
	 * @param packageName application to be whitelisted
	 * @return true if successfully added to whitelist else false
	 * @see ApplicationPolicy#addAppPackageNameToWhiteList(String)
	 */
	@Override
	public synchronized boolean addAppPackageNameToWhiteList(String packageName) {
		LogUtil.debug(TAG, "addAppPackageNameToWhiteList-->Begin  packageName=" + packageName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addAppPackageNameToWhiteList(packageName);
				
				LogUtil.debug(TAG,"appPolicy.addAppPackageNameToWhiteList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addAppPackageNameToWhiteList-->End" );
		return result;
	}
	
	/**
	 * Add an applications permission to the black list.
	 *
	 * @param applicationPermission permission to be black listed
	 * @return true if successfully added to blacklist else false
	 * @see ApplicationPolicy#addAppPermissionToBlackList(String)
	 */
	@Override
	public synchronized boolean addAppPermissionToBlackList(String applicationPermission) {
		LogUtil.debug(TAG, "addAppPermissionToBlackList-->Begin  appPermission=" + applicationPermission  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addAppPermissionToBlackList(applicationPermission);
				
				LogUtil.debug(TAG,"appPolicy.addAppPermissionToBlackList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addAppPermissionToBlackList-->End" );
		return result;
	}

	/**
	 * Remove an applications signature from the blacklist
	 *
	 * @param appSignature The application signature data
	 * @return true if the operation is successful else false
	 * @see ApplicationPolicy#removeAppSignatureFromBlackList(String)
	 */
	@Override
	public synchronized boolean removeAppSignatureFromBlackList(String appSignature) {
		LogUtil.debug(TAG, "removeAppSignatureFromBlackList-->Begin, appSignature=" + appSignature );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removeAppSignatureFromBlackList(appSignature);			

				LogUtil.debug(TAG,"appPolicy.removeAppSignatureFromBlackList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removeAppSignatureFromBlackList-->End" );
		return result;
	}
	

	/**
	 * This API is used to get the settings of the Wi-Fi network associated with
	 * the SSID.
	 * @param ssid represent the SSID name of the wireless network
	 * @return the Wi-Fi configuration, or null
	 */
	@Override
	public synchronized WifiAdminConfig getWifiProfile(String ssid) {
		LogUtil.debug(TAG, "getWifiProfile-begin ssid: " + ssid);
		WifiAdminConfig wifiAdminConfig = null;	
		if (isCallerAuthorized()) {
			try {
				// Fetching the Wi-Fi policy, reading the profile and converting it all run inside
				// the try, so a SecurityException at any step gives null.
				wifiAdminConfig = WifiAdminConfig.fromWifiAdminProfile(getEnterpriseDeviceManager().getWifiPolicy().getWifiProfile(ssid));
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getWifiProfile-end");
		return wifiAdminConfig;
	}
	
	/**
	 * This API is used to add an Email account to the device, built from the
	 * incoming and outgoing server settings, the SSL/TLS flags, the signature
	 * and the notification flag.
	 *
	 * @return accId accountId of Email account.  If account can't be added -1 will be returned.
	 * @see EmailAccount
	 * @see EmailAccountPolicy#addNewAccount(EmailAccount)
	 */
	@Override
	public long addNewEmailAccount(
		String emailAddress, 
		String inComingProtocol,
		String inComingServerAddress, 
		int inComingServerPort, 
		String inComingServerLogin, 
		String inComingServerPassword, 
		String outGoingProtocol, 
		String outGoingServerAddress, 
		int outGoingServerPort, 
		String outGoingServerLogin,
		String outGoingServerPassword, 
		boolean outgoingServerUseSSL, 
		boolean outgoingServerUseTLS,
		boolean outgoingServerAcceptAllCertificates, 
		boolean incomingServerUseSSL,
		boolean incomingServerUseTLS, 
		boolean incomingServerAcceptAllCertificates, 
		String signature, 
		boolean isNotify) {
	        LogUtil.debug(TAG, "addNewEmailAccount-->begin" );
	        boolean success = isCallerAuthorized();
	        LogUtil.debug(TAG, "success=" + success);
			// accId stays -1 for an unauthorized caller, a null policy or a SecurityException,
			// which matches the documented failure value.
			long accId = -1;
	        if(success) {
				try {
					EmailAccountPolicy emailAccountPolicy = getEnterpriseDeviceManager().getEmailAccountPolicy();
					// A null policy is not logged, so the caller gets -1 with no trace of why.
					if(emailAccountPolicy != null) {
						// Server addresses, ports and logins are logged, but both passwords are
						// left out of this line.
						LogUtil.debug(TAG, "emailAddress=" + emailAddress
							+ ",  inComingProtocol=" + inComingProtocol
							+ ", inComingServerAddress=" + inComingServerAddress
							+ ", inComingServerPort=" + inComingServerPort
							+ ", inComingServerLogin=" + inComingServerLogin
							+ ", outGoingProtocol=" + outGoingProtocol
							+ ", outGoingServerAddress=" + outGoingServerAddress
							+ ", outGoingServerPort=" + outGoingServerPort
							+ ", outGoingServerLogin=" + outGoingServerLogin);
						EmailAccount account = new EmailAccount(
							emailAddress,
							inComingProtocol,
							inComingServerAddress,
							inComingServerPort,
							inComingServerLogin,
							inComingServerPassword,
							outGoingProtocol,
							outGoingServerAddress,
							outGoingServerPort,
							outGoingServerLogin,
							outGoingServerPassword);
						// EmailAccount's constructor doesn't take these options. They must be set
						// on the object before addNewAccount is called, or the account is added
						// with the constructor's defaults.
						account.outgoingServerUseSSL = outgoingServerUseSSL;
						account.outgoingServerUseTLS = outgoingServerUseTLS;
						account.outgoingServerAcceptAllCertificates = outgoingServerAcceptAllCertificates;
						account.incomingServerUseSSL = incomingServerUseSSL;
						account.incomingServerUseTLS = incomingServerUseTLS;
						account.incomingServerAcceptAllCertificates = incomingServerAcceptAllCertificates;
						account.signature = signature;
						account.isNotify = isNotify;
						accId = emailAccountPolicy.addNewAccount(account);
					}
				} catch (SecurityException e) {
					LogUtil.warn(TAG, "SecurityException: " + e);
				}
	        }
	        // The id is written to the log only in Base64-encoded form.
	        LogUtil.debug(TAG, "addNewEmailAccount-->end,  accId=" + AppUtils.encodeBase64(Long.toString(accId)));
		return accId;
	}

	/**
	 * This API is used to power off device.
	 *
	 * @return true if the device is powered off successfully else false.
	 * @see SystemManager#powerOff()
     */
	@Override
	public synchronized boolean powerOffDevice() {
		LogUtil.debug(TAG, "powerOffDevice-->Begin" );
		boolean result = isCallerAuthorized();
		if (result) {
			SystemManager securityPolicy = getCustomDeviceManager().getSystemManager();
			try {
				// result keeps the authorization value. true is returned only if the power-off
				// call comes back without a SecurityException.
				securityPolicy.powerOff();

				LogUtil.debug(TAG,"securityPolicy.powerOffDevice");

			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "powerOffDevice-->End" );
		return result;
	}

	/**
	 * Get a list of APN settings in JsonString format.
	 * @return jsonStringList(APN settings)
	 */
	@Override
	public List<String> getApnList() {
		boolean success = isCallerAuthorized();
		// The list stays null for an unauthorized caller, a missing policy, a null APN list or a
		// SecurityException. An empty APN list gives an empty, non-null list.
		List<String> jsonStringList = null;
		if(success) {
			try {
				ApnSettingsPolicy apnPolicy = getEnterpriseDeviceManager().getApnSettingsPolicy();
				if(apnPolicy != null){
					List<ApnSettings> apnList = apnPolicy.getApnList();
					if(apnList != null){
						LogUtil.debug(TAG,"getApnList size: " + apnList.size());
						jsonStringList = new ArrayList<String>();
						for (ApnSettings apn : apnList){
							// Each entry is converted on its own. The JSON list keeps the policy's
							// order and has one string per APN.
							jsonStringList.add(ObjectConverter.apnSettingsToJsonCopy(apn));
						}
					} else {
						LogUtil.debug(TAG, "getApnList is null");
					}
				} else {
					LogUtil.error(TAG,"getApnList ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error(TAG, "getApnList SecurityException: " + e);
				success = false;
			}
		}
		LogUtil.debug(TAG, "getApnList success: " + success);
		return jsonStringList;
	}

	/**
	 * This API is used to get Domain Filter rules of the given applications.
	 *
	 * @param applications Applications whose Domain Filter rules are requested
	 * @return List of Domain Filter rules{@link List}.
	 * @see DomainFilterRule
	 */
	@Override
	public List<DomainFilter> getDomainFilterRules(List<String> applications) {
		List<DomainFilterRule> domainRule = null;
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// The application list is passed unchanged. A null rule list from any failure path
				// goes to the converter as is.
				domainRule = firewall.getDomainFilterRules(applications);
			} catch (SecurityException se) {
				Log.w(TAG, "getDomainFilterRule", se);
			}
		}
		return ObjectConverter.domainFilterRulesToSafe(domainRule);
	}

	/**
	 * This API is used to get details of average app usage for every month.
	 *
	 * @return an array of {@link AppUsageStats}, or null.
	 * @see AppInfoLastUsage
	 * @see ApplicationPolicy#getAvgNoAppUsagePerMonth()
	 */
	@Override
	public synchronized AppUsageStats[] getAvgNoAppUsagePerMonth() {
		LogUtil.debug(TAG, "getAvgNoAppUsagePerMonth-->Begin" );
		AppUsageStats[] appUsageStats = null;
		if (isCallerAuthorized()) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				AppInfoLastUsage[] appInfo = appPolicy.getAvgNoAppUsagePerMonth();
				// As in getAllAppLastUsage, null from the policy is passed on as null, and only a
				// non-null array is converted.
				if (appInfo != null) {
					LogUtil.debug(TAG,"appPolicy.getAvgNoAppUsagePerMonth success");
					appUsageStats = ObjectConverter.appInfoLastUsageArrayToSafe(appInfo);
				} else {
					LogUtil.debug(TAG,"appPolicy.getAvgNoAppUsagePerMonth failed");
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getAvgNoAppUsagePerMonth-->End" );
		return appUsageStats;
	}

	/**
	 * This API is used to add an Exchange account to the device. The e-mail
	 * address, user, domain, server address and server password build the
	 * account; the other values are set on it before it is added. On success
	 * an accounts-changed broadcast is sent.
	 *
	 * @return accId accountId of Exchange account.  If account can't be added -1 will be returned.
	 * @see ExchangeAccount
	 * @see ExchangeAccountPolicy#addNewAccount(ExchangeAccount)
	 */
	@Override
	public synchronized long addNewExchangeAccount(
		String displayName, 
		String emailAddress, 
		String domain, 
		String userName,
		int syncLookback, 
		int syncInterval, 
		boolean isDefault, 
		String senderName, 
		String protocolVersion, 
		String signature,
		boolean emailNotificationVibrateAlways, 
		boolean emailNotificationVibrateWhenSilent, 
		String serverAddress,
		boolean useSSL, 
		boolean useTLS, 
		boolean acceptAllCertificates,
		String serverPassword,
		String serverPathPrefix, 
		int peakStartTime,
		int peakEndTime, 
		int peakDays, 
		int offPeak, 
		int roamingSchedule, 
		int syncWindows,
		int retrivalSize, 
		int periodCalendar, 
		boolean isNotify, 
		int syncContacts,
		int syncCalendar, 
		byte[] certificateData, 
		String certificatePassword) {
		LogUtil.debug(TAG, "addNewExchangeAccount-Begin"
		+ " emailAddress: " + emailAddress
		+ "easUser: " + domain
		+ "easDomain: " + userName
		+ "serverAddress: " + serverAddress);
		boolean success = isCallerAuthorized();
		// -1 is returned for an unauthorized caller, for a SecurityException, and for whatever
		// negative id addNewAccount itself reports.
		long accId = -1;
		if(success) {
			// This fetch is outside the try, so a SecurityException while getting the policy
			// reaches the caller instead of returning -1.
			ExchangeAccountPolicy exchangeAccountPolicy = getEnterpriseDeviceManager().getExchangeAccountPolicy();
			try {			
				// The constructor takes only e-mail address, domain, user name, server address and
				// password. Every other value is assigned to the public fields below, before
				// addNewAccount receives the object.
				ExchangeAccount exchangeAccount = new ExchangeAccount(
					emailAddress,
					domain,
					userName,
					serverAddress,
					serverPassword);
				exchangeAccount.displayName = displayName;
				exchangeAccount.syncLookback = syncLookback;
				exchangeAccount.syncInterval = syncInterval;
				exchangeAccount.isDefault = isDefault;
				exchangeAccount.senderName = senderName ;
				exchangeAccount.protocolVersion = protocolVersion ;
				exchangeAccount.signature = signature;                                                   
				exchangeAccount.emailNotificationVibrateAlways = emailNotificationVibrateAlways;        
				exchangeAccount.useSSL = useSSL;
				exchangeAccount.acceptAllCertificates = acceptAllCertificates;
				exchangeAccount.serverPathPrefix = serverPathPrefix;
				exchangeAccount.peakStartTime = peakStartTime;
				exchangeAccount.peakEndTime = peakEndTime;
				exchangeAccount.peakDays = peakDays;
				exchangeAccount.offPeak = offPeak;
				exchangeAccount.roamingSchedule = roamingSchedule;
				exchangeAccount.retrivalSize = retrivalSize;
				exchangeAccount.periodCalendar = periodCalendar;
				exchangeAccount.isNotify = isNotify;
				exchangeAccount.syncContacts = syncContacts ;
				exchangeAccount.syncCalendar = syncCalendar;      
				exchangeAccount.certificateData = certificateData;
				exchangeAccount.certificatePassword = certificatePassword;
				accId = exchangeAccountPolicy.addNewAccount(exchangeAccount);

				LogUtil.debug(TAG, "exchangeAccountPolicy.addNewAccount :"+ AppUtils.encodeBase64(Long.toString(accId)));

				// The broadcast goes out only for a non-negative id, so 0 counts as success. The
				// -1 left by a failure, like any other negative id, sends nothing.
				if (accId >= 0) {
					LogUtil.debug(TAG, "add a new exchange account with base parameters is Success !!!");
					exchangeAccountPolicy.sendAccountsChangedBroadcast();
				} else {
					LogUtil.debug(TAG, " add a new exchange account with base parameters is Failure !!!");
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addNewExchangeAccount-end");
		return accId;
	}

    /**
	 * Remove one or more packages from the notification blacklist.
	 * 
	 * @param packageList the app package names to be removed
	 * @return true if the packages are removed successfully else false
	 * @see ApplicationPolicy#removePackagesFromNotificationBlackList(List)
	 */
	@Override
	public synchronized boolean removePackagesFromNotificationBlackList(List<String> packageList) {
		LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-->Begin, packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removePackagesFromNotificationBlackList(packageList);			

				LogUtil.debug(TAG,"appPolicy.removePackagesFromNotificationBlackList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-->End" );
		return result;
		
	}

	/**
	 * This API is used to add packages to notification indicator Blacklist.
	 *
	 * @param packageList the package names to be added
	 * @return true if accepted, otherwise false
	 * @see ApplicationPolicy#addPackagesToNotificationBlackList(List)
	 */
	@Override
	public synchronized boolean addPackagesToNotificationBlackList(List<String> packageList) {
		LogUtil.debug(TAG, "addPackagesToNotificationBlackList-->Begin  packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addPackagesToNotificationBlackList(packageList);			

				LogUtil.debug(TAG,"appPolicy.addPackagesToNotificationBlackList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addPackagesToNotificationBlackList-->End" );
		return result;
	}

	/** 
	 * This API is used to remove one or more packages from ForceStop WhiteList.
	 *
	 * @param packageList the package names to be removed
	 * @return true if accepted, otherwise false
	 * @see ApplicationPolicy#removePackagesFromForceStopWhiteList(List)
	 */
	@Override
	public synchronized boolean removePackagesFromForceStopWhiteList(List<String> packageList) {
		LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-->Begin, packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removePackagesFromForceStopWhiteList(packageList);

				LogUtil.debug(TAG,"appPolicy.removePackagesFromForceStopWhiteList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-->End" );
		return result;
	}

    /**
	 * This API is used to install or overwrite an application.
	 *
	 * @param apkFilePath Path where the apk to be installed is placed.
	 * @return true if the application is installed successfully else false
	 * @see ApplicationPolicy#updateApplication(String)
	 */
	@Override
	public synchronized boolean updateApplication(String apkFilePath) {
		LogUtil.debug(TAG, "updateApplication-->Begin apkFilePath=" + apkFilePath );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// The APK path is passed unchanged. The policy decides whether the install is new
				// or overwrites an existing one.
				result = appPolicy.updateApplication(apkFilePath);			

				LogUtil.debug(TAG, "appPolicy.updateApplication success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "uninstallApplications-->End" );
		return result;
	}

	/**
	 * Get the APN settings as a JSON string.
	 * @param apnSettingsId id of apn settings
	 * @return jsonString
	 */
	@Override
	public String getApnSettings(long apnSettingsId) {
		boolean success = isCallerAuthorized();
		String jsonString = null;	
		if (success) {
			try {
				ApnSettingsPolicy apnPolicy = getEnterpriseDeviceManager().getApnSettingsPolicy();
				if (apnPolicy != null) {
					// The id is passed unchanged. An unknown id gives null, the same as every
					// failure path.
					ApnSettings apnNode = apnPolicy.getApnSettings(apnSettingsId);				
					if (apnNode != null) {
						jsonString = ObjectConverter.apnSettingsToJsonCopy(apnNode);
					} else {
						LogUtil.debug(TAG, "getApnSettings: " + apnSettingsId + " don't exist");
					}
				} else {
					LogUtil.error(TAG,"getApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error(TAG, "SecurityException: " + e);
				success = false;
			}
		}
		LogUtil.debug( TAG, "getApnSettings success: " + success + " apnId: " + apnSettingsId );
		return jsonString;
	}

	/**
	 * Gets the aliases of the installed certificates from the keystore of specified type.
	 * @param containerId not used
	 * @param storeType keystore type to read
	 * @see CertificateProvisioning#getCertificatesFromKeystore(int)
	 * @return installedCertificates, or null if there are none
	 */ 
	@Override
	public synchronized List<String> getCertificatesFromKeystore(int containerId, int storeType) {
		LogUtil.debug(TAG,"getInstalledCertificateNames-begin");
		boolean success = isCallerAuthorized();
		List<String> installedCertificates = null;	
		if(success){
			CertificateProvisioning securityPolicy = getEnterpriseDeviceManager().getCertificateProvisioning();
			try {
				List<CertificateInfo> certificates = getEnterpriseDeviceManager().getCertificateProvisioning().getCertificatesFromKeystore(storeType);
				// The list is built only when the keystore returns at least one entry. An empty
				// keystore gives null rather than an empty list, so callers must treat null as "no
				// certificates", not only as an error.
				if(certificates != null && certificates.size() > 0){
					installedCertificates = new ArrayList<String>();
					// Aliases keep the order in which the policy returned them, and duplicates are
					// kept.
					for(CertificateInfo certInfo : certificates){
						installedCertificates.add(certInfo.getAlias());
					}
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG,"SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG,"getInstalledCertificateNames-end");
		return installedCertificates;
	}

	/** 
	 * This API is used to get the code size of application with pkgName.
	 *
	 * @param pkgName package name whose code size needs to be calculated.
	 * @return -1 if failed, else code size of application.
	 * @see ApplicationPolicy#getApplicationCodeSize(String)
	 */
	@Override
	public synchronized long getApplicationCodeSize(String pkgName) {
		LogUtil.debug(TAG, "getApplicationCodeSize-->Begin, packageName=" + pkgName );
		// Same -1 sentinel as the other size getters.
		long result = -1;
		if (isCallerAuthorized()) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.getApplicationCodeSize(pkgName);
				LogUtil.debug(TAG,"appPolicy.getApplicationCodeSize size=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationCodeSize-->End" );
		return result;
	}

	/**
	 * This API is used to set the notification mode of the applications.
	 *
	 * @param mode the notification mode
	 * @return true if the mode is set successfully else false
	 * @see ApplicationPolicy#setApplicationNotificationMode(int)
	 */
	@Override
	public synchronized boolean setApplicationNotificationMode(int mode) {
		LogUtil.debug(TAG, "setApplicationNotificationMode-->Begin, mode=" + mode );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// The mode is passed unchanged, and the policy's boolean becomes the result.
				result = appPolicy.setApplicationNotificationMode(mode);

				LogUtil.debug(TAG,"appPolicy.setApplicationNotificationMode success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setApplicationNotificationMode-->End" );
		return result;
	}

	/**
	 * Removes an applications package name from the whitelist
	 *
	 * @param packageName The package name to be removed from the whitelist
	 * @return true if the operation is successful, else false
	 * @see ApplicationPolicy#removeAppPackageNameFromWhiteList(String)
	 */
	@Override
	public synchronized boolean removeAppPackageNameFromWhiteList(String packageName) {
		LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-->Begin, packageName=" + packageName );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removeAppPackageNameFromWhiteList(packageName);

				LogUtil.debug(TAG,"appPolicy.removeAppPackageNameFromWhiteList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-->End" );
		return result;
	}
	
	/**
	 * This API is used to disable uninstallation of the application.
	 *
	 * @param packageName name of package to disable uninstallation
	 * @see ApplicationPolicy#setApplicationUninstallationDisabled(String)
	 * @return true if the call was made without a security error, else false
	 */
	@Override
	public synchronized boolean setApplicationUninstallationDisabled(String packageName) {
		LogUtil.debug(TAG, "setApplicationUninstallationDisabled-->Begin packageName=" + packageName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {			
				// result keeps the authorization value, so the logged and returned success is the
				// authorization outcome.
				appPolicy.setApplicationUninstallationDisabled(packageName);
				
				LogUtil.debug(TAG,"appPolicy.setApplicationUninstallationDisabled success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setApplicationUninstallationDisabled-->End" );
		return result;
	}

	/**
	 * This API is used to check whether firewall is enabled or not.
	 *
	 * @return Returns true if firewall is enabled.
	 * @see Firewall#isFirewallEnabled()
	 */
	@Override
	public boolean isFirewallEnabled() {
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// This returns straight from the try. On a SecurityException the method falls
				// through to false, so false also covers "not authorized".
				return firewall.isFirewallEnabled();
			} catch(SecurityException e) {
				Log.w(TAG, "isFirewallEnabled", e);
			}
		}
		return false;
	}

	/** 
	 * This API is used to enable a disabled application.
	 *
	 * @param packageName The package name of the application to be set enabled.
	 * @return true if successful else false
	 * @see ApplicationPolicy#setEnableApplication(String)
	 */
	@Override
	public synchronized boolean setEnableApplication(String packageName) {
		LogUtil.debug(TAG, "setEnableApplication-->Begin packageName=" + packageName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.setEnableApplication(packageName);

				LogUtil.debug(TAG,"appPolicy.setEnableApplication success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setEnableApplication-->End" );
		return result;
	}

    /**
	 * This API is used to set the installation mode for the applications to be installed.
	 *
	 * @param installationMode the application installation mode.
	 *
	 * @return true if the call was made without a security error, else false
	 * @see ApplicationPolicy#setApplicationInstallationMode(int)
	 */
	@Override
	public synchronized boolean setApplicationInstallationMode(int installationMode) {
		LogUtil.debug(TAG, "setApplicationInstallationMode-->Begin, installationMode=" + installationMode );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// The mode is passed unchanged, and the returned value is only the authorization
				// outcome.
				appPolicy.setApplicationInstallationMode(installationMode);
				
				LogUtil.debug(TAG,"appPolicy.setApplicationInstallationMode success=" + result  );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setApplicationInstallationMode-->End" );
		return result;
	}

	/**
	 * Set whether device encryption is required.
	 * @param encrypt boolean representing whether encryption should be set
	 * @see DeviceSecurityPolicy#setRequireDeviceEncryption(ComponentName, boolean)
	 * @return boolean providing status
	 */
	@Override
	public synchronized boolean setRequireDeviceEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "setRequireDeviceEncryption-begin encrypt: " + encrypt);
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				// Same admin lookup as for the storage-card requirement. A SecurityException from
				// it or from the policy gives false.
				ComponentName admin = DeviceAdminUtils.getActiveAdmin(this.context);
				// The policy's answer isn't read, so the returned true only reflects authorization
				// and the absence of a SecurityException.
				securityPolicy.setRequireDeviceEncryption(admin, encrypt);
				LogUtil.debug(TAG, "setRequireDeviceEncryption" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setRequireDeviceEncryption-end");
		return result;
	}

	/**
	 * This API is used to install a certificate into keystore 6.
	 * 
	 * @param certificateType 0 installs the data as "CERT", 1 as "PKCS12";
	 *            any other value installs nothing
	 * @param certData the certificate data
	 * @param certName the certificate name
	 * @param certPassword the password of the certificate
	 * @param containerType not used
	 * @return false if the caller is not authorized or installation failed, else true
	 * @see CertificateProvisioning#installCertificateToKeystore(String, byte[], String, String, int)
	 */
	@Override
	public synchronized boolean installCertificate(int certificateType, byte[] certData, String certName, String certPassword, int containerType) {
		LogUtil.debug(TAG,"installCertificate-begin certData: " + certData + "certName: " + certName);
		boolean result = isCallerAuthorized();
		if (result) {
			CertificateProvisioning securityPolicy = getEnterpriseDeviceManager().getCertificateProvisioning();
			try {
				
				// Type 0 installs as "CERT" and type 1 as "PKCS12", both into keystore type 6.
				// containerType is ignored.
				if(certificateType == 0){
					result = securityPolicy.installCertificateToKeystore("CERT", certData, certName, certPassword, 6);
				} else if(certificateType == 1){
					result = securityPolicy.installCertificateToKeystore("PKCS12", certData, certName, certPassword, 6);
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG,"SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG,"installCertificate-end");
		return result;
	}
		
	/** 
	 * This API is used to check the status of boot banner feature.
	 *
	 * @return true if boot banner is enabled else false
	 * @see BootBanner#isRebootBannerEnabled()
	 */
	@Override
	public synchronized boolean isRebootBannerEnabled() {
		LogUtil.debug(TAG, "isRebootBannerEnabled-->Begin" );
		boolean result = isCallerAuthorized();
		if (result) {
			BootBanner securityPolicy = getEnterpriseDeviceManager().getBootBanner();
			try {
				// The policy's answer replaces the authorization value. false therefore means
				// disabled, not authorized, or a SecurityException.
				result = securityPolicy.isRebootBannerEnabled();
				
				LogUtil.debug(TAG,"securityPolicy.isRebootBannerEnabled");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "isRebootBannerEnabled-->End" );
		return result;
	}

	/**
	 * This API is used to set the application to disabled state.
	 *
	 * @param packageName The package name of the application to be disabled.
	 * @return true if successful, else false
	 * @see ApplicationPolicy#setDisableApplication(String)
	 */
	@Override
	public synchronized boolean setDisableApplication(String packageName) {
		LogUtil.debug(TAG, "setDisableApplication-->Begin packageName=" + packageName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.setDisableApplication(packageName);
				LogUtil.debug(TAG,"appPolicy.setDisableApplication success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setDisableApplication-->End" );
		return result;
	}

    /**
	 * get the network CA certificate from wifi
	 * @param wifiSSID SSID of the Wi-Fi network
	 * @return wifi network CA certificate, or null
	 */
	@Override
	public synchronized String getEntryValue(String wifiSSID) {
		LogUtil.debug(TAG, "getNetworkCaCertificate-begin ssid: " + wifiSSID);
		String networkWifiConfig = null;
		boolean success = isCallerAuthorized();
		if(success){
			try {
				// This calls another synchronized method on the same instance. Java monitors are
				// reentrant, so the lock is simply taken again and there is no deadlock. The
				// caller is authorized a second time inside getWifiProfile.
				WifiAdminConfig wifiProfile = getWifiProfile(wifiSSID);				
				// No profile for this SSID gives null, the same value an unauthorized caller gets.
				networkWifiConfig = wifiProfile != null ? wifiProfile.caCertificate : null;
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getNetworkCaCertificate-end");
		return networkWifiConfig;
	}
	
	/** 
	 * This API is used to get the CPU usage of application with pkgName.
	 *
	 * @param pkgName package name whose CPU usage needs to be calculated.
	 * @return -1 if failed, else CPU usage of application.
	 * @see ApplicationPolicy#getApplicationCpuUsage(String)
	 */
	@Override
	public synchronized long getApplicationCpuUsage(String pkgName) {
		LogUtil.debug(TAG, "getApplicationCpuUsage-->Begin, packageName=" + pkgName );
		// -1 marks failure. Any other value is the policy's CPU usage, passed on unchanged.
		long result = -1;
		if (isCallerAuthorized()) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.getApplicationCpuUsage(pkgName);
				LogUtil.debug(TAG,"appPolicy.getApplicationCpuUsage cpuUseage=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationCpuUsage-->End" );
		return result;
	}

	/**
	 * This API is used to get the application data size of application with pkgName.
	 *
	 * @param pkgName the package name of application
	 * @return -1 if failed, else the data size of the application
	 * @see ApplicationPolicy#getApplicationDataSize(String)
	 */
	@Override
	public synchronized long getApplicationDataSize(String pkgName) {
		LogUtil.debug(TAG, "getApplicationDataSize-->Begin, packageName=" + pkgName);
		// -1 marks failure, as in the other size getters.
		long result = -1;
		if (isCallerAuthorized()) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.getApplicationDataSize(pkgName);
				LogUtil.debug(TAG,"appPolicy.getApplicationDataSize dataSize=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationDataSize-->End" );
		return result;
	}

   /**
    * Add an applications signature to the white list.
    *
    * @param appSignature The application signature data
    * @return true if successfully added to whitelist else false
    * @see ApplicationPolicy#addAppSignatureToWhiteList(String)
    */
	@Override
	public synchronized boolean addAppSignatureToWhiteList(String appSignature) {
		LogUtil.debug(TAG, "addAppSignatureToWhiteList-->Begin  appSignature=" + appSignature );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addAppSignatureToWhiteList(appSignature);

				LogUtil.debug(TAG,"appPolicy.addAppSignatureToWhiteList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addAppSignatureToWhiteList-->End" );
		return result;
	}

    /**
	 * This API is used to enable uninstallation of the application.
	 *
	 * @param packageName The package name of the application to be set enable for uninstallation.
	 * @return true if the call was made without a security error, else false
	 * @see ApplicationPolicy#setApplicationUninstallationEnabled(String)
	 */
	@Override
	public synchronized boolean setApplicationUninstallationEnabled(String packageName) {
		LogUtil.debug(TAG, "setApplicationUninstallationEnabled-->Begin packageName=" + packageName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// As with the disable call, true means only that the caller was authorized and no
				// SecurityException was raised.
				appPolicy.setApplicationUninstallationEnabled(packageName);

				LogUtil.debug(TAG,"appPolicy.setApplicationUninstallationEnabled success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setApplicationUninstallationEnabled-->End" );
		return result;
	}
	
	/**
	 * This API is used to remove an application permission from the black list.
	 *
	 * @param applicationPermission The application permission to be removed from the black list
	 *
	 * @return true if successfully removed from the black list else false
	 * @see ApplicationPolicy#removeAppPermissionFromBlackList(String)
	 */
	@Override
	public synchronized boolean removeAppPermissionFromBlackList(String applicationPermission) {
		LogUtil.debug(TAG, "removeAppPermissionFromBlackList-->Begin, appPermission=" + applicationPermission );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removeAppPermissionFromBlackList(applicationPermission);

				LogUtil.debug(TAG,"appPolicy.removeAppPermissionFromBlackList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removeAppPermissionFromBlackList-->End" );
		return result;
	}

	/** 
	 * This API is used to start the installed application.
	 *
	 * @param packageName Package name of application.
	 * @param className Class name of activity to be started of application.
	 * @return true if the application is started successfully else false
	 * @see ApplicationPolicy#startApp(String, String)
	 */
	@Override
	public synchronized boolean startApp(String packageName, String className) {
		LogUtil.debug(TAG, "startApp-->Begin packageName=" + packageName + " className=" + className  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// Package and class name are passed as given, and nothing checks that the activity
				// exists.
				result = appPolicy.startApp(packageName, className);
				LogUtil.debug(TAG,"appPolicy.startApp success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "startApp-->End" );
		return result;
	}

	/** 
	 * This API is used to clear the installed application data with its pkgName. 
	 *
	 * @param pkgName The package name of the application whose data needs to be wiped out.
	 * @return true if successful, else false
	 * @see ApplicationPolicy#wipeApplicationData(String)
	 */
	@Override
	public synchronized boolean wipeApplicationData(String pkgName) {
		LogUtil.debug(TAG, "wipeApplicationData-->Begin packageName=" + pkgName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// The package name is not checked here. The policy's boolean is returned
				// unchanged.
				result = appPolicy.wipeApplicationData(pkgName);

				LogUtil.debug(TAG,"appPolicy.wipeApplicationData success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "wipeApplicationData-->End" );
		return result;
	}

	/**
	 * Remove all accounts of a specific type.
	 * 
	 * @param accountType type of account to filter on.
	 * @return true if the accounts were removed, else false
	 * @see DeviceAccountPolicy#removeAccountsByType(String)
	 */
	@Override
	public synchronized boolean removeAccountsByType(String accountType) {
		LogUtil.debug(TAG, "removeAccountsByType-->Begin, type=" + accountType);
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceAccountPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceAccountPolicy();
			try {
				// The type string is passed unchanged. The policy decides what matches.
				result = securityPolicy.removeAccountsByType(accountType);

				LogUtil.debug(TAG,"securityPolicy.removeAccountsByType");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}

		LogUtil.debug(TAG, "removeAccountsByType-->End" );
		return result;
	}

   /**
	* This API is used to reset the device to Factory Defaults.
	* @param flags Flags to indicate the reset of storage cards.
	* @return true if the wipe is successful else return false 
	* @see DeviceSecurityPolicy#wipeDevice(int)
	*/
	@Override
	public synchronized boolean wipeDevice( int flags) {
		LogUtil.debug( TAG, "wipeDevice-Begin flags: " + flags );
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				// flags are passed unchanged to wipeDevice. On success the device may be reset
				// before the caller reads the result.
				result = securityPolicy.wipeDevice(flags);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug( TAG, "wipeDevice-end" );
		return result;		
	}

    /**
     * This API is used to get the installed Certificate Information from the keystore.
     *
     * @param certificateName Certificate alias
     * @param containerId keystore type
     * @see CertificateInfo
     * @return CertificateInfoSAFE object, or null
     * @see CertificateProvisioning#getCertificatesFromKeystore(int)
     */
	@Override
	public synchronized CertificateInfoSAFE getCertificateFromKeystore(String certificateName, int containerId) {
		LogUtil.debug(TAG,"getInstalledCertificate-begin certificateName: " + certificateName);
		CertificateInfoSAFE installedCertificate = null;	
		boolean success = isCallerAuthorized();
		if(success){
			CertificateProvisioning certificateProvisioning;
			try {
				certificateProvisioning = getEnterpriseDeviceManager().getCertificateProvisioning();
				List<CertificateInfo> certificates = certificateProvisioning.getCertificatesFromKeystore(containerId);

				if (certificates == null) certificates = new ArrayList<CertificateInfo>();
				for (CertificateInfo certInfo : certificates) {
					// StringUtils.equals is null-safe, so a null alias or name causes no
					// exception. A null name matches only a certificate whose alias is null.
					if (StringUtils.equals(certInfo.getAlias(),certificateName)) {
						// The loop doesn't stop at a match. If several certificates share the
						// alias, the last one returned by the keystore wins.
						installedCertificate = ObjectConverter.certificateInfoToSafe(certInfo);
					}
				}					
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
			LogUtil.debug(TAG,"getInstalledCertificate-end");
		}
		return installedCertificate;
	}

	/**
	* This API is used to remove given certificate from device.
	* Matching certificates are looked up in the given keystore and deleted from keystore type 4.
	* @param certificateName name of the certificate to remove.
	* @param reserved not used
	* @param containerId keystore type to search
	*
	* @see CertificateProvisioning#deleteCertificateFromKeystore(CertificateInfo, int)
	* @see CertificateProvisioning#getCertificatesFromKeystore(int)
	*/
	@Override
	public synchronized boolean removeCertificate(String certificateName, int reserved, int containerId) {
		LogUtil.debug(TAG,"removeCertificate-begin");
		boolean result = isCallerAuthorized();
		if(result){
			CertificateProvisioning certificateProvisioning;
			try {
				certificateProvisioning = getEnterpriseDeviceManager().getCertificateProvisioning();
				List<CertificateInfo> certificates = certificateProvisioning.getCertificatesFromKeystore(containerId);

				if (certificates != null) {
					for (CertificateInfo certInfo : certificates) {
						// Every certificate with this alias is deleted, not just the first.
						if (StringUtils.equals(certInfo.getAlias(),certificateName)) {
							// Each deletion overwrites result. When the alias occurs more than
							// once, the returned value reflects only the last deletion.
							result = certificateProvisioning.deleteCertificateFromKeystore(certInfo, 4);
							LogUtil.info(TAG, "removeCertificate: " + result);
						}
					}
				}		
				LogUtil.debug(TAG, "removeCertificate: " + result);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG,"removeCertificate-end success: " + result);
		return result;
	}

	/**
     * Create APN settings from a JSON string.
     * @param jsonString the APN settings as a JSON string
     * @return id of the created APN settings, or -1
     * @see ApnSettings
     * @see #getApnSettings(long)
     */
	@Override
	public long createApnSettings(String jsonString) {
		boolean success = isCallerAuthorized();
		long apnSettingsId = -1;
		if(success){
			try {
				// A null conversion result leaves the id at -1, so bad JSON and an unauthorized
				// caller look the same to the caller.
				ApnSettings apn = ObjectConverter.apnSettingsFromJsonCopy(jsonString);
				if (apn != null) {
					ApnSettingsPolicy apnPolicy = getEnterpriseDeviceManager().getApnSettingsPolicy();
					if (apnPolicy != null) {
						// Only this call can replace the -1 sentinel. The id is whatever the
						// policy returns.
						apnSettingsId = apnPolicy.createApnSettings(apn);
					} else {
						LogUtil.error(TAG, "ApnPolicy is null");
					}
				} else {
					LogUtil.warn(TAG, "Failed as apnSetting is null");
				}
			} catch (SecurityException e) {
				// success is only used in the log line below. The caller sees just the id, still
				// -1 here.
				LogUtil.error(TAG, "createApnSettings SecurityException: " + e);
				success = false;
			}
		}
		LogUtil.debug(TAG, "createApnSettings success: " + success + " id: " + apnSettingsId);
		return apnSettingsId;
	}

	/** 
	 * This API is used to remove one or more packages from ForceStop BlackList.
	 *
	 * @param packageList the package names to be removed
	 * @return true if accepted, otherwise false
	 * @see ApplicationPolicy#removePackagesFromForceStopBlackList(List)
	 */
	@Override
	public synchronized boolean removePackagesFromForceStopBlackList(List<String> packageList) {
		LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-->Begin, packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removePackagesFromForceStopBlackList(packageList);

				LogUtil.debug(TAG,"appPolicy.removePackagesFromForceStopBlackList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-->End" );
		return result;
	}
	
	/**
	 * Removes an applications package name from the blacklist
	 *
	 * @param packageName The package name to be removed from the
	 *            blacklist
	 * @return true if the operation is successful, else false
	 * @see ApplicationPolicy#removeAppPackageNameFromBlackList(String)
	 */
	@Override
	public synchronized boolean removeAppPackageNameFromBlackList(String packageName) {
		LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-->Begin");
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removeAppPackageNameFromBlackList(packageName);

				LogUtil.debug(TAG,"appPolicy.removeAppPackageNameFromBlackList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-->End" );
		return result;
	}

	/**
	 * This API is used to get a List of firewall rules based on type and status.
	 *
	 * @param type for deny-list, allow-list, or all rules.
	 * @param status enabled, disabled, or all rules.
	 * @return A list of firewall rules.
	 */
	@Override
	public List<FirewallRuleProfile> getFirewallRules(int type, String status) {
		FirewallRule[] rules = null;
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// The status string is converted inside the try, so a SecurityException from the
				// conversion is also logged and gives null rules.
				rules = firewall.getRules(type, ObjectConverter.firewallRuleStatusFromString(status));
			} catch (SecurityException se) {
				Log.w(TAG, "getRules", se);
			}
		}
		return ObjectConverter.firewallRulesToSafe(rules);
	}

	/** 
	 * This API is used to retrieve the package names of the shortcuts
	 * placed on the home-screen of the given launcher.
	 *
	 * @param pkgName The launcher package name.
	 * @param includeHotSeats Whether to include the HotSeat applications or not.
	 * @return list of shortcuts which are there on the Home screen.
	 * @see ComponentName
	 * @see ApplicationPolicy#getHomeShortcuts(String, boolean)
	 */
	@Override
	public synchronized List<String> getHomeShortcuts(String pkgName, boolean includeHotSeats) {
		LogUtil.debug(TAG, "getHomeShortcuts-->Begin  launcherPkgName=" + pkgName + ", includeHotSeat: " + includeHotSeats );
		boolean result = isCallerAuthorized();
		// The list is created before the authorization check. An unauthorized caller or a
		// SecurityException therefore gets an empty list, never null, unlike the other getters
		// here.
		ArrayList<String> homeShortcut = new ArrayList<String>();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				List<ComponentName> shortcutList = appPolicy.getHomeShortcuts(pkgName, includeHotSeats);
				if (shortcutList != null) {
					for (ComponentName component : shortcutList) {
						// Null entries are skipped so getPackageName() cannot throw on them.
						if (component == null) continue;
						// Only the package name is kept and the class name is dropped. A package
						// with two shortcuts appears twice, and the list is not de-duplicated.
						String packageName = component.getPackageName();
						homeShortcut.add(packageName);
					}
				}

				LogUtil.info(TAG, "getHomeShortcuts for launcherPkgName " + pkgName);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}

		LogUtil.debug(TAG, "getHomeShortcuts-->End" );
		return homeShortcut;
	}

	/** 
	 * This API is used to set the enabled, disabled state of the input List of applications.
	 *
	 * @param packageList Array of package names.
	 * @param enablePkgs true or false for package names to be enabled or disabled.
	 * @return result an array of {@link String}, or null if failed.
	 * @see ApplicationPolicy#setApplicationStateList(String[], boolean)
	 */
	@Override
	public synchronized String[] setApplicationStateList(String[] packageList, boolean enablePkgs) {
		LogUtil.debug(TAG, "setApplicationStateList-->Begin" );
		boolean success = isCallerAuthorized();
		// null is returned for an unauthorized caller and for a SecurityException. Otherwise the
		// policy's array is returned unchanged.
		String[] result = null;
		if (success) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.setApplicationStateList(packageList, enablePkgs);
				
				LogUtil.debug(TAG,"appPolicy.setApplicationStateList success=" + success );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setApplicationStateList-->End" );
		return result;
	}

	/**
	 * Gets whether storage card encryption is required.
	 * @see DeviceSecurityPolicy#getRequireStorageCardEncryption(ComponentName)
	 * @return true if encryption is required, otherwise false
	 */
	@Override
	public synchronized boolean getRequireStorageCardEncryption() {
		LogUtil.debug( TAG, "getRequireStorageCardEncryption-begin");
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				// The requirement is read for this app's active admin component, which is looked
				// up on every call.
				ComponentName admin = DeviceAdminUtils.getActiveAdmin(this.context);
				// false covers "not required", an unauthorized caller and a SecurityException
				// alike.
				result = securityPolicy.getRequireStorageCardEncryption(admin);
				LogUtil.debug( TAG, "getRequireStorageCardEncryption: " + result);
			} catch (SecurityException e) {
				LogUtil.warn( TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug( TAG, "getRequireStorageCardEncryption-end");
	    return result;		
	}
	
	/**
     * This API is used to add a home-screen shortcut.
     *
     * @param pkgName package name of the shortcut
     * @param homePkgName package name of the launcher
     * @return true if the adding is successful else false
     * @see ApplicationPolicy#addHomeShortcut(String, String)
     */
	@Override
	public synchronized boolean addHomeShortcut(String pkgName, String homePkgName) {
		LogUtil.debug(TAG, "addHomeShortcut-->Begin  pkgName=" + pkgName + " homePkgName=" + homePkgName  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// The result comes from the policy. A SecurityException turns it into false.
				result = appPolicy.addHomeShortcut(pkgName, homePkgName);

				LogUtil.info(TAG, "AddHomeShortcut for app " + pkgName + " result: " + result);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addHomeShortcut-->End" );
		return result;
	}

	/**
	 * This API is used to add packages to the widget Blacklist.
	 *
	 * @param packageList the package names to be added
	 * @return true if accepted, otherwise false
	 * @see ApplicationPolicy#addPackagesToWidgetBlackList(List)
	 */
	@Override
	public synchronized boolean addPackagesToWidgetBlackList(List<String> packageList) {
		LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->Begin  packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addPackagesToWidgetBlackList(packageList);			

				LogUtil.debug(TAG,"appPolicy.addPackagesToWidgetBlackList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->End" );
		return result;
	}

	/**
	 * Gets whether device encryption is required.
	 * @see DeviceSecurityPolicy#getRequireDeviceEncryption(ComponentName)
	 * @return true if encryption is required, otherwise false
	 */
	@Override
	public synchronized boolean getRequireDeviceEncryption() {
		LogUtil.debug( TAG, "getRequireDeviceEncryption-begin");
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				ComponentName admin = DeviceAdminUtils.getActiveAdmin(this.context);
				// false is ambiguous in the same way: not required, not authorized, or a
				// SecurityException.
				result = securityPolicy.getRequireDeviceEncryption(admin);
				LogUtil.debug( TAG, "getRequireDeviceEncryption: " + result);
			} catch (SecurityException e) {
				LogUtil.warn( TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug( TAG, "getRequireDeviceEncryption-end");
		return result;	
	}

	/**
     * This API is used to get the APN settings which is set as preferred APN.
     * @return jsonString preferred APN settings
	 * @see ApnSettingsPolicy#getPreferredApnSettings()
	 */
	@Override
	public String getPreferredApnSettings() {
		boolean success = isCallerAuthorized();
		String jsonString = null;
		if(success) {
			try {
				ApnSettingsPolicy apnPolicy = getEnterpriseDeviceManager().getApnSettingsPolicy();
				if(apnPolicy != null){
					// No preferred APN gives null, which the caller can't tell apart from an
					// error.
					ApnSettings apnSettings = apnPolicy.getPreferredApnSettings();
					if(apnSettings != null){
						jsonString = ObjectConverter.apnSettingsToJsonCopy(apnSettings);
					} else {
						LogUtil.debug(TAG, "getPreferredApnSettings is null");
					}
				} else {
					LogUtil.error(TAG,"getPreferredApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error(TAG, "getPreferredApnSettings SecurityException: " + e);
				success = false;
			}
		}
		LogUtil.debug(TAG, "getPreferredApnSettings success: " + success);
		return jsonString;
	}

	/**
	 * Gets whether external storage encryption is active.
	 * @see DeviceSecurityPolicy#isExternalStorageEncrypted()
	 * @return true if enabled, otherwise false
	 */
	@Override
	public synchronized boolean isExternalStorageEncrypted() {
		LogUtil.debug(TAG, "isExternalStorageEncrypted-begin");
		// false doubles as "not authorized" and "SecurityException", as well as "not encrypted".
		boolean result = false;	
		if (isCallerAuthorized()) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				result = securityPolicy.isExternalStorageEncrypted();
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
			LogUtil.debug(TAG,"securityPolicy.isExternalStorageEncrypted: " + result);
		}
		LogUtil.debug(TAG, "isExternalStorageEncrypted-End");
		return result;
	}

	/**
	 * This API is used to remove one or more packages from the widget blacklist.
	 * 
	 * @param packageList the app package names to be removed
	 * @return true if the packages are removed successfully else false
	 * @see ApplicationPolicy#removePackagesFromWidgetBlackList(List)
	 */
	@Override
	public synchronized boolean removePackagesFromWidgetBlackList(List<String> packageList) {
		LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-->Begin, packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.removePackagesFromWidgetBlackList(packageList);

				LogUtil.debug(TAG,"appPolicy.removePackagesFromWidgetBlackList success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-->End" );
		return result;
	}

	/**
	 * This API is used to add domain filter rules to Domain Filter feature.
	 *
	 * @param domainRules the domain filter rules to add
	 * @return Returns firewall response(s).
	 * @see FirewallResponse
	 * @see DomainFilterRule
	 */
	@Override
	public FirewallResponseSAFE[] addDomainFilterRules(List<DomainFilter> domainRules) {
		FirewallResponse[] firewallResponse = null;
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// Only SecurityException is caught here. An InvalidParameterException from the
				// conversion or the policy reaches the caller, unlike in addFirewallRules.
				firewallResponse = firewall.addDomainFilterRules(ObjectConverter.domainFilterRulesFromSafe(domainRules));
			} catch (SecurityException se) {
				Log.w(TAG, "addDomainFilterRules", se);
			}
		}
		return ObjectConverter.firewallResponsesToSafe(firewallResponse);
	}

	/**
	 * This API is used to remove domain filter rules from Domain Filter feature.
	 *
	 * @param domainRules the domain filter rules to remove
	 * @return Returns firewall response(s).
	 * @see FirewallResponse
	 * @see DomainFilterRule
	 */
	@Override
	public FirewallResponseSAFE[] removeDomainFilterRules(List<DomainFilter> domainRules) {
		FirewallResponse[] firewallResponse = null;
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// As with adding domain rules, only SecurityException is caught.
				firewallResponse = firewall.removeDomainFilterRules(ObjectConverter.domainFilterRulesFromSafe(domainRules));
			} catch (SecurityException se) {
				Log.w(TAG, "removeDomainFilterRules", se);
			}
		}
		return ObjectConverter.firewallResponsesToSafe(firewallResponse);
	}

	/**
	 * get the network client certificate from wifi
	 * @param wifiSSID SSID of the Wi-Fi network
	 * @return wifi network client certificate, or null
	 */ 	
	@Override
	public synchronized String getValueByKey(String wifiSSID) {
		LogUtil.debug(TAG,"getNetworkClientCertificate-begin ssid: " + wifiSSID);
		String networkWifiConfig = null;
		boolean success = isCallerAuthorized();
		if(success){
			try {
				// This runs the same reentrant, double-authorized lookup as getEntryValue, but
				// reads the client certificate field instead of the CA certificate.
				WifiAdminConfig wifiProfile = getWifiProfile(wifiSSID);				
				networkWifiConfig = wifiProfile != null ? wifiProfile.clientCertification : null;
			} catch (SecurityException e) {
				LogUtil.warn(TAG,"SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG,"getNetworkClientCertificate-end");
		return networkWifiConfig;
	}

	/**
	 * This API is use to remove Firewall rules.
	 *
	 * @param rules firewall rules to be removed
	 * @return Returns firewall response(s).
	 * @see FirewallResponse
	 * @see Firewall#removeRules(FirewallRule[])
	 */
	@Override
	public FirewallResponseSAFE[] removeRules(List<FirewallRuleProfile> rules) throws SecurityException {
		// SecurityException is unchecked, so this throws clause doesn't force callers to catch it.
		// Exceptions from the policy call are caught below; only those thrown outside the try can
		// reach the caller.
		FirewallResponse[] firewallResponse = null;
		if (isCallerAuthorized()) {
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				// Same handling as addFirewallRules: conversion and removal share the try and both
				// exception types are caught.
				firewallResponse = firewall.removeRules(ObjectConverter.firewallRulesFromSafe(rules));
			} catch (SecurityException se) {
				Log.w(TAG, "removeRules", se);
			} catch (InvalidParameterException ipe) {
				Log.w(TAG, "removeRules", ipe);
			}
		} 
		return ObjectConverter.firewallResponsesToSafe(firewallResponse);
	}

	/**
	 * enable or disable Bluetooth
     *
     * @param state boolean state to enable or disable Bluetooth
     * @return true or false depending on if operation was a success or not
     * @see SettingsManager#setBluetoothState(boolean)
     */
	@Override
	public synchronized boolean setBluetoothState(boolean state) {
		LogUtil.debug(TAG, "setBluetoothState-->Begin" );
		boolean result = isCallerAuthorized();
		if (result) {
			SettingsManager securityPolicy = getCustomDeviceManager().getSettingsManager();
			try {
				// Any non-zero code becomes false and the code itself is not kept.
				int code = securityPolicy.setBluetoothState(state);
				
				if (code == CustomDeviceManager.SUCCESS) {
					result = true;
				} else {
					result = false;
				}
				LogUtil.debug(TAG,"restrictionPolicy.setBluetoothState");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false; 
			}
		}
		LogUtil.debug(TAG, "setBluetoothState-->End" );
	    return result;	
	}

   /**
	* Add an application package name to the blacklist
	* 
	* @see ApplicationPolicy#addAppPackageNameToBlackList(String)
	* @param packageName application to be blacklisted
	* @return <code>true</code> if successfully added to blacklist else
	*         <code>false</code>
	*/
	@Override
	public synchronized boolean addAppPackageNameToBlackList(String packageName) {
		LogUtil.debug(TAG, "addAppPackageNameToBlackList-->Begin  packageName=" + packageName  );
				boolean result = isCallerAuthorized();
				if (result) {
					ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
					try {
						result = appPolicy.addAppPackageNameToBlackList(packageName);
						
						LogUtil.debug(TAG,"appPolicy.addAppPackageNameToBlackList" );
					} catch (SecurityException e) {
						LogUtil.warn(TAG, "SecurityException: " + e);
						result = false;
					}
				}
				LogUtil.debug(TAG, "addAppPackageNameToBlackList-->End" );
				return result;
	}	
	
	/**
	* This API is used to get the credential storage status.
	*
	* @return the status, or 3 if it can't be read
	* @see CertificateProvisioning#getCredentialStorageStatus()
	*/
	@Override
	public synchronized int getCredentialStorageStatus() {
		LogUtil.debug(TAG, "getCredentialStorageStatus-Begin");
		// 3 is the fallback status for both an unauthorized caller and a SecurityException. A
		// caller can't tell those cases apart from a real status 3 returned by the policy.
		int result = 3;
		boolean success = isCallerAuthorized();
		if(success){
			CertificateProvisioning certificateProvisioning = getEnterpriseDeviceManager().getCertificateProvisioning();
			try {
				result = certificateProvisioning.getCredentialStorageStatus();
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = 3;
			}
		}
	    LogUtil.debug(TAG, "getCredentialStorageStatus-end result: " + result);
	    return result;
	}	
	
	/**
	 * Set whether internal storage encryption is required.<br>
	 * @param encrypt boolean representing whether encryption should be set
	 * @see DeviceSecurityPolicy#setInternalStorageEncryption(boolean)
	 * @return boolean providing status
	 */
	@Override
	public synchronized boolean setInternalStorageEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "setInternalStorageEncryption-begin encrypt: " + encrypt);
		boolean result = isCallerAuthorized();
		if (result) {
			DeviceSecurityPolicy securityPolicy = getEnterpriseDeviceManager().getDeviceSecurityPolicy();
			try {
				// As with the external setting, true only means authorized and no
				// SecurityException was raised.
				securityPolicy.setInternalStorageEncryption(encrypt);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setInternalStorageEncryption-end");
		return result;
	}
	
	/**
	* Unlocks the credential storage if it is locked.
	*
	* @param password
	*            current password to unlock the credential storage
	* @return <code>false</code> if the caller is not authorized or a security error occurred, else <code>true</code>
	* @see CertificateProvisioning#unlockCredentialStorage(String)
	*/
	@Override
	public synchronized boolean unlockCredentialStorage(String password) {
		LogUtil.debug(TAG, "unlockCredentialStorage-->Begin");
		boolean result = isCallerAuthorized();
		if (result) {
			CertificateProvisioning certificateProvisioning = getEnterpriseDeviceManager().getCertificateProvisioning();
			try {
				// result isn't taken from the unlock call, so a wrong password doesn't turn the
				// return into false.
				certificateProvisioning.unlockCredentialStorage(password);
				
				LogUtil.debug(TAG,"securityPolicy.unlockCredentialStorage");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "unlockCredentialStorage-->End");
		return result;
	}

	/**
	 * This API is used to get the complete blacklist of application permissions.
	 * 
	 * @return result an array of {@link String}, or null if failed.
	 * @see ApplicationPolicy#getAppPermissionsBlackList()
	 */
	@Override
	public synchronized String[] getAppPermissionsBlackList() {
		LogUtil.debug(TAG, "getAppPermissionsBlackList-->Begin" );
		String[] permissions = null;
		if (isCallerAuthorized()) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				permissions = appPolicy.getAppPermissionsBlackList();
				// A null list is returned as null. The caller can't tell it apart from an
				// unauthorized call.
				if (permissions != null) {
					LogUtil.debug(TAG,"appPolicy.getAppPermissionsBlackList success, blackList.length=" + permissions.length);
				} else {
					LogUtil.debug(TAG,"appPolicy.getAppPermissionsBlackList failed");
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getAppPermissionsAllBlackLists-->End" );
		return permissions;
	}

	/**
	 * This API is used to add application(s) to the widget whitelist.
	 *
	 * @param packageList the application(s) to whitelist
	 * @return true if the whitelisting is successful else false
	 * @see ApplicationPolicy#addPackagesToWidgetWhiteList(List)
	 */
	@Override
	public synchronized boolean addPackagesToWidgetWhiteList(List<String> packageList) {
		LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-->Begin  packageList=" + packageList );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				result = appPolicy.addPackagesToWidgetWhiteList(packageList);			

				LogUtil.debug(TAG,"appPolicy.addPackagesToWidgetWhiteList" );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-->End" );
		return result;
	}

	/** 
	 * This API can be used to set the application uninstallation mode.
	 *
	 * @param uninstallationMode the uninstallation mode
	 * @return true if the mode is set else false
	 * @see ApplicationPolicy#setApplicationUninstallationMode(int)
	 */
	@Override
	public synchronized boolean setApplicationUninstallationMode(int uninstallationMode) {
		LogUtil.debug(TAG, "setApplicationUninstallationMode-->Begin uninstallationMode=" + uninstallationMode  );
		boolean result = isCallerAuthorized();
		if (result) {
			ApplicationPolicy appPolicy = getEnterpriseDeviceManager().getApplicationPolicy();
			try {
				// The mode value is passed unchanged, with no range check here.
				result = appPolicy.setApplicationUninstallationMode(uninstallationMode);

				LogUtil.debug(TAG,"appPolicy.setApplicationUninstallationMode success=" + result );
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setApplicationUninstallationMode-->End" );
		return result;
	}

	/**
	 * This API is used to enable or disable firewall.
	 *
	 * @param enable Enable or disable firewall.
	 * @return Returns a firewall response, or null.
	 * @see FirewallResponse
	 * @see Firewall#enableFirewall(boolean)
	 */
	@Override
	public FirewallResponseSAFE enableFirewall(boolean enable) {
		FirewallResponse fResponse = null;
		boolean success = isCallerAuthorized();
		if(success){
			Firewall firewall = getEnterpriseDeviceManager2().getFirewall();
			try {
				fResponse = firewall.enableFirewall(enable);
			} catch (SecurityException se) {
				Log.w(TAG, "enableFirewall", se);
			}
		}
		// A single response is wrapped directly here, not passed through the array converter. Null
		// means unauthorized or a SecurityException.
		return (fResponse != null) ? new FirewallResponseSAFE(fResponse) : null;
	}

}
