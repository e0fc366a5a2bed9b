package app.knox5;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;

import app.security.AppUtils;
import app.knox.aidl.WifiAdminConfig;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;

/**
 * Each public method follows one pattern. It checks isCallerAuthorized first, then calls a policy
 * object from enterpriseDeviceManager. A SecurityException becomes the method's default result
 * (false, 0, null or -1) and is not passed to the caller. Most methods are synchronized on this
 * instance, so those calls do not overlap. disableKioskMode, isDateTimeChangeEnabled,
 * addNewEmailAccount, allowFirmwareRecovery and setGPSStateChangeAllowed are not synchronized and
 * can run alongside them.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {
    private EnterpriseDeviceManager enterpriseDeviceManager;

    /**
     * Sets the minimum Wi-Fi security type. The int is passed to the policy as is, with no range
     * check here.
     */
    @Override
    public synchronized boolean setMinimumRequiredSecurity2(int type){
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
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode : " + false);
                } catch (SecurityException e) {
                    LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            }
            returnStatus = false;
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
    public synchronized WifiAdminConfig getWifiProfile2(String ssid) {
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

}
