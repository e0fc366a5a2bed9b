package app.knox5;

import com.samsung.android.knox.ControlInfo;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.HostAuth;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.bluetooth.BluetoothControlInfo;
import com.samsung.android.knox.keystore.CertificateControlInfo;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

import java.security.InvalidParameterException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.knox.aidl.AdminEntries;
import app.knox.aidl.AdminPolicyList;
import app.knox.aidl.AppUsageStats;
import app.knox.aidl.CertificateHolder;
import app.knox.aidl.CertificateInfoSAFE;
import app.knox.aidl.DomainFilter;
import app.knox.aidl.ExchangeAccountSAFE;
import app.knox.aidl.FirewallResponseSAFE;
import app.knox.aidl.FirewallRuleProfile;
import app.knox.aidl.VpnAdminProfileSAFE;
import app.log.LogUtil;

/**
 * This class is to convert some object between platform and app
 *
 */
public final class ObjectConverter {
    public static Map<Integer, Integer> idMap = new HashMap<>();

    static {
        // Identity entries for keys 1, 2, 4 and 5 only. Any other key, such as 3, gives null from
        // get, which throws NullPointerException if unboxed to int. The map is public and mutable,
        // so any caller can change it.
        idMap.put(1, 1);
        idMap.put(2, 2);
        idMap.put(4, 4);
        idMap.put(5, 5);
    }

    /**
     * Transfer Object to String, use to transfor apn settings to string
     *
     * @param apnSettings The apnSettings
     * @return String to apnSettings
     */
    public static String apnSettingsToJson(ApnSettings apnSettings) {
        // A null input yields "{}". Keys written here must match those read in
        // apnSettingsFromJson, including the upper-case "MCC" and "MNC".
        JSONObject json = new JSONObject();
        if (apnSettings != null) {
            try {
                // JSONObject drops a key whose value is null. A null name, apn, mcc or mnc
                // therefore produces JSON that apnSettingsFromJson rejects.
                json.put("id", apnSettings.id);
                json.put("name", apnSettings.name);
                json.put("apn", apnSettings.apn);
                json.put("MCC", apnSettings.mcc);
                json.put("MNC", apnSettings.mnc);
                json.put("server", apnSettings.server);
                json.put("port", apnSettings.port);
                json.put("proxy", apnSettings.proxy);
                json.put("mmsc", apnSettings.mmsc);
                json.put("mmsPort", apnSettings.mmsPort);
                json.put("mmsProxy", apnSettings.mmsProxy);
                json.put("authType", apnSettings.authType);
                json.put("type", apnSettings.type);
                json.put("user", apnSettings.user);
                json.put("password", apnSettings.password);
            } catch (JSONException e) {
                // On failure, the fields put so far are still returned.
                LogUtil.error("ObjectConverterUltility", "getAPNtoJSONString: " + e);
            }
        }

        return json.toString();
    }

    /**
     * Transfer Object to String, use to transfor apn settings to string
     *
     * @param apnSettings The apnSettings
     * @return String to apnSettings
     */
    public static String apnSettingsToJsonCopy(ApnSettings apnSettings) {
        // Produces the same output as apnSettingsToJson; keep the two in step.
        JSONObject json = new JSONObject();
        if (apnSettings != null) {
            try {
                json.put("id", apnSettings.id);
                json.put("name", apnSettings.name);
                json.put("apn", apnSettings.apn);
                json.put("MCC", apnSettings.mcc);
                json.put("MNC", apnSettings.mnc);
                json.put("server", apnSettings.server);
                json.put("port", apnSettings.port);
                json.put("proxy", apnSettings.proxy);
                json.put("mmsc", apnSettings.mmsc);
                json.put("mmsPort", apnSettings.mmsPort);
                json.put("mmsProxy", apnSettings.mmsProxy);
                json.put("authType", apnSettings.authType);
                json.put("type", apnSettings.type);
                json.put("user", apnSettings.user);
                json.put("password", apnSettings.password);
            } catch (JSONException e) {
                LogUtil.error("ObjectConverterUltility", "getAPNtoJSONString: " + e);
            }
        }

        return json.toString();
    }

