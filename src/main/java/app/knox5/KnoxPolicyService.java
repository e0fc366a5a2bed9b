package app.knox5;

import android.content.Context;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;
import app.knox.aidl.FirewallResponseSAFE;
import app.knox.aidl.FirewallRuleProfile;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import java.security.InvalidParameterException;
import java.util.Iterator;
import org.apache.commons.lang3.StringUtils;
import android.text.TextUtils;
import app.knox.aidl.AppUsageStats;
import app.knox.aidl.WifiAdminConfig;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import app.knox.aidl.AdminEntries;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.location.LocationPolicy;
import app.security.AppUtils;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import java.util.ArrayList;
import app.knox.aidl.DomainFilter;
import android.content.ComponentName;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import app.knox.aidl.VpnAdminProfileSAFE;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import app.knox.aidl.CertificateInfoSAFE;
import com.samsung.android.knox.net.firewall.FirewallRule;
import java.util.HashMap;
import java.util.Map;
import android.app.admin.DevicePolicyManager;
import org.json.JSONArray;

// Knox-backed device policy calls that toggle and query device restrictions, each logged.
public class KnoxPolicyService extends SafeAgentServiceBase {

    /**
     * All methods share this one manager, fetched once when the service is built. Every public
     * method first checks isCallerAuthorized() and returns its failure value without touching Knox
     * when that check fails. Only SecurityException is caught; any other runtime exception from a
     * Knox call reaches the caller.
     */
    private EnterpriseDeviceManager enterpriseDeviceManager;
    private static final String TAG = "SAFEAgentServiceNewNamespace";


    public KnoxPolicyService(Context context) {
        super(context);
        enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Maps an integer policy result to a boolean: 0 is success, and any other code is logged as a
     * warning and reported as false.
     */
    private boolean checkApplicationPolicyResult(int result) {
        if (result != 0) {
            LogUtil.warn(TAG, "isApplicationPolicySuccess: " + result);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public synchronized boolean isUsbMediaPlayerAvailable(boolean showMsg) {
        LogUtil.debug(TAG, "isUsbMediaPlayerAvailable--->Begin showMsg: " + showMsg);
        RestrictionPolicy restrictionPasswordPolicy = null;
        boolean isUSB = false;
        // The result is seeded with the authorization check, so an unauthorized caller gets false
        // and the Knox call is never made. This seeding pattern is repeated in most methods below.
        if ((isUSB = isCallerAuthorized()) == true) {
            restrictionPasswordPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // showMsg is forwarded to Knox as given. False comes back both when USB media
                // playback is not available and when the call fails.
                isUSB = restrictionPasswordPolicy.isUsbMediaPlayerAvailable(showMsg);
                LogUtil.debug(TAG, "isUsbMediaPlayerAvailable : " + isUSB);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                isUSB = false;
            }
        }

        LogUtil.debug(TAG, "isUsbMediaPlayerAvailable--->end");
        return isUSB;
    }

    @Override
    public synchronized boolean removeWifiSsidsFromWhiteList(List<String> ssids) {
        LogUtil.debug(TAG, "removeWifiSsidsFromWhiteList-begin ssid: " + ssids);
        boolean isSucess = false;
        if ((isSucess = isCallerAuthorized()) == true) {
            try {
                // The list goes straight to the Wi-Fi policy. Its null or empty handling, and the
                // result for SSIDs that are not on the list, are left to Knox.
                isSucess = enterpriseDeviceManager.getWifiPolicy().removeWifiSsidsFromWhiteList(ssids);
                if (isSucess)
                    LogUtil.debug(TAG, "removal was successful.");
                else
                    LogUtil.debug(TAG, "removal was failed.");
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                isSucess = false;
            }
        }
        LogUtil.debug(TAG, "removeWifiSsidsFromWhiteList-end");
        return isSucess;
    }

    @Override
    public synchronized boolean setUsbTethering(boolean enabled) {
        LogUtil.debug(TAG, "setUsbTethering--->Begin enable: " + enabled);
        RestrictionPolicy restrictionPasswordPolicy = null;
        boolean isEnable = false;
        if ((isEnable = isCallerAuthorized()) == true) {
            restrictionPasswordPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // The returned value is Knox's result for applying the tethering setting, not the
                // current tethering state.
                isEnable = restrictionPasswordPolicy.setUsbTethering(enabled);
                LogUtil.debug(TAG, "setUsbTethering : " + isEnable);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                isEnable = false;
            }
        }

        LogUtil.debug(TAG, "setUsbTethering--->end");
        return isEnable;
    }

    @Override
    public synchronized boolean removePackagesFromNotificationWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-->Begin, packageList="+packageList);
        boolean retValue = false;
        boolean success = isCallerAuthorized();
        if (success) {

            ApplicationPolicy appPolicy = null;
            appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try{
                // Packages that are not on the notification whitelist are left for Knox to handle.
                // The boolean it returns is passed back unchanged.
                retValue = appPolicy.removePackagesFromNotificationWhiteList(packageList);
                LogUtil.debug(TAG, "appPolicy.removePackagesFromNotificationWhiteList success="+retValue);
            }
            catch(SecurityException e){
                LogUtil.warn(TAG, "SecurityException: " + e);
                retValue = false;
            }
        }

        LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-->End");
        return retValue;
    }

    @Override
    public synchronized boolean resetCredentialStorage() {
        LogUtil.debug(TAG, "resetCredentialStorage-->Begin");
		
		boolean retValue =  false;
        boolean success = isCallerAuthorized();
        if (success) {
            
            CertificateProvisioning certProvisioning =  enterpriseDeviceManager.getCertificateProvisioning();
            
            try {
                {   
                    // resetCredentialStorage returns nothing to check, so success means only that
                    // no SecurityException was thrown.
                    certProvisioning.resetCredentialStorage();
                    LogUtil.debug(TAG, "certProvisioning.resetCredentialStorage" );
                    retValue =  true;
                }
            }catch(SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                retValue = false;
            }
        }
        LogUtil.debug(TAG, "resetCredentialStorage-->End");
        return retValue;
        
    }

    @Override
    public synchronized boolean setVpnIpSecUserCertificate(String profileName, String alias) {
        // The profile name and certificate alias are written to the debug log.
        LogUtil.debug(TAG, "setVPNIPSecUserCertificate-Begin profileName: " + profileName + " certificate: " + alias);

        boolean isConfigured = false;
        boolean authorized = isCallerAuthorized();
        if (authorized == true) {
            VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
            try {
                isConfigured = vpnPolicy.setIPSecUserCertificate(profileName, alias);
                LogUtil.debug(TAG, "vpnPolicy.setIPSecUserCertificate: " + isConfigured);
            } catch (SecurityException se) {
                // This failure is logged under the "VPNPolicy" tag instead of TAG.
                LogUtil.warn("VPNPolicy", "Exception: " + se);
                isConfigured = false;
            }
        }

        LogUtil.debug(TAG, "setVPNIPSecUserCertificate-End");
        return isConfigured;
    }
    
    @Override
    public synchronized boolean isBackgroundDataEnabled() {
        LogUtil.debug(TAG, "isBackgroundDataEnabled--->Begin");
        RestrictionPolicy restrictionPasswordPolicy = null;
        boolean isSucess = false;
        if ((isSucess = isCallerAuthorized()) == true) {
            restrictionPasswordPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // False comes back both when background data is disabled and when the caller is
                // unauthorized or blocked, so callers cannot tell a policy value from a failure.
                isSucess = restrictionPasswordPolicy.isBackgroundDataEnabled();
                LogUtil.debug(TAG, "isBackgroundDataEnabled : " + isSucess);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                isSucess = false;
            }
        }

