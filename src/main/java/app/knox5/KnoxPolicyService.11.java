package app.knox5;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import app.knox.aidl.CertificateInfo2;
import app.log.LogUtil;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Each method checks the caller with isCallerAuthorized() before it touches any Knox policy. An
 * unauthorized caller or a SecurityException from Knox yields false, null or -1, never an
 * exception. Other runtime exceptions still reach the caller.
 */
public class KnoxPolicyService extends SafeAgentServiceBase{

	
	private EnterpriseDeviceManager enterpriseDeviceManager;

	@Override
	public synchronized boolean addAppSignatureToWhiteList(String appSignature){
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "addAppSignatureToWhiteList-->Begin"
				+" appSignature="+appSignature);
		boolean result = isCallerAuthorized();
		if(result){
			ApplicationPolicy appPolicy=enterpriseDeviceManager.getApplicationPolicy();
			try {
				result = appPolicy.addAppSignatureToWhiteList(appSignature);
				LogUtil.debug(TAG, "appPolicy.addAppSignatureToWhiteList");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "addAppSignatureToWhiteList-->End");
		return result;
	}

	@Override
	public boolean isSystemBarVisible(){
		final String TAG = "SAFEAgentServiceNewNamespace";
		KioskMode kioskMode;
		LogUtil.debug(TAG, "isSystemBarVisibile--->Begin");
		boolean result = isCallerAuthorized();
		if(result) {
			// Kiosk methods take their manager from getEnterpriseDeviceManager2() and treat a null
			// KioskMode as failure.
			kioskMode = getEnterpriseDeviceManager2().getKioskMode();
			if (kioskMode != null) {
				LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
				try {
					// Knox reports whether the bar is hidden, so the value is inverted. False
					// therefore means either hidden or that the query failed.
					result = !kioskMode.isSystemBarHidden();
					LogUtil.debug(TAG, "isSystemBarVisibile : " + result);
				} catch (SecurityException e) {
					LogUtil.warn(TAG, "SecurityException: " + e);
					result = false;
				}
			} else {
				result = false;
			}
		}

		LogUtil.debug(TAG, "isSystemBarVisibile--->end");
		return result;
	}

	@Override
	public boolean isKioskModeEnabled(){
		final String TAG = "SAFEAgentServiceNewNamespace";
		KioskMode kioskMode;
		LogUtil.debug(TAG, "isKioskModeEnabled--->Begin");
		boolean result = isCallerAuthorized();
		if(result) {
			// A null KioskMode returns false, which cannot be told apart from kiosk mode being
			// off.
			kioskMode = getEnterpriseDeviceManager2().getKioskMode();
			if (kioskMode != null) {
				LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
				try {
					result = kioskMode.isKioskModeEnabled();
					LogUtil.debug(TAG, "isKioskModeEnabled : " + result);
				} catch (SecurityException e) {
					LogUtil.warn(TAG, "SecurityException: " + e);
					result = false;
				}
			} else {
				result = false;
			}
		}

		LogUtil.debug(TAG, "isKioskModeEnabled--->end");
		return result;
	}

	@Override
	public synchronized boolean clearBluetoothDevicesFromWhiteList(){
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "clearBluetoothDevicesFromWhiteList-->Begin");
		BluetoothPolicy btPolicy ;
		boolean result = isCallerAuthorized();
		if(result){
		    btPolicy = enterpriseDeviceManager.getBluetoothPolicy();
		    
			try
			{
				result =btPolicy.clearBluetoothDevicesFromWhiteList();
			}
			catch(SecurityException e)
			{
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "clearBluetoothDevicesFromWhiteList-->end success: "+result);
		return result;
	}
	