    /**
     * Converts a VpnAdminProfileSAFE to the Samsung VpnAdminProfile.
     *
     * @param vpnAdminProfileSAFE The profile to convert.
     * @return The VpnAdminProfile of Samsung API, or null if the input is null.
     */
    public static VpnAdminProfile vpnAdminProfileFromSafe(VpnAdminProfileSAFE vpnAdminProfileSAFE) {
        VpnAdminProfile vpnAdminProfile = null;

        LogUtil.debug("ObjectConverterUltility", "convertFrom from VpnAdminProfileSAFE to VpnAdminProfile-begin");

        if (vpnAdminProfileSAFE == null) {
            LogUtil.debug("ObjectConverterUltility", "VpnAdminProfileSAFE is null, return..");
            return vpnAdminProfile;
        }

        // Fields left unset keep the defaults of VpnAdminProfile.
        vpnAdminProfile = new VpnAdminProfile();

        // A null list is skipped so the target's default stays instead of becoming null. A
        // non-null list is shared, not copied.
        if (vpnAdminProfileSAFE.dnsServers != null) {
            vpnAdminProfile.dnsServers = vpnAdminProfileSAFE.dnsServers;
        }

        if (vpnAdminProfileSAFE.forwardRoutes != null) {
            vpnAdminProfile.forwardRoutes = vpnAdminProfileSAFE.forwardRoutes;
        }

        if (vpnAdminProfileSAFE.searchDomains != null) {
            vpnAdminProfile.searchDomains = vpnAdminProfileSAFE.searchDomains;
        }

        vpnAdminProfile.ipsecCaCertificate = vpnAdminProfileSAFE.ipsecCaCertificate;
        vpnAdminProfile.ipsecIdentifier = vpnAdminProfileSAFE.ipsecIdentifier;
        vpnAdminProfile.ipsecPreSharedKey = vpnAdminProfileSAFE.clientCertificateName;
        vpnAdminProfile.ipsecUserCertificate = vpnAdminProfileSAFE.ipsecUserCertificate;
        vpnAdminProfile.l2tpSecret = vpnAdminProfileSAFE.l2tpSecret;
        vpnAdminProfile.enablePPTPEncryption = vpnAdminProfileSAFE.pptpEncryptionEnabled;
        vpnAdminProfile.profileName = vpnAdminProfileSAFE.profileName;
        vpnAdminProfile.serverName = vpnAdminProfileSAFE.server;
        vpnAdminProfile.userName = vpnAdminProfileSAFE.userName;
        vpnAdminProfile.userPassword = vpnAdminProfileSAFE.ipsecSecret;
        vpnAdminProfile.vpnType = vpnAdminProfileSAFE.vpnType;

        LogUtil.debug("ObjectConverterUltility", "convertFrom from VpnAdminProfileSAFE to VpnAdminProfile-end");
        return vpnAdminProfile;
    }

    /**
     * Converts bluetooth control infos to AdminEntries.
     *
     * @param settings the infos to convert
     * @return the converted list, or null if the input is null
     */
    public static List<AdminEntries> bluetoothControlInfosToSafe(List<BluetoothControlInfo> settings) {
        // Null in, null out; an empty list gives an empty list. A null element or a null entries
        // list throws NullPointerException.
        if (settings == null) {
            return null;
        }
        List<AdminEntries> result = new ArrayList<>();
        for (ControlInfo<String> setting : settings) {
            AdminEntries adminEntries = new AdminEntries();
            adminEntries.adminPackageName = setting.adminPackageName;
            // Entries are copied, so later edits to the result do not change the platform object's
            // list.
            adminEntries.entries = new ArrayList<>(setting.entries);
            result.add(adminEntries);
        }
        return result;
    }

