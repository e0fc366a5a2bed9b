package app.knox5;
import app.knox.aidl.VpnAdminProfile2;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Every public method follows the same pattern. It checks isCallerAuthorized() first, then calls
 * one Knox policy object from enterpriseDeviceManager, and turns a SecurityException into a
 * failure value (false, null or -1) rather than letting it reach the caller. Because of this, a
 * false or null result cannot tell an unauthorized caller apart from a denied call or a genuine
 * negative answer. Methods without synchronized can run at the same time as the others.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {

    private EnterpriseDeviceManager enterpriseDeviceManager;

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
    public synchronized VpnAdminProfile2[] getAllVpnAccounts() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllVPNAccount-Begin");
        boolean result = isCallerAuthorized();
        // This stays null when the caller is unauthorized, when getVpnList() returns null, or when
        // a SecurityException is thrown before the array is created.
        VpnAdminProfile2[] vpnProfileArray = null;
        if (result) {
            try {
                VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
                String[] vpnList = vpnPolicy.getVpnList();

                if (vpnList != null) {
                    // The array is sized to the list, so an empty list gives an empty array rather
                    // than null. Entry i always corresponds to vpnList[i]. If a SecurityException
                    // is thrown partway through the loop, the array is still returned, and the
                    // slots from that point on stay null.
                    vpnProfileArray = new VpnAdminProfile2[vpnList.length];
                    for (int i = 0; i < vpnList.length; i++) {
                        String vpnUUID = vpnList[i];
                        LogUtil.debug("VPNPolicy", vpnUUID);
                        VpnAdminProfile2 vpnProfile = ObjectConverter.vpnAccountToSafe(vpnUUID,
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
}
