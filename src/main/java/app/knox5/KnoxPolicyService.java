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
    private boolean checkApplicationPolicyResult(int param) {
        if (param != 0) {
            LogUtil.warn(TAG, "isApplicationPolicySuccess: " + param);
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
    public synchronized boolean removeWifiSsidsFromWhiteList2(List<String> ssids) {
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
        boolean mDevicePass = isCallerAuthorized();
        if (mDevicePass == true) {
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
        boolean mDevicePass = isCallerAuthorized();
        if (mDevicePass == true) {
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
        boolean mDevicePass = isCallerAuthorized();
        if (mDevicePass) {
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
    public synchronized boolean setRoamingSync2(boolean roamingSync) {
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
        boolean mDevicePass = isCallerAuthorized();
        if (mDevicePass == true) {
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
        boolean mDevicePass = isCallerAuthorized();
        if (mDevicePass) {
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
        boolean mDevicePass = false;
        mDevicePass = isCallerAuthorized();
        if (mDevicePass == true) {
            PasswordPolicy mPasswordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                timeout = mPasswordPolicy.getPasswordChangeTimeout();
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
        boolean mDevicePass = false;
        // 0 is returned on failure, the same as a real history length of 0.
        int history = 0;
        mDevicePass = isCallerAuthorized();
        if (mDevicePass == true) {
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
}