    /**
     * Converts an AppInfoLastUsage to AppUsageStats.
     *
     * @param appInfo
     * @return AppUsageStats The converted usage info.
     */
    public static AppUsageStats appInfoLastUsageToSafe(AppInfoLastUsage appInfo) {
        LogUtil.debug("ObjectConverterUltility", "convertFrom AppInfoLastUsageSAFE-->Begin");

        // There is no null check. A null appInfo throws NullPointerException, which also stops
        // appInfoLastUsageArrayToSafe on a null element.
        AppUsageStats appUsageStats = new AppUsageStats();
        appUsageStats.packageName = appInfo.packageName;
        appUsageStats.usage = appInfo.usage;
        appUsageStats.lastAppUsage = appInfo.lastAppUsage;
        appUsageStats.lastLaunchTime = appInfo.lastLaunchTime;
        appUsageStats.launchCountPerMonth = appInfo.launchCountPerMonth;

        LogUtil.debug("ObjectConverterUltility", "convertFrom AppInfoLastUsageSAFE-->End");
        return appUsageStats;
    }

    /**
     * Converts a CertificateInfo to CertificateInfoSAFE.
     *
     * @param certInfo
     * @return CertificateInfoSAFE The converted certificate info, or null if the input is null.
     */
    public static CertificateInfoSAFE certificateInfoToSafe(CertificateInfo certInfo) {

        CertificateInfoSAFE certificatSAFE = null;

        LogUtil.debug("ObjectConverterUltility", "convertFrom CertificateInfo to CertificateInfoSAFE-begin");

        if (certInfo == null) {
            LogUtil.debug("ObjectConverterUltility", "CertificateInfo is null");
            return certificatSAFE;
        }

        certificatSAFE = new CertificateInfoSAFE();
        // Only the certificate is carried over.
        certificatSAFE.certificate = certInfo.getCertificate();

        LogUtil.debug("ObjectConverterUltility", "convertFrom CertificateInfo to CertificateInfoSAFE-end");

        return certificatSAFE;
    }

    public static ExchangeAccountSAFE.ExchangeServer hostAuthToSafe(HostAuth auth) {
        // Null in, null out. Every field, including the password, is copied into the server info.
        if (auth == null) {
            return null;
        }
        ExchangeAccountSAFE.ExchangeServer server = new ExchangeAccountSAFE.ExchangeServer();
        server.acceptAllCertificates = auth.acceptAllCertificates;
        server.address = auth.address;
        server.domain = auth.domain;
        server.serverId = (int) auth.id;
        server.login = auth.login;
        server.password = auth.password;
        server.port = auth.port;
        server.protocol = auth.protocol;
        server.useSsl = auth.useSSL;
        server.useTls = auth.useTLS;
        return server;
    }