	@Override
	public synchronized boolean setApplicationUninstallationEnabled(String packageName) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "setApplicationUninstallationEnabled-->Begin packageName="+packageName);
		ApplicationPolicy appPolicy;
		boolean result = isCallerAuthorized();
		if(result){
			appPolicy=enterpriseDeviceManager.getApplicationPolicy();
			
			try
			{
				// The policy call's outcome is not read. result stays true from the authorization
				// check unless a SecurityException occurs.
				appPolicy.setApplicationUninstallationEnabled(packageName);
				LogUtil.debug(TAG, "appPolicy.setApplicationUninstallationEnabled success="+result);
			}
			catch(SecurityException e)
			{
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		
		LogUtil.debug(TAG, "setApplicationUninstallationEnabled-->End");
		return result;
	}

	@Override
	public synchronized boolean isTetheringEnabled(){
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "isTetheringEnabled--->Begin");
		boolean result = isCallerAuthorized();
		if(result){
			RestrictionPolicy restrictionPolicy =enterpriseDeviceManager.getRestrictionPolicy();
			try
			{
				// False here can mean tethering is disabled, the caller is unauthorized, or Knox
				// refused the query.
				result = restrictionPolicy.isTetheringEnabled();
				LogUtil.debug(TAG, "isTetheringEnabled : "+result);
			}
			catch(SecurityException e)
			{
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "isTetheringEnabled--->end");
		return result;
	}
	

	@Override
	public synchronized boolean removeAppPermissionFromBlackList(String appPermission){
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "removeAppPermissionFromBlackList-->Begin, appPermission="+appPermission);
		ApplicationPolicy appPolicy;
		boolean result = isCallerAuthorized();
		if(result){
			appPolicy=enterpriseDeviceManager.getApplicationPolicy();
		
			try {
				// Knox's own return value is passed through, so removing a permission that was
				// never blacklisted reports whatever Knox returns.
				result = appPolicy.removeAppPermissionFromBlackList(appPermission);
				LogUtil.debug(TAG, "appPolicy.removeAppPermissionFromBlackList success="+result);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
			
		}
	
		LogUtil.debug(TAG, "removeAppPermissionFromBlackList-->End");
		return result;
	}

	@Override public boolean allowMultipleUsers2(boolean allow) {

		final String TAG = "SAFEAgentServiceNewNamespace";
		boolean allowed = isCallerAuthorized();
		if(allowed) {
			try {
				// The multi-user manager comes from getEnterpriseDeviceManager(), not from the
				// field the other methods use.
				allowed = getEnterpriseDeviceManager().getMultiUserManager().allowMultipleUsers(allow);
			} catch (SecurityException ex) {
				LogUtil.warn(TAG, "allowMultipleUsers ", ex);
				allowed = false;
			}
		}
		LogUtil.debug(TAG, "allowMultipleUsers " + allow + " result: " + allowed);
		return allowed;
	}


	@Override
	public synchronized boolean startApp(String packageName, String className){
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "startApp-->Begin packageName="+packageName+
				" className="+className);
		ApplicationPolicy appPolicy;
		boolean result = isCallerAuthorized();
		if(result){
			appPolicy=enterpriseDeviceManager.getApplicationPolicy();
		
			try {
				// packageName and className go to Knox together. The method returns Knox's success
				// flag.
				result = appPolicy.startApp(packageName, className);
				LogUtil.debug(TAG, "appPolicy.startApp success="+result);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		
		LogUtil.debug(TAG, "startApp-->End");
		return result;
	}


	@Override
	public synchronized boolean wipeApplicationData(String packageName){
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "wipeApplicationData-->Begin packageName="+packageName);
		ApplicationPolicy appPolicy;
		boolean result = isCallerAuthorized();
		if(result){
			appPolicy=enterpriseDeviceManager.getApplicationPolicy();
		
			try {
				// Only this package's data is wiped, and the outcome comes from Knox.
				result = appPolicy.wipeApplicationData(packageName);
				LogUtil.debug(TAG, "appPolicy.wipeApplicationData success="+result);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}

		}
	
		LogUtil.debug(TAG, "wipeApplicationData-->End");
		return result;
	}

	@Override
	public synchronized boolean isRoamingDataEnabled2() {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "isRoamingDataEnabled-begin");
		boolean isEnabled;
		isEnabled = isCallerAuthorized();
		if(isEnabled) {
			try{
				// A SecurityException is logged only by message at debug level and reported as
				// roaming data disabled.
				isEnabled = enterpriseDeviceManager.getRoamingPolicy().isRoamingDataEnabled();
			}
			catch(SecurityException se)
			{
				isEnabled = false;
				LogUtil.debug(TAG, se.getMessage());
			}
		}

		LogUtil.debug(TAG, "isRoamingDataEnabled-end");
		return isEnabled;
	}
	@Override
	public boolean allowMultiWindowMode(boolean enable) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		KioskMode kioskMode;
		//if Enable==true .Then enable multi-window mode
		LogUtil.debug(TAG, "allowMultiWindowMode--->Begin");
		boolean result = isCallerAuthorized();
		if(result) {
			kioskMode = getEnterpriseDeviceManager2().getKioskMode();
			if (kioskMode != null) {
				LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
				try {
					result = kioskMode.allowMultiWindowMode(enable);
					LogUtil.debug(TAG, "allowMultiWindowMode: " + result);
				} catch (SecurityException e) {
					LogUtil.warn(TAG, "SecurityException: " + e);
					result = false;
				}
			} else {
				result = false;
			}
		}

		LogUtil.debug(TAG, "allowMultiWindowMode--->end");
		return result;
	}

	@Override
	public synchronized boolean removeAccountsByType(String With )
	{
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "removeAccountsByType-->Begin, type="+With);
		DeviceAccountPolicy deviceAccPolicy ;
		boolean result = isCallerAuthorized();
		if(result){
			deviceAccPolicy = enterpriseDeviceManager.getDeviceAccountPolicy();
			try {
				 // With is passed to Knox as the account type. Knox's return value is reported as
				 // the result.
				 result = deviceAccPolicy .removeAccountsByType(With);
				LogUtil.debug(TAG, "deviceAccPolicy .removeAccountsByType");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		
		LogUtil.debug(TAG, "removeAccountsByType-->End");
		return result;
	}


	@Override
	public synchronized boolean wipeDevice(int flag) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "wipeDevice-Begin flags: " + flag);
		boolean result = isCallerAuthorized();
		if(result) {
			DeviceSecurityPolicy deviceSecurityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
			try {
				// flag is passed to Knox unchanged. An authorized call with a valid flag erases
				// the device.
				result = deviceSecurityPolicy.wipeDevice(flag);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "wipeDevice-end");
		return result;
	}

	@Override
	public synchronized boolean isStopSystemAppAllowed() {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "isStopSystemAppAllowed--->Begin");
		boolean result = isCallerAuthorized();
		if(result){
			RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
			try
			{
				// As with the other queries, false also covers an unauthorized caller and a
				// SecurityException.
				result = restrictionPolicy.isStopSystemAppAllowed();
				LogUtil.debug(TAG, "isStopSystemAppAllowed : "+result);
			}
			catch(SecurityException e)
			{
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "isStopSystemAppAllowed--->end");
		return result;
	}

	@Override
	public synchronized boolean setMaximumCharacterSequenceLength(int noOfCharacter) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-begin");
		boolean result = isCallerAuthorized();
		if(result) {
			PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
			try {
				// The length limit goes to Knox unchecked, so any range rule is left to Knox.
				result = passwordPolicy.setMaximumCharacterSequenceLength(noOfCharacter);
				LogUtil.warn(TAG, "passwordPolicy.setMaximumCharacterSequenceLength() success : " + result);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-end");
		return result;
	}

	@Override
	public synchronized boolean isVideoRecordAllowed() {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "isVideoRecordAllowed--->Begin");
		boolean result = isCallerAuthorized();
		if(result){
			RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
			try
			{
				result = restrictionPolicy.isVideoRecordAllowed();
				LogUtil.debug(TAG, "isVideoRecordAllowed : "+result);
			}
			catch(SecurityException e)
			{
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "isVideoRecordAllowed--->end");
		return result;
	}

	@Override
	public synchronized boolean setRoamingPush2(boolean isEnable) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "setRoamingPush-begin enable: " + isEnable);
		boolean result;
		result = isCallerAuthorized();
		if(result) {
			try{
				// The return value of setRoamingPush is not read. The method reports true whenever
				// the caller is authorized and no SecurityException occurs.
				enterpriseDeviceManager.getRoamingPolicy().setRoamingPush(isEnable);
			}
			catch(SecurityException se)
			{
				result = false;
				LogUtil.debug(TAG, se.getMessage());
			}
		}

		LogUtil.debug(TAG, "setRoamingPush-end");
		return result;
	}

	@Override
	public boolean removePendingAccount2(String packageName, String policyName, String pendingAccountId) {
		boolean success = false;
		final String TAG = "SAFEAgentServiceNewNamespace";
		EmailAccountPolicy email;
		LogUtil.debug(TAG, "removePendingAccount--->begin");
		boolean result = isCallerAuthorized();
		if(result){
			try{
				email = enterpriseDeviceManager.getEmailAccountPolicy();
				if(email != null)
				{
					email.removePendingAccount(packageName, policyName, pendingAccountId);
					// success is set once removePendingAccount returns, because its outcome is not
					// read here. A null email policy leaves success false.
					success = true;
				}
			}
			catch(SecurityException e)
			{
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
        }
        LogUtil.debug(TAG, "removePendingAccount--->end, success="+success);
		return success;
	}

	/**
	 * Not synchronized. Knox's return value for allowTaskManager becomes the result.
	 */
	@Override public boolean allowTaskManagerAccess(boolean enable) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		KioskMode kioskMode;
		LogUtil.debug(TAG, "allowTaskManagerAccess--->Begin");
		boolean allowed = isCallerAuthorized();

		if(allowed) {
			kioskMode = getEnterpriseDeviceManager2().getKioskMode();
			if (kioskMode != null) {
				LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
				try {
					allowed = kioskMode.allowTaskManager(enable);
					LogUtil.debug(TAG, "allowTaskManagerAccess: " + allowed);
				} catch (SecurityException e) {
					LogUtil.warn(TAG, "SecurityException: " + e);
					allowed = false;
				}
			} else {
				allowed = false;
			}
		}
		LogUtil.debug(TAG, "allowTaskManagerAccess--->end");
		return allowed;
	}

	@Override public synchronized CertificateInfo2 getCertificateFromKeystore(String alias, int keystore) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		// info stays null for three cases: an unauthorized caller, a SecurityException, or no
		// certificate with the requested alias.
		CertificateInfo2 info = null;
		LogUtil.debug(TAG, "getCertificatesFromKeystore-begin keystore: " + keystore);
		boolean result = isCallerAuthorized();
		if(result) {
			CertificateProvisioning certProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
			try {
				// The caller's keystore number is not passed to Knox as is; it goes through
				// ObjectConverter.idMap first.
				int id = ObjectConverter.idMap.get(keystore);
				List<CertificateInfo> certInfos =  certProvisioning.getCertificatesFromKeystore(id);
				for (CertificateInfo certInfo: certInfos) {
					// StringUtils.equals is null-safe, so a null alias matches only a certificate
					// whose alias is also null. The first match wins.
					if(StringUtils.equals(certInfo.getAlias(), alias)) {
						info = ObjectConverter.certificateInfoToSafe(certInfo);
						break;
					}
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
			LogUtil.debug(TAG, "getCertificatesFromKeystore-end");
		}
		return info;
	}

	@Override
	public synchronized boolean isPasswordVisibilityEnabled() {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "isPasswordVisibilityEnabled-begin");
		boolean result = isCallerAuthorized();
		if(result) {
			PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
			try {
				// The outcome is logged at warn level, although the call itself succeeded.
				result = passwordPolicy.isPasswordVisibilityEnabled();
				LogUtil.warn(TAG, "passwordPolicy.isPasswordVisibilityEnabled() success : " + result);
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "isPasswordVisibilityEnabled-end");
		return result;
	}

	@Override
	public synchronized boolean removeCertificate(String alias, int serialNo, int keystore) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		boolean removed = false;
		LogUtil.debug(TAG, "removeCertificate-begin keystore: " + keystore);
		boolean result = isCallerAuthorized();
		if(result) {
			CertificateProvisioning certProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
			try {
				// The keystore argument is translated through ObjectConverter.idMap before it
				// reaches Knox. The same translation is repeated when deleting, so both calls use
				// the same keystore id.
				int id = ObjectConverter.idMap.get(keystore);
				List<CertificateInfo> certInfos = certProvisioning.getCertificatesFromKeystore(id);
				for (CertificateInfo certInfo : certInfos) {
					if (StringUtils.equals(certInfo.getAlias(), alias)) {
						// Only the first certificate whose alias matches is deleted. Any later
						// certificate with the same alias stays in the keystore. removed stays
						// false when nothing matches.
						removed = certProvisioning.deleteCertificateFromKeystore(certInfo, ObjectConverter.idMap.get(keystore));
						break;
					}
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
			}
			LogUtil.debug(TAG, "removeCertificate-end");
		}
		return removed;
	}

	@Override
	public synchronized boolean allowOnlySecureConnections(boolean isSecured){

		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "allowOnlySecureConnections-->Begin enable="+isSecured);
		boolean result = isCallerAuthorized();
		if(result) {
			VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
			try {
				// isSecured is passed straight to the VPN policy. Knox's return value is the
				// result.
				result = vpnPolicy.allowOnlySecureConnections(isSecured);
				LogUtil.debug(TAG, "vpnPolicy.allowOnlySecureConnections");
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}

		}


		LogUtil.debug(TAG, "allowOnlySecureConnections-->End");
		return result;
	}

	@Override
	public synchronized boolean setAllowNonMarketApps(boolean enable) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		LogUtil.debug(TAG, "setAllowNonMarketApps--->Begin enable: " +enable);
		boolean result = isCallerAuthorized();
		if(result){
			RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
			try
			{
				// The return value is Knox's result for applying the setting, not the current
				// state.
				result = restrictionPolicy.setAllowNonMarketApps(enable);
				LogUtil.debug(TAG, "setAllowNonMarketApps : "+result);
			}
			catch(SecurityException e)
			{
				LogUtil.warn(TAG, "SecurityException: " + e);
				result = false;
			}
		}
		LogUtil.debug(TAG, "setAllowNonMarketApps--->end");
		return result;
	}

	@Override public long createApnSettings(String apn) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		// -1 is returned when the caller is unauthorized, the JSON does not convert, no APN policy
		// is available, or Knox denies the call. result is only written to the log, so callers
		// must check for -1 instead.
		long id = -1;
		boolean result = isCallerAuthorized();
		if(result) {
			try {
				// The apn argument is JSON. A null from the converter means no APN is created.
				ApnSettings apnSetting = ObjectConverter.apnSettingsFromJson(apn);
				if (null != apnSetting) {
					ApnSettingsPolicy apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();
					if (null != apnPolicy) {
						id = apnPolicy.createApnSettings(apnSetting);
					} else {
						LogUtil.error(TAG, "ApnPolicy is null");
					}
				} else {
					LogUtil.warn(TAG, "Failed as apnSetting is null");
				}
			} catch (SecurityException ex) {
				result = false;
				LogUtil.error(TAG, "createApnSettings SecurityException: " + ex);
			}
		}

		LogUtil.debug(TAG, "createApnSettings success: " + result + " id: " + id);
		return id;
	}

}