        LogUtil.debug(TAG, "isBackgroundDataEnabled--->end");
        return isSucess;
    }

    @Override
    public synchronized boolean isHomeKeyEnabled() {
        LogUtil.debug(TAG, "isHomeKeyEnabled--->Begin");
        RestrictionPolicy restrictionPasswordPolicy = null;
        boolean isSucess = false;
        if ((isSucess = isCallerAuthorized()) == true) {
            restrictionPasswordPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // As with the other is* queries here, false also covers an authorization or
                // SecurityException failure.
                isSucess = restrictionPasswordPolicy.isHomeKeyEnabled();
                LogUtil.debug(TAG, "isHomeKeyEnabled : " + isSucess);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                isSucess = false;
            }
        }

        LogUtil.debug(TAG, "isHomeKeyEnabled--->end");
        return isSucess;
    }

    @Override
    public synchronized boolean activateBluetoothUuidRestriction(boolean enable) {
        LogUtil.debug(TAG, "activateBluetoothUUIDRestriction-->Begin enable: " + enable);
        boolean success = false;
        if ((success = isCallerAuthorized()) == true) {
            BluetoothPolicy bluePolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                // Only SecurityException is turned into false. The success flag is logged at the
                // end for every path, including unauthorized ones.
                success = bluePolicy.activateBluetoothUUIDRestriction(enable);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                success = false;
            }
        }
        LogUtil.debug(TAG, "activateBluetoothUUIDRestriction-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean addAppSignatureToBlackList(String certificate) {
        LogUtil.debug(TAG, "addAppSignatureToBlackList-->Begin  appSignature=" + certificate);
        boolean retValue = false;
        boolean success = isCallerAuthorized();
        if (success) {

            ApplicationPolicy appPolicy = null;
            appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // The signature string is logged on entry and passed through unchanged. The
                // success flag is not logged, only the call marker.
                retValue = appPolicy.addAppSignatureToBlackList(certificate);
                LogUtil.debug(TAG, "appPolicy.addAppSignatureToBlackList");

            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                retValue = false;
            }

        }

        LogUtil.debug(TAG, "addAppSignatureToBlackList-->End");
        return retValue;
    }

    @Override
    public synchronized boolean setIpSecPreSharedKey(String profileName, String psk) {
        // Neither the profile name nor the pre-shared key is logged here, only begin and end
        // markers.
        LogUtil.debug(TAG, "setIPSecPreSharedKey-->Begin");
        boolean isPsk = false;
        boolean authorized = isCallerAuthorized();
        if (authorized == true) {
            VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
            try {
                // profileName and psk are passed to Knox exactly as given, with no checks for null
                // or empty values.
                isPsk = vpnPolicy.setIPSecPreSharedKey(profileName, psk);
                LogUtil.debug(TAG, "vpnPolicy.setIPSecPreSharedKey");
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                isPsk = false;
            }
        }

        LogUtil.debug(TAG, "setIPSecPreSharedKey-->End");
        return isPsk;
    }
    
    @Override
    public boolean allowStatusBarVisibility(boolean enable) {
        LogUtil.debug(TAG, "allowStatusBarVisibility--->Begin");
        boolean retValue =  false;
        boolean authorized = isCallerAuthorized();
        if (authorized) {
            KioskMode kioskMode = null;
            kioskMode = getEnterpriseDeviceManager2().getKioskMode();
            // A null KioskMode is skipped and the method returns false, with no separate log
            // entry.
            if (kioskMode != null) {
                LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
                try{
                    // The enable flag is passed straight to hideStatusBar without being changed.
                    retValue = kioskMode.hideStatusBar(enable);
                    LogUtil.debug(TAG, "allowStatusBarVisibility: "+ retValue);                  
                }catch(SecurityException e){
                    LogUtil.warn(TAG, "SecurityException: "+ e);
                    retValue = false;
                }
            }
        }
        LogUtil.debug(TAG, "allowStatusBarVisibility--->end");
        return retValue;
    }
    

    @Override
    public synchronized boolean isOnlySecureConnectionsAllowed() {
		LogUtil.debug(TAG, "isOnlySecureConnectionsAllowed-->Begin");
		boolean retValue =  false;
        boolean success = isCallerAuthorized();
        if (success) {
            
            VpnPolicy vpnPolicy =  enterpriseDeviceManager.getVpnPolicy();
            
            try {
                {   
                    // False covers both "not restricted" and a failed query.
                    retValue = vpnPolicy.isOnlySecureConnectionsAllowed();
                    LogUtil.debug(TAG, "vpnPolicy.isOnlySecureConnectionsAllowed");
                    
                }
            }catch(SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                retValue = false;
            }
        }
        LogUtil.debug(TAG, "isOnlySecureConnectionsAllowed-->End");
        return retValue;
}

    @Override
    public synchronized boolean isWallpaperChangeAllowed() {
        LogUtil.debug(TAG, "isWallpaperChangeAllowed--->Begin");

        RestrictionPolicy restrictionPasswordPolicy = null;
        boolean isSucess = false;
        if ((isSucess = isCallerAuthorized()) == true) {
            restrictionPasswordPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // False covers both "wallpaper change blocked" and a failed query.
                isSucess = restrictionPasswordPolicy.isWallpaperChangeAllowed();
                LogUtil.debug(TAG, "isWallpaperChangeAllowed : " + isSucess);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                isSucess = false;
            }
        }

        LogUtil.debug(TAG, "isWallpaperChangeAllowed--->end");
        return isSucess;
    }

    @Override
    public synchronized boolean setRoamingSync(boolean roamingSync) {
        LogUtil.debug(TAG, "setRoamingSync-begin enable: " + roamingSync);
        boolean isSucess = false;

        // Unlike the other setters, the result here is the authorization check itself.
        // setRoamingSync's outcome is not read, so true means only that the caller was authorized
        // and no SecurityException was thrown.
        if ((isSucess = isCallerAuthorized()) == true) {
            try {
				enterpriseDeviceManager.getRoamingPolicy().setRoamingSync(roamingSync);
            } catch (SecurityException e) {
                // This failure is logged at debug level with only the exception message, not at
                // warn level like the other handlers.
                LogUtil.debug(TAG, e.getMessage());
                isSucess = false;
            }
        }

        LogUtil.debug(TAG, "setRoamingSync-end");
        return isSucess;
    }

    @Override
    public synchronized boolean setClipboardEnabled(boolean enable) {
        LogUtil.debug(TAG, "setClipboardEnabled--->Begin enable: " + enable);
        boolean retValue = false;
        boolean authorized = isCallerAuthorized();
        if (authorized == true) {
            RestrictionPolicy restrictoinPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // The Knox result is logged before it is copied into the return value.
                boolean ret = restrictoinPolicy.setClipboardEnabled(enable);
                LogUtil.debug(TAG, "setClipboardEnabled: " + ret);
                retValue = ret;
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                retValue = false;
            }
        }

        LogUtil.debug(TAG, "setClipboardEnabled--->end");
        return retValue;
    }

    @Override
    public synchronized int getMissedCallsCount() {
        LogUtil.debug(TAG, "getMissedCallsCount--->Begin");
        // -1 is returned when the caller is unauthorized or a SecurityException occurs. It is
        // never overwritten in those cases, so callers can tell failure from a real count of 0.
        int ret = -1;
        boolean retValue = false;
        retValue = isCallerAuthorized();
        if (retValue) {
            DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();
            try {
                ret = deviceInventory.getMissedCallsCount();
                LogUtil.debug(TAG, "getMissedCallsCount : " + ret);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "getMissedCallsCount--->end");
        return ret;
    }

    @Override
    public synchronized boolean setEnableNfc(boolean enable) {
        LogUtil.debug(TAG, "setEnableNFC--->Begin enable: " + enable);
        boolean ret = false;
        boolean authorized = isCallerAuthorized();
        if (authorized) {
            try {
                NfcPolicy nfcPolicy = enterpriseDeviceManager.getNfcPolicy();

                // Enabling only lifts the state-change block and does not start NFC. Disabling
                // first stops NFC and then blocks state changes. That order makes the block take
                // effect after the radio is already off.
                if (enable) {
                    ret = nfcPolicy.allowNFCStateChange(true);
                } else {
                    ret = nfcPolicy.startNFC(false);
                    // The two results are OR-ed, so true means at least one of the two calls
                    // succeeded, not both. A SecurityException leaves ret as it was, which can be
                    // true if startNFC already succeeded.
                    ret |= nfcPolicy.allowNFCStateChange(false);
                }

            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);

            }
        }
        return ret;
    }

    @Override
    public synchronized boolean deleteVpnProfile(String profileName) {
        LogUtil.debug(TAG, "deleteVPNProfile-Begin profileName: " + profileName);
        boolean isSucess = false;
        // True means the caller was authorized and no SecurityException was thrown. It is also
        // true when no profile with this name existed and nothing was deleted.
        if ((isSucess = isCallerAuthorized()) == true) {
            try {
                VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
                // A null list is treated as "no profiles" and skips the loop.
                String vpnList[] = vpnPolicy.getVpnList();
                if (vpnList != null) {
                    for (String vpnName : vpnList) {
                        LogUtil.debug("VPNPolicy", vpnName);
                        // profileName must be non-null whenever the list has entries, or equals()
                        // throws. A name listed more than once is passed to deleteProfile once per
                        // match.
                        if (profileName.equals(vpnName)) {
                            LogUtil.debug(TAG, "deleteProfile-begin");
                            vpnPolicy.deleteProfile(profileName);
                            LogUtil.debug(TAG, "deleteProfile-end");
                        }
                    }
                }

            } catch (SecurityException se) {
                LogUtil.warn("VPNPolicy", "Exception: " + se);
                isSucess = false;
            }
        }

        LogUtil.debug(TAG, "deleteVPNProfile-End");
        return isSucess;
    }

    @Override
    public synchronized int getPasswordChangeTimeout() {
        LogUtil.debug(TAG, "getPasswordChangeTimeout-begin");
        // 0 is returned on an authorization failure or a SecurityException, the same value as a
        // real timeout of 0.
        int timeout = 0;
        boolean authorized = false;
        authorized = isCallerAuthorized();
        if (authorized == true) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                timeout = passwordPolicy.getPasswordChangeTimeout();
                LogUtil.warn(TAG, "passwordPolicy.getPasswordChangeTimeout() timeout : " + timeout);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                timeout = 0;
            }
        }

        LogUtil.debug(TAG, "getPasswordChangeTimeout-end");
        return timeout;
    }

    @Override
    public synchronized boolean isLimitedDiscoverableEnabled() {
        LogUtil.debug(TAG, "isLimitedDiscoverableEnabled-->Begin");
        boolean success = false;
        if ((success = isCallerAuthorized()) == true) {
            BluetoothPolicy bluePolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                // False covers both "limited discoverable off" and a failed query.
                success = bluePolicy.isLimitedDiscoverableEnabled();
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                success = false;
            }
        }
        LogUtil.debug(TAG, "isLimitedDiscoverableEnabled-->end success: " + success);
        return success;
    }

    @Override
    public synchronized int getPasswordHistory() {
        LogUtil.debug(TAG, "getPasswordHistory-Begin");
        boolean authorized = false;
        // 0 is returned on failure, the same as a real history length of 0.
        int history = 0;
        authorized = isCallerAuthorized();
        if (authorized == true) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // The count is read for the admin component returned by DeviceAdminUtils, not for
                // all admins on the device.
                history = passwordPolicy.getPasswordHistory(DeviceAdminUtils.getActiveAdmin(context));
                LogUtil.debug(TAG, "passwordPolicy.getPasswordHistory: " + history);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                history = 0;
            }
        }

        LogUtil.debug(TAG, "getPasswordHistory-end");
        return history;
    }

    @Override
    public synchronized boolean setAllowBluetoothDataTransfer(boolean allow) {
        LogUtil.debug(TAG, "setAllowBluetoothDataTransfer-->Begin enable: " + allow);
        boolean success = false;
        if ((success = isCallerAuthorized()) == true) {
            BluetoothPolicy bluePolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                // The Knox return value is passed back unchanged.
                success = bluePolicy.setAllowBluetoothDataTransfer(allow);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                success = false;
            }
        }
        LogUtil.debug(TAG, "setAllowBluetoothDataTransfer-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean removeIncomingCallRestriction() {
        LogUtil.debug(TAG, "removeIncomingCallRestriction -->Begin");
        boolean success = false;
        if ((success = isCallerAuthorized()) == true) {
            PhoneRestrictionPolicy phoneRestrictionPolicy =  enterpriseDeviceManager.getPhoneRestrictionPolicy();
            try {
                // This lifts only the incoming-call restriction.
                success = phoneRestrictionPolicy.removeIncomingCallRestriction();
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
                success = false;
            }
        }
        LogUtil.debug(TAG, "removeIncomingCallRestriction -->End success: " + success);
        return success;
    }

    @Override
    public synchronized boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        LogUtil.debug(TAG, "uninstallApplication-->Begin packageName=" + packageName + "  keepDataAndCache=" + keepDataAndCache);
        boolean retValue = false;
        boolean success = isCallerAuthorized();
        if (success) {

            ApplicationPolicy appPolicy = null;
            appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // keepDataAndCache is forwarded as given. The package name and flag are logged
                // before the call for tracing.
                retValue = appPolicy.uninstallApplication(packageName, keepDataAndCache);
                LogUtil.debug(TAG, "appPolicy.uninstallApplication success=" + retValue);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                retValue = false;
            }
        }

        LogUtil.debug(TAG, "uninstallApplication-->End");
        return retValue;
    }

    @Override
    public boolean isBiometricAuthenticationEnabled(int type)
    {
        LogUtil.debug(TAG, "isBiometricAuthenticationEnabled-->Begin=" + type);
        boolean retValue =  false;
        boolean success = isCallerAuthorized();
        PasswordPolicy passwordPolicy = null;
        if(success)
        {
            passwordPolicy =enterpriseDeviceManager.getPasswordPolicy();
            // A null policy returns false early and skips the End log line that every other path
            // writes.
            if(passwordPolicy == null)
            {
                LogUtil.warn(TAG, "isBiometricAuthenticationEnabled : Password policy instance is  null");
                return false;
            }
            try
            {
                // The type value is passed through unchecked, so its meaning and valid range are
                // set by Knox PasswordPolicy.
                retValue = passwordPolicy.isBiometricAuthenticationEnabled(type);
                LogUtil.debug(TAG, " passwordPolicy.isBiometricAuthenticationEnabled:"+retValue );
            }
            catch(SecurityException e)
            {
                LogUtil.warn(TAG, "SecurityException: "+ e);
                retValue = false;
            }
        }
        LogUtil.debug(TAG, "isBiometricAuthenticationEnabled-->End");
        return retValue;
    }

    @Override
    public synchronized boolean setRoamingVoiceCalls(boolean allow) {
        LogUtil.debug(TAG, "setRoamingVoiceCalls-begin enable: " + allow);
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            try {
                // The policy's own return value is ignored, so this method reports true whenever
                // the caller is authorized and no SecurityException is thrown.
                enterpriseDeviceManager.getRoamingPolicy().setRoamingVoiceCalls(allow);
            } catch (SecurityException e) {
                LogUtil.debug(TAG, e.getMessage());
                isAuthorized = false;
            }
        }

        LogUtil.debug(TAG, "setRoamingVoiceCalls-end");
        return isAuthorized;
    }

    @Override
    public synchronized long getTotalCapacity() {
        LogUtil.debug(TAG, "getTotalCapacityInternal--->Begin");
        // -1 is returned when the caller is not authorized or the inventory throws
        // SecurityException.
        long totalCapacity = -1;
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            DeviceInventory inventory = enterpriseDeviceManager
                    .getDeviceInventory();
            try {
                totalCapacity = inventory.getTotalCapacityInternal();
                LogUtil.debug(TAG, "getTotalCapacityInternal : " + totalCapacity);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(TAG, "getTotalCapacityInternal--->end");
        return totalCapacity;
    }

    @Override
    public FirewallResponseSAFE[] addFirewallRules(List<FirewallRuleProfile> rule) {
        // This stays null when the caller is not authorized or either exception is caught, and the
        // converter then receives null.
        FirewallResponse[] legacyRsp = null;

        if (isCallerAuthorized()) {
            final Firewall firewall = enterpriseDeviceManager.getFirewall();
            try {
                legacyRsp = firewall.addRules(ObjectConverter.firewallRulesFromSafe(rule));
            } catch (SecurityException e) {
                LogUtil.warnWithCause(TAG, "addRules", e);
            } catch (InvalidParameterException e) {
                LogUtil.warnWithCause(TAG, "addRules", e);
            }
        }

        return ObjectConverter.firewallResponsesToSafe(legacyRsp);
    }

    @Override
    public synchronized int getDroppedCallsCount() {
        LogUtil.debug(TAG, "getDroppedCallsCount--->Begin");
        // -1 means not authorized or SecurityException; any count the inventory reports is passed
        // through unchanged.
        int droppedCallsCount = -1;
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            DeviceInventory inventory = enterpriseDeviceManager
                    .getDeviceInventory();
            try {
                droppedCallsCount = inventory.getDroppedCallsCount();
                LogUtil.debug(TAG, "getDroppedCallsCount : " + droppedCallsCount);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(TAG, "getDroppedCallsCount--->end");
        return droppedCallsCount;
    }

    @Override
    public synchronized boolean deleteHomeShortcut(String pkgName, String homePkgName) {
        LogUtil.debug(TAG, "deleteHomeShortcut-->Begin  pkgName=" + pkgName
                + "  homePkgName=" + homePkgName);
        // The authorization flag is reused as the result, so the policy call can only run when it
        // is true, and its answer replaces it.
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.deleteHomeShortcut(pkgName, homePkgName);
                LogUtil.debug(TAG, "appPolicy.deleteHomeShortcut");
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "deleteHomeShortcut-->End");
        return result;
    }

    @Override
    public synchronized boolean removePackagesFromWidgetWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-->Begin, packageList="
                + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.removePackagesFromWidgetWhiteList(packageList);
                LogUtil.debug(TAG, "appPolicy.removePackagesFromWidgetWhiteList success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean isMicrophoneEnabled(boolean needToShowMessage) {
        // An unauthorized caller or a SecurityException gives false, the same value as a disabled
        // microphone.
        boolean result = false;
        LogUtil.debug(TAG, "isMicrophoneEnabled--->Begin showMsg: " + needToShowMessage);
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.isMicrophoneEnabled(needToShowMessage);
                LogUtil.debug(TAG, "result : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(TAG, "isMicrophoneEnabled--->end");
        return result;
    }

    @Override
    public boolean deleteEmailAccount(long accId) {
        LogUtil.debug(TAG, "deleteEmailAccount--->begin, accid=" + accId);
        boolean status = isCallerAuthorized();

        if (status) {
            // The authorization result is cleared here, so true comes only from deleteAccount. An
            // unauthorized caller, a missing policy object and a SecurityException all give false.
            status = false;
            try {
                final EmailAccountPolicy emailAcctPolicyObj = enterpriseDeviceManager
                        .getEmailAccountPolicy();
                // A null policy object leaves status false instead of throwing.
                if (emailAcctPolicyObj != null) {
                    status = emailAcctPolicyObj.deleteAccount(accId);
                }
            } catch (SecurityException e1) {
                LogUtil.warn(TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(TAG, "deleteEmailAccount--->end, success=" + status);
        return status;
    }

    @Override
    public synchronized boolean deleteExchangeAccount(long accId) {
        LogUtil.debug(TAG, "deleteExchangeAccount-Begin accId: " + accId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.deleteAccount(accId);
                LogUtil.debug(TAG, "exchangeAccountPolicy.deleteAccount: " + result);
                if (result) {
                    LogUtil.debug(TAG, "deleting Account is Success !!!");
                    // The broadcast runs only after a successful delete. It sits inside the same
                    // try, so a SecurityException thrown here turns the result to false even
                    // though the account is already deleted.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "deleting Account is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "deleteExchangeAccount-End");
        return result;
    }

    @Override
    public synchronized boolean allowSVoice(boolean allow) {
        LogUtil.debug(TAG, "allowSVoice--->Begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                // The flag changes meaning here from "authorized" to the policy's own result, so
                // false does not always mean the caller was refused.
                isAuthorized = restrictionPolicy.allowSVoice(allow);
                LogUtil.debug(TAG, "result : " + isAuthorized);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                isAuthorized = false;
            }
        }
        LogUtil.debug(TAG, "allowSVoice--->end");
        return isAuthorized;
    }

    @Override
    public synchronized boolean isFactoryResetAllowed() {
        LogUtil.debug(TAG, "isFactoryResetAllowed--->Begin");
        boolean isAllowed = isCallerAuthorized();

        if (isAllowed) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                // False also covers an unauthorized caller and a SecurityException, not only a
                // policy that forbids reset.
                isAllowed = restrictionPolicy.isFactoryResetAllowed();
                LogUtil.debug(TAG, "isFactoryResetAllowed : " + isAllowed);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                isAllowed = false;
            }
        }
        LogUtil.debug(TAG, "isFactoryResetAllowed--->end");
        return isAllowed;
    }

    @Override
    public boolean setEmailSignature(String signature, long accountId) {
        LogUtil.debug(TAG, "setEmailSignature--->begin");
        boolean status = isCallerAuthorized();
        if (status) {
            // Same pattern as deleteEmailAccount: true only when setSignature itself returns true.
            status = false;
            try {
                final EmailAccountPolicy emailAcctPolicyObj = enterpriseDeviceManager.getEmailAccountPolicy();
                if (emailAcctPolicyObj != null) {
                    status = emailAcctPolicyObj.setSignature(signature, accountId);
                }
            } catch (SecurityException e1) {
                LogUtil.warn(TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(TAG, "setEmailSignature--->end, success=" + status);
        return status;
    }

    @Override
    public synchronized String getExchangeDeviceId() {
        LogUtil.debug(TAG, "getEnterpriseSdkVer-begin");
        // Null is returned when the caller is not authorized, when getDeviceId throws
        // SecurityException, or when the policy itself returns null.
        String deviceId = null;
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            final ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();
            try {
                deviceId = policy.getDeviceId();
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
            }
            if (deviceId != null) {
                LogUtil.debug(TAG, " Device Id:" + deviceId);
            } else {
                LogUtil.debug(TAG, " Device Id is NULL");
            }
        }

        return deviceId;
    }

    @Override
    public void removeCertificatesByAliasPrefix(String aliasPrefix) {
        LogUtil.debug(TAG, "removeAllVendorCertificate-begin aliasPrefix: " + aliasPrefix);

        if (isCallerAuthorized()) {
            final CertificateProvisioning certificateProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
            boolean deleteResult;
            try {
                // A SecurityException from any single delete ends the loop, so certificates after
                // it are left in place. Each delete's result is only logged, and the method
                // returns nothing either way.
                for (CertificateInfo certificateInfo : certificateProvisioning.getCertificatesFromKeystore
                        (7)) {
                    // StringUtils.startsWith is null-safe: a null alias never matches a non-null
                    // prefix, a null prefix matches only certificates whose alias is null, and an
                    // empty prefix matches every non-null alias, so "" deletes every certificate
                    // returned by the query.
                    if (StringUtils.startsWith(certificateInfo.getAlias(), aliasPrefix)) {
                        deleteResult = certificateProvisioning.deleteCertificateFromKeystore
                                (certificateInfo, certificateInfo.getKeystore());
                        LogUtil.info(TAG, String.format("deleteCertificateFromKeystore alias " +
                                "%s from keystore %d and result is %b", certificateInfo.getAlias(),
                                certificateInfo.getKeystore(), deleteResult));
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
            }
            LogUtil.debug(TAG, "getCertificatesFromKeystore-end");
        }
    }

    @Override
    public boolean containsCertificateAlias(String alias, int containerId, int keystore) {
        boolean isAuthorized = isCallerAuthorized();
        boolean result = false;
        if (isAuthorized) {
            final CertificateProvisioning certificateProvisioning = enterpriseDeviceManager
                    .getCertificateProvisioning();
            try {
                Iterator<CertificateInfo> iterator = certificateProvisioning
                        .getCertificatesFromKeystore(ObjectConverter.idMap.get(keystore)).iterator();
                while (iterator.hasNext()) {
                    // StringUtils.equals is null-safe, so a null alias matches a certificate whose
                    // alias is also null. The loop stops at the first match.
                    if (StringUtils.equals(iterator.next().getAlias(), alias)) {
                        result = true;
                        break;
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
            }
            LogUtil.debug(TAG, "getCertificatesFromKeystore-end");
        }
        return result;
    }

    @Override
    public synchronized boolean stopApp(String packageName) {
        LogUtil.debug(TAG, "stopApp-->Begin packageName=" + packageName);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.stopApp(packageName);
                LogUtil.debug(TAG, "appPolicy.stopApp success=" + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "stopApp-->End");
        return result;
    }

    @Override
    public synchronized boolean isUsbTetheringEnabled() {
        LogUtil.debug(TAG, "isUsbTetheringEnabled--->Begin");
        boolean result = isCallerAuthorized();

        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.isUsbTetheringEnabled();
                LogUtil.debug(TAG, "isUsbTetheringEnabled : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "isUsbTetheringEnabled--->end");
        return result;
    }

    @Override
    public synchronized boolean allowGoogleCrashReport(boolean allow) {
        LogUtil.debug(TAG, "allowGoogleCrashReport--->Begin enable: " + allow);
        boolean result = isCallerAuthorized();

        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.allowGoogleCrashReport(allow);
                LogUtil.debug(TAG, "allowGoogleCrashReport: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "allowGoogleCrashReport--->end");
        return result;
    }

    @Override
    public synchronized boolean addPackagesToForceStopWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-->Begin"
                + "  packageList=" + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.addPackagesToForceStopWhiteList(packageList);
                LogUtil.debug(TAG, "appPolicy.addPackagesToForceStopWhiteList");
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean allowWallpaperChange(boolean allow) {
        LogUtil.debug(TAG, "allowWallpaperChange--->Begin enable: " + allow);
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                isAuthorized = restrictionPolicy.allowWallpaperChange(allow);
                LogUtil.debug(TAG, "allowWallpaperChange : " + isAuthorized);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                isAuthorized = false;
            }
        }
        LogUtil.debug(TAG, "allowWallpaperChange--->end");
        return isAuthorized;
    }

    @Override
    public synchronized int getMaximumCharacterSequenceLength() {
        // 0 is returned both when the caller is not authorized or the policy throws, and when the
        // policy reports 0.
        int value = 0;
        LogUtil.debug(TAG, "getMaximumCharacterSequenceLength-begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                value = passwordPolicy.getMaximumCharacterSequenceLength();
                LogUtil.warn(TAG, "passwordPolicy.getMaximumCharacterSequenceLength()"
                        + " number : " + value);
            } catch (SecurityException e1) {
                LogUtil.warn(TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(TAG, "getMaximumCharacterSequenceLength-end");
        return value;
    }

    @Override
    public synchronized boolean addPackagesToForceStopBlackList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToForceStopBlackList-->Begin"
                + "  packageList=" + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.addPackagesToForceStopBlackList(packageList);
                LogUtil.debug(TAG, "appPolicy.addPackagesToForceStopBlackList");
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "addPackagesToForceStopBlackList-->End");
        return result;
    }

    @Override
    public synchronized boolean addPackagesToNotificationWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-->Begin"
                + "  packageList=" + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.addPackagesToNotificationWhiteList(packageList);
                LogUtil.debug(TAG, "appPolicy.addPackagesToNotificationWhiteList");
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude) {
        LogUtil.debug(TAG, "excludeExternalStorageForFailedPasswordsWipe-begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // True requires both authorization and a true answer from the policy; the success
                // message is logged at warn level.
                isAuthorized = passwordPolicy.excludeExternalStorageForFailedPasswordsWipe(exclude);
                if (isAuthorized) {
                    LogUtil.warn(TAG, "passwordPolicy.excludeExternalStorageForFailedPasswordsWipe()"
                            + " succeeded");
                }
            } catch (SecurityException e1) {
                LogUtil.warn(TAG, "SecurityException: " + e1);
                isAuthorized = false;
            }
        }
        LogUtil.debug(TAG, "excludeExternalStorageForFailedPasswordsWipe-end");
        return isAuthorized;
    }

    @Override
    public synchronized boolean setRequiredPasswordPattern(String pattern) {
        LogUtil.debug(TAG, "addRequiredPasswordPattern-begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // As above, the returned flag is the policy's answer once authorization has
                // passed, and false after a SecurityException.
                isAuthorized = passwordPolicy.setRequiredPasswordPattern(pattern);
                if (isAuthorized) {
                    LogUtil.warn(TAG, "passwordPolicy.addRequiredPasswordPattern() succeeded");
                }
            } catch (SecurityException e1) {
                LogUtil.warn(TAG, "SecurityException: " + e1);
                isAuthorized = false;
            }
        }
        LogUtil.debug(TAG, "addRequiredPasswordPattern-end");
        return isAuthorized;
    }

    @Override
    public synchronized long getApplicationCacheSize(String packageName) {
        LogUtil.debug(TAG, "getApplicationCacheSize-->Begin");
        // -1 is returned when the caller is not authorized or the policy throws SecurityException;
        // otherwise the policy's size is returned.
        long result = -1;
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.getApplicationCacheSize(packageName);
                LogUtil.debug(TAG, "appPolicy.getApplicationCacheSize size=" + result);
            } catch (SecurityException e1) {
                LogUtil.warn(TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(TAG, "getApplicationCacheSize-->End");
        return result;
    }

  /**
   * A false result covers an unauthorized caller, a Knox refusal and roaming sync being off. The
   * caller cannot tell these apart.
   */
  @Override
  public synchronized boolean isRoamingSyncEnabled() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-begin");
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        // The policy getter is inside the try here, so a SecurityException raised while fetching
        // the policy is also caught.
        success = enterpriseDeviceManager.getRoamingPolicy().isRoamingSyncEnabled();
      } catch (SecurityException se) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", se.getMessage());
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-end");
    return success;
  }

  @Override
  public synchronized boolean setPromptCredentialsEnabled(boolean enabled) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-begin enable: " + enabled);
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        success = enterpriseDeviceManager.getWifiPolicy().setPromptCredentialsEnabled(enabled);
        if (success) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled is successful");
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled was failed.");
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-end");
    return success;
  }

  @Override
  public synchronized boolean setDiscoverableState(boolean state) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->Begin enable: " + state);
    boolean success = isCallerAuthorized();
    if (success) {
      // The policy getter sits outside the try block, so only the setDiscoverableState call itself
      // is covered by the catch. The same layout recurs in the methods that fetch a policy into a
      // local first.
      BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = bluetoothPolicy.setDiscoverableState(state);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->end success: " + success);
    return success;
  }

  @Override
  public synchronized boolean setCameraState(boolean state) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->Begin enable: " + state);
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.setCameraState(state);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->end");
    return success;
  }

  /**
   * Returns null if the caller is not authorized or Knox throws. Otherwise Knox's string is
   * returned as is, and it may also be null.
   */
  @Override
  public synchronized String getRequiredPwdPatternRestrictions(boolean allAdmins) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-begin");
    boolean success = isCallerAuthorized();
    String pattern = null;
    if (success) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
      try {
        // The flag allAdmins is passed to Knox unchanged.
        pattern = passwordPolicy.getRequiredPwdPatternRestrictions(allAdmins);
        LogUtil.warn("SAFEAgentServiceNewNamespace", "passwordPolicy.getRequiredPwdPatternRestrictions() pattern : " + pattern);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-end");
    return pattern;
  }

  @Override
  public synchronized boolean addWifiProfile(WifiAdminConfig config) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-begin");
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        // A null config throws NullPointerException at the first field read. Only
        // SecurityException is caught here, so that exception reaches the caller.
        WifiAdminProfile profile = new WifiAdminProfile();
        // Credential and security fields are copied as they are, including nulls. Only the
        // optional proxy and static IP strings below are filtered.
        profile.ssid = config.ssid;
        profile.anonymousIdentity = config.anonymousIdentity;
        profile.caCertificate = config.caCertificate;
        profile.clientCertification = config.clientCertification;
        profile.password = config.password;
        profile.phase2 = config.phase2;
        profile.psk = config.psk;
        profile.security = config.security;
        profile.userIdentity = config.userIdentity;
        profile.wepKey1 = config.wepKey1;
        profile.wepKey2 = config.wepKey2;
        profile.wepKey3 = config.wepKey3;
        profile.wepKey4 = config.wepKey4;
        profile.wepKeyId = config.wepKeyId;
        profile.proxyState = config.proxyState;
        // This check uses TextUtils.isEmpty, so a whitespace-only hostname is still copied. The
        // other optional strings use isNotBlank and drop whitespace-only values.
        if (!TextUtils.isEmpty(config.proxyHostname)) {
          profile.proxyHostname = config.proxyHostname;
        }
        profile.proxyPort = config.proxyPort;
        // Blank optional strings are skipped, so those fields keep whatever a fresh
        // WifiAdminProfile holds.
        if (StringUtils.isNotBlank(config.proxyPacUrl)) {
          profile.proxyPacUrl = config.proxyPacUrl;
        }
        // Proxy credentials go in only as a pair. A username without a password, or a password
        // without a username, adds no AuthConfig at all.
        if (StringUtils.isNotBlank(config.proxyUsername) && StringUtils.isNotBlank(config.proxyPassword)) {
          profile.proxyAuthConfigList.add(new AuthConfig(config.proxyUsername, config.proxyPassword));
        }
        if (StringUtils.isNotBlank(config.staticGateway)) {
          profile.staticGateway = config.staticGateway;
        }
        if (StringUtils.isNotBlank(config.staticIp)) {
          profile.staticIp = config.staticIp;
        }
        if (StringUtils.isNotBlank(config.staticPrimaryDns)) {
          profile.staticPrimaryDns = config.staticPrimaryDns;
        }
        if (StringUtils.isNotBlank(config.staticSecondaryDns)) {
          profile.staticSecondaryDns = config.staticSecondaryDns;
        }
        if (StringUtils.isNotBlank(config.staticSubnetMask)) {
          profile.staticSubnetMask = config.staticSubnetMask;
        }
        // This flag is copied whatever happened to the static address fields above. It can be true
        // while some of those fields stay unset.
        profile.staticIpEnabled = config.staticIpEnabled;

        success = enterpriseDeviceManager.getWifiPolicy().setWifiProfile(profile);
        if (success) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Success");
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Failure");
        }

      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-end");
    return success;
  }

  @Override
  public synchronized boolean isPairingEnabled() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = bluetoothPolicy.isPairingEnabled();
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->end success: " + success);
    return success;
  }

  /**
   * Enable/disable write to SD card for (Knox).
   */
  @Override
  public synchronized boolean allowSDCardWrite(boolean enable) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSDCardWrite--->Begin enable: " + enable);
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowSDCardWrite(enable);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSDCardWrite: " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSDCardWrite--->end");
    return success;
  }

  /**
   * Enable/disable Wi-Fi for (Knox).
   */
  @Override
  public synchronized boolean allowWiFi(boolean enable) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->Begin enable: " + enable);
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowWiFi(enable);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->end");
    return success;
  }

  /**
   * Check if Bluetooth tethering is enabled for (Knox).
   */
  @Override
  public synchronized boolean isBluetoothTetheringEnabled() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothTetheringEnabled--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.isBluetoothTetheringEnabled();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothTetheringEnabled : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothTetheringEnabled--->end");
    return success;
  }

  /**
   * Check if is SBeam is allowed for (Knox).
   */
  @Override
  public synchronized boolean isSBeamAllowed() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.isSBeamAllowed();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed--->end");
    return success;
  }

  /**
   * This method reads the manager through getEnterpriseDeviceManager2() instead of the field, so
   * an override of that getter decides which manager is used here. The allow flag goes unchanged
   * to KioskMode.hideNavigationBar.
   */
  @Override
  public boolean allowNavigationBarVisibility(boolean allow) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();
      // A null KioskMode ends in false without any Knox call.
      if (kioskMode != null) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
        try {
          success = kioskMode.hideNavigationBar(allow);
          LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility: " + success);
        } catch (SecurityException se) {
          LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
          success = false;
        }
      } else {
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->end");
    return success;
  }

  /**
   * Returns null in three cases: the caller is not authorized, Knox throws, or Knox returns no
   * array. Only a non-null Knox array is converted by ObjectConverter, so an empty Knox array
   * yields a converted result rather than null.
   */
  @Override
  public synchronized AppUsageStats[] getAllAppLastUsage() {

    LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->Begin");
    boolean success = isCallerAuthorized();
    AppUsageStats[] ret = null;

    if (success) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        AppInfoLastUsage[] appInfo = appPolicy.getAllAppLastUsage();
        if (appInfo != null) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage success, appInfo.length()=" + appInfo.length);
          ret = ObjectConverter.appInfoLastUsageArrayToSafe(appInfo);
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage failed");
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->End");
    return ret;
  }

  /**
   * Sets list of DNS domains to be used in the specified VPN profile
   *
   * @param profileName
   * @param dnsDomainList
   * @return true if DNS domain were set successfully, false otherwise
   */
  @Override
  public synchronized boolean setDnsDomains(String profileName, List<String> dnsDomainList) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDnsServers-->Begin profileName=" + profileName
        + " searchDomains=" + dnsDomainList);

    boolean success = isCallerAuthorized();
    if (success) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
      try {
        success = vpnPolicy.setDnsDomains(profileName, dnsDomainList);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setDnsDomains");
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDnsDomains-->End");
    return success;
  }

  /**
   * Returns true once the caller is authorized and Knox does not throw. The Knox call's own result
   * is not read.
   */
  @Override
  public synchronized boolean setRequireStorageCardEncryption(boolean doEncrypt) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setRequireStorageCardEncryption-begin encrypt: " + doEncrypt);
    boolean success = isCallerAuthorized();
    if (success) {
      DeviceSecurityPolicy securityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
      try {
        // The admin component is looked up again from the inherited context on every call.
        securityPolicy.setRequireStorageCardEncryption(DeviceAdminUtils.getActiveAdmin(context), doEncrypt);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "securityPolicy.setRequireStorageCardEncryption");
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setRequireStorageCardEncryption-begin");
    return success;
  }

  /**
   * Within this class, only allowNavigationBarVisibility reads the manager through this accessor.
   * The other methods use the field directly.
   */
  protected EnterpriseDeviceManager getEnterpriseDeviceManager2() {
    return enterpriseDeviceManager;
  }

  @Override
  public synchronized boolean allowAndroidBeam(boolean allow) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowAndroidBeam(allow);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam--->end");
    return success;
  }

  /**
   * The list goes to Knox as given. Null or empty lists are left for Knox to handle.
   */
  @Override
  public synchronized boolean addBluetoothUUIDsToBlackList(List<String> blackList) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = bluetoothPolicy.addBluetoothUUIDsToBlackList(blackList);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->end success: " + success);
    return success;
  }

  /**
   * Not synchronized, unlike most methods here. The account id and the SSL flag go to Knox
   * unchanged.
   */
  @Override
  public boolean setInComingServerSSL(boolean transportLayerSecured, long accountId) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->begin");
    boolean success = isCallerAuthorized();

    if (success) {
      // Cleared up front so a null EmailAccountPolicy and a SecurityException both end in false
      // without further assignments.
      success = false;
      try {
        EmailAccountPolicy emailAccountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        if (emailAccountPolicy != null) {
          success = emailAccountPolicy.setInComingServerSSL(transportLayerSecured, accountId);
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }

    }

    LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->end, success=" + success);
    return success;
  }

  @Override
  public synchronized boolean isUsbHostStorageAllowed() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isUsbHostStorageAllowed--->Begin");
    boolean success = isCallerAuthorized();

    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.isUsbHostStorageAllowed();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "result : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isUsbHostStorageAllowed--->end");
    return success;
  }

  /**
   * Not synchronized, and it logs no begin line, unlike its neighbours.
   */
  @Override
  public boolean updateApnSettings(String apnSettingsJson) {
    boolean success = isCallerAuthorized();

    if (success) {
      // Cleared up front so each failure path below returns false without setting it again.
      success = false;
      try {
        ApnSettings apnSetting = ObjectConverter.apnSettingsFromJson(apnSettingsJson);

        // If ObjectConverter turns the JSON into null, the call is logged as an error and returns
        // false without touching Knox.
        if (apnSetting != null) {
          ApnSettingsPolicy apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();

          // A null ApnSettingsPolicy is also reported as failure, not as an exception.
          if (apnPolicy != null) {
            success = apnPolicy.updateApnSettings(apnSetting);
          } else {
            LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings ApnPolicy is null");
          }
        } else {
          LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings apnSetting is null");
        }
      } catch (SecurityException se) {
        LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings SecurityException: " + se);
      }
    }

    LogUtil.debug("SAFEAgentServiceNewNamespace", "updateApnSettings success: " + success);
    return success;
  }

  @Override
  public synchronized boolean enableRebootBanner(boolean isEnrolled) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "enableRebootBanner-->Begin, isEnrolled=" + isEnrolled);
    boolean success = isCallerAuthorized();
    if (success) {
      BootBanner bootBanner = enterpriseDeviceManager.getBootBanner();
      try {
        success = bootBanner.enableRebootBanner(isEnrolled);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "enableRebootBanner-->End");
    return success;
  }

  /**
   * The ssid goes to Knox unchanged. False covers an unauthorized caller, a Knox refusal and a
   * SecurityException alike.
   */
  @Override
  public synchronized boolean removeNetworkConfiguration(String ssid) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-begin ssid: " + ssid);
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        success = enterpriseDeviceManager.getWifiPolicy().removeNetworkConfiguration(ssid);
        if (success) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-end");
    return success;
  }

  /**
   * Enable/disable background limit to the keep process alive for (Knox).
   */
  @Override
  public synchronized boolean allowBackgroundProcessLimit(boolean enable) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowBackgroundProcessLimit(enable);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit: " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit--->end");
    return success;
  }

  /**
   * The signature string goes to Knox unchanged. False also covers an unauthorized caller.
   */
  @Override
  public synchronized boolean removeAppSignatureFromWhiteList(String appSignature) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->Begin, appSignature=" + appSignature);
    boolean success = isCallerAuthorized();
    if (success) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        success = appPolicy.removeAppSignatureFromWhiteList(appSignature);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppSignatureFromWhiteList success=" + success);

      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }

    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->End");
    return success;
  }

  /**
   * Returns -1 when the caller is denied or a SecurityException is thrown; otherwise it returns
   * the SDK's result code unchanged. Only SecurityException is caught here and throughout the
   * class; any other runtime exception reaches the caller.
   */
  @Override
  public synchronized int changeSimPinCode(String oldPin, String newPin) {
    boolean isCallerAuthorized = isCallerAuthorized();
    int result = -1;

    if (isCallerAuthorized) {
      PhoneRestrictionPolicy phoneRestrictionPolicy =
          enterpriseDeviceManager.getPhoneRestrictionPolicy();

      try {
        result = phoneRestrictionPolicy.changeSimPinCode(oldPin, newPin);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(
        TAG, "changeSimPinCode-->End success: " + isCallerAuthorized + " result: " + result);

    return result;
  }


  /**
   * -1 marks "no answer" (denied or SecurityException), since a real package size is never
   * negative.
   */
  @Override
  public synchronized long getApplicationTotalSize(String packageName) {
    LogUtil.debug(TAG, "getApplicationTotalSize-->Begin, packageName=" +
                       packageName);

    long result = -1;
    boolean isCallerAuthorized = isCallerAuthorized();
    if (isCallerAuthorized) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();

	try {
          result = appPolicy.getApplicationTotalSize(packageName);
          LogUtil.debug(TAG, "appPolicy.getApplicationTotalSize success=" +
                             isCallerAuthorized);
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "SecurityException: " + e);
        }
    }

    LogUtil.debug(TAG, "getApplicationTotalSize-->End");

    return result;
  }


  /**
   * Returns the SDK result only when authorized; denial and SecurityException both yield false.
   */
  @Override
  public synchronized boolean allowSBeam(boolean enable) {
    LogUtil.debug(TAG, "allowSBeam--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.allowSBeam(enable);
        LogUtil.debug(TAG, "allowSBeam: " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "allowSBeam--->end");

    return retrival;
  }


  @Override
  public synchronized boolean setTethering(boolean enable) {
    LogUtil.debug(TAG, "setTethering--->Begin enable: " + enable);

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.setTethering(enable);
        LogUtil.debug(TAG, "setTethering : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "setTethering--->end");

    return retrival;
  }





  @Override
  public synchronized boolean allowAudioRecord(boolean enable) {
    LogUtil.debug(TAG, "allowAudioRecord--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.allowAudioRecord(enable);
        LogUtil.debug(TAG, "allowAudioRecord: " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "allowAudioRecord--->end");

    return retrival;
  }


  /**
   * False is returned for denial or SecurityException as well as for unencrypted storage. The end
   * log is written only on the authorized path.
   */
  @Override
  public synchronized boolean isInternalStorageEncrypted() {
    LogUtil.debug(TAG, "isInternalStorageEncrypted-begin");

    boolean retvalue = false;
    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      DeviceSecurityPolicy securityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();

      try {
        retvalue = securityPolicy.isInternalStorageEncrypted();
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }

      LogUtil.debug(TAG, "securityPolicy.isInternalStorageEncrypted: " + retvalue);
      LogUtil.debug(TAG, "isInternalStorageEncrypted-End");
    }

    return retvalue;
  }


  // Knox SDK commands ***************************************************************************************

  @Override
  public synchronized boolean reboot(String reason) {
    LogUtil.debug(TAG, "reboot-begin");

    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        passwordPolicy.reboot(reason);
        LogUtil.warn(TAG, "passwordPolicy.reboot() success : " + bisCallerAuthorized);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        bisCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "reboot-end");

    return bisCallerAuthorized;
  }


  @Override
  public synchronized boolean setPasswordChangeTimeout(int timeout) {
    LogUtil.debug(TAG, "setPasswordChangeTimeout-begin, timeout=" +
                       timeout);

    boolean retvalue = false;
    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        retvalue = passwordPolicy.setPasswordChangeTimeout(timeout);
        LogUtil.warn(TAG, "passwordPolicy.setPasswordChangeTimeout() success : " + retvalue);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        retvalue = false;
      }
    }

    LogUtil.debug(TAG, "setPasswordChangeTimeout-end");

    return retvalue;
  }


  /**
   * The authorization flag is overwritten with the SDK result, so false covers denial, an SSID the
   * SDK would not remove, and SecurityException.
   */
  @Override
  public synchronized boolean removeBlockedNetwork(String SSID) {
    LogUtil.debug(TAG, "removeBlockedNetwork-begin");

    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      try {
        boolean result = enterpriseDeviceManager.getWifiPolicy().removeBlockedNetwork(SSID);

        if (result) {
          LogUtil.debug(TAG, "removing blocked network was successful");
        } else {
          LogUtil.debug(TAG, "removing blocked network was failed");
        }
        bisCallerAuthorized = result;
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        bisCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "removeBlockedNetwork-end");

    return bisCallerAuthorized;
  }

 
  /**
   * The broadcast is sent only after the SDK reports success, so a failed or denied update never
   * announces a change. The flag that held the authorization result is reused as the return value:
   * true means authorized and accepted by the SDK.
   */
  @Override
  public synchronized boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accId) {
    LogUtil.debug(TAG, "setSyncPeakTimings-Begin");
    LogUtil.debug(TAG, " peakDays: " + peakDays + " peakStartMinute: " + peakStartMinute + " peakEndMinute: " + peakEndMinute + " accId: " + accId);

    boolean isCallerAuthorized = isCallerAuthorized();

    if (isCallerAuthorized) {
      ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();
      try {
        // From here on the flag no longer means "authorized"; it holds the SDK result.
        isCallerAuthorized = policy.setSyncPeakTimings(peakDays, peakStartMinute, peakEndMinute, accId);

        if (isCallerAuthorized) {
          LogUtil.debug(TAG, "setSyncPeakTimings has succeeded!");
          policy.sendAccountsChangedBroadcast();
        } else {
          LogUtil.debug(TAG, "setSyncPeakTimings has failed.");
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        isCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setSyncPeakTimings-end");

    return isCallerAuthorized;
  }




  /**
   * The SDK result replaces the authorization flag, so true means authorized and the UUIDs were
   * accepted.
   */
  @Override
  public synchronized boolean addBluetoothUUIDsToWhiteList(List<String> uuids) {
    LogUtil.debug(TAG, "addBluetoothUUIDsToWhiteList-->Begin");

    boolean success = isCallerAuthorized();

    if (success) {
      BluetoothPolicy btPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = btPolicy.addBluetoothUUIDsToWhiteList(uuids);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }

    LogUtil.debug(TAG, "addBluetoothUUIDsToWhiteList-->end success: " + success);

    return success;
  }


  /**
   * Zero is returned when the caller is denied or a SecurityException occurs, which cannot be told
   * apart from a real delay of zero.
   */
  @Override
  public synchronized int getPasswordLockDelay() {
    LogUtil.debug(TAG, "getPasswordLockDelay-begin");

    int iRetVal = 0;
    boolean iisCallerAuthorized = isCallerAuthorized();

    if (iisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        iRetVal = passwordPolicy.getPasswordLockDelay();
        LogUtil.debug(TAG, "passwordPolicy.setPasswordLockDelay: " + iRetVal);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "getPasswordLockDelay-end");

    return iRetVal;
  }


  /**
   * The SDK result replaces the authorization flag; false covers denial, rejection of the profile
   * or routes, and SecurityException.
   */
  @Override
  public synchronized boolean setForwardRoutes(String profileName, List<String> routes) {
    LogUtil.debug(TAG, "setForwardRoutes-->Begin profileName=" +
                       profileName + " routes=" + routes);

    boolean success = isCallerAuthorized();

    if (success) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();

      try {
        success = vpnPolicy.setForwardRoutes(profileName, routes);
        LogUtil.debug(TAG, "vpnPolicy.setForwardRoutes");
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }

    LogUtil.debug(TAG, "setForwardRoutes-->End");

    return success;
  }


  /**
   * False is returned for denial or SecurityException as well as when power-off is disallowed.
   */
  @Override
  public synchronized boolean isPowerOffAllowed() {
    LogUtil.debug(TAG, "isPowerOffAllowed--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.isPowerOffAllowed();
        LogUtil.debug(TAG, "isPowerOffAllowed : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "isPowerOffAllowed--->end");

    return retrival;
  }


  /**
   * -1 marks denial or SecurityException and is distinct from a real capacity of zero.
   */
  @Override
  public synchronized long getAvailableCapacityExternal() {
    LogUtil.debug(TAG, "getAvailableCapacityExternal--->Begin");

    boolean success = isCallerAuthorized();
    long retrival = -1;

    if (success) {
      DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();

      try {
        retrival = deviceInventory.getAvailableCapacityExternal();
        LogUtil.debug(TAG, "getAvailableCapacityExternal : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "getAvailableCapacityExternal--->end");

    return retrival;
  }


  @Override
  public synchronized boolean activateBluetoothDeviceRestriction(boolean enabled) {
    LogUtil.debug(TAG, "activateBluetoothDeviceRestriction-->Begin enable: " + enabled);

    boolean success = isCallerAuthorized();

    if (success) {
      BluetoothPolicy btPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = btPolicy.activateBluetoothDeviceRestriction(enabled);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }

    LogUtil.debug(TAG, "activateBluetoothDeviceRestriction-->end success: " + success);

    return success;
  }


  /**
   * -1 is returned when the caller is denied, the email policy is null, or a SecurityException is
   * thrown; any other value comes straight from the SDK. The log reports the authorization flag,
   * not whether the SDK call succeeded.
   */
  @Override
  public long setInComingServerAddress(String ServerAddress, long accountId) {
    LogUtil.debug(TAG, "setInComingServerAddress--->begin");
    boolean isCallerAuthorized = isCallerAuthorized();
    long result = -1;
    
    if (isCallerAuthorized) {
      try {
        EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        // A null email policy skips the call and leaves the -1 result.
        if(null != emailPolicy) {
          result = emailPolicy.setInComingServerAddress(ServerAddress, accountId);
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }
    LogUtil.debug(TAG, "setInComingServerAddress--->end, success=" +
                       isCallerAuthorized + "," + " " + " newAccountId=" + result);  
    return result;
  }




  /**
   * -1 marks denial or SecurityException, so a device with no successful calls still reports 0.
   */
  @Override
  public synchronized int getSuccessCallsCount() {
    LogUtil.debug(TAG, "getSuccessCallsCount--->Begin");

    boolean success = isCallerAuthorized();
    int retrival = -1;

    if (success) {
      DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();

      try {
        retrival = deviceInventory.getSuccessCallsCount();
        LogUtil.debug(TAG, "getSuccessCallsCount : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "getSuccessCallsCount--->end");

    return retrival;
  }


  /**
   * Same pattern as setSyncPeakTimings: the accounts-changed broadcast follows only a successful
   * rename, and false covers denial, SDK refusal and SecurityException alike.
   */
  @Override
  public synchronized boolean setExchangeAccountName(String accountName, long accId) {
    LogUtil.debug(TAG, "setExchangeAccountName-Begin accountName: " + accountName + "accId: " + accId);

    boolean isCallerAuthorized = isCallerAuthorized();

    if (isCallerAuthorized) {
      ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();
      try {
        isCallerAuthorized = policy.setAccountName(accountName, accId);

        if (isCallerAuthorized) {
          LogUtil.debug(TAG, "setAccountName is Success !!!");
          policy.sendAccountsChangedBroadcast();
        } else {
          LogUtil.debug(TAG, "setAccountName is Failure !!!");
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        isCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setExchangeAccountName-End");

    return isCallerAuthorized;
  }


  @Override
  public boolean allowSystemBarVisibility(boolean allowed) {
    LogUtil.debug(TAG, "allowSystemBarVisibility--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      // The kiosk calls go through getEnterpriseDeviceManager2() rather than the
      // enterpriseDeviceManager field, and a null KioskMode leaves the result at false.
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();

      if (null != kioskMode) {
        LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");

        try {
          retrival = kioskMode.hideSystemBar(allowed);
          LogUtil.debug(TAG, "allowSystemBarVisibility: " + retrival);
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "SecurityException: " + e);
        }
      }
    }

    LogUtil.debug(TAG, "allowSystemBarVisibility--->end");

    return retrival;
  }


  /**
   * Returns the authorization flag, cleared only by a SecurityException; the SDK call's outcome is
   * not read, so true means the request was issued, not that the minimum took effect.
   */
  @Override
  public synchronized boolean setMinPasswordComplexChars(int size) {
    LogUtil.debug(TAG, "setMinPasswordComplexChars-begin size: " + size);

    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        passwordPolicy.setMinPasswordComplexChars(DeviceAdminUtils.getActiveAdmin(context), size);
        LogUtil.debug(TAG, "passwordPolicy.setMinPasswordComplexChars");
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        bisCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setMinPasswordComplexChars-end");

    return bisCallerAuthorized;
  }





  @Override
  public boolean isNavigationBarVisible() {
    boolean retvalue = false;
    LogUtil.debug(TAG, "isNavigationBarVisibile--->Begin");

    boolean success = isCallerAuthorized();

    if (success) {
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();

      if (null != kioskMode) {
        LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");

        try {

          // The SDK reports "hidden", so the value is negated to answer "visible". False also
          // comes back when the caller is denied, no KioskMode is available, or a
          // SecurityException is thrown, so false alone does not prove the bar is hidden.
          retvalue = !kioskMode.isNavigationBarHidden();
          LogUtil.debug(TAG, "isNavigationBarVisibile : " + retvalue);
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "SecurityException: " + e);
        }
      }
    }

    LogUtil.debug(TAG, "isNavigationBarVisibile--->end");

    return retvalue;
  }





  /**
   * False when the caller is denied, the email policy is null, the SDK rejects the port, or a
   * SecurityException is thrown.
   */
  @Override
  public boolean setOutGoingServerPort(int port, long accountId) {
    LogUtil.debug(TAG, "setOutGoingServerPort--->begin");
    boolean isCallerAuthorized = isCallerAuthorized();
    boolean result = false;
    
    if (isCallerAuthorized) {
      try {
        EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        if (null != emailPolicy) {
          result = emailPolicy.setOutGoingServerPort(port, accountId);
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }
    
    LogUtil.debug(TAG, "setOutGoingServerPort--->end, success=" +
                       result);
    
    return result;
  }


  @Override
  public synchronized boolean setUsbMediaPlayerAvailability(boolean enabled) {
    LogUtil.debug(TAG, "setUsbMediaPlayerAvailability--->Begin enable: " + enabled);

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.setUsbMediaPlayerAvailability(enabled);
        LogUtil.debug(TAG, "setUsbMediaPlayerAvailability : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "setUsbMediaPlayerAvailability--->end");

    return retrival;
  }


  /**
   * False when the caller is denied, the email policy is null, the SDK rejects the protocol, or a
   * SecurityException is thrown.
   */
  @Override
  public boolean setInComingProtocol(String protocol, long accountId) {
    LogUtil.debug(TAG, "setInComingProtocol--->begin");
    boolean isCallerAuthorized = isCallerAuthorized();
    boolean result = false;
    
    if (isCallerAuthorized) {
      try {
        EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        if (null != emailPolicy) {
          result = emailPolicy.setInComingProtocol(protocol, accountId);
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }
    
    LogUtil.debug(TAG, "setInComingProtocol--->end, success=" + 
                       result);
    
    return result;
  }


  /**
   * Same pattern as setSyncPeakTimings: the broadcast fires only when the SDK accepts the SSL
   * change, and false covers every failure path.
   */
  @Override
  public synchronized boolean setSSL(boolean enableSSL, long accId) {
    LogUtil.debug(TAG, "setSSL-Begin enableSSL: " + enableSSL + " accId: " + accId);

    boolean isCallerAuthorized = isCallerAuthorized();

    if (isCallerAuthorized) {
      ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();

      try {
        isCallerAuthorized = policy.setSSL(enableSSL, accId);

        if (isCallerAuthorized) {
          LogUtil.debug(TAG, "setSSL has succeeded!");
          policy.sendAccountsChangedBroadcast();
        } else {
          LogUtil.debug(TAG, "setSSL has failed.");
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        isCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setSSL-end");

    return isCallerAuthorized;
  }

    /**
     * Renames a VPN profile. Returns true only when the caller passes the check and setProfileName
     * throws no SecurityException; no other outcome of the rename is read.
     */
    @Override
    public synchronized boolean setVpnProfileName(String oldProfileName, String newProfileName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNProfileName-Begin oldProfileName: " + oldProfileName + " newProfileName: " + newProfileName);
        boolean success = isCallerAuthorized();
        if (success)
        {
            // The policy is fetched outside the try, so a SecurityException from the getter is not
            // caught here and reaches the caller.
            VpnPolicy vPNPolicy = enterpriseDeviceManager.getVpnPolicy();
            try
            {
                vPNPolicy.setProfileName(oldProfileName, newProfileName);
            }
            catch (SecurityException e)
            {
                LogUtil.warn("VPNPolicy", "Exception: " + e);
                // success started as the authorization result, so it has to be cleared here or a
                // refused rename would still report true.
                success = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNProfileName-End");
        return success;
    }

    /**
     * Returns null, not an empty list, when the caller is refused or the policy throws. Callers
     * must treat null as no answer.
     */
    @Override
    public synchronized List<AdminEntries> getBluetoothUuidBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromBlackLists-->Begin");
        List<AdminEntries> success = null;
        if (isCallerAuthorized())
        {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try
            {
                // The Knox control infos are converted to the AIDL AdminEntries type before they
                // cross the service boundary.
                success = ObjectConverter.bluetoothControlInfosToSafe(bluetoothPolicy.getBluetoothUUIDsFromBlackLists());
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromBlackLists-->end");
        return success;
    }

    /**
     * Not synchronized, unlike most methods here. -1 covers a refused caller, an absent policy and
     * a SecurityException alike; otherwise the id from getAccountId is returned unchanged.
     */
    @Override
    public long getEmailAccountId(String sDomain, String sEmailAddress, String sAccType) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getEmailAccountId--->begin");
        boolean retVal = isCallerAuthorized();
        long nAccId = -1;
        if (retVal)
        {
            try
            {
                // Fetched inside the try, unlike most methods here, so a SecurityException from
                // the getter is caught as well and leaves -1.
                EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                // A null policy skips the lookup and keeps -1.
                if (emailPolicy != null)
                {
                    nAccId = emailPolicy.getAccountId(sDomain, sEmailAddress, sAccType);
                }
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getEmailAccountId--->end, success=" + retVal + ", accId=" + nAccId);
        return nAccId;
    }

    /**
     * Returns null when the caller is refused or the policy throws, so null does not mean an empty
     * log.
     */
    @Override
    public synchronized List<String> getBluetoothLog() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothLog-->Begin");
        List<String> success = null;

        if (isCallerAuthorized()) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.getBluetoothLog();
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothLog-->end");
        return success;
    }

    /**
     * Not synchronized. false covers a refused caller, a policy that disallows recovery and a
     * SecurityException; showMsg is passed through unchanged.
     */
    @Override
    public boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed--->Begin showMsg: " + showMsg);
        boolean success = false;
        if (isCallerAuthorized())
        {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                boolean isAllowed = restrictionPolicy.isFirmwareRecoveryAllowed(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed : " + isAllowed);
                success = isAllowed;
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed--->end");
        return success;
    }

    /**
     * Returns true when the caller passes the check and setExternalStorageEncryption throws no
     * SecurityException; no other result of the call is read.
     */
    @Override
    public synchronized boolean setExternalStorageEncryption(boolean encrypt) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setExternalStorageEncryption-begin encrypt: " + encrypt);
        boolean success = isCallerAuthorized();
        if (success)
        {
            DeviceSecurityPolicy securityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
            try
            {
                securityPolicy.setExternalStorageEncryption(encrypt);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "securityPolicy.setExternalStorageEncryption");
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                // Cleared because success was seeded with the authorization result.
                success = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setExternalStorageEncryption-end");
        return success;
    }

    /**
     * false covers both tethering being disabled and the query failing, so the two cannot be told
     * apart.
     */
    @Override
    public synchronized boolean isWifiTetheringEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWifiTetheringEnabled--->Begin");
        boolean success = false;
        if (isCallerAuthorized())
        {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                boolean isAllowed = restrictionPolicy.isWifiTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isWifiTetheringEnabled : " + isAllowed);
                success = isAllowed;
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWifiTetheringEnabled--->end");
        return success;
    }

    /**
     * showMsg is passed through unchanged. false covers a refused caller, a disallowed clipboard
     * and a SecurityException.
     */
    @Override
    public synchronized boolean isClipboardAllowed(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed--->Begin");
        boolean success = false;
        if (isCallerAuthorized())
        {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                boolean isAllowed = restrictionPolicy.isClipboardAllowed(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed : " + isAllowed);
                success = isAllowed;
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed--->end");
        return success;
    }

    /**
     * Not synchronized. true once removePendingAccount returns without throwing; a refused caller,
     * a null policy or a SecurityException gives false.
     */
    @Override
    public boolean removePendingExchangeAccount(String PartnerAccountId, String EmailAddress, String Host, String Domain) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingExchangeAccount--->begin");
        boolean success = false;

        if (isCallerAuthorized()) {
            try {
                // Fetched inside the try, so a SecurityException from the getter is caught too.
                ExchangeAccountPolicy exchangePolicy = enterpriseDeviceManager.getExchangeAccountPolicy();
                if (exchangePolicy != null) {
                    exchangePolicy.removePendingAccount(PartnerAccountId, EmailAddress, Host, Domain);
                    success = true;
                }
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingExchangeAccount--->end, success=" + success);
        return success;
    }

    /**
     * Not synchronized, and it writes no begin or end log. response stays null when the caller is
     * refused or clearRules throws, and that null is still handed to the converter, so the
     * converter decides what the caller receives in those cases.
     */
    @Override
    public FirewallResponseSAFE[] clearFirewallRules(int ruleType) {
        FirewallResponse[] response = null;
        if (isCallerAuthorized()) {
            Firewall firewall = this.enterpriseDeviceManager.getFirewall();
            try {
                // ruleType goes to clearRules unchecked.
                response = firewall.clearRules(ruleType);
            } catch (SecurityException e) {
                LogUtil.warnWithCause("SAFEAgentServiceNewNamespace", "clearRules", e);
            }
        }
        return ObjectConverter.firewallResponsesToSafe(response);
    }

    /**
     * getRoamingPolicy() is chained inside the try, so a SecurityException from either call leaves
     * false. Only the exception message is logged, at debug level.
     */
    @Override
    public synchronized boolean isRoamingPushEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingPushEnabled-begin");
        boolean bRet = false;
        if (isCallerAuthorized())
        {
            try {
                bRet = this.enterpriseDeviceManager.getRoamingPolicy().isRoamingPushEnabled();
            } catch (SecurityException e) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingPushEnabled-end");
        return bRet;
    }

    /**
     * showMsg is passed through unchanged. false covers a refused caller, disallowed backup and a
     * SecurityException.
     */
    @Override
    public synchronized boolean isBackupAllowed(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed--->Begin showMsg: " + showMsg);
        boolean success = false;
        if (isCallerAuthorized())
        {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                boolean isAllowed = restrictionPolicy.isBackupAllowed(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed : " + isAllowed);
                success = isAllowed;
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed--->end");
        return success;
    }

    /**
     * Not synchronized. Unlike setVpnProfileName, the result comes from the policy call itself, so
     * the change can report false without any exception.
     */
    @Override
    public boolean setDateTimeChangeEnabled(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDateTimeChangeEnabled-->Begin");
        boolean success = false;

        if (isCallerAuthorized()) {
            DateTimePolicy dateTimePolicy = enterpriseDeviceManager.getDateTimePolicy();
            try {
                success = dateTimePolicy.setDateTimeChangeEnabled(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "dateTimePolicy.setDateTimeChangeEnabled");
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDateTimeChangeEnabled-->End");
        return success;
    }

    /**
     * The list goes to the policy exactly as received. The result is the policy's own answer, or
     * false when the caller is refused or it throws.
     */
    @Override
    public synchronized boolean setForbiddenStrings(List<String> list) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setForbiddenStrings-begin");
        boolean success = false;
        if (isCallerAuthorized())
        {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try
            {
                success = passwordPolicy.setForbiddenStrings(list);
                LogUtil.warn("SAFEAgentServiceNewNamespace", "passwordPolicy.setForbiddenStrings() success : " + success);
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setForbiddenStrings-end");
        return success;
    }

    /**
     * The result is the policy's answer for this package name. A refused caller or a
     * SecurityException gives false.
     */
    @Override
    public synchronized boolean addAppPackageNameToWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageNameToWhiteList-->Begin  packageName="  + packageName);
        boolean success = false;

        if (isCallerAuthorized())
        {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try
            {
                success = appPolicy.addAppPackageNameToWhiteList(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addAppPackageNameToWhiteList");
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageNameToWhiteList-->End");
        return success;
    }

    /**
     * Returns the policy's result for the requested setting, not the current state. A refused
     * caller or a SecurityException gives false.
     */
    @Override
    public synchronized boolean allowUserMobileDataLimit(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowUserMobileDataLimit--->Begin");
        boolean success = false;
        if (isCallerAuthorized())
        {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                boolean isAllowed = restrictionPolicy.allowUserMobileDataLimit(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowUserMobileDataLimit : " + isAllowed);
                success = isAllowed;
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowUserMobileDataLimit--->end");
        return success;
    }

    /**
     * needToShowPopup is passed through unchanged. false covers Bluetooth being off, a refused
     * caller and a SecurityException.
     */
    @Override
    public synchronized boolean isBluetoothEnabled(boolean needToShowPopup) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothEnabled--->Begin showMsg: " + needToShowPopup);
        boolean success = false;

        if (isCallerAuthorized()) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

            try {
                success = restrictionPolicy.isBluetoothEnabled(needToShowPopup);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothEnabled--->end");
        return success;
    }

    /**
     * Returns the policy's result. A refused caller or a SecurityException gives false.
     */
    @Override
    public synchronized boolean activateWifiSsidRestriction(boolean activate) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction-begin activate: " + activate);
        boolean success = false;
        if (isCallerAuthorized())
        {
            WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();
            try
            {
                success = wifiPolicy.activateWifiSsidRestriction(activate);
                if (success)
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction is Success");
                }
                else
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction is Failure");
                }
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            // This end entry is written only on the authorized path.
            LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction-end");
        }
        return success;
    }

    /**
     * false covers an insecure device, a refused caller and a SecurityException alike.
     */
    @Override
    public synchronized boolean isDeviceSecure() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDeviceSecure--->Begin");
        boolean success = false;
        if (isCallerAuthorized())
        {
            DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();
            try
            {
                boolean secure = deviceInventory.isDeviceSecure();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isDeviceSecure : " + secure);
                success = secure;
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDeviceSecure--->end");
        return success;
    }

    /**
     * profile is passed to the policy without any range check here.
     */
    @Override
    public synchronized boolean isProfileEnabled(int profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isProfileEnabled-->Begin profile: " + profile);
        boolean success = false;
        if (isCallerAuthorized())
        {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.isProfileEnabled(profile);
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isProfileEnabled-->end success: " + success);
        return success;
    }

    /**
     * false covers data transfer being disallowed, a refused caller and a SecurityException.
     */
    @Override
    public synchronized boolean getAllowBluetoothDataTransfer() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllowBluetoothDataTransfer-->Begin");
        boolean success = false;

        if (isCallerAuthorized())
        {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.getAllowBluetoothDataTransfer();
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromWhiteList-->end success: " + success);
        return success;
    }

    /**
     * Returns the policy's result. A refused caller or a SecurityException gives false.
     */
    @Override
    public synchronized boolean clearBluetoothUuidsFromBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromBlackList-->Begin");
        boolean success = false;
        if (isCallerAuthorized())
        {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.clearBluetoothUUIDsFromBlackList();
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromBlackList-->end success: " + success);
        return success;
    }

    /**
     * The result is the policy's answer for this permission string. A refused caller or a
     * SecurityException gives false.
     */
    @Override
    public synchronized boolean addAppPermissionToBlackList(String appPermission) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPermissionToBlackList-->Begin  appPermission="  + appPermission);
        boolean success = false;

        if (isCallerAuthorized())
        {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try
            {
                success = appPolicy.addAppPermissionToBlackList(appPermission);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addAppPermissionToBlackList");
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPermissionToBlackList-->End");
        return success;
    }

    /**
     * Returns the policy's result for the requested pairing state. A refused caller or a
     * SecurityException gives false.
     */
    @Override
    public synchronized boolean setPairingState(boolean enable) {

        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPairingState-->Begin enable: " + enable);
        boolean success = false;
        if (isCallerAuthorized())
        {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setPairingState(enable);
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPairingState-->end success: " + success);
        return success;
    }

    /**
     * The result is the policy's answer for this signature. A refused caller or a
     * SecurityException gives false.
     */
    @Override
    public synchronized boolean removeAppSignatureFromBlackList(String appSignature) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromBlackList-->Begin, appSignature="  + appSignature);
        boolean success = false;

        if (isCallerAuthorized())
        {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try
            {
                success = appPolicy.removeAppSignatureFromBlackList(appSignature);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppSignatureFromBlackList success="+success);
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromBlackList-->End");
        return success;
    }

    /**
     * Returns the policy's result for the requested setting, not the current state. A refused
     * caller or a SecurityException gives false.
     */
    @Override
    public synchronized boolean allowStatusBarExpansion(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarExpansion--->Begin enable: " + enable);
        boolean success = false;
        if (isCallerAuthorized())
        {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                boolean isAllowed = restrictionPolicy.allowStatusBarExpansion(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarExpansion : " + isAllowed);
                success = isAllowed;
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarExpansion--->end");
        return success;
    }

    /**
     * Not synchronized. A refused caller or a SecurityException gives false.
     */
    @Override
    public boolean removeAppPackageNameFromBatteryOptimizationWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBatteryOptimizationWhiteList-->Begin  packageName="  + packageName);
        boolean success = false;

        if (isCallerAuthorized())
        {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try
            {
                // The app is identified by package name alone; the second AppIdentity argument is
                // left null.
                AppIdentity app = new AppIdentity(packageName, null);
                int nResult = appPolicy.removePackageFromBatteryOptimizationWhiteList(app);
                // The policy answers with an int code, and checkApplicationPolicyResult turns it
                // into the boolean returned here.
                success = checkApplicationPolicyResult(nResult);

                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPackageNameFromBatteryOptimizationWhiteList-result: " + success);
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBatteryOptimizationWhiteList-->End");
        return success;
    }

    /**
     * Sets the minimum Wi-Fi security type. The int is passed to the policy as is, with no range
     * check here.
     */
    @Override
    public synchronized boolean setMinimumRequiredSecurity(int type){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumRequiredSecurity-begin secType: " + type);

        // An unauthorized caller gets false and no policy object is touched. The same check opens
        // every method below.
        boolean returnStatus = isCallerAuthorized();

        if(returnStatus) {
            try {
                WifiPolicy wifiPolicy = this.enterpriseDeviceManager.getWifiPolicy();
                returnStatus = wifiPolicy.setMinimumRequiredSecurity(type);
                if (returnStatus) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace",
                            "setMinimumRequiredSecurity is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace"," setMinimumRequiredSecurity was failed.");
                }
            } catch (SecurityException exc) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMinimumRequiredSecurity-end");
        return returnStatus;
    }

    /**
     * Sets the calendar, contacts, tasks and notes sync flags for the one account given by
     * accountId, then announces the change.
     */
    @Override
    public synchronized boolean setDataSyncs(boolean isCalendarSync, boolean isContactsSync, boolean isTasksSync,
                                             boolean isNotesSync, long accountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDataSyncs-Begin");
        LogUtil.debug("SAFEAgentServiceNewNamespace", " syncCalendar: " + isCalendarSync +
                " syncContacts: " + isContactsSync + " syncTasks: " + isTasksSync +
                " syncNotes: " + isNotesSync + " accId: " + accountId);

        boolean returnStatus = isCallerAuthorized();

        if (returnStatus) {
            ExchangeAccountPolicy exchangeAccountPolicy = this.enterpriseDeviceManager.getExchangeAccountPolicy();
            try {
                returnStatus = exchangeAccountPolicy.setDataSyncs(isCalendarSync, isContactsSync, isTasksSync, isNotesSync, accountId);
                if (returnStatus) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDataSyncs has succeeded!");
                    // The accounts-changed broadcast is sent only after a successful update. On a
                    // false result or an exception nothing is announced.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDataSyncs has failed.");
                }
            } catch (SecurityException exc) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDataSyncs-end");
        return returnStatus;
    }

    /**
     * showMessage is passed straight through to the policy query.
     */
    @Override
    public synchronized boolean isScreenCaptureEnabled(boolean showMessage) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled--->Begin showMsg: " + showMessage);

        boolean returnStatus = isCallerAuthorized();

        if (returnStatus) {

            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();

            try {
                // False comes back when capture is disabled, when the caller is unauthorized, and
                // when permission is refused. A false result alone does not mean capture is
                // disabled.
                returnStatus = restrictionPolicy.isScreenCaptureEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled : " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled--->end");
        return returnStatus;
    }

    /**
     * The profile int goes to the policy unchecked. The result is only logged at the end, not on
     * the success path.
     */
    @Override
    public synchronized boolean setProfileState(boolean enable, int profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setProfileState-->Begin enable: " + enable + " profile: " + profile);

        boolean returnStatus = isCallerAuthorized();

        if (returnStatus) {
            BluetoothPolicy bluetoothPolicy = this.enterpriseDeviceManager.getBluetoothPolicy();
            try {
                returnStatus = bluetoothPolicy.setProfileState(enable, profile);
            } catch (SecurityException exc) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
                returnStatus = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setProfileState-->end success: " + returnStatus);
        return returnStatus;
    }

    @Override
    public synchronized boolean allowFactoryReset(boolean allowReset) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFactoryReset--->Begin enable: " + allowReset);

        boolean returnStatus = isCallerAuthorized();

        RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
        if (returnStatus) {
            try {
                returnStatus = restrictionPolicy.allowFactoryReset(allowReset);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFactoryReset : " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFactoryReset--->end");
        return returnStatus;
    }

    /**
     * Changes the stored password of the Exchange account accountId. Only the account id and the
     * result are logged, never the password.
     */
    @Override
    public synchronized boolean setExchangeAccountPassword( String password, long accountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setExchangeAccountPassword-Begin accId: " + accountId);

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            ExchangeAccountPolicy exchangeAccountPolicy = this.enterpriseDeviceManager.getExchangeAccountPolicy();
            try {
                returnStatus = exchangeAccountPolicy.setPassword(password, accountId);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "exchangeAccountPolicy.setPassword: " + returnStatus);
                if (returnStatus) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPassword is Success !!!");
                    // As in setDataSyncs, the broadcast follows only a successful update.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPassword is Failure !!!");
                }
            } catch (SecurityException exc) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setExchangeAccountPassword-End");
        return returnStatus;
    }

    /**
     * This method gets kiosk mode through getEnterpriseDeviceManager2() instead of the
     * enterpriseDeviceManager field.
     */
    @Override
    public boolean disableKioskMode() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode--->Begin");

        boolean returnStatus = isCallerAuthorized();

        if (returnStatus) {
            KioskMode kioskMode = this.getEnterpriseDeviceManager2().getKioskMode();
            // A null kiosk mode is skipped without an exception.
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    kioskMode.disableKioskMode();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode : " + returnStatus);
                } catch (SecurityException e) {
                    LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                    returnStatus = false;
                }
            } else {
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode--->end");
        return returnStatus;
    }

    /**
     * Copies the stored Wi-Fi profile for ssid into a WifiAdminConfig, field by field. The result
     * is null when the caller is unauthorized, when no profile exists for ssid, or when the lookup
     * throws SecurityException.
     */
    @Override
    public synchronized WifiAdminConfig getWifiProfile(String ssid) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getWifiProfile-begin ssid: " + ssid);

        boolean returnStatus = isCallerAuthorized();

        WifiAdminConfig wifiAdminConfig = null;
        if(returnStatus) {
            try {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "convertFrom from WifiAdminProfile to WifiAdminProfileSAFE-begin");

                WifiAdminProfile wifiAdminProfile = this.enterpriseDeviceManager.getWifiPolicy().getWifiProfile(ssid);
                // An ssid with no stored profile returns null here. On this path the end log line
                // below is not written.
                if (wifiAdminProfile == null) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "WifiAdminProfile is null, return..");
                    return null;
                }

                wifiAdminConfig = new WifiAdminConfig();

                // Every field is copied as is, including password, psk and the WEP keys. A field
                // added to either class needs its own line here, or it stays at its default in the
                // returned object.
                wifiAdminConfig.ssid = wifiAdminProfile.ssid;
                wifiAdminConfig.security = wifiAdminProfile.security;
                wifiAdminConfig.anonymousIdentity = wifiAdminProfile.anonymousIdentity;

                wifiAdminConfig.caCertificate = wifiAdminProfile.caCertificate;
                wifiAdminConfig.clientCertification = wifiAdminProfile.clientCertification;
                wifiAdminConfig.password = wifiAdminProfile.password;
                wifiAdminConfig.phase2 = wifiAdminProfile.phase2;

                wifiAdminConfig.psk = wifiAdminProfile.psk;
                wifiAdminConfig.userIdentity = wifiAdminProfile.userIdentity;

                wifiAdminConfig.wepKey1 = wifiAdminProfile.wepKey1;
                wifiAdminConfig.wepKey2 = wifiAdminProfile.wepKey2;
                wifiAdminConfig.wepKey3 = wifiAdminProfile.wepKey3;
                wifiAdminConfig.wepKey4 = wifiAdminProfile.wepKey4;
                wifiAdminConfig.wepKeyId = wifiAdminProfile.wepKeyId;
                wifiAdminConfig.proxyState = wifiAdminProfile.proxyState;
                wifiAdminConfig.proxyHostname = wifiAdminProfile.proxyHostname;
                wifiAdminConfig.proxyPort = wifiAdminProfile.proxyPort;
                wifiAdminConfig.proxyPacUrl = wifiAdminProfile.proxyPacUrl;
                wifiAdminConfig.staticGateway = wifiAdminProfile.staticGateway;
                wifiAdminConfig.staticIp = wifiAdminProfile.staticIp;
                wifiAdminConfig.staticIpEnabled = wifiAdminProfile.staticIpEnabled;
                wifiAdminConfig.staticPrimaryDns = wifiAdminProfile.staticPrimaryDns;
                wifiAdminConfig.staticSecondaryDns = wifiAdminProfile.staticSecondaryDns;
                wifiAdminConfig.staticSubnetMask = wifiAdminProfile.staticSubnetMask;

                // Only the first proxy credential is copied. A null or empty list, or a null first
                // entry, leaves proxyUsername and proxyPassword unset.
                List<AuthConfig> authList = wifiAdminProfile.proxyAuthConfigList;
                if (authList != null && authList.size() > 0) {
                    AuthConfig authConfig = wifiAdminProfile.proxyAuthConfigList.get(0);

                    if (authConfig != null) {
                        wifiAdminConfig.proxyUsername = authConfig.getUsername();
                        wifiAdminConfig.proxyPassword = authConfig.getPassword();
                    }
                }
            } catch (SecurityException exc){
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getWifiProfile-end");
        return wifiAdminConfig;
    }

    /**
     * Turns Bluetooth logging on or off. The result is false when unauthorized or when permission
     * is refused.
     */
    @Override
    public synchronized boolean setBluetoothLogEnabled(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothLogEnabled-->Begin enable: " + enable);

        boolean returnStatus = isCallerAuthorized();

        if (returnStatus) {
            BluetoothPolicy bluetoothPolicy = this.enterpriseDeviceManager.getBluetoothPolicy();
            try {
                returnStatus = bluetoothPolicy.setBluetoothLogEnabled(enable);
            } catch (SecurityException exc) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothLogEnabled-->end success: " + returnStatus);
        return returnStatus;
    }

    /**
     * A query, so the false default makes "not allowed", "unauthorized" and "refused" look the
     * same to the caller.
     */
    @Override
    public synchronized boolean isBackgroundProcessLimitAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackgroundProcessLimitAllowed--->Begin");

        boolean returnStatus = isCallerAuthorized();

        if (returnStatus) {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try {
                returnStatus = restrictionPolicy.isBackgroundProcessLimitAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackgroundProcessLimitAllowed: " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackgroundProcessLimitAllowed--->end");
        return returnStatus;
    }

    /**
     * Passes enable to the home key restriction. A false result also covers an unauthorized
     * caller.
     */
    @Override
    public synchronized boolean setHomeKeyState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setHomeKeyState--->Begin enable: " + enable);

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try {
                returnStatus = restrictionPolicy.setHomeKeyState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setHomeKeyState : " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setHomeKeyState--->end");
        return returnStatus;
    }

    /**
     * Passes enable to the cellular data restriction. It has the same false default as the other
     * restriction setters.
     */
    @Override
    public synchronized boolean setCellularData(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCellularData--->Begin enable: " + enable);

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try {
                returnStatus = restrictionPolicy.setCellularData(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setCellularData : " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCellularData--->end");
        return returnStatus;
    }

    /**
     * Returns false both when date and time changes are blocked and when the caller is
     * unauthorized or refused.
     */
    @Override
    public boolean isDateTimeChangeEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDateTimeChangeEnabled-->Begin");

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            DateTimePolicy dateTimePolicy = this.enterpriseDeviceManager.getDateTimePolicy();
            try {
                returnStatus = dateTimePolicy.isDateTimeChangeEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "dateTimePolicy.setDateTimeChangeEnabled");
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDateTimeChangeEnabled-->End isEnabled: " + returnStatus);
        return returnStatus;
    }

    /**
     * Builds an EmailAccount from the given server settings and adds it. The result is -1 when the
     * caller is unauthorized, when no email policy object is returned, or when SecurityException
     * is thrown. Otherwise it is whatever addNewAccount returns.
     */
    @Override
    public long addNewEmailAccount(String emailAddress, String inComingProtocol, String inComingServerAddress, int inComingServerPort,
                                   String inComingServerLogin, String inComingServerPassword, String outGoingProtocol, String outGoingServerAddress,
                                   int outGoingServerPort, String outGoingServerLogin, String outGoingServerPassword,
                                   boolean outgoingServerUseSSL, boolean outgoingServerUseTLS,
                                   boolean outgoingServerAcceptAllCertificates, boolean incomingServerUseSSL, boolean incomingServerUseTLS,
                                   boolean incomingServerAcceptAllCertificates, String signature, boolean isNotify) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewEmailAccount-->begin");
        boolean returnStatus = isCallerAuthorized();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "success=" + returnStatus);
        long accId = -1L;
        if(returnStatus) {
            try {
                EmailAccountPolicy emailAccountPolicy = this.enterpriseDeviceManager.getEmailAccountPolicy();
                if (emailAccountPolicy != null) {
                    // Both passwords are left out of this log line. Only the address, protocols,
                    // servers, ports and logins are written.
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "emailAddress=" + emailAddress + ",  inComingProtocol=" + inComingProtocol +
                            ", inComingServerAddress=" + inComingServerAddress + ", inComingServerPort=" + inComingServerPort +
                            ", inComingServerLogin=" + inComingServerLogin + ", outGoingProtocol=" + outGoingProtocol +
                            ", outGoingServerAddress=" + outGoingServerAddress + ", outGoingServerPort=" + outGoingServerPort +
                            ", outGoingServerLogin=" + outGoingServerLogin);

                    EmailAccount emailAccount = new EmailAccount(emailAddress, inComingProtocol, inComingServerAddress, inComingServerPort,
                            inComingServerLogin, inComingServerPassword, outGoingProtocol,
                            outGoingServerAddress, outGoingServerPort, outGoingServerLogin,
                            outGoingServerPassword);
                    // The SSL, TLS and accept-all-certificates flags, the signature and isNotify
                    // are set on the object before it is added. The constructor takes only
                    // addresses, ports and credentials.
                    emailAccount.incomingServerUseSSL = incomingServerUseSSL;
                    emailAccount.incomingServerUseTLS = incomingServerUseTLS;
                    emailAccount.incomingServerAcceptAllCertificates = incomingServerAcceptAllCertificates;
                    emailAccount.outgoingServerUseSSL = outgoingServerUseSSL;
                    emailAccount.outgoingServerUseTLS = outgoingServerUseTLS;
                    emailAccount.outgoingServerAcceptAllCertificates = outgoingServerAcceptAllCertificates;
                    emailAccount.signature = signature;
                    emailAccount.isNotify = isNotify;
                    accId = emailAccountPolicy.addNewAccount(emailAccount);
                }
            } catch (SecurityException exc){
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
            }
        }
        // The account id is logged Base64-encoded, not as the raw number. The -1 default is
        // encoded as well.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewEmailAccount-->end,  accId=" + AppUtils.encodeBase64(Long.toString(accId)));
        return accId;
    }

    /**
     * The result is 0 when unauthorized or on SecurityException. That is the same as a policy
     * requiring no complex characters.
     */
    @Override
    public synchronized int getMinPasswordComplexChars() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinPasswordComplexChars-begin");
        int complexChars = 0;

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            PasswordPolicy passwordPolicy = this.enterpriseDeviceManager.getPasswordPolicy();
            try {
                // The value is read for the admin component that DeviceAdminUtils.getActiveAdmin
                // returns for this service's context.
                complexChars = passwordPolicy.getMinPasswordComplexChars(DeviceAdminUtils.getActiveAdmin(this.context));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getMinPasswordComplexChars: " + complexChars);
            } catch(SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinPasswordComplexChars-end");
        return complexChars;
    }

    /**
     * The result is 0 when unauthorized or refused, so 0 alone does not show what the policy says.
     */
    @Override
    public synchronized int getMaximumCharacterOccurences() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterOccurences-begin");
        int maxCount = 0;

        boolean returnStatus = isCallerAuthorized();

        if (returnStatus) {
            PasswordPolicy passwordPolicy = this.enterpriseDeviceManager.getPasswordPolicy();
            try {
                maxCount = passwordPolicy.getMaximumCharacterOccurences();
                LogUtil.warn("SAFEAgentServiceNewNamespace",
                        "passwordPolicy.getMaximumCharacterOccurences() number : " + maxCount);
            } catch(SecurityException exc) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exc);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterOccurences-end");
        return maxCount;
    }

    /**
     * Returns false when mock locations are disabled, and also when unauthorized or refused.
     */
    @Override
    public synchronized boolean isMockLocationEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMockLocationEnabled--->Begin");

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try {
                returnStatus = restrictionPolicy.isMockLocationEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isMockLocationEnabled : " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMockLocationEnabled--->end");
        return returnStatus;
    }

    /**
     * showMessage is passed through. False covers both a disabled Wi-Fi and a refused or
     * unauthorized call.
     */
    @Override
    public synchronized boolean isWiFiEnabled(boolean showMessage) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled--->Begin showMsg: " + showMessage);

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try {
                returnStatus = restrictionPolicy.isWiFiEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled : " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled--->end");
        return returnStatus;
    }

    /**
     * Passes isRecoveryAllowed to the restriction policy. False also means unauthorized or
     * refused.
     */
    @Override
    public boolean allowFirmwareRecovery(boolean isRecoveryAllowed) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery--->Begin allow: " + isRecoveryAllowed);

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try {
                returnStatus = restrictionPolicy.allowFirmwareRecovery(isRecoveryAllowed);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery: " + returnStatus);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery--->end");
        return returnStatus;
    }

    /**
     * This method writes no begin log. The single log line after the call carries the result.
     */
    @Override
    public boolean setGPSStateChangeAllowed(boolean isChangeAllowed) {
        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            LocationPolicy locationPolicy = this.enterpriseDeviceManager.getLocationPolicy();
            try {
                returnStatus = locationPolicy.setGPSStateChangeAllowed(isChangeAllowed);
            } catch (SecurityException exp) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + exp);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setGPSStateChangeAllowed " + returnStatus);
        return returnStatus;
    }

    /**
     * Power-off goes through the CustomDeviceManager singleton, not enterpriseDeviceManager. True
     * only means powerOff returned without a SecurityException; the call here gives back no result
     * to check.
     */
    @Override
    public synchronized boolean powerOffDevice() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "powerOffDevice-->Begin");

        boolean returnStatus = isCallerAuthorized();
        if (returnStatus) {
            SystemManager sysManager = CustomDeviceManager.getInstance().getSystemManager();
            try {
                sysManager.powerOff();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "SystemManager.powerOffDevice");
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                returnStatus = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "powerOffDevice-->End");
        return returnStatus;
    }

    /**
     * The OS string is null when the caller is unauthorized or permission is refused. Callers must
     * handle null.
     */
    @Override
    public synchronized String getDeviceOS() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getDeviceOS--->Begin");

        boolean returnStatus = isCallerAuthorized();
        String os = null;
        if (returnStatus) {
            DeviceInventory deviceInventory = this.enterpriseDeviceManager.getDeviceInventory();
            try {
                os = deviceInventory.getDeviceOS();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "getDeviceOS : " + os);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getDeviceOS--->end");
        return os;
    }

    /**
     * Returns false when the caller is not authorized, when Knox throws SecurityException, or when
     * the policy reports failure. profileName is passed to Knox as given, without any check here.
     */
    @Override
    public synchronized boolean setVpnPptpEncryptionEnabled(String profileName, boolean encryptionEnable)
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNPPTPEncryptionEnabled-Begin profileName: " + profileName + " enabled: " + encryptionEnable);
        boolean bResult = false;
        if (isCallerAuthorized())
        {
            VpnPolicy vpnPolicy = this.enterpriseDeviceManager.getVpnPolicy();
            try
            {
                bResult = vpnPolicy.setPPTPEncryptionEnabled(profileName, encryptionEnable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setPPTPEncryptionEnabled: " + bResult);
            }
            catch (SecurityException e)
            {
                bResult = false;
                LogUtil.warn("VPNPolicy", "Exception: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNPPTPEncryptionEnabled-End");
        return bResult;
    }


    /**
     * A false result may just mean the caller is not authorized or Knox denied the query. It does
     * not prove that voice roaming is off.
     */
    @Override
    public synchronized boolean isRoamingVoiceCallsEnabled()
    {
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingVoiceCallsEnabled-begin");
        if (isCallerAuthorized())
        {
            try
            {
                // Both the roaming policy lookup and the query sit inside the try, so a
                // SecurityException from either one leaves bResult false.
                bResult = enterpriseDeviceManager.getRoamingPolicy().isRoamingVoiceCallsEnabled();
            }
            catch (SecurityException sec)
            {
                LogUtil.debug("SAFEAgentServiceNewNamespace", sec.getMessage());
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingVoiceCallsEnabled-end");
        return bResult;
    }


    /**
     * The visibility flag goes straight to Knox. The result is false unless the caller is
     * authorized and Knox reports success.
     */
    @Override
    public synchronized boolean setPasswordVisibilityEnabled(boolean visibility)
    {
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordVisibilityEnabled-Begin");

        if (isCallerAuthorized())
        {
            //instance of Samsung MDF APIs Password policy
            PasswordPolicy pwdPolicy = this.enterpriseDeviceManager.getPasswordPolicy();
            try
            {
                bResult = pwdPolicy.setPasswordVisibilityEnabled(visibility);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordVisibilityEnabled, success : " + bResult);
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordVisibilityEnabled-end");
        return bResult;
    }


    /**
     * Clears every password restriction in one Knox call. The result is false on an unauthorized
     * caller, on SecurityException, or when Knox reports failure.
     */
    @Override
    public synchronized boolean deleteAllPasswordRestrictions()
    {
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteAllRestrictions-begin");

        if (isCallerAuthorized())
        {
            //instance of Samsung MDF APIs Password policy
            PasswordPolicy pwdPolicy = this.enterpriseDeviceManager.getPasswordPolicy();
            try
            {
                bResult = pwdPolicy.deleteAllRestrictions();
                if (bResult)
                    LogUtil.warn("SAFEAgentServiceNewNamespace", "passwordPolicy.deleteAllRestrictions() succeeded");
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteAllRestrictions-end");

        return bResult;
    }

    /**
     * to remove the devices from the White list
     */
    @Override
    public synchronized boolean removeBluetoothDevicesFromWhiteList(List<String> devices) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromWhiteList-->Begin");
        boolean bResult = false;
        if (isCallerAuthorized()) {
            //instance of Android MDF bluetooth policy
            BluetoothPolicy bPolicy = this.enterpriseDeviceManager.getBluetoothPolicy();
            try {
                bResult = bPolicy.removeBluetoothDevicesFromWhiteList(devices);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromWhiteList-->end success: " + bResult);
        return bResult;
    }

    /**
     * The flag goes unchanged to RestrictionPolicy. false covers an unauthorized caller, denial
     * and a Knox failure alike.
     */
    @Override
    public synchronized boolean setWifiTethering(boolean enabled)
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiTethering--->Begin enable: " + enabled);
        boolean bResult = false;
        if( isCallerAuthorized() )
        {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                bResult = restrictionPolicy.setWifiTethering(enabled);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiTethering : " +bResult);
            }
            catch(SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+ e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiTethering--->end");
        return bResult;
    }

    /**
     * Returns null when the caller is not authorized, when no APN policy is available, when Knox
     * returns no list, or on SecurityException. An empty list comes back only when Knox itself
     * returns an empty list.
     */
    @Override
    public List<String> getApnList() {
        List<String> apnList = null;
        boolean bResult = isCallerAuthorized();

        if( bResult ) {
            try {
                ApnSettingsPolicy apnPolicy = this.enterpriseDeviceManager.getApnSettingsPolicy();

                // This null check means a missing APN policy is logged as an error and yields
                // null, not an exception.
                if( null != apnPolicy ) {

                    List<ApnSettings> safeApnList = apnPolicy.getApnList();

                    if( null != safeApnList ) {
                        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList size: " + safeApnList.size());
                        // The result list is created only after Knox returns a non-null list, so
                        // any earlier failure leaves apnList null.
                        apnList = new ArrayList<String>();
                        for( ApnSettings apnSetting : safeApnList ) {
                            // Each APN becomes one JSON string, in the order Knox returned them.
                            // For example, 3 ApnSettings give 3 strings.
                            String apnJSON = ObjectConverter.apnSettingsToJson(apnSetting);
                            apnList.add( apnJSON );
                        }
                    } else {
                        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList is null");
                    }


                } else {
                    LogUtil.error("SAFEAgentServiceNewNamespace", "getApnList ApnPolicy is null");
                }

            } catch( SecurityException e ) {
                LogUtil.error( "SAFEAgentServiceNewNamespace", "getApnList SecurityException: " + e);
                bResult = false;
            }
        }

        // bResult is used only for this log line; the caller gets nothing but apnList.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList success: " + bResult);

        return apnList;
    }

    /**
     * list is passed unchanged to Firewall.getDomainFilterRules. This method is not synchronized,
     * unlike most of the others here.
     */
    @Override
    public List<DomainFilter> getDomainFilterRules(List<String> list)
    {
        List<DomainFilterRule> domainList = null;
        if( isCallerAuthorized() )
        {
            Firewall firewallPolicy = this.enterpriseDeviceManager.getFirewall();
            try
            {
                domainList = firewallPolicy.getDomainFilterRules(list);
            }
            catch( SecurityException e )
            {
                LogUtil.warnWithCause( "SAFEAgentServiceNewNamespace", "getDomainFilterRule", e );
            }
        }
        // The converter is called even when domainList is still null (caller not authorized, or
        // SecurityException). So ObjectConverter decides what such a caller receives.
        return ObjectConverter.domainFilterRulesToSafe(domainList);
    }

    /**
     * Returns true once the caller is authorized and setRoamingData does not throw.
     */
    @Override
    public  synchronized boolean setRoamingData(boolean roamData)
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingData-begin enable: " + roamData);
        boolean bResult = isCallerAuthorized();
        if (bResult)
        {
            try
            {
                // Any value setRoamingData returns is not read. Success here means only that no
                // SecurityException was raised.
                enterpriseDeviceManager.getRoamingPolicy().setRoamingData(roamData);
            }
            catch (SecurityException sec)
            {
                LogUtil.debug("SAFEAgentServiceNewNamespace", sec.getMessage());
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingData-end");
        return bResult;
    }

    /**
     *These methods are used for checking restrictions applied to settings.
     */
    @Override
    public  synchronized boolean isSettingsChangesAllowed(boolean showMsg)
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed--->Begin showMsg: " + showMsg);
        boolean bResult = false;
        if (isCallerAuthorized())
        {
            RestrictionPolicy restrictionPolicy = this.enterpriseDeviceManager.getRestrictionPolicy();
            try
            {
                bResult = restrictionPolicy.isSettingsChangesAllowed(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed : " +bResult);
            }
            catch(SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+ e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed--->end");
        return bResult;
    }


    /**
     * Implementation of the allowOpenWifiAp interface function. This method is used to allow or deny open Wi-Fi Access Point.
     */
    @Override
    public  synchronized boolean allowOpenWifiAp(boolean enable)
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp-begin allow: " + enable);

        boolean bResult = false;

        if(isCallerAuthorized())
        {
            WifiPolicy wifiPolicy = this.enterpriseDeviceManager.getWifiPolicy();
            try
            {
                bResult = wifiPolicy.allowOpenWifiAp(enable);
                if(bResult)
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp is Success");
                else
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp is Failure");
            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult =  false;
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp-end");
        return bResult;
    }


    /**
     * Returns the number of failed logins before the device is disabled.
     */
    @Override
    public  synchronized int getMaximumFailedPasswordsForDeviceDisable()
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumFailedPasswordsForDeviceDisable-begin");
        // 0 is also what an unauthorized caller or a SecurityException produces, so a 0 result
        // cannot be told apart from a policy value of 0.
        int number = 0;

        if (isCallerAuthorized())
        {
            //instance of Samsung MDF APIs Password policy
            PasswordPolicy pwdPolicy = this.enterpriseDeviceManager.getPasswordPolicy();
            try
            {
                number = pwdPolicy.getMaximumFailedPasswordsForDeviceDisable();
                LogUtil.warn( "SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumFailedPasswordsForDeviceDisable() number : " + number);
            }
            catch (SecurityException e)
            {
                LogUtil.warn( "SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumFailedPasswordsForDeviceDisable-end");
        return number;
    }


    /**
     * Not synchronized. Returns false when the caller is not authorized or Knox throws.
     */
    @Override
    public boolean isGpsStateChangeAllowed()
    {
        boolean bResult = false;

        if(isCallerAuthorized())
        {
            LocationPolicy locPolicy = this.enterpriseDeviceManager.getLocationPolicy();
            try
            {
                bResult = locPolicy.isGPSStateChangeAllowed();
            }
            catch (SecurityException e)
            {
                bResult =  false;
                LogUtil.warn( "SAFEAgentServiceNewNamespace", "SecurityException: " + e);

            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isGPSStateChangeAllowed " + bResult);
        return  bResult;
    }

    /**
     * Returns null when the caller is not authorized, when Knox returns null, or on
     * SecurityException. Otherwise it returns the array converted element by element by
     * ObjectConverter.
     */
    @Override
    public synchronized AppUsageStats[] getAvgNoAppUsagePerMonth() {

                LogUtil.debug("SAFEAgentServiceNewNamespace", "getAvgNoAppUsagePerMonth-->Begin");
                AppUsageStats[] lst = null;
                if (isCallerAuthorized()) {
                    ApplicationPolicy appPolicy = this.enterpriseDeviceManager.getApplicationPolicy();
                    try {
                        AppInfoLastUsage[] safeLst = appPolicy.getAvgNoAppUsagePerMonth();
                        if (safeLst != null) {
                            LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAvgNoAppUsagePerMonth success");
                            lst = ObjectConverter.appInfoLastUsageArrayToSafe(safeLst);
                        } else {
                            LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAvgNoAppUsagePerMonth failed");
                        }


                    } catch (SecurityException e) {
                        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                    }
                }
                LogUtil.debug("SAFEAgentServiceNewNamespace", "getAvgNoAppUsagePerMonth-->End");
                return lst;
            }

    /**
     * name goes unchanged to VpnPolicy.isAdminProfile. false also covers an unauthorized caller
     * and SecurityException.
     */
    @Override
    public synchronized  boolean  isAdminProfile( String name) {

        LogUtil.debug("SAFEAgentServiceNewNamespace", "isAdminProfile-->Begin profileName=" + name);
        boolean bResult = false;
        if (isCallerAuthorized()) {
            //instance of Android MDF VPN policy
            VpnPolicy vp = this.enterpriseDeviceManager.getVpnPolicy();
            try {
                boolean flag = vp.isAdminProfile(name);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.isAdminProfile");
                bResult = flag;
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isAdminProfile-->End");
        return bResult;
    }

    /**
     * Returns the Exchange account id, or -1 when the caller is not authorized, Knox throws, or
     * addNewAccount reports failure.
     */
    @Override
    public synchronized long addNewExchangeAccount(String displayName, String emailAddress, String easUser, String easDomain,
                                                   int syncLookback, int syncInterval, boolean isDefaultAccount, String senderName, String protocolVersion, String signature, boolean emailNotificationVibrateAlways
            , boolean alwaysVibrate, String serverAddress, boolean requireSSL, boolean checkSMIME, boolean acceptAllCerts,
                                                   String password, String namespace, int peakStartTime, int peakEndTime, int peakDays, int roamsync,
                                                   int offpeaksync, int suspend, int retrivalSize, int periodCalendar, boolean isNotify, int syncContact,
                                                   int syncCalendar, byte[] certData, String certPassword)
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewExchangeAccount-Begin emailAddress: " + emailAddress +  "easUser: " +easUser +
                "easDomain: " + easDomain + "serverAddress: " + serverAddress);
        long id = -1;
        if (isCallerAuthorized())
        {

            ExchangeAccountPolicy exchangeAccPolicy =  this.enterpriseDeviceManager.getExchangeAccountPolicy();
            try
            {

                // The core fields go into the constructor and are then assigned again below along
                // with the optional ones. All of them must be set before addNewAccount, because
                // that call reads the object as it stands.
                ExchangeAccount exAccount = new ExchangeAccount(emailAddress, easUser, easDomain,
                        serverAddress, password);

                //  this sets optional parameters for this exchange account
                exAccount.displayName = displayName;
                exAccount.emailAddress = emailAddress;
                exAccount.easUser = easUser;
                exAccount.easDomain = easDomain;
                exAccount.syncLookback = syncLookback;
                exAccount.syncInterval = syncInterval;
                exAccount.isDefault = isDefaultAccount;
                exAccount.senderName = senderName;
                exAccount.protocolVersion = protocolVersion;
                exAccount.signature = signature;
                exAccount.emailNotificationVibrateAlways = emailNotificationVibrateAlways;
                exAccount.serverAddress = serverAddress;
                exAccount.useSSL = requireSSL;
                exAccount.acceptAllCertificates = acceptAllCerts;
                exAccount.serverPassword = password;
                exAccount.serverPathPrefix = namespace;
                exAccount.peakStartTime = peakStartTime;
                exAccount.peakEndTime = peakEndTime;
                exAccount.peakDays = peakDays;
                // AgentService passes the roaming schedule in the parameter named offpeaksync here.
                exAccount.roamingSchedule = offpeaksync;
                exAccount.retrivalSize = retrivalSize;
                exAccount.periodCalendar = periodCalendar;
                exAccount.isNotify  = isNotify;
                exAccount.syncContacts = syncContact;
                exAccount.syncCalendar = syncCalendar;
                exAccount.certificateData = certData;
                exAccount.certificatePassword = certPassword;
                

                //add the account through the Exchange account policy
                long exchangeId = exchangeAccPolicy.addNewAccount(exAccount);

                // The account id is written to the log only in Base64 form, not as a plain number.
                LogUtil.debug("SAFEAgentServiceNewNamespace", "exchangeAccountPolicy.addNewAccount :" + AppUtils.encodeBase64(Long.toString(exchangeId)));
                //success or failure
                id = exchangeId;
                // Only a non-negative id counts as a created account.
                if (id >= 0) 
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "add a new exchange account with base parameters is Success !!!");

                    // The accounts-changed broadcast goes out only after a successful add, so
                    // listeners never hear about an account that was not created.
                    exchangeAccPolicy.sendAccountsChangedBroadcast();

                } 
                else 
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " add a new exchange account with base parameters is Failure !!!");
                }

            }
            catch (SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewExchangeAccount-end");
        return id;
    }

    /**
     * packageNames goes unchanged to ApplicationPolicy; null or empty lists are not handled here.
     * The result is false on an unauthorized caller, on SecurityException, or when Knox reports
     * failure.
     */
    @Override
    public synchronized boolean removePackagesFromNotificationBlackList( List<String> packageNames) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationBlackList-->Begin, packageList="+packageNames);

        boolean bRet = false;
        if(isCallerAuthorized())
        {
            //instance of Android MDF Application policy
            ApplicationPolicy appPolicy = this.enterpriseDeviceManager.getApplicationPolicy();
            try
            {
                boolean success = appPolicy.removePackagesFromNotificationBlackList(packageNames);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromNotificationBlackList success="+success);
                bRet = success;
            }
            catch(SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: "+ e);
                bRet = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationBlackList-->End");
        return bRet;
    }

    /**
     * ssid goes unchanged to WifiPolicy. Both the policy lookup and the removal sit inside the
     * try.
     */
    @Override
    public synchronized boolean removeWifiSsidsFromBlackList(List<String> ssid) {

        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromBlackList-begin ssid: " + ssid);
        boolean bResult = false;

        if(isCallerAuthorized())
        {
            try
            {
                bResult = enterpriseDeviceManager.getWifiPolicy().removeWifiSsidsFromBlackList(ssid);
                if (bResult)
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
                else
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
            }
            catch (SecurityException sec)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + sec);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromBlackList-end");
        return bResult;
    }

    /**
     * devices goes unchanged to BluetoothPolicy. false covers an unauthorized caller, denial and a
     * Knox failure.
     */
    @Override
    public synchronized boolean removeBluetoothDevicesFromBlackList(List<String> devices) {

        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromBlackList-->Begin");
        boolean bResult = false;
        if(isCallerAuthorized())
        {
            //instance of Android MDF bluetooth policy
            BluetoothPolicy bPolicy = this.enterpriseDeviceManager.getBluetoothPolicy();
            try
            {
                bResult = bPolicy.removeBluetoothDevicesFromBlackList(devices);
            }
            catch(SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: "+ e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromBlackList-->end success: " + bResult);
        return bResult;
    }

    /**
     * packageNames goes unchanged to ApplicationPolicy. Success is whatever Knox returns, or false
     * when the caller is not authorized or Knox throws.
     */
    @Override
    public synchronized boolean addPackagesToNotificationBlackList( List<String> packageNames) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationBlackList-->Begin  packageList="+packageNames);

        boolean bRet = false;
        if(isCallerAuthorized())
        {
            //instance of Android MDF Application policy
            ApplicationPolicy appPolicy = this.enterpriseDeviceManager.getApplicationPolicy();
            try
            {
                boolean success = appPolicy.addPackagesToNotificationBlackList(packageNames);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToNotificationBlackList");
                bRet = success;
            }
            catch(SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: "+ e);
                bRet = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationBlackList-->End");
        return bRet;
    }

    /**
     * ssid goes unchanged to WifiPolicy. false covers an unauthorized caller, denial and a Knox
     * failure.
     */
    @Override
    public synchronized boolean addWifiSsidsToWhiteList(List<String> ssid) {

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList-begin ssid: "+ssid);

        boolean bResult =false;
        if(isCallerAuthorized())
        {
            WifiPolicy wifiPolicy = this.enterpriseDeviceManager.getWifiPolicy();
            try
            {
                bResult = wifiPolicy.addWifiSsidsToWhiteList(ssid);
                if(bResult)
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList is Success");
                else
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList is Failure");

            }
            catch(SecurityException e)
            {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+ e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList-end");
        return bResult;
    }


    @Override
    public synchronized int getMaximumNumericSequenceLength()
    {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumNumericSequenceLength-begin");
        // 0 is also the result for an unauthorized caller or a SecurityException, so it cannot be
        // told apart from a policy value of 0.
        int length = 0;
        if(isCallerAuthorized())
        {
            //instance of Samsung MDF APIs Password policy
            PasswordPolicy pwdPolicy = this.enterpriseDeviceManager.getPasswordPolicy();
            try
            {
                length = pwdPolicy.getMaximumNumericSequenceLength();
                LogUtil.warn( "SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumNumericSequenceLength() number : " + length);
            }
            catch (SecurityException e)
            {
                LogUtil.warn( "SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumNumericSequenceLength-end");
        return length;
    }



    /**
     * API for android MDF to check if the bluetooth discoverable policy
     * restriction is set or not
     *
     * @return true if discoverable is enabled else false
     */
    @Override
    public synchronized boolean isDiscoverableEnabled() {
        // false is also returned when the caller is not authorized or Knox throws, not only when
        // discoverability is disabled.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDiscoverableEnabled-->Begin");
        boolean bResult = false;
        if (isCallerAuthorized()) {
            //instance of Android MDF bluetooth policy
            BluetoothPolicy bPolicy = this.enterpriseDeviceManager.getBluetoothPolicy();
            try {
                bResult = bPolicy.isDiscoverableEnabled();
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDiscoverableEnabled-->end success: " + bResult);
        return bResult;
    }

    @Override
    public boolean removeExchangePendingAccount(String accountEmail, String userName, String exchangeServer, String domain) {
        boolean result = isCallerAuthorized();
        if (result) {
            try {
                enterpriseDeviceManager.getExchangeAccountPolicy()
                        .removePendingAccount(accountEmail, userName, exchangeServer, domain);
                // removePendingAccount's return value is ignored. An authorized call that does not
                // throw always reports true.
                result = true;
            } catch (SecurityException e) {
                LogUtil.debugException(TAG, e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "removeExchangePendingAccount: " + result);
        return result;
    }

    @Override
    public synchronized boolean isClipboardShareAllowed() {
        LogUtil.debug(TAG, "isClipboardShareAllowed--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            // Read-only query. An unauthorized caller gets false, the same as a disallowed
            // setting, so false alone does not tell the two apart.
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = rPolicy.isClipboardShareAllowed();
                LogUtil.debug(TAG, "result : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "isClipboardShareAllowed--->end");
        return result;
    }

    @Override
    public synchronized boolean isKillingActivitiesOnLeaveAllowed() {
        LogUtil.debug(TAG, "isKillingActivitiesOnLeaveAllowed--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = rPolicy.isKillingActivitiesOnLeaveAllowed();
                LogUtil.debug(TAG, "isKillingActivitiesOnLeaveAllowed: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "isKillingActivitiesOnLeaveAllowed--->end");
        return result;
    }

    @Override
    public synchronized boolean removePackagesFromForceStopWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-->Begin, packageList="+packageList);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // The list is passed to Knox as is. Success is whatever ApplicationPolicy reports.
                result = appPolicy.removePackagesFromForceStopWhiteList(packageList);
                LogUtil.debug(TAG, "appPolicy.removePackagesFromForceStopWhiteList success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-->End");
        return result;
    }

    @Override
    public boolean setPreferredApn(long apnId) {
        boolean result = isCallerAuthorized();
        if (result) {
            // Reset after authorization so that only a positive answer from the APN policy yields
            // true. A null policy or a SecurityException leaves it false.
            result = false;
            try {
                ApnSettingsPolicy apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();
                if (apnPolicy != null) {
                    result = apnPolicy.setPreferredApn(apnId);
                } else {
                    LogUtil.error(TAG, "setPreferredApn ApnPolicy is null");
                }
            } catch (SecurityException e) {
                LogUtil.error(TAG, "setPreferredApn SecurityException: " + e);
            }
        }
        LogUtil.debug(TAG, "setPreferredApn success: " + result + " id: " + apnId);
        return result;
    }

    @Override
    public boolean setOutGoingServerPassword(String pass, long emailAccountId) {
        LogUtil.debug(TAG, "setOutGoingServerPassword--->begin");
        boolean result = isCallerAuthorized();
        if (result) {
            // Reset after authorization so that a missing EmailAccountPolicy or a
            // SecurityException returns false. The password itself is never logged.
            result = false;
            try {
                EmailAccountPolicy eap = enterpriseDeviceManager.getEmailAccountPolicy();
                if (eap != null) {
                    result = eap.setOutGoingServerPassword(pass, emailAccountId);
                }
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "setOutGoingServerPassword--->end, success=" +result);
        return result;
    }

    @Override
    public synchronized boolean updateApplication(String apkFilePath) {
        LogUtil.debug(TAG, "updateApplication-->Begin apkFilePath="+apkFilePath);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // apkFilePath is handed to Knox unchanged. The caller must supply a path Knox can
                // read.
                result = appPolicy.updateApplication(apkFilePath);
                LogUtil.debug(TAG, "appPolicy.updateApplication success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "uninstallApplications-->End");
        return result;
    }

    @Override
    public String getApnSettings(long apnId) {
        // Null is returned when the caller is unauthorized, the policy is null, no APN has this
        // id, or Knox throws. Callers must handle null rather than an empty JSON string.
        String json = null;
        boolean result = isCallerAuthorized();
        if (result) {
            try {
                ApnSettingsPolicy apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();
                if (apnPolicy != null) {
                    ApnSettings apnSettings = apnPolicy.getApnSettings(apnId);
                    if (apnSettings != null) {
                        json = ObjectConverter.apnSettingsToJson(apnSettings);
                    } else {
                        LogUtil.debug(TAG, "getApnSettings: " + apnId
                                + " don't exist");
                    }
                } else {
                    LogUtil.error(TAG, "getApnSettings ApnPolicy is null");
                }
            } catch (SecurityException e) {
                LogUtil.error(TAG, "SecurityException: " + e);
                // result only feeds the log below. The method returns json, which is still null on
                // this path.
                result = false;
            }
        }
        LogUtil.debug(TAG, "getApnSettings success: " + result + " apnId: "
                + apnId);
        return json;
    }

    @Override
    public synchronized List<String> getCertificatesFromKeystore(int type, int category) {
        LogUtil.debug(TAG, "getCertificatesFromKeystore-begin keystore: "+category);
        boolean result = isCallerAuthorized();
        // Created before the authorization check, so unauthorized callers and SecurityException
        // both yield an empty list, never null.
        List<String> certStrings = new ArrayList<String>();
        if(result){
            CertificateProvisioning certPolicy = enterpriseDeviceManager.getCertificateProvisioning();
            try{
                // The category is translated through ObjectConverter.idMap before it reaches Knox.
                // The type argument is not used in this lookup.
                List<CertificateInfo> certList = certPolicy.getCertificatesFromKeystore(ObjectConverter.idMap.get(category));
                for(CertificateInfo c : certList){
                    // Only aliases leave this method. An alias appears once for each
                    // CertificateInfo Knox returns.
                    certStrings.add(c.getAlias());
                }
            }catch(SecurityException e){
                LogUtil.warn(TAG, "SecurityException: "+e);
            }
            LogUtil.debug(TAG, "getCertificatesFromKeystore-end" );
        }
        return certStrings;
    }

    @Override
    public synchronized long getApplicationCodeSize(String packageName) {
        LogUtil.debug(TAG, "getApplicationCodeSize-->Begin, packageName="+packageName);
        // -1 stays the result for an unauthorized caller or a SecurityException. Otherwise the
        // value comes straight from ApplicationPolicy.
        long size = -1;
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                size = appPolicy.getApplicationCodeSize(packageName);
                LogUtil.debug(TAG, "appPolicy.getApplicationCodeSize size="
                        + size);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(TAG, "getApplicationCodeSize-->End");
        return size;
    }

    @Override
    public synchronized boolean setAlwaysVibrateOnEmailNotification(boolean enable, long accountId) {
        LogUtil.debug(TAG, "setAlwaysVibrateOnEmailNotification-Begin enable: "
                + enable + " accId: " + accountId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.setAlwaysVibrateOnEmailNotification(enable, accountId);
                if (result) {
                    LogUtil.debug(TAG,
                            "setAlwaysVibrateOnEmailNotification has succeeded!");
                    // The broadcast runs only after a successful set. If the broadcast throws
                    // SecurityException, the method returns false even though the setting was
                    // already applied.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG,
                            "setAlwaysVibrateOnEmailNotification has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setAlwaysVibrateOnEmailNotification-end");
        return result;
    }

    @Override
    public synchronized boolean isAudioRecordAllowed() {
        LogUtil.debug(TAG, "isAudioRecordAllowed--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // An unauthorized caller or a SecurityException both read as "not allowed".
                result = rPolicy.isAudioRecordAllowed();
                LogUtil.debug(TAG, "isAudioRecordAllowed: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "isAudioRecordAllowed--->end");
        return result;
    }

    @Override
    public boolean allowSafeMode(boolean allow) {
        LogUtil.debug(TAG, "allowSafeMode--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // Not synchronized, unlike the other restriction setters. Calls can overlap with
                // them.
                result = rPolicy.allowSafeMode(allow);
                LogUtil.debug(TAG, "allowSafeMode: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "allowSafeMode--->end");
        return result;
    }

    @Override
    public synchronized boolean allowStopSystemApp(boolean allow) {
        LogUtil.debug(TAG, "allowStopSystemApp--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = rPolicy.allowStopSystemApp(allow);
                LogUtil.debug(TAG, "allowStopSystemApp : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "allowStopSystemApp--->end");

        return result;
    }

    @Override
    public synchronized boolean setApplicationNotificationMode(int mode) {
        LogUtil.debug(TAG, "setApplicationNotificationMode-->Begin, mode="+mode);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.setApplicationNotificationMode(mode);
                LogUtil.debug(TAG, "appPolicy.setApplicationNotificationMode success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setApplicationNotificationMode-->End");
        return result;
    }

    @Override
    public synchronized boolean setPastDaysToSync(int days, long accountId) {
        LogUtil.debug(TAG, "setPastDaysToSync-Begin pastDaysToSync: "
                + days + " accId: " + accountId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.setPastDaysToSync(days, accountId);
                if(result){
                    LogUtil.debug(TAG, "setPastDaysToSync is Success !!!");
                   // The broadcast runs only after the setter reports success. A SecurityException
                   // from the broadcast still turns an applied change into a false return.
                   exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                   LogUtil.debug(TAG, "setPastDaysToSync is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;    
            }
        }
        LogUtil.debug(TAG, "setPastDaysToSync-Begin");
        return result;
    }
    
    @Override
    public synchronized boolean isAdminActive() {
        LogUtil.debug(TAG, "isAdminActive-begin");
        boolean active;
        // No try block here, unlike the policy calls. Anything thrown by isAdminActive propagates
        // to the caller.
        if(isCallerAuthorized()){
            // The admin is identified by this app's AgentAdminReceiver. Renaming or moving that
            // receiver changes which admin is checked.
            ComponentName adminName = new ComponentName(context, AgentAdminReceiver.class);
            active = enterpriseDeviceManager.isAdminActive(adminName);
        }else{
            active = false;
        }
        LogUtil.debug(TAG, "isAdminActive-End active: "+active);
        return active;
    }

    @Override
    public synchronized boolean setVpnUserPassword(String profileName, String password) {
        // Keep the password masked in this log line. Only the profile name may be written out.
        LogUtil.debug(TAG, "setVPNUserPassword-Begin profileName: "+profileName+" userPassword:****");
        boolean result = isCallerAuthorized();
        // The VPN policy is fetched before the authorization check. So enterpriseDeviceManager
        // must be non-null even when the caller is not authorized.
        VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
        if(result){    
            try{
              result = vpnPolicy.setUserPassword(profileName, password);
              LogUtil.debug(TAG, "vpnPolicy.setUserPassword: " +result);
            } catch(SecurityException e) {
              LogUtil.warn("VPNPolicy", "Exception: "+e);
              result = false;
            }
         }
        LogUtil.debug(TAG, "setVPNUserPassword-End");
        return result;
    }


    @Override
    public boolean setAsDefaultAccount(long emailAccountId) {
        LogUtil.debug(TAG, "setAsDefaultAccount--->begin");
        boolean result = isCallerAuthorized();
        if (result) {
            // Reset after authorization so that only eap.setAsDefaultAccount can produce true. A
            // null policy leaves false.
            result = false;
            try {
                EmailAccountPolicy eap = enterpriseDeviceManager.getEmailAccountPolicy();
                if (eap != null) {
                    result = eap.setAsDefaultAccount(emailAccountId);
                }
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "setAsDefaultAccount--->end, success=" + result);
        return result;
    }

    @Override
    public synchronized boolean removeAppPackageNameFromWhiteList(String packageName) {
        LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-->Begin, packageName="+packageName);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.removeAppPackageNameFromWhiteList(packageName);
                LogUtil.debug(TAG, "appPolicy.removeAppPackageNameFromWhiteList success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean isCameraEnabled(boolean isForCamera) {
        LogUtil.debug(TAG, "isCameraEnabled--->Begin showMsg: "+isForCamera);
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // isForCamera is passed to Knox unchanged. A false return can also mean the caller
                // was not authorized.
                result = rPolicy.isCameraEnabled(isForCamera);
                LogUtil.debug(TAG, "isCameraEnabled : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "isCameraEnabled--->end");
        return result;
    }

    @Override
    public synchronized boolean setMaximumNumericSequenceLength(int sequenceLength) {
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-begin");
        boolean result = isCallerAuthorized();
        if (result) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                result = passwordPolicy.setMaximumNumericSequenceLength(sequenceLength);
                // The outcome is logged at warn level on both success and failure.
                LogUtil.warn(TAG, "passwordPolicy.setMaximumNumericSequenceLength() success : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: " +e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-end" );
        return result;
    }

    @Override
    public synchronized boolean addBluetoothDevicesToWhiteList(List<String> deviceIds) {
        LogUtil.debug(TAG, "addBluetoothDevicesToWhiteList-->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            BluetoothPolicy btPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                // The Bluetooth device ids are passed through unchanged. A SecurityException
                // yields false.
                result = btPolicy.addBluetoothDevicesToWhiteList(deviceIds);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "addBluetoothDevicesToWhiteList-->end success: " + result);
        return result;
    }

    @Override
    public synchronized boolean activateLicense2(String licenseKey) {
        // The license key is masked on purpose. Keep it out of every log line.
        LogUtil.debug(TAG, "activeLiscense--->Begin licenseKey:****");
        boolean result = isCallerAuthorized();
        if(result){
            EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(context);
            LogUtil.debug(TAG, "ELM.activateLicense-begin");
            elm.activateLicense(licenseKey);
            LogUtil.debug(TAG, "ELM.activateLicense-end");
        }
        LogUtil.debug(TAG, "activeLiscense--->End");
        // The return value reflects only the authorization check. The outcome of activateLicense
        // is not read, and any exception it throws is not caught here, so it reaches the caller.
        return result;
    }

    @Override
    public synchronized long getAccountId(String accountName, String userName, String emailAddress) {
        LogUtil.debug(TAG, "getAccountId-Begin");
        boolean result = isCallerAuthorized();
        // -1 is returned for an unauthorized caller or a SecurityException. Any value from Knox is
        // passed through unchanged, including non-positive ones.
        long status = -1;
        if (result) {
            ExchangeAccountPolicy exPolicy = enterpriseDeviceManager.getExchangeAccountPolicy();
            try {
                status = exPolicy.getAccountId(accountName, userName, emailAddress);
                // Only ids above zero are logged as valid. The value returned is the same either
                // way.
                if (status > 0 ) {
                    LogUtil.debug(TAG, " get Account Id is valid/successful!");
                } else {
                    LogUtil.debug(TAG, " get Account Id is invalid/failure.");
                }

            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
            }
        }
        LogUtil.debug(TAG, "getAccountId-end");
        return status;
    }

    @Override
    public synchronized int disableSimPinLock(String pin) {
        boolean result = isCallerAuthorized();
        // -1 covers an unauthorized caller and a SecurityException. Other values are Knox's own
        // status code, returned as is.
        int status = -1;
        if (result) {
            PhoneRestrictionPolicy prPolicy =
                enterpriseDeviceManager.getPhoneRestrictionPolicy();
            try {
                status = prPolicy.disableSimPinLock(pin);
            } catch (SecurityException e) {
                LogUtil.warn(TAG, "SecurityException: "+e);
            }
        }
        // "success" here is the authorization outcome. The Knox status is logged separately as
        // "result". The PIN is never logged.
        LogUtil.debug(TAG, "disableSimPinLock-->End success: "+result+" result: "+status);
        return status;
    }

    @Override
    public synchronized boolean clearBluetoothBlacklist() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromBlackList-->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            // The policy getter runs outside the try block. Only a SecurityException from the
            // policy call itself is mapped to false here.
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager
                    .getBluetoothPolicy();
            try {
                result = bluetoothPolicy.clearBluetoothDevicesFromBlackList();
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromBlackList-->end success: " + result);
        return result;
    }

    @Override
    public synchronized boolean isWifiDirectAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWifiDirectAllowed-->Begin");
        // false is returned when Wi-Fi Direct is disallowed, when the caller is unauthorized, and
        // when the query throws a SecurityException.
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.isWifiDirectAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.isWifiDirectAllowed");
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWifiDirectAllowed-->End");
        return result;
    }

    @Override
    public boolean sendAccountsChangedBroadcast() {
        // Save the result of API level in a return value.
        boolean result = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "sendAccountsChangedBroadcast--->begin");
        if (isCallerAuthorized()) {
            try {
                EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();

                if (emailPolicy != null) {
                    emailPolicy.sendAccountsChangedBroadcast();
                    // true means only that the broadcast call returned without throwing. A null
                    // policy leaves result false.
                    result = true;
                }
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "sendAccountsChangedBroadcast--->end, success=" + result);
        return result;
    }

    @Override
    public synchronized boolean isUserMobileDataLimitAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isUserMobileDataLimitAllowed--->Begin");
        // As with the other queries, false here also covers an unauthorized caller and a denied
        // query.
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.isUserMobileDataLimitAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isUserMobileDataLimitAllowed: " + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isUserMobileDataLimitAllowed--->end");
        return result;
    }

    @Override
    public synchronized boolean setSettingsChangesAllowed(boolean changed) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSettingsChanges--->Begin enable: " + changed);
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();

            try {
                result = restrictionPolicy.allowSettingsChanges(changed);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSettingsChanges : " + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSettingsChanges--->end");
        return result;
    }

    @Override
    public synchronized boolean setAutomaticWifiConnection(boolean allow) {
        // allow is the requested state. The return value is the policy's own success flag, not the
        // new setting.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi-begin enable: " + allow);
        boolean result = isCallerAuthorized();
        if (result) {
            try {

                WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();
                result = wifiPolicy.setAutomaticConnectionToWifi(allow);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setAutomaticConnectionToWifi was failed.");
                }

            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi-end");
        return result;
    }

    @Override
    public boolean setOutGoingServerAcceptAllCertificates(boolean acceptAllCertificates,
            long emailAccountId) {
        // Save the result of API level in a return value.
        boolean result = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAcceptAllCertificates--->begin");
        if (isCallerAuthorized()) {
            try {
                EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();

                // A null EmailAccountPolicy leaves result false, so the caller sees the same value
                // as for a refused request.
                if (emailPolicy != null) {
                    result = emailPolicy.setOutGoingServerAcceptAllCertificates(
                            acceptAllCertificates, emailAccountId);
                }
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAcceptAllCertificates--->end, success=" + result);
        return result;
    }

    @Override
    public boolean activateKnoxLicense(String activationCode) {
        boolean result = isCallerAuthorized();

        if (result) {

            try {
                // The value returned by activateLicense is not read. true means only that the
                // activation request was made without a SecurityException.
                KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(activationCode);
                result = true;
            } catch (SecurityException e) {
                LogUtil.debugException("SAFEAgentServiceNewNamespace", e);
                result = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "activateKnoxLicense: " + result);
        return result;
    }

    @Override
    public synchronized VpnAdminProfileSAFE[] getAllVpnAccounts() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllVPNAccount-Begin");
        boolean result = isCallerAuthorized();
        // This stays null when the caller is unauthorized, when getVpnList() returns null, or when
        // a SecurityException is thrown before the array is created.
        VpnAdminProfileSAFE[] vpnProfileArray = null;
        if (result) {
            try {
                VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
                String[] vpnList = vpnPolicy.getVpnList();

                if (vpnList != null) {
                    // The array is sized to the list, so an empty list gives an empty array rather
                    // than null. Entry i always corresponds to vpnList[i]. If a SecurityException
                    // is thrown partway through the loop, the array is still returned, and the
                    // slots from that point on stay null.
                    vpnProfileArray = new VpnAdminProfileSAFE[vpnList.length];
                    for (int i = 0; i < vpnList.length; i++) {
                        String vpnUUID = vpnList[i];
                        LogUtil.debug("VPNPolicy", vpnUUID);
                        VpnAdminProfileSAFE vpnProfile = ObjectConverter.vpnAccountToSafe(vpnUUID,
                                vpnPolicy);
                        vpnProfileArray[i] = vpnProfile;
                    }
                }

            } catch (SecurityException ex) {
                LogUtil.warn("VPNPolicy", "Exception: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllVPNAccount-End");
        return vpnProfileArray;
    }

    @Override
    public synchronized boolean setExchangeSignature(String signature, long accountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSignature-Begin signature: " + signature + " accId: " + accountId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();

            try {
                result = exchangeAccountPolicy.setSignature(signature, accountId);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setSignature has succeeded!");
                    // The accounts-changed broadcast is sent only after setSignature succeeds. If
                    // the broadcast itself throws a SecurityException, the method returns false
                    // even though the signature call had already returned true.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setSignature has failed.");
                }
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSignature-end");
        return result;
    }

    @Override
    public synchronized boolean resetCallsCount() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "resetCallsCount--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            DeviceInventory deviceInven = enterpriseDeviceManager
                    .getDeviceInventory();

            try {
                result = deviceInven.resetCallsCount();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "resetCallsCount : " + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "resetCallsCount--->end");
        return result;
    }

    @Override
    public synchronized boolean isSVoiceAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSVoiceAllowed--->Begin");
        // false covers a disallowed S Voice, an unauthorized caller and a SecurityException alike.
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();

            try {
                result = restrictionPolicy.isSVoiceAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "result : " + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSVoiceAllowed--->end");
        return result;
    }

    @Override
    public synchronized boolean setApplicationUninstallationDisabled(String packageName) {

        LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationDisabled-->Begin packageName="
                + packageName);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();

            try {
                appPolicy.setApplicationUninstallationDisabled(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace",
                        "appPolicy.setApplicationUninstallationDisabled success=" + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationDisabled-->End");
        return result;
    }

    @Override
    public String getKioskHomePackage() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage--->Begin");
        boolean result = isCallerAuthorized();
        // null is returned when the caller is unauthorized, when getKioskMode() returns null, or
        // when a SecurityException is thrown. A null result therefore does not by itself mean that
        // no kiosk home package is set.
        String packageName = null;
        if (result) {
            KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();

            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");

                try {
                    packageName = kioskMode.getKioskHomePackage();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage : " + packageName);
                } catch (SecurityException ex) {
                    LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                }

            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage--->end");
        return packageName;
    }

    @Override
    public boolean setGpsEnabled(boolean changed) {
        boolean result = isCallerAuthorized();
        if (result) {
            LocationPolicy locationPolicy = enterpriseDeviceManager.getLocationPolicy();
            try {
                // changed is passed straight to startGPS as the requested state. The result is the
                // policy's return value, or false when the caller is unauthorized or the call is
                // denied.
                result = locationPolicy.startGPS(changed);

            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setGPSStateChangeAllowed " + result);
        return result;
    }

    @Override
    public synchronized boolean setMinimumCharacterChangeLength(int length) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumCharacterChangeLength-begin, length =" + length);
        boolean result = isCallerAuthorized();
        if (result) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

            try {
                result = passwordPolicy.setMinimumCharacterChangeLength(length);
                LogUtil.warn("SAFEAgentServiceNewNamespace",
                        "passwordPolicy.setMinimumCharacterChangeLength() success : " + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumCharacterChangeLength-end");
        return result;
    }

    @Override
    public long setOutGoingServerAddress(String address, long emailAccountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAddress--->begin");
        boolean authorized = isCallerAuthorized();
        // Save the result of API level in a return value.
        long result = -1;
        if (authorized) {
            try {
                EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();

                if (emailPolicy != null) {
                    result = emailPolicy.setOutGoingServerAddress(address, emailAccountId);
                }
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace",
                "setOutGoingServerAddress--->end, success=" + authorized + ",  newAccountId=" + result);
        return result;
    }

    @Override
    public boolean setBiometricAuthenticationEnabled(int type, boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled-->Begin=" + type + ":" + enable);
        boolean result = isCallerAuthorized();
        if (result) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            // Returning early here skips the end log line. A null policy reports false exactly
            // like an unauthorized caller.
            if (passwordPolicy == null) {
                LogUtil.warn("SAFEAgentServiceNewNamespace",
                        "setBiometricAuthenticationEnabled : Password policy instance is  null");
                return false;
            }
            try {
                boolean state = passwordPolicy.isBiometricAuthenticationEnabled(type);
                LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.setBiometricAuthenticationEnabled current state:"
                        + state);

                // The setter is called only when the current state differs from the requested one.
                // When they already match, result keeps the true from the authorization check, so
                // a request that changes nothing still reports success.
                if (state != enable) {
                    result = passwordPolicy.setBiometricAuthenticationEnabled(type, enable);
                }

                LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.setBiometricAuthenticationEnabled:" + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            } catch (NoSuchMethodError e) {
                LogUtil.errorWithCause("SAFEAgentServiceNewNamespace", "Some methods are not exist.", e);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled-->End");
        return result;
    }

    @Override
    public synchronized boolean allowUsbHostStorage(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowUsbHostStorage--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();

            try {
                result = restrictionPolicy.allowUsbHostStorage(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "result : " + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowUsbHostStorage--->end");
        return result;
    }

    @Override
    public synchronized boolean addBlockedNetwork(String networkName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-begin ssid: " + networkName);
        boolean result = isCallerAuthorized();
        if (result) {
            WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();
            try {
                // The return value is the policy's success flag for adding this network name. It
                // is false when the caller is unauthorized or the call is denied.
                result = wifiPolicy.addBlockedNetwork(networkName);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork is Failure");
                }
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-end");
        return result;
    }

    @Override
    public synchronized boolean setDefaultExchangeAccount(long accountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDefaultExchangeAccount-Begin accId: " + accountId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();

            try {
                result = exchangeAccountPolicy.setAsDefaultAccount(accountId);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAsDefaultAccount is Success !!!");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAsDefaultAccount is Failure !!!");
                }
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDefaultExchangeAccount-End");
        return result;
    }

    @Override
    public boolean isFirewallEnabled() {
        if (isCallerAuthorized()) {
            Firewall firewall = enterpriseDeviceManager.getFirewall();

            try {
                // The policy's answer is returned directly from inside the try. Both an
                // unauthorized caller and a SecurityException fall through to false.
                return firewall.isFirewallEnabled();
            } catch (SecurityException e) {
                LogUtil.debugWithCause("SAFEAgentServiceNewNamespace", "isFirewallEnabled", e);
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isExternalStorageForFailedPasswordsWipeExcluded() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageForFailedPasswordsWipeExcluded-begin");
        // false is returned both when external storage is not excluded and when the caller is
        // unauthorized or the query is denied.
        boolean result = isCallerAuthorized();
        if (result) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

            try {
                result = passwordPolicy.isExternalStorageForFailedPasswordsWipeExcluded();
                LogUtil.warn("SAFEAgentServiceNewNamespace",
                        "passwordPolicy.isExternalStorageForFailedPasswordsWipeExcluded() success : "
                                + result);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageForFailedPasswordsWipeExcluded-end");
        return result;
    }

    @Override
    public synchronized boolean setSyncSchedules(int peakSyncSchedule,
            int offPeakSyncSchedule, int roamingSyncSchedule, long accountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSyncSchedules-Begin");
        LogUtil.debug("SAFEAgentServiceNewNamespace", " peakSyncSchedule: " + peakSyncSchedule + " offPeakSyncSchedule: "
                + offPeakSyncSchedule + " roamingSyncSchedule: " + roamingSyncSchedule + " accId: "
                + accountId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();

            try {
                result = exchangeAccountPolicy.setSyncSchedules(peakSyncSchedule,
                        offPeakSyncSchedule, roamingSyncSchedule,
                        accountId);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setSyncSchedules has succeeded!");
                    // As with setExchangeSignature, the broadcast follows only a successful
                    // setSyncSchedules. A SecurityException from the broadcast turns the result to
                    // false.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                }
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                result = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSyncSchedules-end");
        return result;
    }

    @Override
    public synchronized boolean setScreenLockPatternVisibilityEnabled(boolean result) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenLockPatternVisibilityEnabled-begin, enable=" + result);
        boolean isAccessible = isCallerAuthorized();
        if (isAccessible) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

            try {
                isAccessible = passwordPolicy.setScreenLockPatternVisibilityEnabled(result);
                LogUtil.warn("SAFEAgentServiceNewNamespace",
                        "passwordPolicy.setScreenLockPatternVisibilityEnabled() success : "
                                + isAccessible);
            } catch (SecurityException ex) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
                isAccessible = false;
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenLockPatternVisibilityEnabled-end");
        return isAccessible;
    }

    /**
     * Each wrapper follows one shape: check the caller, fetch the policy object, call it, and turn
     * a SecurityException into the failure value (false, null, 0 or -1). Any other runtime
     * exception is not caught and reaches the caller. Most wrappers are synchronized on this
     * service, so they run one at a time.
     */
    @Override
    public synchronized boolean isStatusBarExpansionAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed--->Begin");
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            // The policy object is fetched outside the try, so the catch covers only the policy
            // call itself, not the getter.
            RestrictionPolicy  policy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // False here can mean either that the restriction is in force or that the call
                // threw SecurityException. Callers cannot tell the two apart.
                bResult = policy.isStatusBarExpansionAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed : "+bResult);
            }  catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed--->end");
        return bResult;
    }

    @Override
    public synchronized boolean setEnableApplication(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setEnableApplication-->Begin packageName="+packageName);
        boolean bResult = isCallerAuthorized();
        if(bResult){
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try{
                // Returns the policy's own result. False also covers an unauthorized caller and a
                // SecurityException.
                bResult = appPolicy.setEnableApplication(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace","appPolicy.setEnableApplication success="+bResult);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setEnableApplication-->End");
        return bResult;
    }

    @Override
    public synchronized boolean setApplicationInstallationMode(int installationMode) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setApplicationInstallationMode-->Begin, installationMode="+installationMode);
        boolean bResult = isCallerAuthorized();
        if(bResult){
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try{
                appPolicy.setApplicationInstallationMode(installationMode);
                LogUtil.debug("SAFEAgentServiceNewNamespace","appPolicy.setApplicationInstallationMode success="+bResult);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setApplicationInstallationMode-->End");
        return bResult;
    }

    @Override
    public synchronized boolean setRequireDeviceEncryption(boolean encrypt) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setRequireDeviceEncryption-begin encrypt: " + encrypt);
        boolean bResult = isCallerAuthorized();

        if (bResult){
            DeviceSecurityPolicy policy = enterpriseDeviceManager.getDeviceSecurityPolicy();
            try {
                // The active admin from DeviceAdminUtils, resolved with this service's context, is
                // passed along with the flag.
                policy.setRequireDeviceEncryption(
                        DeviceAdminUtils.getActiveAdmin(context), encrypt);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setRequireDeviceEncryption");
            }catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setRequireDeviceEncryption-end");
        return bResult;
    }

    /**
     * Not synchronized, unlike most wrappers here, so it may run alongside them.
     */
    @Override
    public boolean setEmailAlwaysVibrateOnEmailNotification(boolean alwaysVibrate, long accountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailAlwaysVibrateOnEmailNotification--->begin");

        boolean bResult = isCallerAuthorized();
        if (bResult){
            // Reset to false so that a null policy object or a SecurityException leaves the result
            // false. Only a true result from the policy call can make this method return true.
            bResult = false;
            try {
                // The getter is inside the try, so a SecurityException raised while fetching the
                // policy is caught as well.
                EmailAccountPolicy emailAccountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                if (null != emailAccountPolicy) {
                    bResult = emailAccountPolicy.setAlwaysVibrateOnEmailNotification(alwaysVibrate, accountId);
                }
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailAlwaysVibrateOnEmailNotification--->end, success=" + bResult);
        return bResult;
    }

    @Override
    public synchronized int getMinimumCharacterChangeLength() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","getMinimumCharacterChangeLength-begin");
        boolean bResult = isCallerAuthorized();
        // 0 is returned when the caller is not authorized or the call throws. That reads the same
        // as a policy value of 0.
        int i = 0;

        if (bResult){
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

            try {
                i = passwordPolicy.getMinimumCharacterChangeLength();
                LogUtil.warn("SAFEAgentServiceNewNamespace", "passwordPolicy.getMinimumCharacterChangeLength() number : " + i);
            }catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace","getMinimumCharacterChangeLength-end");
        return i;
    }

    /**
     * Not synchronized, like the other email wrappers.
     */
    @Override
    public boolean setOutGoingServerSSL(boolean outGoingSSL, long accountId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerSSL--->begin");

        boolean bResult = isCallerAuthorized();
        if (bResult){
            // Same reset as in the other email wrappers: the result stays false unless the policy
            // call itself returns true.
            bResult = false;
            try {
                EmailAccountPolicy emailAccountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                if (null != emailAccountPolicy) {
                    bResult = emailAccountPolicy.setOutGoingServerSSL(outGoingSSL, accountId);
                }
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerSSL--->end, success=" + bResult);
        return bResult;
    }

    @Override
    public synchronized boolean setRequiredPasswordPattern2(String patternStr) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setRequiredPasswordPattern-begin, regex="+patternStr);
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // The pattern string goes to the policy unchanged, and the policy's result is
                // returned.
                bResult = passwordPolicy.setRequiredPasswordPattern(patternStr);
                LogUtil.warn("SAFEAgentServiceNewNamespace", "passwordPolicy.setRequiredPasswordPattern() success : " + bResult);
            }catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setRequiredPasswordPattern-end");
        return bResult;
    }

    @Override
    public synchronized boolean setAcceptAllCertificates(boolean accept, long accId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setAcceptAllCertificates-Begin acceptAllCertificates: " + accept + " accId: " + accId);
        boolean bResult = isCallerAuthorized();
        if(bResult){
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager.getExchangeAccountPolicy();
            try {
                bResult = exchangeAccountPolicy.setAcceptAllCertificates(accept, accId);
                // The accounts-changed broadcast goes out only after the setting succeeded. A
                // failed set sends nothing.
                if (bResult) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAcceptAllCertificates has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAcceptAllCertificates has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setAcceptAllCertificates-end");
        return bResult;
    }

    /**
     * Not synchronized, so it may run concurrently with the synchronized wrappers.
     */
    @Override
    public boolean isSafeModeAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isSafeModeAllowed--->Begin");
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            RestrictionPolicy  policy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                bResult = policy.isSafeModeAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isSafeModeAllowed : "+bResult);
            }  catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isSafeModeAllowed--->end");
        return bResult;
    }

    // certificateFileType: 0 installs a certificate, 1 a PKCS#12 bundle
    @Override
    public synchronized boolean installCertificate(int certificateFileType, byte[] certData, String certName, String certPassword, int usageId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","installCertificate certData: "+certData + "certName: "+certName);
        boolean bResult = isCallerAuthorized();
        if(bResult) {
            CertificateProvisioning certificateProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
            try {
                if(certificateFileType == 0){
                    // Both branches pass the same name, password and mapped usage id. Only the
                    // keystore format string differs.
                    bResult = certificateProvisioning.installCertificateToKeystore("CERT",certData,certName,certPassword,
                            ObjectConverter.idMap.get(usageId));
                } else if (certificateFileType == 1){
                    bResult = certificateProvisioning.installCertificateToKeystore("PKCS12",certData,certName,certPassword,
                            ObjectConverter.idMap.get(usageId));
                }
            }catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","installCertificate-end");
        return bResult;
    }

    @Override
    public synchronized boolean isRebootBannerEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isRebootBannerEnabled-->Begin");
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            BootBanner banner = enterpriseDeviceManager.getBootBanner();
            try {
                // False covers a disabled banner, an unauthorized caller and a SecurityException
                // alike.
                bResult = banner.isRebootBannerEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","banner.isRebootBannerEnabled");
            }  catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isRebootBannerEnabled-->End");
        return bResult;
    }

    /**
     * Not synchronized, like the other email wrappers.
     */
    @Override
    public boolean setEmailSenderName(String senderName, long accId) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSenderName--->begin");

        boolean bResult = isCallerAuthorized();
        if (bResult){
            // Stays false for a null policy object or a SecurityException, as in the other email
            // wrappers.
            bResult = false;
            try {
                EmailAccountPolicy emailAccountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                if (null != emailAccountPolicy) {
                    bResult = emailAccountPolicy.setSenderName(senderName, accId);
                }
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSenderName--->end, success=" + bResult);
        return bResult;
    }

    @Override
    public synchronized String getSerialNumber() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber--->Begin");
        // Stays null when the caller is not authorized or the inventory call throws.
        String serialNumber = null;
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();
            try {
                serialNumber = deviceInventory.getSerialNumber();
                LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber : "+serialNumber);
            }  catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);

            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber--->end");
        return serialNumber;
    }

    @Override
    public synchronized String getState(String profileName) {
        // Null when the caller is not authorized or the VPN policy throws. The warning uses the
        // "VPNPolicy" tag rather than the service tag.
        String state = null;
        LogUtil.debug("SAFEAgentServiceNewNamespace","getState-Begin profileName: "+profileName);
        if(isCallerAuthorized()) {
            VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
            try {
                state = vpnPolicy.getState(profileName);
            } catch (SecurityException e) {
                LogUtil.warn("VPNPolicy", "Exception: " + e);
            }
        }

       LogUtil.debug("SAFEAgentServiceNewNamespace","getState-End");
        return state;
    }

    @Override
    public synchronized boolean isCellularDataAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed--->Begin");
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            RestrictionPolicy policy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                bResult = policy.isCellularDataAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed : "+bResult);
            }  catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed--->end");
        return bResult;
    }

    @Override
    public synchronized boolean setPasswordHidden(boolean passHidden) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setPasswordHidden-begin passHidden: " + passHidden);
        boolean bResult = isCallerAuthorized();
        if (bResult){
            try {
                // The Wi-Fi policy is fetched inside the try, so a SecurityException from
                // getWifiPolicy() also ends as false.
                bResult = enterpriseDeviceManager.getWifiPolicy().setPasswordHidden(passHidden);
                if (bResult) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setPasswordHidden-end");
        return bResult;
    }

    @Override
    public synchronized boolean removeBluetoothUUIDsFromWhiteList(List<String> profiles) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromWhiteList-->Begin");
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                // The list goes to the policy unchanged. False also covers an unauthorized caller
                // and a SecurityException.
                bResult = bluetoothPolicy.removeBluetoothUUIDsFromWhiteList(profiles);
            }
            catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromWhiteList-->end success: " + bResult);
        return bResult;
    }

    @Override
    public synchronized boolean setWifiStateChangeAllowed(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiStateChangeAllowed-begin allow: " + allow );
        boolean bResult = isCallerAuthorized();
        if (bResult){
            try {
                // As in setPasswordHidden, the getter sits inside the try, so its
                // SecurityException is caught too.
                bResult = enterpriseDeviceManager.getWifiPolicy().setWifiStateChangeAllowed(allow);

                if (bResult) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiStateChangeAllowed-end");
        return bResult;
    }

    @Override
    public synchronized boolean setDisableApplication(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDisableApplication-->Begin packageName=" + packageName);
        boolean bResult = isCallerAuthorized();

        if (bResult) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();

            try {
                // Returns the policy's own result. False also covers an unauthorized caller and a
                // SecurityException.
                bResult = appPolicy.setDisableApplication(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setDisableApplication success=" + bResult);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDisableApplication-->End");
        return bResult;
    }

    @Override
    public synchronized boolean setBluetoothTethering(boolean enabled) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering--->Begin enable: "+enabled);
        boolean bResult = isCallerAuthorized();
        if (bResult){
            RestrictionPolicy policy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                bResult  = policy.setBluetoothTethering(enabled);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering : "+bResult );
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering--->end");
        return bResult;
    }

    @Override
    public synchronized String getEntryValue(String profileName) {
        String entryValue = null;
        // Null when no profile comes back. Otherwise this is the profile's caCertificate field,
        // which may itself be null.
        WifiAdminConfig config = getWifiProfile(profileName);
        if(config != null) {
            entryValue = config.caCertificate;
        }
        return entryValue;
    }

    /**
     * Not synchronized. Unlike its neighbours, it logs only once, with the final result.
     */
    @Override
    public boolean isGPSStateChangeAllowed() {
        boolean bResult = isCallerAuthorized();
        if (bResult){
            LocationPolicy policy = enterpriseDeviceManager.getLocationPolicy();
            try {
               bResult = policy.isGPSStateChangeAllowed();
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isGPSStateChangeAllowed "+ bResult);
        return  bResult;
    }

    @Override
    public synchronized long getApplicationCpuUsage(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","getApplicationCpuUsage-->Begin, packageName="+ packageName);
        boolean bResult = isCallerAuthorized();
        // -1 marks both an unauthorized caller and a SecurityException. Any value the policy
        // returns is passed through unchanged.
        long cpuUsage = -1;
        if (bResult) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                cpuUsage = appPolicy.getApplicationCpuUsage(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace","appPolicy.getApplicationCpuUsage cpuUseage="+cpuUsage);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                cpuUsage = -1;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","getApplicationCpuUsage-->End");
        return cpuUsage;
    }

    @Override
    public synchronized long getApplicationDataSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","getApplicationDataSize-->Begin, packageName="+ packageName);
        boolean bResult = isCallerAuthorized();
        // Same -1 convention as getApplicationCpuUsage: unauthorized or SecurityException both
        // give -1.
        long dateSize = -1;
        if (bResult) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                dateSize = appPolicy.getApplicationDataSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace","appPolicy.getApplicationDataSize dataSize="+dateSize);
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                dateSize = -1;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","getApplicationDataSize-->End");
        return dateSize;
    }

    @Override
    public synchronized boolean setUsbDebuggingEnabled(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable--->Begin");
        boolean bResult = isCallerAuthorized();
        if (bResult) {
            RestrictionPolicy  policy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                bResult  = policy.setUsbDebuggingEnabled(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable : "+bResult );
            } catch (SecurityException e) {
                LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                bResult = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable--->end");
        return bResult;
    }

    @Override
    public synchronized boolean setClientAuthCert(byte[] certificateData, String password, long accId) {
         LogUtil.debug("SAFEAgentServiceNewNamespace","setClientAuthCert-Begin accId: " + accId);
         boolean bResult = isCallerAuthorized();
         if(bResult){
            ExchangeAccountPolicy se = enterpriseDeviceManager.getExchangeAccountPolicy();

             try {
                 se.setClientAuthCert(certificateData, password, accId);
             } catch (SecurityException e) {
                 LogUtil.warn("SAFEAgentServiceNewNamespace","SecurityException: "+e);
                 bResult = false;
            }
        }

         LogUtil.debug("SAFEAgentServiceNewNamespace","setClientAuthCert-end");
         return bResult;
    }

	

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

	@Override public boolean allowMultipleUsers(boolean allow) {

		final String TAG = "SAFEAgentServiceNewNamespace";
		boolean allowed = isCallerAuthorized();
		if(allowed) {
			try {
				// The multi-user manager comes from getEnterpriseDeviceManager(), not from the
				// field the other methods use.
				allowed = getEnterpriseDeviceManager().getMultiUserManager().allowMultipleUsers(allow);
			} catch (SecurityException ex) {
				LogUtil.warnWithCause(TAG, "allowMultipleUsers ", ex);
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
	public synchronized boolean isRoamingDataEnabled() {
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
	public synchronized boolean setRoamingPush(boolean isEnable) {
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
	public boolean removePendingAccount(String packageName, String policyName, String pendingAccountId) {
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

	@Override public synchronized CertificateInfoSAFE getCertificateFromKeystore(String alias, int keystore) {
		final String TAG = "SAFEAgentServiceNewNamespace";
		// info stays null for three cases: an unauthorized caller, a SecurityException, or no
		// certificate with the requested alias.
		CertificateInfoSAFE info = null;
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

    @Override
    public boolean addAppPackageToBatteryOptimizationWhiteList(String appPackageName) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"addAppPackageToBatteryOptimizationWhiteList-->Begin  packageName=" + appPackageName);
        // success doubles as the authorization flag. When it is false, no policy object is fetched
        // and false is returned as is.
        boolean success = isCallerAuthorized();
        if (success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // Only the package name identifies the app here, and the second AppIdentity
                // argument is null. The policy result goes through checkApplicationPolicyResult to
                // become the boolean that is returned.
                success = checkApplicationPolicyResult(appPolicy.addPackageToBatteryOptimizationWhiteList(new AppIdentity(appPackageName, null)));
                LogUtil.debug(logTag, "appPolicy.addAppPackageToBatteryOptimizationWhiteList: " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "addAppPackageToBatteryOptimizationWhiteList-->End");
        return success;
	}

    /**
     * Sets the Wi-Fi hotspot SSID, security type and password through WifiPolicy in one call.
     * Being synchronized, it runs one at a time with the other synchronized methods of this
     * instance.
     */
    @Override
    public synchronized boolean setWifiApSetting(
            String ssid, String securityType, String password) {
        String logTag = "SAFEAgentServiceNewNamespace";
        // The password is written as a fixed mask so it never reaches the log, and only ssid and
        // securityType appear in clear.
        LogUtil.debug(logTag, "setWifiApSetting-begin ssid: " + ssid + " securityType: " + securityType + " password: *****");

        boolean success = isCallerAuthorized();
        if (success) {
            try {
                success = enterpriseDeviceManager.getWifiPolicy()
                        .setWifiApSetting(ssid, securityType, password);
                if (success) {
                    LogUtil.debug(logTag, "setWifiApSetting is successful");
                } else {
                    LogUtil.debug(logTag, "setWifiApSetting was failed.");
                }

            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setWifiApSetting-end");
        return success;
    }

    @Override
    public synchronized boolean setAllowUserProfiles(boolean allowed) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setAllowUserProfiles-begin enable: " + allowed);

        boolean success = isCallerAuthorized();
        if (success) {
            try {
                success = this.enterpriseDeviceManager.getWifiPolicy().setAllowUserProfiles(allowed);
                if (success) {
                    LogUtil.debug(logTag,"setAllowUserProfiles is successful");
                } else {
                   LogUtil.debug(logTag," setAllowUserProfiles was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setAllowUserProfiles-end");
        return success;
    }

    @Override
    public synchronized boolean removeAppPackageNameFromBlackList(String appPackageName) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "removeAppPackageNameFromBlackList-->Begin");

        boolean success = isCallerAuthorized();

        if(success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                success = appPolicy.removeAppPackageNameFromBlackList(appPackageName);
                LogUtil.debug(logTag, "appPolicy.removeAppPackageNameFromBlackList success=" + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "removeAppPackageNameFromBlackList-->End");

        return success;
    }

    @Override
    public synchronized boolean setPasswordLockDelay(int delay) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setPasswordLockDelay-Begin time: " + delay);

        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

            try {
                success = passwordPolicy.setPasswordLockDelay(delay);
                LogUtil.debug(logTag, "passwordPolicy.setPasswordLockDelay: " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "setPasswordLockDelay-end");
        return success;
    }

    @Override
    public synchronized boolean setScreenCapture(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setScreenCapture--->Begin enable: " + flag);

        boolean success = isCallerAuthorized();
        if(success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

            try {
                success = restrictionPolicy.setScreenCapture(flag);
                LogUtil.debug(logTag, "setScreenCapture : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setScreenCapture--->end");
        return success;
    }

    @Override
    public synchronized boolean isSdCardWriteAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isSDCardWriteAllowed--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isSDCardWriteAllowed();
                LogUtil.debug(logTag, "isSDCardWriteAllowed : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "isSDCardWriteAllowed--->end");
        return success;
    }

    @Override
    public synchronized boolean removePackagesFromForceStopBlackList(List<String> packageList) {
        String logTag = "SAFEAgentServiceNewNamespace";
        // The list is logged in full. A null list appears as "null" because Java string
        // concatenation turns null into that text.
        LogUtil.debug(logTag, "removePackagesFromForceStopBlackList-->Begin, packageList=" + packageList);

        boolean success = isCallerAuthorized();
        if (success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();

            try {
                // The whole list goes to the policy in one call, so the single boolean covers all
                // packages together and does not report them one by one.
                success = appPolicy.removePackagesFromForceStopBlackList(packageList);
                LogUtil.debug(logTag, "appPolicy.removePackagesFromForceStopBlackList success=" + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "removePackagesFromForceStopBlackList-->End");
        return success;
    }

    @Override
    public synchronized boolean isNonMarketAppAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isNonMarketAppAllowed--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();

            try {
                success = restrictionPolicy.isNonMarketAppAllowed();
                LogUtil.debug(logTag, "isNonMarketAppAllowed : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "isNonMarketAppAllowed--->end");
        return success;
    }

    @Override
    public synchronized boolean setSdCardState(boolean allow) {

        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setSdCardState--->Begin enable: " + allow);

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                success = restrictionPolicy.setSdCardState(allow);
                LogUtil.debug(logTag, "setSdCardState : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setSdCardState--->end");
        return success;
    }

    @Override
    public synchronized boolean allowWifiDirect(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "allowWifiDirect-->Begin");
        boolean success = isCallerAuthorized();

        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                success = restrictionPolicy
                        .allowWifiDirect(flag);
                LogUtil.debug(logTag,"restrictionPolicy.allowWifiDirect");
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "allowWifiDirect-->End");
        return success;
    }

    @Override
    public boolean isTaskManagerAccessAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isTaskManagerAccessAllowed--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            KioskMode kioskModeObj = getEnterpriseDeviceManager2().getKioskMode();
            // getKioskMode can yield null here. That case returns false, just like a refused
            // caller.
            if (kioskModeObj != null) {
                LogUtil.debug(logTag, "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskModeObj.isTaskManagerAllowed();
                    LogUtil.debug(logTag, "isTaskManagerAccessAllowed : " + success);
                } catch (SecurityException e) {
                    LogUtil.warn(logTag, "SecurityException: " + e);
                    success = false;
                }
            } else {
                success = false;
            }
        }
        LogUtil.debug(logTag, "isTaskManagerAccessAllowed--->end");
        return success;
    }

    @Override
    public boolean isStatusBarVisible() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"isStatusBarVisibile--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            KioskMode kioskModeObj = getEnterpriseDeviceManager2().getKioskMode();
            if (kioskModeObj != null) {
                LogUtil.debug(logTag, "enableKioskMode : kioskMode instance obtained");
                try {
                    // The inversion applies only to a real answer. A refused caller, a null
                    // KioskMode or a SecurityException also give false, so false does not prove
                    // the bar is hidden.
                    success = !kioskModeObj.isStatusBarHidden();
                    LogUtil.debug(logTag, "isStatusBarVisibile : " + success);
                } catch (SecurityException e) {
                    LogUtil.warn(logTag, "SecurityException: " + e);
                    success = false;
                }
            } else {
                success = false;
            }
        }

        LogUtil.debug(logTag, "isStatusBarVisibile--->end");
        return success;

    }

    @Override
    public synchronized boolean isGoogleCrashReportAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isGoogleCrashReportAllowed--->Begin");

        boolean success = isCallerAuthorized();

        if(success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                // A true result here means the policy allows crash reports. A false result may
                // also come from a refused caller or a caught SecurityException.
                success = restrictionPolicy.isGoogleCrashReportAllowed();
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }

            LogUtil.debug(logTag, "isGoogleCrashReportAllowed--->end");
        }
        return success;
    }

    @Override
    public synchronized boolean setPasswordExpires(int value) {
        // The value goes to PasswordPolicy together with the admin component that DeviceAdminUtils
        // reports as active for this context.
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"setPasswordExpires-Begin value: " + value);

        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                passwordPolicy.setPasswordExpires(DeviceAdminUtils.getActiveAdmin(context), value);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setPasswordExpires-end");
        return success;
    }

    @Override
    public synchronized boolean setAdminRemovable(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setAdminRemovable-->Begin removable: " + flag);

        boolean success = isCallerAuthorized();
        if (success) {
            success =  enterpriseDeviceManager.setAdminRemovable(flag);
        }
        LogUtil.debug(logTag, "setAdminRemovable-->End");
        return success;
    }

    @Override
    public synchronized boolean setMaximumFailedPasswordsForDeviceDisable(
            int maxOtp) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setMaximumFailedPasswordsForDeviceDisable-begin");
        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager
                    .getPasswordPolicy();
            try {
                success = passwordPolicy
                        .setMaximumFailedPasswordsForDeviceDisable(maxOtp);
                LogUtil.warn(logTag,
                        "passwordPolicy.setMaximumFailedPasswordsForDeviceDisable() success : "
                                + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setMaximumFailedPasswordsForDeviceDisable-end");
        return success;
    }

    @Override
    public synchronized boolean setMaximumCharacterOccurrences(int maxLen) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setMaximumCharacterOccurrences-begin");
        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager
                    .getPasswordPolicy();
            try {
                success = passwordPolicy
                        .setMaximumCharacterOccurrences(maxLen);
                LogUtil.warn(logTag,
                        "passwordPolicy.setMaximumCharacterOccurrences() success : "
                                + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setMaximumCharacterOccurrences-end");
        return success;
    }

    @Override
    public synchronized List<String> getForbiddenStrings(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "getForbiddenStrings-begin");

        boolean success = isCallerAuthorized();
        // The list stays null when the caller is refused, when a SecurityException is caught, or
        // when the policy itself returns null. Callers must handle a null result.
        List<String> list = null;
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                list = passwordPolicy.getForbiddenStrings(flag);
                // The success line is only logged for a non-null list, and an empty list still
                // counts as success.
                if( list != null) {
                    LogUtil.warn(logTag, "passwordPolicy.getForbiddenStrings() succeeded");
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(logTag, "getForbiddenStrings-end");
        return list;
    }

    @Override
    public boolean enableAgentDebugMode(boolean enableDebugMode) {
        String logTag = "SAFEAgentServiceNewNamespace";

        boolean success = isCallerAuthorized();
        // This line is logged before the authorization result is checked, so refused requests are
        // logged too.
        LogUtil.debug(logTag, "enableAgentDebugMode-> enable:" + enableDebugMode);
        if(success) {
            // setVerbose is a static call on LogUtil, so the setting is not tied to this service
            // instance.
            LogUtil.setVerbose(enableDebugMode);
        }
        LogUtil.debug(logTag, "enableAgentDebugMode-> end");

        return success;
    }

    @Override
    public boolean isMultipleUsersSupported() {
        String logTag = "SAFEAgentServiceNewNamespace";

        boolean success = isCallerAuthorized();

        if (success) {
            try {
                // This call chains straight off getEnterpriseDeviceManager() and not off the
                // enterpriseDeviceManager field.
                success = getEnterpriseDeviceManager().getMultiUserManager().multipleUsersSupported();
            } catch (SecurityException e) {
                LogUtil.warnWithCause(logTag, "multipleUsersSupport ", e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "multipleUsersSupport: " + success);
        return success;
    }

    @Override
    public synchronized boolean allowCallerIdDisplay(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "allowCallerIDDisplay-->Begin allow: " + flag);

        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.allowCallerIDDisplay(flag);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "allowCallerIDDisplay-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isCallerIdDisplayAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isCallerIDDisplayAllowed-->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isCallerIDDisplayAllowed();
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "isCallerIDDisplayAllowed-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean allowBluetooth(boolean enable) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "allowBluetooth--->Begin enable: " + enable);

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowBluetooth(enable);
                LogUtil.debug(logTag, "allowBluetooth : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "allowBluetooth--->end");
        return success;
    }

    @Override
    public synchronized boolean isBluetoothUUIDRestrictionActive() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"isBluetoothUUIDRestrictionActive-->Begin");
        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothUUIDRestrictionActive();
            }
            catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag,"isBluetoothUUIDRestrictionActive-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean setLimitedDiscoverableState(boolean enable) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"setLimitedDiscoverableState-->Begin enable: " + enable);

        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setLimitedDiscoverableState(enable);
            } catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "setLimitedDiscoverableState-->end success: " + success);
        return success;
    }

    @Override
    public boolean setAccountName(String name, long id) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setAccountName--->begin");
        boolean success = isCallerAuthorized();
        if (success) {
            // success is reset after authorization passes, so a null EmailAccountPolicy or a
            // caught SecurityException still yields false.
            success = false;
            try {
                EmailAccountPolicy accountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                // A missing EmailAccountPolicy is treated as a plain failure and does not throw.
                if (accountPolicy != null) {
                    success = accountPolicy.setAccountName(name, id);
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
            }
        }
        LogUtil.debug(logTag, "setAccountName--->end, success=" + success);
        return success;
    }

    @Override
    public boolean setInComingServerPort(int port, long id) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setInComingServerPort--->begin");
        boolean success = isCallerAuthorized();
        if (success) {
            // This is the same reset as in setAccountName: only a true result from the policy call
            // can make this method return true.
            success = false;
            try {
                EmailAccountPolicy accountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                if (accountPolicy != null) {
                    success = accountPolicy.setInComingServerPort(port, id);
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(logTag, "setInComingServerPort--->end, success=" + success);
        return success;
    }

    @Override
    public List<FirewallRuleProfile> getFirewallRules(int accountIdFilter, String statusFilter) {
        // rules starts as null and stays null when the caller is refused or a SecurityException is
        // caught.
        FirewallRule[] rules = null;
        String logTag = "SAFEAgentServiceNewNamespace";
        if (isCallerAuthorized()) {
            Firewall firewall = enterpriseDeviceManager.getFirewall();
            try {
                // statusFilter is turned into a rule status by ObjectConverter before the query,
                // while accountIdFilter goes through unchanged.
                rules = firewall.getRules(accountIdFilter, ObjectConverter.firewallRuleStatusFromString(statusFilter));
            } catch (SecurityException e) {
                LogUtil.warnWithCause(logTag, "getRules", e);
            }
        }
        // The conversion runs on every path, so it also receives the null array when the caller is
        // refused or the query throws.
        return ObjectConverter.firewallRulesToSafe(rules);
    }

  /**
   * Returns an empty map, never null from this method's own paths, when the caller is refused, the
   * password policy is missing or Knox throws SecurityException. Otherwise it returns whatever map
   * Knox gives back.
   */
  @Override
  public Map<Integer, String> getSupportedBiometricAuthentications() {
    LogUtil.debug(TAG, "getSupportedBiometricAuthentications-->Begin");
    Map<Integer, String> bioAuthList = new HashMap<>();

    boolean valid = isCallerAuthorized();

    if (valid) {
      PasswordPolicy pwdPolicy = enterpriseDeviceManager.getPasswordPolicy();
      if (pwdPolicy != null) {
        try {
          LogUtil.debug(TAG, "call getSupportedBiometricAuthentications");
          bioAuthList = pwdPolicy.getSupportedBiometricAuthentications();
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "getSupportedBiometricAuthentications: " + e);
        }
      }
    }

    LogUtil.debug(TAG, "getSupportedBiometricAuthentications-->End");
    return bioAuthList;
  }

  /**
   * A false result can mean VPN is disallowed or that the query never ran because the caller was
   * refused or Knox threw. The two cases look the same to the caller.
   */
  @Override
  public synchronized boolean isVpnAllowed() {
    LogUtil.debug(TAG, "isVpnAllowed--->Begin");
    boolean valid = false;
    boolean result = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        result = restrictionPolicy.isVpnAllowed();
        LogUtil.debug(TAG, "isVpnAllowed : " + result);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        result = false;
      }
    }
    LogUtil.debug(TAG, "isVpnAllowed--->end");
    return result;
  }

  @Override
  public synchronized boolean isUsbDebuggingEnabled() {
    LogUtil.debug(TAG, "isUsbDebuggingEnabled--->Begin");
    boolean valid = false;
    boolean result = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        result = restrictionPolicy.isUsbDebuggingEnabled();
        LogUtil.debug(TAG, "isUsbDebuggingEnabled : " + result);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        result = false;
      }
    }
    LogUtil.debug(TAG, "isUsbDebuggingEnabled--->end");
    return result;
  }

  @Override
  public synchronized boolean allowClipboardShare(boolean allow) {
    LogUtil.debug(TAG, "allowClipboardShare--->Begin");
    boolean valid = false;
    boolean result = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        result = restrictionPolicy.allowClipboardShare(allow);
        LogUtil.debug(TAG, "result : " + result);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "allowClipboardShare--->end");

    return result;
  }

  /**
   * Collapses each shortcut ComponentName to its package name and skips null entries. Two
   * shortcuts from one package give two equal strings in the result, for example ["a.b", "a.b"]. A
   * null list or a refused caller gives an empty list.
   */
  @Override
  public synchronized List<String> getHomeShortcuts(String Pkg, boolean includeHotSeats) {
    LogUtil.debug(TAG, "getHomeShortcuts-->Begin  launcherPkgName=" + Pkg + ", includeHotSeat: " + includeHotSeats);
    boolean valid = false;
    List<String> retVal = new ArrayList<>();
    valid = isCallerAuthorized();
    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        List<ComponentName> list = appPolicy.getHomeShortcuts(Pkg, includeHotSeats);
        if (list != null) {
          for (ComponentName name : list) {
            if (name != null) {
              retVal.add(name.getPackageName());
            }
          }
        }
        LogUtil.info(TAG, "getHomeShortcuts for launcherPkgName " + Pkg);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
      }
    }
    LogUtil.debug(TAG, "getHomeShortcuts-->End");
    return retVal;
  }

  /**
   * Returns null when the caller is refused or Knox throws. Callers must handle null as well as
   * the version string.
   */
  @Override
  public synchronized String getDeviceOSVersion() {
    LogUtil.debug(TAG, "getDeviceOSVersion--->Begin");
    boolean valid = false;
    String retVal = null;
    valid = isCallerAuthorized();
    if (valid) {
      DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();
      try {
        retVal = deviceInventory.getDeviceOSVersion();
        LogUtil.debug(TAG, "getDeviceOSVersion : " + retVal);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
      }
    }
    LogUtil.debug(TAG, "getDeviceOSVersion--->end");
    return retVal;
  }

  @Override
  public synchronized boolean setIpSecIdentifier(String profileName, String IPSecIdentifier) {
    LogUtil.debug(TAG, "setIpSecIdentifier-->Begin profileName=" + profileName + " ipSecIdentifier=" + IPSecIdentifier);
    boolean valid = false;
    boolean result = false;
    valid = isCallerAuthorized();
    if (valid) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
      try {
        result = vpnPolicy.setIpSecIdentifier(profileName, IPSecIdentifier);
        LogUtil.debug(TAG, "vpnPolicy.setIpSecIdentifier");
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "setIpSecIdentifier-->End");
    return result;
  }

  @Override
  public synchronized boolean isOutgoingCallsAllowed() {
    LogUtil.debug(TAG, "isOutgoingCallsAllowed-->Begin");
    boolean valid = false, success = false;
    valid = isCallerAuthorized();
    if (valid) {
      BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = bluetoothPolicy.isOutgoingCallsAllowed();
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug(TAG, "isOutgoingCallsAllowed-->end success: " + success);
    return success;
  }

  @Override
  public synchronized boolean isNfcStateChangeAllowed() {
    boolean valid = false, success = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        success = enterpriseDeviceManager.getNfcPolicy().isNFCStateChangeAllowed();
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }
    return success;
  }

  /**
   * Unlike most policy getters here, the APN policy is null-checked, and a null policy yields
   * false with an error log.
   */
  @Override
  public boolean deleteApn(long apnKey) {
    boolean valid = false, success = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        ApnSettingsPolicy apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();
        if (apnPolicy != null) {
          success = apnPolicy.deleteApn(apnKey);
        } else {
          LogUtil.error(TAG, "ApnPolicy is null");
        }
      } catch (SecurityException se) {
        LogUtil.error(TAG, "deleteApn SecurityException: " + se);
      }
    }
    LogUtil.debug(TAG, "deleteApn success: " + success + " id: " + apnKey);
    return success;
  }

  @Override
  public synchronized boolean allowOtaUpgrade(boolean allow) {
    LogUtil.debug(TAG, "allowOTAUpgrade--->Begin enable: " + allow);
    boolean valid = false;
    boolean result = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        result = restrictionPolicy.allowOTAUpgrade(allow);
        LogUtil.debug(TAG, "allowOTAUpgrade : " + result);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "allowOTAUpgrade--->end");

    return result;
  }

  /**
   * Returns null on refusal or SecurityException. Otherwise it returns the array Knox gives back,
   * so callers cannot tell "not run" from a null Knox result.
   */
  @Override
  public synchronized String[] setApplicationStateList(String[] mPackages, boolean mnewState) {
    LogUtil.debug(TAG, "setApplicationStateList-->Begin");

    boolean valid = false;
    valid = isCallerAuthorized();
    String[] success = null;

    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        success = appPolicy.setApplicationStateList(mPackages, mnewState);
        LogUtil.debug(TAG, "appPolicy.setApplicationStateList success=" + valid);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        success = null;
      }
    }
    LogUtil.debug(TAG, "setApplicationStateList-->End");
    return success;
  }

  @Override
  public synchronized boolean isDeviceLocked() {
    LogUtil.debug(TAG, "isDeviceLocked--->Begin");
    boolean valid = false, result = false;
    valid = isCallerAuthorized();
    if (valid) {
      DeviceInventory deviceInfo = enterpriseDeviceManager.getDeviceInventory();
      try {
        result = deviceInfo.isDeviceLocked();
        LogUtil.debug(TAG, "isDeviceLocked : " + result);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "isDeviceLocked--->end");
    return result;
  }

  @Override
  public boolean enableKioskMode(String packageName) {
    LogUtil.debug(TAG, "enableKioskMode--->Begin");
    boolean valid = false, result = false;
    valid = isCallerAuthorized();
    if (valid) {
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();
      if (kioskMode != null) {
        LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
        try {
          // A null or empty package name takes the no-argument overload, so Knox picks the kiosk
          // package itself.
          if (packageName != null && !packageName.isEmpty()) {
            kioskMode.enableKioskMode(packageName);
          } else {
            kioskMode.enableKioskMode();
          }
          // The returned value reflects only wipeRecentTasks(), not whether kiosk mode was
          // enabled. enableKioskMode's outcome is not checked here.
          result = kioskMode.wipeRecentTasks();
          LogUtil.debug(TAG, "enableKioskMode : wipeRecentTasks" + result);
        } catch (SecurityException se) {
          LogUtil.warn(TAG, "SecurityException: " + se);
          result = false;
        }
      }
    }
    LogUtil.debug(TAG, "enableKioskMode--->end");
    return result;
  }

  @Override
  public synchronized boolean getRequireStorageCardEncryption() {
    LogUtil.debug(TAG, "getRequireStorageCardEncryption-begin");
    boolean valid = false, encryptStorageCard = false;
    valid = isCallerAuthorized();
    if (valid) {
      DeviceSecurityPolicy devSecurityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
      try {
        // The query is scoped to the active admin component that DeviceAdminUtils reports for this
        // context.
        encryptStorageCard = devSecurityPolicy.getRequireStorageCardEncryption(DeviceAdminUtils.getActiveAdmin(context));
        LogUtil.debug(TAG, "getRequireStorageCardEncryption: " + encryptStorageCard);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        encryptStorageCard = false;
      }
    }
    LogUtil.debug(TAG, "getRequireStorageCardEncryption-end");
    return encryptStorageCard;
  }

  @Override
  public synchronized boolean getAdminRemovable() {
    LogUtil.debug(TAG, "getAdminRemovable-->Begin");

    boolean valid = false, result = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        result = enterpriseDeviceManager.getAdminRemovable();
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "getAdminRemovable-->End success: " + result);
    return result;
  }

  /**
   * The SAFE-side profile is converted to the Knox type before createProfile. Conversion errors
   * other than SecurityException propagate.
   */
  @Override
  public synchronized boolean addVpnProfile(final VpnAdminProfileSAFE profile) {
    LogUtil.debug(TAG, "addVPNProfile-Begin");
    boolean valid = false, result = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        // Get VpnPolicy from the EnterpriseDeviceManager
        VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
        result = vpnPolicy.createProfile(ObjectConverter.vpnAdminProfileFromSafe(profile));
        if (result) {
          // These logs use the "VPNPolicy" tag rather than TAG, so they appear under a different
          // log filter.
          LogUtil.debug("VPNPolicy", "vpn pki Profile created !");
        } else {
          LogUtil.debug("VPNPolicy", "FAILED ! vpn pki Profile not created !");
        }
      } catch (SecurityException se) {
        LogUtil.warn("VPNPolicy", "Exception: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "addVPNProfile-end");
    return result;
  }

  @Override
  public synchronized boolean addWifiSsidsToBlackList(List<String> ssids) {
    LogUtil.debug(TAG, "addBlockedNetwork-begin ssid: " + ssids);
    boolean valid = false, result = false;
    valid = isCallerAuthorized();
    if (valid) {
      WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();
      try {
        result = wifiPolicy.addWifiSsidsToBlackList(ssids);
        if (result) {
          LogUtil.debug(TAG, "addWifiSsidsToBlackList is Success");
        } else {
          LogUtil.debug(TAG, "addWifiSsidsToBlackList is Failure");
        }
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "addWifiSsidsToBlackList-end");
    return result;
  }

  @Override
  public synchronized boolean addHomeShortcut(String pkgName, String homePkgName) {
    LogUtil.debug(TAG, "addHomeShortcut-->Begin  pkgName=" + pkgName + " homePkgName=" + homePkgName);
    boolean valid = false;
    boolean result = false;
    valid = isCallerAuthorized();
    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        result = appPolicy.addHomeShortcut(pkgName, homePkgName);
        LogUtil.info(TAG, "AddHomeShortcut for app " + pkgName + " result: " + result);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "addHomeShortcut-->End");
    return result;
  }

  @Override
  public synchronized boolean addPackagesToWidgetBlackList(List<String> pkgList) {
    LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->Begin  packageList=" + pkgList);
    boolean valid = false;
    boolean bStatus = false;
    valid = isCallerAuthorized();
    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        bStatus = appPolicy.addPackagesToWidgetBlackList(pkgList);
        LogUtil.debug(TAG, "appPolicy.addPackagesToWidgetBlackList");
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        bStatus = false;
      }
    }
    LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->End");
    return bStatus;
  }

  @Override
  public boolean isMultipleUsersAllowed() {
    boolean result = false;
    boolean valid = isCallerAuthorized();
    if (valid) {
      try {
        result = getEnterpriseDeviceManager().getMultiUserManager().multipleUsersAllowed();
      } catch (SecurityException se) {
        LogUtil.warnWithCause(TAG, "multipleUsersAllowed ", se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "multipleUsersAllowed " + result);
    return result;
  }

  @Override
  public boolean deActivateKnoxLicense(String licenseKey) {
    KnoxEnterpriseLicenseManager licenseManager = null;
    boolean result = false;
    boolean valid = isCallerAuthorized();
    if (valid) {
      try {
        licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
        licenseManager.deActivateLicense(licenseKey);
        // true only means deActivateLicense returned without a SecurityException. No outcome of
        // the deactivation itself is read here.
        result = true;
      } catch (SecurityException se) {
        result = false;
        LogUtil.debugException(TAG, se);
      }
    }
    LogUtil.debug(TAG, "deActivateKnoxLicense: " + result);
    return result;
  }

  @Override
  public synchronized int enableSimPinLock(String pin) {
    int result = -1;
    boolean valid = false;
    valid = isCallerAuthorized();
    if (valid) {
      PhoneRestrictionPolicy phoneRestrictionPolicy = enterpriseDeviceManager.getPhoneRestrictionPolicy();
      try {
        result = phoneRestrictionPolicy.enableSimPinLock(pin);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = -1;
      }
    }
    // "success" here logs the authorization flag, not the Knox result.
    LogUtil.debug(TAG, "enableSimPinLock-->End success: " + valid + " result: " + result);
    return result;
  }

  @Override
  public synchronized boolean setVpnUserName(String profileName, String userName) {
    LogUtil.debug(TAG, "setVPNUserName-Begin profileName: " + profileName + " userName: " + userName);
    boolean result = false;
    boolean valid = false;
    valid = isCallerAuthorized();
    if (valid) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
      try {
        result = vpnPolicy.setUserName(profileName, userName);
        LogUtil.debug(TAG, "vpnPolicy.setUserName: " + result);
      } catch (SecurityException se) {
        LogUtil.warn("VPNPolicy", "Exception: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "setVPNUserName-End");
    return result;
  }

  @Override
  public synchronized boolean getRequireDeviceEncryption() {
    LogUtil.debug(TAG, "getRequireDeviceEncryption-begin");
    boolean valid = false, encryptStorageCard = false;
    valid = isCallerAuthorized();

    if (valid) {
      DeviceSecurityPolicy devSecurityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
      try {
        // Scoped to the active admin reported by DeviceAdminUtils, the same as
        // getRequireStorageCardEncryption. The local variable name is reused from that method, but
        // the value is the device encryption requirement.
        encryptStorageCard = devSecurityPolicy.getRequireDeviceEncryption(DeviceAdminUtils.getActiveAdmin(context));
        LogUtil.debug(TAG, "getRequireDeviceEncryption: " + encryptStorageCard);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        encryptStorageCard = false;
      }
    }

    LogUtil.debug(TAG, "getRequireDeviceEncryption-end");

    return encryptStorageCard;
  }

  @Override
  public synchronized boolean enforcePwdChange() {
    LogUtil.debug(TAG, "enforcePwdChange-begin");
    boolean valid = false, status = false;
    valid = isCallerAuthorized();
    if (valid) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
      try {
        status = passwordPolicy.enforcePwdChange();
        if (status) {
          // Success is logged at warn level, so it stays visible when debug logging is off.
          // Failure is not logged unless Knox throws.
          LogUtil.warn(TAG, "passwordPolicy.enforcePwdChange() succeeded");
        }
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        status = false;
      }
    }
    LogUtil.debug(TAG, "enforcePwdChange-end");
    return status;
  }

  @Override
  public synchronized boolean allowPowerOff(boolean allow) {
    LogUtil.debug(TAG, "allowPowerOff--->Begin enable: " + allow);
    boolean valid = false;
    boolean result = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        result = restrictionPolicy.allowPowerOff(allow);
        LogUtil.debug(TAG, "allowPowerOff : " + result);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "allowPowerOff--->end");
    return result;
  }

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
	public synchronized boolean setBluetoothState(boolean state) {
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
				result = passwordPolicy.getPasswordExpires(DeviceAdminUtils.getActiveAdmin(context));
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
        // getWifiProfile returns for the key.
        WifiAdminConfig wifiAdminConfig = getWifiProfile(key);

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
				firewallResponses = firewallClientInstance.removeRules(ObjectConverter.firewallRulesFromSafe(firewallRuleProfiles));
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "removeRules", e);
			} catch (InvalidParameterException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "removeRules", e);
			}
	    }
	    return ObjectConverter.firewallResponsesToSafe(firewallResponses);
	}

    // constant fields -------------------------------------------------------------------------------------------------

    /** Tag for log output */

    // other fields ----------------------------------------------------------------------------------------------------


    @Override
    public synchronized boolean setIncomingCallRestriction(final String incomingCallRestriction) {
        LogUtil.debug(TAG, "setIncomingCallRestriction-->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            final PhoneRestrictionPolicy phoneRestrictionPolicy = enterpriseDeviceManager.getPhoneRestrictionPolicy();
            try {
                success = phoneRestrictionPolicy.setIncomingCallRestriction(incomingCallRestriction);
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "setIncomingCallRestriction-->End success: " + success);
        return success;
    }

    /**
     * False also means the caller was unauthorized or a SecurityException was thrown. Callers
     * cannot tell these cases apart from an inactive restriction by the result alone.
     */
    @Override
    public synchronized boolean isBluetoothDeviceRestrictionActive() {
        LogUtil.debug(TAG, "isBluetoothDeviceRestrictionActive-->Begin");
        boolean success = isCallerAuthorized();
        if (success) {
            final BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothDeviceRestrictionActive();
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "isBluetoothDeviceRestrictionActive-->end success: " + success);
        return success;
    }

    /**
     * The profile name and the DNS server list are written to the debug log on entry.
     */
    @Override
    public synchronized boolean setDnsServers(final String profileName, final List<String> dnsServers) {
        LogUtil.debug(TAG, "setDnsServers-->Begin profileName=" + profileName + " dnsServers=" + dnsServers);

        boolean success = isCallerAuthorized();
        if (success) {
            final VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
            try {
                success = vpnPolicy.setDnsServers(profileName, dnsServers);
                LogUtil.debug(TAG, "vpnPolicy.setDnsServers");
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "setDnsServers-->End");
        return success;
    }

    /**
     * As with isBluetoothDeviceRestrictionActive, false also covers an unauthorized caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isDesktopConnectivityEnabled() {
        LogUtil.debug(TAG, "isDesktopConnectivityEnabled-->Begin");
        boolean success = isCallerAuthorized();
        if (success) {
            final BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isDesktopConnectivityEnabled();
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "isDesktopConnectivityEnabled-->end success: " + success);
        return success;
    }

    /**
     * Returns null, not an empty list, when the caller is unauthorized or a SecurityException is
     * thrown. Otherwise the Knox result passes through ObjectConverter before it is returned.
     */
    @Override
    public synchronized List<AdminEntries> getBluetoothDevicesFromWhiteLists() {
        LogUtil.debug(TAG, "getBluetoothDevicesFromWhiteLists-->Begin");
        List<AdminEntries> result = null;
        if (isCallerAuthorized()) {
            final BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                result = ObjectConverter.bluetoothControlInfosToSafe(bluetoothPolicy.getBluetoothDevicesFromWhiteLists());
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "getBluetoothDevicesFromWhiteLists-->end");
        return result;
    }

    /**
     * Applies the setting through the Wi-Fi policy obtained from the manager. The if/else below
     * only chooses a log message and does not change the returned value.
     */
    @Override
    public synchronized boolean setAllowUserPolicyChanges(final boolean userChange) {
        LogUtil.debug(TAG, "setAllowUserPolicyChanges-begin enable: " + userChange);

        boolean success = isCallerAuthorized();

        if (success) {
            try {
                success = enterpriseDeviceManager.getWifiPolicy().setAllowUserPolicyChanges(userChange);

                if (success) {
                    LogUtil.debug(TAG, "setAllowUserPolicyChanges is successful");
                } else {
                    LogUtil.debug(TAG, " setAllowUserPolicyChanges was failed.");
                }

            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "setAllowUserPolicyChanges-end");
        return success;
    }

    @Override
    public synchronized boolean allowVideoRecord(final boolean videoRecord) {
        LogUtil.debug(TAG, "allowVideoRecord--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = restrictionPolicy.allowVideoRecord(videoRecord);
                LogUtil.debug(TAG, "allowVideoRecord: " + result);
            } catch (SecurityException se) {
                result = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "allowVideoRecord--->end");
        return result;
    }

    @Override
    public synchronized boolean setBackgroundData(final boolean backgroundData) {
        LogUtil.debug(TAG, "setBackgroundData--->Begin enable: " + backgroundData);
        boolean result = isCallerAuthorized();
        if (result) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = restrictionPolicy.setBackgroundData(backgroundData);
                LogUtil.debug(TAG, "setBackgroundData : " + result);
            } catch (SecurityException se) {
                result = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "setBackgroundData--->end");
        return result;
    }

    @Override
    public synchronized boolean setInternalStorageEncryption(final boolean internalEncryption) {
        LogUtil.debug(TAG, "setInternalStorageEncryption-begin encrypt: " + internalEncryption);
        boolean success = isCallerAuthorized();
        if (success) {
            final DeviceSecurityPolicy deviceSecurityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
            try {
                // The policy call's result is not read, so success keeps the value from the
                // authorization check. It becomes false only on a SecurityException and does not
                // say whether encryption actually changed.
                deviceSecurityPolicy.setInternalStorageEncryption(internalEncryption);
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "setInternalStorageEncryption-end");
        return success;
    }

    /**
     * The password is not written to the log.
     */
    @Override
    public synchronized boolean unlockCredentialStorage(final String password) {
        LogUtil.debug(TAG, "unlockCredentialStorage-->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            final CertificateProvisioning certProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
            try {
                // Any outcome of the unlock itself is ignored. The method returns true whenever
                // the caller is authorized and no SecurityException is thrown.
                certProvisioning.unlockCredentialStorage(password);
                LogUtil.debug(TAG, "certProvisioning.unlockCredentialStorage");
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "unlockCredentialStorage-->End");
        return success;
    }

    /**
     * Same null rule as getBluetoothDevicesFromWhiteLists for an unauthorized caller or a
     * SecurityException.
     */
    @Override
    public synchronized List<AdminEntries> getBluetoothDevicesFromBlackLists() {
        LogUtil.debug(TAG, "getBluetoothDevicesFromBlackLists-->Begin");
        List<AdminEntries> result = null;
        if (isCallerAuthorized()) {
            final BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                result = ObjectConverter.bluetoothControlInfosToSafe(bluetoothPolicy.getBluetoothDevicesFromBlackLists());
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "getBluetoothDevicesFromBlackLists-->end");
        return result;
    }

    /**
     * Returns null for an unauthorized caller, on a SecurityException, or when Knox itself returns
     * null. Only the last case is logged as failed.
     */
    @Override
    public synchronized String[] getAppPermissionsBlackList() {
        LogUtil.debug(TAG, "getAppPermissionsBlackList-->Begin");

        String[] result = null;
        boolean success = isCallerAuthorized();

        if (success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.getAppPermissionsBlackList();
                if (result != null) {
                    LogUtil.debug(TAG, "appPolicy.getAppPermissionsBlackList success, blackList.length=" + result.length);
                } else {
                    LogUtil.debug(TAG, "appPolicy.getAppPermissionsBlackList failed");
                }
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "getAppPermissionsAllBlackLists-->End");
        return result;
    }

    /**
     * The package list is logged on entry and passed to Knox as given. False covers an
     * unauthorized caller and a SecurityException as well as a refused addition.
     */
    @Override
    public synchronized boolean addPackagesToWidgetWhiteList(final List<String> packageNames) {
        LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-->Begin  packageList=" + packageNames);

        boolean success = isCallerAuthorized();

        if (success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {

                success = appPolicy.addPackagesToWidgetWhiteList(packageNames);
                LogUtil.debug(TAG, "appPolicy.addPackagesToWidgetWhiteList");
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-->End");
        return success;
    }

    /**
     * False covers an unauthorized caller and a SecurityException as well as a disallowed beam.
     */
    @Override
    public synchronized boolean isAndroidBeamAllowed() {
        LogUtil.debug(TAG, "isAndroidBeamAllowed--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = restrictionPolicy.isAndroidBeamAllowed();
                LogUtil.debug(TAG, "isAndroidBeamAllowed : " + result);
            } catch (SecurityException se) {
                result = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "isAndroidBeamAllowed--->end");
        return result;
    }

    /**
     * -1 is the sentinel for an unauthorized caller or a SecurityException. Callers must check for
     * it before treating the value as a capacity.
     */
    @Override
    public synchronized long getAvailableCapacityInternal() {
        LogUtil.debug(TAG, "getAvailableCapacityInternal--->Begin");
        long result = -1;
        boolean success = isCallerAuthorized();
        if (success) {
            final DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();
            try {
                result = deviceInventory.getAvailableCapacityInternal();
                LogUtil.debug(TAG, "getAvailableCapacityInternal : " + result);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "getAvailableCapacityInternal--->end");
        return result;
    }

    @Override
    public synchronized boolean setPasswordHistory(int numOfPasswords) {
        LogUtil.debug(TAG, "setPasswordHistory-Begin value: " + numOfPasswords);

        boolean success = isCallerAuthorized();
        if (success) {
            final PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // The active admin is looked up from the inherited context on every call and
                // passed with the count. As with the other setters that ignore the Knox result,
                // success reflects only authorization and the absence of a SecurityException.
                passwordPolicy.setPasswordHistory(DeviceAdminUtils.getActiveAdmin(context), numOfPasswords);
                LogUtil.debug(TAG, "passwordPolicy.setPasswordHistory");
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "setPasswordHistory-end");
        return success;
    }

    /**
     * Unlike most methods here, this is not synchronized and reads the manager through
     * getEnterpriseDeviceManager() rather than the field, so it does not hold the instance lock
     * while querying. It returns false when the caller is unauthorized, when no KioskMode instance
     * is obtained, or on a SecurityException. So false alone does not show that multi window mode
     * is disallowed.
     */
    @Override
    public boolean isMultiWindowModeAllowed() {
        LogUtil.debug(TAG, "isMultiWindowModeAllowed--->Begin");
        boolean result = isCallerAuthorized();

        if (result) {
            KioskMode kioskMode = getEnterpriseDeviceManager().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
                try {
                    result = kioskMode.isMultiWindowModeAllowed();
                    LogUtil.debug(TAG, "isMultiWindowModeAllowed : " + result);
                } catch (SecurityException se) {
                    result = false;
                    LogUtil.warn(TAG, "SecurityException: " + se);
                }
            } else {
                result = false;
            }
        }
        LogUtil.debug(TAG, "isMultiWindowModeAllowed--->end");
        return result;
    }

    /**
     * The mode value is passed to Knox unchecked and is logged on entry.
     */
    @Override
    public synchronized boolean setApplicationUninstallationMode(int uninstallationMode) {
        LogUtil.debug(TAG, "setApplicationUninstallationMode-->Begin uninstallationMode=" + uninstallationMode);
        boolean success = isCallerAuthorized();
        if (success) {
            final ApplicationPolicy knoxAppPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                success = knoxAppPolicy.setApplicationUninstallationMode(uninstallationMode);
                LogUtil.debug(TAG, "appPolicy.setApplicationUninstallationMode success=" + success);
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "setApplicationUninstallationMode-->End");
        return success;
    }

    /**
     * The UUID list is passed to Knox as given; false covers an unauthorized caller and a
     * SecurityException as well as a refused removal.
     */
    @Override
    public synchronized boolean removeBluetoothUUIDsFromBlackList(final List<String> uuidsList) {
        LogUtil.debug(TAG, "removeBluetoothUUIDsFromBlackList-->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            final BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                result = bluetoothPolicy.removeBluetoothUUIDsFromBlackList(uuidsList);
            } catch (SecurityException se) {
                result = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "removeBluetoothUUIDsFromBlackList-->end success: " + result);
        return result;
    }

    @Override
    public synchronized boolean allowOutgoingCalls(final boolean isAllowed) {
        LogUtil.debug(TAG, "allowOutgoingCalls-->Begin enable: " + isAllowed);
        boolean success = isCallerAuthorized();
        if (success) {
            final BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.allowOutgoingCalls(isAllowed);
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "allowOutgoingCalls-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean setMockLocation(final boolean enableMocking) {
        LogUtil.debug(TAG, "setMockLocation--->Begin enable: " + enableMocking);
        boolean result = isCallerAuthorized();
        if (result) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = restrictionPolicy.setMockLocation(enableMocking);
                LogUtil.debug(TAG, "setMockLocation : " + result);
            } catch (SecurityException se) {
                result = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "setMockLocation--->end");
        return result;
    }

    @Override
    public synchronized boolean setBackup(final boolean allow) {
        LogUtil.debug(TAG, "setBackup--->Begin enable: " + allow);
        boolean result = isCallerAuthorized();
        if (result) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = restrictionPolicy.setBackup(allow);
                LogUtil.debug(TAG, "setBackup : " + result);
            } catch (SecurityException se) {
                result = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "setBackup--->end");
        return result;
    }

    /**
     * Only the method name is logged here; the profile name, flag and secret are not written to
     * the log.
     */
    @Override
    public synchronized boolean setL2TPSecret(final String profileName, final boolean enable, final String L2TPSecret) {
        LogUtil.debug(TAG, "setL2TPSecret-->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            final VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
            try {
                success = vpnPolicy.setL2TPSecret(profileName, enable, L2TPSecret);
                LogUtil.debug(TAG, "vpnPolicy.setL2TPSecret");
            } catch (SecurityException se) {
                success = false;
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }

        LogUtil.debug(TAG, "setL2TPSecret-->End");
        return success;
    }

    /**
     * Same null rule as the other Bluetooth list getters.
     */
    @Override
    public synchronized List<AdminEntries> getBluetoothUUIDsFromWhiteLists() {
        LogUtil.debug(TAG, "getBluetoothUUIDsFromWhiteLists-->Begin");
        List<AdminEntries> result = null;
        if (isCallerAuthorized()) {
            final BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                result = ObjectConverter.bluetoothControlInfosToSafe(bluetoothPolicy.getBluetoothUUIDsFromWhiteLists());
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "getBluetoothDevicesFromBlackLists-->end");
        return result;
    }

    /**
     * Not synchronized and logs nothing on entry. Returns null when the caller is unauthorized,
     * when a SecurityException is thrown, or when Knox returns no response. Only a non-null
     * FirewallResponse is wrapped in FirewallResponseSAFE.
     */
    @Override
    public FirewallResponseSAFE enableFirewall(boolean enable) {
        FirewallResponse firewallResponse = null;
        boolean success = isCallerAuthorized();
        if (success) {
            final Firewall firewall = enterpriseDeviceManager.getFirewall();

            try {
                firewallResponse = firewall.enableFirewall(enable);
            } catch (SecurityException se) {
                LogUtil.warnWithCause(TAG, "enableFirewall", se);
            }
        }
        return (firewallResponse != null) ? new FirewallResponseSAFE(firewallResponse) : null;
    }

    /**
     * Same -1 sentinel as getAvailableCapacityInternal: it covers both an unauthorized caller and
     * a SecurityException.
     */
    @Override
    public synchronized long getTotalCapacityExternal() {
        LogUtil.debug(TAG, "getTotalCapacityExternal--->Begin");
        long result = -1;
        boolean success = isCallerAuthorized();
        if (success) {
            final DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();
            try {
                result = deviceInventory.getTotalCapacityExternal();
                LogUtil.debug(TAG, "getTotalCapacityExternal : " + result);
            } catch (SecurityException se) {
                LogUtil.warn(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "getTotalCapacityExternal--->end");
        return result;
    }
}