    /**
     * Converts a com.samsung.android.knox.accounts.Account to ExchangeAccountSAFE.
     * This is for email policy.
     *
     * @param account
     * @return ExchangeAccountSAFE the converted account, or null if the input is null.
     */
    public static ExchangeAccountSAFE accountToExchangeSafe(Account account) {

        ExchangeAccountSAFE exchangeAccountSAFE = null;

        LogUtil.debug("ObjectConverterUltility", "convertFrom Account to ExchangeAccountSAFE-begin");

        if (account == null) {
            LogUtil.debug("ObjectConverterUltility", "Account is null");
            return exchangeAccountSAFE;
        }

        exchangeAccountSAFE = new ExchangeAccountSAFE();

        exchangeAccountSAFE.accountId = account.id;
        exchangeAccountSAFE.email = account.emailAddress;
        exchangeAccountSAFE.displayName = account.displayName;
        HostAuth hostRecv = account.hostAuthRecv;

        // Without a receive host, the flat server, login, domain, SSL and TLS fields keep their
        // defaults, and incomingServer is null.
        if (hostRecv != null) {
            exchangeAccountSAFE.server = hostRecv.address;
            exchangeAccountSAFE.login = hostRecv.login;
            exchangeAccountSAFE.domain = hostRecv.domain;
            exchangeAccountSAFE.useSsl = hostRecv.useSSL;
            exchangeAccountSAFE.useTls = hostRecv.useTLS;
        }

        exchangeAccountSAFE.isDefault = account.isDefault;
        exchangeAccountSAFE.newMessageCount = account.newMessageCount;
        exchangeAccountSAFE.offPeakSyncSchedule = account.offPeakSyncSchedule;
        exchangeAccountSAFE.peakDays = account.peakDays;
        exchangeAccountSAFE.peakEndMinute = account.peakEndMinute;
        exchangeAccountSAFE.peakStartMinute = account.peakStartMinute;
        exchangeAccountSAFE.peakSyncSchedule = account.peakSyncSchedule;
        exchangeAccountSAFE.protocolVersion = account.protocolVersion;
        exchangeAccountSAFE.ringtoneUri = account.ringtoneUri;
        exchangeAccountSAFE.roamingSyncSchedule = account.roamingSyncSchedule;
        exchangeAccountSAFE.securityFlags = account.securityFlags;
        exchangeAccountSAFE.securitySyncKey = account.securitySyncKey;
        exchangeAccountSAFE.senderName = account.senderName;
        exchangeAccountSAFE.signature = account.signature;
        // The booleans are stored as 1 for true and 0 for false.
        exchangeAccountSAFE.syncCalendar = account.syncCalendar ? 1 : 0 ;
        exchangeAccountSAFE.syncContacts = account.syncContacts ? 1 : 0;
        exchangeAccountSAFE.syncInterval = account.syncInterval;
        exchangeAccountSAFE.syncKey = account.syncKey;
        exchangeAccountSAFE.syncLookback = account.syncLookback;
        exchangeAccountSAFE.syncNotes = account.syncNotes;
        exchangeAccountSAFE.syncTasks = account.syncTasks;
        exchangeAccountSAFE.flags = account.flags;
        exchangeAccountSAFE.vibrateAlways = account.emailNotificationVibrateAlways;
        // The receive host appears twice in the result: in the flat fields above and as this
        // nested server.
        exchangeAccountSAFE.incomingServer = hostAuthToSafe(hostRecv);
        exchangeAccountSAFE.outgoingServer = hostAuthToSafe(account.hostAuthSend);

        LogUtil.debug("ObjectConverterUltility", "convertFrom Account to ExchangeAccountSAFE-end");

        return exchangeAccountSAFE;
    }

    /**
     *
     * Reads the VPN profile with the given name from the policy into a VpnAdminProfileSAFE.
     *
     * @param profileNameToAdd the profile name
     * @param vpnPolicy the policy to read from
     * @return the profile, or null if the profile name is null
     */
    public static VpnAdminProfileSAFE vpnAccountToSafe(String profileNameToAdd, VpnPolicy vpnPolicy) {
        VpnAdminProfileSAFE vpnProfile = null;

        LogUtil.debug("ObjectConverterUltility", "convertFrom from VPNAccountSAFE-begin");

        // Only a null name is rejected. vpnPolicy is used without a check, so it must be non-null
        // whenever the name is non-null.
        if (profileNameToAdd == null) {
            LogUtil.debug("ObjectConverterUltility", "profileName is null, return");
            return vpnProfile;
        }

        vpnProfile = new VpnAdminProfileSAFE();
        vpnProfile.profileName = profileNameToAdd;
        // Each getter queries the policy separately by profile name.
        vpnProfile.vpnType = vpnPolicy.getType(profileNameToAdd);
        vpnProfile.userName = vpnPolicy.getUserName(profileNameToAdd);
        vpnProfile.ipsecSecret = vpnPolicy.getUserPassword(profileNameToAdd);
        vpnProfile.server = vpnPolicy.getServerName(profileNameToAdd);
        vpnProfile.clientCertificateName = vpnPolicy.getIPSecPreSharedKey(profileNameToAdd);
        vpnProfile.ipsecIdentifier = vpnPolicy.getIpSecIdentifier(profileNameToAdd);
        vpnProfile.l2tpSecret = vpnPolicy.getL2TPSecret(profileNameToAdd);
        // Catching NoSuchMethodError lets platforms without this getter still get a profile, with
        // ipsecCaCertificate left unset.
        try {
            vpnProfile.ipsecCaCertificate = vpnPolicy.getIPSecCaCertificate(profileNameToAdd);
        } catch (NoSuchMethodError e) {
            LogUtil.error("ObjectConverterUltility", "getIPSecCaCertificate don't exist");
        }

        vpnProfile.ipsecUserCertificate = vpnPolicy.getIPSecUserCertificate(profileNameToAdd);
        vpnProfile.pptpEncryptionEnabled = vpnPolicy.isPPTPEncryptionEnabled(profileNameToAdd);

        vpnProfile.dnsServers = vpnPolicy.getDnsServers(profileNameToAdd);
        vpnProfile.searchDomains = vpnPolicy.getDnsDomains(profileNameToAdd);
        vpnProfile.forwardRoutes = vpnPolicy.getForwardRoutes(profileNameToAdd);

        LogUtil.debug("ObjectConverterUltility", "convertFrom from VPNAccountSAFE-end");
        return vpnProfile;
    }

