package app.knox5;

import android.content.ComponentName;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Each public method checks isCallerAuthorized() first and only then calls the Knox policy from
 * enterpriseDeviceManager. A SecurityException from Knox becomes a plain failure value: false, -1,
 * null or an empty list, depending on the return type. Synchronized methods are serialized on this
 * instance, but the unsynchronized ones can run alongside them.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {
    private static final String _TAG = "SAFEAgentServiceNewNamespace";

    private EnterpriseDeviceManager enterpriseDeviceManager;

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
                LogUtil.debugException(_TAG, e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "removeExchangePendingAccount: " + result);
        return result;
    }

    @Override
    public synchronized boolean isClipboardShareAllowed() {
        LogUtil.debug(_TAG, "isClipboardShareAllowed--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            // Read-only query. An unauthorized caller gets false, the same as a disallowed
            // setting, so false alone does not tell the two apart.
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = rPolicy.isClipboardShareAllowed();
                LogUtil.debug(_TAG, "result : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "isClipboardShareAllowed--->end");
        return result;
    }

    @Override
    public synchronized boolean isKillingActivitiesOnLeaveAllowed() {
        LogUtil.debug(_TAG, "isKillingActivitiesOnLeaveAllowed--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = rPolicy.isKillingActivitiesOnLeaveAllowed();
                LogUtil.debug(_TAG, "isKillingActivitiesOnLeaveAllowed: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "isKillingActivitiesOnLeaveAllowed--->end");
        return result;
    }

    @Override
    public synchronized boolean removePackagesFromForceStopWhiteList(List<String> packageList) {
        LogUtil.debug(_TAG, "removePackagesFromForceStopWhiteList-->Begin, packageList="+packageList);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // The list is passed to Knox as is. Success is whatever ApplicationPolicy reports.
                result = appPolicy.removePackagesFromForceStopWhiteList(packageList);
                LogUtil.debug(_TAG, "appPolicy.removePackagesFromForceStopWhiteList success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "removePackagesFromForceStopWhiteList-->End");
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
                    LogUtil.error(_TAG, "setPreferredApn ApnPolicy is null");
                }
            } catch (SecurityException e) {
                LogUtil.error(_TAG, "setPreferredApn SecurityException: " + e);
            }
        }
        LogUtil.debug(_TAG, "setPreferredApn success: " + result + " id: " + apnId);
        return result;
    }

    @Override
    public boolean setOutGoingServerPassword(String pass, long emailAccountId) {
        LogUtil.debug(_TAG, "setOutGoingServerPassword--->begin");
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
                LogUtil.warn(_TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(_TAG, "setOutGoingServerPassword--->end, success=" +result);
        return result;
    }

    @Override
    public synchronized boolean updateApplication(String apkFilePath) {
        LogUtil.debug(_TAG, "updateApplication-->Begin apkFilePath="+apkFilePath);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // apkFilePath is handed to Knox unchanged. The caller must supply a path Knox can
                // read.
                result = appPolicy.updateApplication(apkFilePath);
                LogUtil.debug(_TAG, "appPolicy.updateApplication success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "uninstallApplications-->End");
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
                        LogUtil.debug(_TAG, "getApnSettings: " + apnId
                                + " don't exist");
                    }
                } else {
                    LogUtil.error(_TAG, "getApnSettings ApnPolicy is null");
                }
            } catch (SecurityException e) {
                LogUtil.error(_TAG, "SecurityException: " + e);
                // result only feeds the log below. The method returns json, which is still null on
                // this path.
                result = false;
            }
        }
        LogUtil.debug(_TAG, "getApnSettings success: " + result + " apnId: "
                + apnId);
        return json;
    }

    @Override
    public synchronized List<String> getCertificatesFromKeystore2(int type, int category) {
        LogUtil.debug(_TAG, "getCertificatesFromKeystore-begin keystore: "+category);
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
                LogUtil.warn(_TAG, "SecurityException: "+e);
            }
            LogUtil.debug(_TAG, "getCertificatesFromKeystore-end" );
        }
        return certStrings;
    }

    @Override
    public synchronized long getApplicationCodeSize(String packageName) {
        LogUtil.debug(_TAG, "getApplicationCodeSize-->Begin, packageName="+packageName);
        // -1 stays the result for an unauthorized caller or a SecurityException. Otherwise the
        // value comes straight from ApplicationPolicy.
        long size = -1;
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                size = appPolicy.getApplicationCodeSize(packageName);
                LogUtil.debug(_TAG, "appPolicy.getApplicationCodeSize size="
                        + size);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(_TAG, "getApplicationCodeSize-->End");
        return size;
    }

    @Override
    public synchronized boolean setAlwaysVibrateOnEmailNotification(boolean enable, long accountId) {
        LogUtil.debug(_TAG, "setAlwaysVibrateOnEmailNotification-Begin enable: "
                + enable + " accId: " + accountId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.setAlwaysVibrateOnEmailNotification(enable, accountId);
                if (result) {
                    LogUtil.debug(_TAG,
                            "setAlwaysVibrateOnEmailNotification has succeeded!");
                    // The broadcast runs only after a successful set. If the broadcast throws
                    // SecurityException, the method returns false even though the setting was
                    // already applied.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(_TAG,
                            "setAlwaysVibrateOnEmailNotification has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "setAlwaysVibrateOnEmailNotification-end");
        return result;
    }

    @Override
    public synchronized boolean isAudioRecordAllowed() {
        LogUtil.debug(_TAG, "isAudioRecordAllowed--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // An unauthorized caller or a SecurityException both read as "not allowed".
                result = rPolicy.isAudioRecordAllowed();
                LogUtil.debug(_TAG, "isAudioRecordAllowed: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "isAudioRecordAllowed--->end");
        return result;
    }

    @Override
    public boolean allowSafeMode(boolean allow) {
        LogUtil.debug(_TAG, "allowSafeMode--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // Not synchronized, unlike the other restriction setters. Calls can overlap with
                // them.
                result = rPolicy.allowSafeMode(allow);
                LogUtil.debug(_TAG, "allowSafeMode: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "allowSafeMode--->end");
        return result;
    }

    @Override
    public synchronized boolean allowStopSystemApp(boolean allow) {
        LogUtil.debug(_TAG, "allowStopSystemApp--->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                result = rPolicy.allowStopSystemApp(allow);
                LogUtil.debug(_TAG, "allowStopSystemApp : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "allowStopSystemApp--->end");

        return result;
    }

    @Override
    public synchronized boolean setApplicationNotificationMode(int mode) {
        LogUtil.debug(_TAG, "setApplicationNotificationMode-->Begin, mode="+mode);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.setApplicationNotificationMode(mode);
                LogUtil.debug(_TAG, "appPolicy.setApplicationNotificationMode success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "setApplicationNotificationMode-->End");
        return result;
    }

    @Override
    public synchronized boolean setPastDaysToSync(int days, long accountId) {
        LogUtil.debug(_TAG, "setPastDaysToSync-Begin pastDaysToSync: "
                + days + " accId: " + accountId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.setPastDaysToSync(days, accountId);
                if(result){
                    LogUtil.debug(_TAG, "setPastDaysToSync is Success !!!");
                   // The broadcast runs only after the setter reports success. A SecurityException
                   // from the broadcast still turns an applied change into a false return.
                   exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                   LogUtil.debug(_TAG, "setPastDaysToSync is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;    
            }
        }
        LogUtil.debug(_TAG, "setPastDaysToSync-Begin");
        return result;
    }
    
    @Override
    public synchronized boolean isAdminActive() {
        LogUtil.debug(_TAG, "isAdminActive-begin");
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
        LogUtil.debug(_TAG, "isAdminActive-End active: "+active);
        return active;
    }

    @Override
    public synchronized boolean setVpnUserPassword(String profileName, String password) {
        // Keep the password masked in this log line. Only the profile name may be written out.
        LogUtil.debug(_TAG, "setVPNUserPassword-Begin profileName: "+profileName+" userPassword:****");
        boolean result = isCallerAuthorized();
        // The VPN policy is fetched before the authorization check. So enterpriseDeviceManager
        // must be non-null even when the caller is not authorized.
        VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
        if(result){    
            try{
              result = vpnPolicy.setUserPassword(profileName, password);
              LogUtil.debug(_TAG, "vpnPolicy.setUserPassword: " +result);
            } catch(SecurityException e) {
              LogUtil.warn("VPNPolicy", "Exception: "+e);
              result = false;
            }
         }
        LogUtil.debug(_TAG, "setVPNUserPassword-End");
        return result;
    }


    @Override
    public boolean setAsDefaultAccount(long emailAccountId) {
        LogUtil.debug(_TAG, "setAsDefaultAccount--->begin");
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
                LogUtil.warn(_TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(_TAG, "setAsDefaultAccount--->end, success=" + result);
        return result;
    }

    @Override
    public synchronized boolean removeAppPackageNameFromWhiteList(String packageName) {
        LogUtil.debug(_TAG, "removeAppPackageNameFromWhiteList-->Begin, packageName="+packageName);
        boolean result = isCallerAuthorized();
        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.removeAppPackageNameFromWhiteList(packageName);
                LogUtil.debug(_TAG, "appPolicy.removeAppPackageNameFromWhiteList success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "removeAppPackageNameFromWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean isCameraEnabled(boolean isForCamera) {
        LogUtil.debug(_TAG, "isCameraEnabled--->Begin showMsg: "+isForCamera);
        boolean result = isCallerAuthorized();
        if (result) {
            RestrictionPolicy rPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                // isForCamera is passed to Knox unchanged. A false return can also mean the caller
                // was not authorized.
                result = rPolicy.isCameraEnabled(isForCamera);
                LogUtil.debug(_TAG, "isCameraEnabled : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "isCameraEnabled--->end");
        return result;
    }

    @Override
    public synchronized boolean setMaximumNumericSequenceLength(int sequenceLength) {
        LogUtil.debug(_TAG, "setMaximumNumericSequenceLength-begin");
        boolean result = isCallerAuthorized();
        if (result) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                result = passwordPolicy.setMaximumNumericSequenceLength(sequenceLength);
                // The outcome is logged at warn level on both success and failure.
                LogUtil.warn(_TAG, "passwordPolicy.setMaximumNumericSequenceLength() success : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: " +e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "setMaximumNumericSequenceLength-end" );
        return result;
    }

    @Override
    public synchronized boolean addBluetoothDevicesToWhiteList(List<String> deviceIds) {
        LogUtil.debug(_TAG, "addBluetoothDevicesToWhiteList-->Begin");
        boolean result = isCallerAuthorized();
        if (result) {
            BluetoothPolicy btPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                // The Bluetooth device ids are passed through unchanged. A SecurityException
                // yields false.
                result = btPolicy.addBluetoothDevicesToWhiteList(deviceIds);
            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
                result = false;
            }
        }
        LogUtil.debug(_TAG, "addBluetoothDevicesToWhiteList-->end success: " + result);
        return result;
    }

    @Override
    public synchronized boolean activateLicense2(String licenseKey) {
        // The license key is masked on purpose. Keep it out of every log line.
        LogUtil.debug(_TAG, "activeLiscense--->Begin licenseKey:****");
        boolean result = isCallerAuthorized();
        if(result){
            EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(context);
            LogUtil.debug(_TAG, "ELM.activateLicense-begin");
            elm.activateLicense(licenseKey);
            LogUtil.debug(_TAG, "ELM.activateLicense-end");
        }
        LogUtil.debug(_TAG, "activeLiscense--->End");
        // The return value reflects only the authorization check. The outcome of activateLicense
        // is not read, and any exception it throws is not caught here, so it reaches the caller.
        return result;
    }

    @Override
    public synchronized long getAccountId(String accountName, String userName, String emailAddress) {
        LogUtil.debug(_TAG, "getAccountId-Begin");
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
                    LogUtil.debug(_TAG, " get Account Id is valid/successful!");
                } else {
                    LogUtil.debug(_TAG, " get Account Id is invalid/failure.");
                }

            } catch (SecurityException e) {
                LogUtil.warn(_TAG, "SecurityException: "+e);
            }
        }
        LogUtil.debug(_TAG, "getAccountId-end");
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
                LogUtil.warn(_TAG, "SecurityException: "+e);
            }
        }
        // "success" here is the authorization outcome. The Knox status is logged separately as
        // "result". The PIN is never logged.
        LogUtil.debug(_TAG, "disableSimPinLock-->End success: "+result+" result: "+status);
        return status;
    }
}
