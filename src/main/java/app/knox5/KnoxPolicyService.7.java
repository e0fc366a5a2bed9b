package app.knox5;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.ArrayList;
import java.util.List;

import app.knox.aidl.AppUsageStats;
import app.knox.aidl.DomainFilter;
import app.log.LogUtil;
import app.security.AppUtils;

/**
 * Exposes Knox policy calls to clients. Every public method checks isCallerAuthorized() before
 * touching enterpriseDeviceManager, and turns a SecurityException from Knox into the method's
 * default result (false, 0, -1 or null). A caller therefore cannot tell "not authorized" or
 * "denied by Knox" apart from a genuine negative answer. enterpriseDeviceManager must be assigned
 * before any method runs, since no method checks it for null.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {

    /**
     * Object to interact with Samsung MDF APIs.
     */
    private EnterpriseDeviceManager enterpriseDeviceManager;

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
    public synchronized boolean isRoamingVoiceCallsEnabled2()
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
                LogUtil.warnWithException( "SAFEAgentServiceNewNamespace", "getDomainFilterRule", e );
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
    public  synchronized boolean setRoamingData2(boolean roamData)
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
                bResult = locPolicy.isGPSOn();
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
    public synchronized boolean removeWifiSsidsFromBlackList2(List<String> ssid) {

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



}