    /**
     * Converts an AppInfoLastUsage[] to AppUsageStats[].
     *
     * @param appInfoArray
     * @return the converted array, or null if the input is null
     */
    public static AppUsageStats[] appInfoLastUsageArrayToSafe(AppInfoLastUsage[] appInfoArray) {
        LogUtil.debug("ObjectConverterUltility", "convertFrom AppInfoLastUsageSAFE array-->Begin");

        if (appInfoArray == null) {
            LogUtil.debug("ObjectConverterUltility", "appInfoArray is null");
            return null;
        }

        LogUtil.debug("ObjectConverterUltility", "appInfoArray.length=" + appInfoArray.length);

        // The output has the same length and order as the input.
        AppUsageStats[] appInfoSAFE = new AppUsageStats[appInfoArray.length];

        LogUtil.debug("ObjectConverterUltility", "appInfoSAFE.length=" + appInfoSAFE.length);

        for (int i = 0; i < appInfoArray.length; i++) {
            appInfoSAFE[i] = appInfoLastUsageToSafe(appInfoArray[i]);
        }

        LogUtil.debug("ObjectConverterUltility", "convertFrom AppInfoLastUsageSAFE array-->End");

        return appInfoSAFE;
    }

    /**
     * Recover the APNSettings from String, use to recover apn settings from string
     *
     * @param apnSettings The String.
     * @return APNSettings The APNSettings, or null if parsing fails.
     */
    public static ApnSettings apnSettingsFromJson(String apnSettings) {
        ApnSettings apnSetting = null;
        try {
            // A malformed string throws JSONException, and the method returns null rather than a
            // half-filled object.
            JSONObject apnJsonObject = new JSONObject(apnSettings);

            apnSetting = new ApnSettings();
            // id, port and authType default to -1 when absent; the optString fields default to "".
            apnSetting.id = apnJsonObject.optLong("id", -1);
            // name, apn, MCC and MNC are required. getString throws when one is missing, so the
            // whole result is null.
            apnSetting.name = apnJsonObject.getString("name");
            apnSetting.apn = apnJsonObject.getString("apn");
            apnSetting.mcc = apnJsonObject.getString("MCC");
            apnSetting.mnc = apnJsonObject.getString("MNC");
            apnSetting.server = apnJsonObject.optString("server");
            apnSetting.port = apnJsonObject.optInt("port", -1);
            apnSetting.proxy = apnJsonObject.optString("proxy");
            apnSetting.mmsc = apnJsonObject.optString("mmsc");
            apnSetting.mmsPort = apnJsonObject.optString("mmsPort");
            apnSetting.mmsProxy = apnJsonObject.optString("mmsProxy");
            apnSetting.authType = apnJsonObject.optInt("authType", -1);
            apnSetting.type = apnJsonObject.optString("type");
            apnSetting.user = apnJsonObject.optString("user");
            apnSetting.password = apnJsonObject.optString("password");
        } catch (JSONException e) {
            LogUtil.error("ObjectConverterUltility", "getAPNFromJSONString: " + e);
            apnSetting = null;
        }

        return apnSetting;
    }

