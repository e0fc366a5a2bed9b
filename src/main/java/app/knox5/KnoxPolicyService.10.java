package app.knox5;

import app.knox.aidl.WifiAdminConfig;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;

// Policy wrappers that report or change device, application, email, Exchange,
// Bluetooth, Wi-Fi, location and VPN settings through the enterprise manager.
public class KnoxPolicyService extends SafeAgentServiceBase {

    /**
     * Every method dereferences this once isCallerAuthorized() returns true, so it must be
     * assigned before the first authorized call. Calls from unauthorized callers never touch it.
     */
    private EnterpriseDeviceManager enterpriseDeviceManager;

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
        String s = null;
        LogUtil.debug("SAFEAgentServiceNewNamespace","getState-Begin profileName: "+profileName);
        if(isCallerAuthorized()) {
            VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
            try {
                s = vpnPolicy.getState(profileName);
            } catch (SecurityException e) {
                LogUtil.warn("VPNPolicy", "Exception: " + e);
            }
        }

       LogUtil.debug("SAFEAgentServiceNewNamespace","getState-End");
        return s;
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
    public synchronized boolean setPasswordHidden2(boolean passHidden) {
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
    public synchronized boolean setWifiStateChangeAllowed2(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiStateChangeAllowed-begin allow: " + allow );
        boolean bResult = isCallerAuthorized();
        if (bResult){
            try {
                // As in setPasswordHidden2, the getter sits inside the try, so its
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
        WifiAdminConfig config = getWifiProfile2(profileName);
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

}
