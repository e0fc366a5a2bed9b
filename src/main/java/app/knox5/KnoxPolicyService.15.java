package app.knox5;

import app.knox.aidl.AdminEntries;
import app.knox.aidl.FirewallResponseSAFE;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;

/**
 * Forwards each call to the matching Knox policy object from the enterprise device manager. Every
 * method first checks isCallerAuthorized(). An unauthorized caller gets the failure value (false,
 * null or -1) and no Knox call is made. Only SecurityException is caught and turned into that
 * failure value; any other runtime exception from Knox reaches the caller. Most methods are
 * synchronized, so calls on one instance run one at a time.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {

    // constant fields -------------------------------------------------------------------------------------------------

    /** Tag for log output */
    private static final String TAG = "SAFEAgentServiceNewNamespace";

    // other fields ----------------------------------------------------------------------------------------------------

    /** Knox Enterprise Device Manager reference */
    private EnterpriseDeviceManager enterpriseDeviceManager;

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
    public synchronized boolean setAllowUserPolicyChanges2(final boolean userChange) {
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