    /**
     * Recover the APNSettings from String, use to recover apn settings from string
     *
     * @param apnSettings The String.
     * @return APNSettings The APNSettings, or null if parsing fails.
     */
    public static ApnSettings apnSettingsFromJsonCopy(String apnSettings) {
        // Parses the same way as apnSettingsFromJson; keep the two in step.
        ApnSettings apnSetting = null;
        try {
            JSONObject apnJsonObject = new JSONObject(apnSettings);

            apnSetting = new ApnSettings();
            apnSetting.id = apnJsonObject.optLong("id", -1);
            apnSetting.name = apnJsonObject.getString("name");
            apnSetting.apn = apnJsonObject.getString("apn");
            apnSetting.mcc = apnJsonObject.getString("MCC");
            apnSetting.mnc = apnJsonObject.getString("MNC");
            apnSetting.server = apnJsonObject.optString("server");
            apnSetting.port = apnJsonObject.optInt("port", -1);
            apnSetting.proxy = apnJsonObject.optString("proxy");
            apnSetting.mmsc = apnJsonObject.optString("mmsc");
            apnSetting.mmsPort = apnJsonObject.optString("mmsPort");
            apnSetting.mmsProxy = apnJsonObject.optString("mmsProxy");
            apnSetting.authType = apnJsonObject.optInt("authType", -1);
            apnSetting.type = apnJsonObject.optString("type");
            apnSetting.user = apnJsonObject.optString("user");
            apnSetting.password = apnJsonObject.optString("password");
        } catch (JSONException e) {
            LogUtil.error("ObjectConverterUltility", "getAPNFromJSONString: " + e);
            apnSetting = null;
        }
        return apnSetting;
    }

    /**
     * Converts a certificate control info to AdminPolicyList.
     *
     * @param from the info to convert
     * @return the converted info, or null if the input is null
     */
    public static AdminPolicyList certificateControlInfoToSafe(CertificateControlInfo from) {
        AdminPolicyList to = null;
        if (from != null) {
            to = new AdminPolicyList();
            to.name = from.adminPackageName;
            // policies is null when the info has a null entries list.
            to.policies = certificatesToSafe(from.entries);
        }

        return to;
    }

    /**
     * Converts a list of certificate control infos to AdminPolicyList.
     *
     * @param from the infos to convert
     * @return the converted list, or null if the input is null
     */
    public static List<AdminPolicyList> certificateControlInfosToSafe(List<CertificateControlInfo> from) {
        List<AdminPolicyList> to = null;
        if (from != null) {
            to = new ArrayList<>();
            for (CertificateControlInfo fromInfo : from) {
                // A null element becomes a null entry, so the output matches the input in size and
                // order.
                AdminPolicyList toInfo = certificateControlInfoToSafe(fromInfo);
                to.add(toInfo);
            }
        }

        return to;
    }

    /**
     *
     * Convert a list of DomainFilter to com.samsung.android.knox.net.firewall.DomainFilterRule.
     *
     * @param from the list of DomainFilter
     * @return the list of DomainFilterRule, or null if the input is null
     */
    public static List<DomainFilterRule> domainFilterRulesFromSafe(List<DomainFilter> from) {
        List<DomainFilterRule> to = null;
        if (from != null) {
            to = new ArrayList<>();
            for (DomainFilter rule : from) {
                // A null element throws NullPointerException.
                DomainFilterRule retrievedFilter = rule.toDomainFilterRule();
                to.add(retrievedFilter);
            }
        }
        return to;
    }

