package app.knox5;

import app.knox.aidl.AdminEntries;
import app.knox.aidl.FirewallResponseSAFE;
import app.log.LogUtil;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;

// Bluetooth, email, firewall, restriction and Wi-Fi policy calls, each guarded by the caller check.
public class KnoxPolicyService extends SafeAgentServiceBase
{
    /**
     * Source of every policy object. Each method fetches its policy from this manager on every
     * call instead of holding one.
     */
    private EnterpriseDeviceManager enterpriseDeviceManager;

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
    public synchronized boolean isRoamingPushEnabled2() {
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
}