    /**
     *
     * Convert a list of com.samsung.android.knox.net.firewall.DomainFilterRule to DomainFilter.
     *
     * @param from the domain filter rules to convert.
     * @return the list of DomainFilter, or null if the input is null
     */
    public static List<DomainFilter> domainFilterRulesToSafe(List<DomainFilterRule> from) {
        List<DomainFilter> to = null;
        if (from != null) {
            to = new ArrayList<>();
            for (DomainFilterRule rule : from) {
                DomainFilter safe = new DomainFilter(rule);
                to.add(safe);
            }
        }
        return to;
    }

    /**
     * Convert from firewall response to safe
     *
     * @param from
     * @return converted FirewallResponse to FirewallResponseSAFE
     */
    public static FirewallResponseSAFE[] firewallResponsesToSafe(FirewallResponse[] from) {
        FirewallResponseSAFE[] to = null;
        // Null in, null out. Otherwise there is one response per element, in the same order.
        if (from != null) {
            int requiredSize = from.length;
            to = new FirewallResponseSAFE[requiredSize];
            for (int i = 0; i < requiredSize; ++i) {
                FirewallResponseSAFE safe = new FirewallResponseSAFE(from[i]);
                to[i] = safe;
            }
        }
        return to;
    }

    /**
     * Convert from FirewallRuleProfile to firewall rule
     *
     * @param from FirewallRuleProfile list
     * @return converted to FirewallRule[]
     */
    public static FirewallRule[] firewallRulesFromSafe(List<FirewallRuleProfile> from) throws InvalidParameterException {
        FirewallRule[] to = null;
        // A null input gives null, unlike firewallRulesToSafe, which returns an empty list. Order
        // is kept.
        if (from != null) {
            int requiredSize = from.size();
            to = new FirewallRule[requiredSize];
            for (int i = 0; i < requiredSize; ++i) {
                FirewallRule eachToFRule = from.get(i).toFirewallRule();
                to[i] = eachToFRule;
            }
        }
        return to;
    }

    /**
     * Convert from firewall rules to FirewallRuleProfile
     *
     * @param from
     * @return converted list, empty if the input is null or empty
     */
    public static List<FirewallRuleProfile> firewallRulesToSafe(FirewallRule[] from) {
        // Never returns null: a null or empty input gives an empty list.
        List<FirewallRuleProfile> to = new ArrayList<>();
        if (from != null && from.length > 0) {
            for (FirewallRule rule : from) {
                FirewallRuleProfile safe = new FirewallRuleProfile(rule);
                to.add(safe);
            }
        }
        return to;
    }

    /**
     * Set enum firewall status from string
     *
     * @return FirewallRule.Status status
     */
    public static FirewallRule.Status firewallRuleStatusFromString(String from) {
        // The name must match a constant exactly, including case. Unknown or null names give null
        // rather than throwing.
        return EnumUtils.getEnum(FirewallRule.Status.class, from);
    }

    /**
     * Convert from certificate holders to certificates
     *
     * @param from CertificateHolder list
     * @return converted list, or null if the input is null
     */
    public static List<X509Certificate> certificatesFromSafe(List<CertificateHolder> from) {
        List<X509Certificate> to = null;
        if (from != null) {
            to = new ArrayList<>();
            for (CertificateHolder holder : from) {
                // A null holder throws NullPointerException; a holder with a null certificate adds
                // null.
                to.add(holder.certificate);
            }
        }
        return to;
    }

    /**
     * Convert from certificates to certificate holders
     *
     * @param from X509Certificate list
     * @return converted list, or null if the input is null
     */
    public static List<CertificateHolder> certificatesToSafe(List<X509Certificate> from) {
        List<CertificateHolder> to = null;
        // Null in, null out. There is one new holder per certificate, and order is kept.
        if (from != null) {
            to = new ArrayList<>();
            for (X509Certificate cert : from) {
                CertificateHolder holder = new CertificateHolder();
                holder.certificate = cert;
                to.add(holder);
            }
        }
        return to;
    }

}
