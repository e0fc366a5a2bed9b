/*
 * Builds one JSON report about the device and hands it to a registered listener: hardware and OS
 * details, identifiers, Knox, Exchange and work-profile state, installed apps, location, time zone
 * and admin flags. Each private collect method writes its keys into the shared report object.
 * sendDailyReport runs nearly all of them in a fixed order, and each public report method runs one
 * collector after writing DeviceID. Completion is gated by activeReporters: the listener is called
 * only when that set is empty, so the full report places a marker in it while collecting and
 * removes it at the end. The report object is never cleared, so keys from earlier calls on the
 * same instance stay in later deliveries unless a later collector overwrites them.
 */
package com.telravio.directcontrol.reporting;

import afw.AfwIdObserver;
import afw.AfwManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Patterns;

import app.di2.ComponentHolder;
import app.inventory.DeviceInventoryController;
import app.knox.aidl.AgentService;
import app.knox.aidl.KnoxAgentService;
import app.log.LogUtil;
import app.policy3.RestrictionReporter;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import app.policy7.KlmsActivator;
import app.prefs.InfoType;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.security.AppUtils;
import app.security.MdmState;
import app.security.DeviceUtils;
import app.security.PermissionUtils;
import app.security.StorageUtils;
import app.storage.DeviceCapacityUtils;
import app.util.AppLockUtils;
import app.util.ApplicationInfoCollector;
import app.util.NetworkUtils;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;

import device.info.DeviceInfo;

import exchange.ExchangeManager;
import exchange2.ExchangeManagerFactory;
import exchange2.KnoxExchangeManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

public class DailyReportManager {
    /**
     * Used for the package manager, account manager, resources, the sticky battery broadcast and
     * the device policy service.
     */
    private Context context;
    /**
     * The single object every collector writes into and the listener receives. It is passed as the
     * same instance, not a copy, and it keeps growing across calls on this manager.
     */
    private JSONObject report = new JSONObject();
    /**
     * Null until setReportListener is called. While null, notifyIfComplete finishes without
     * delivering anything, so the collected report is simply kept.
     */
    private DailyReportListener reportListener;

    /**
     * Supplies the app version and package name written by collectDeviceInfo.
     */
    private MdmSettings mobileManagerInfo;
    private DeviceInfo deviceInfo;
    /**
     * Holds markers for collections still running; sendDailyReport uses the value 0. An empty set
     * means the report is complete.
     */
    private Set<Integer> activeReporters = new HashSet<>();
    /**
     * Read once in the constructor, so a later change in MDM state is not seen by this instance.
     * It gates the Knox, Exchange ID, inventory and Samsung version blocks.
     */
    private boolean mdmEnabled;


    /**
     * Called on the thread that triggered the report, from inside notifyIfComplete, with the
     * shared report object.
     */
    public interface DailyReportListener {
        void onReportReady(JSONObject report);
    }

    /**
     * Captures settings, device info and the MDM flag up front; every later collector reads these
     * fields instead of fetching them again.
     */
    public DailyReportManager(Context context) {
        this.context = context;
        mobileManagerInfo = MdmSettings.getInstance(context);
        deviceInfo = ComponentHolder.getComponent().getDeviceInfo();
        mdmEnabled = MdmState.isAppAsMdm();
    }

    /**
     * Delivers only when no marker is pending. It can fire more than once per instance, because
     * every public report method ends by calling it.
     */
    private void notifyIfComplete() {
        LogUtil.debug("DailyReportManager", "checkAndNotifyGotReport-Begin");
        int size = activeReporters.size();

        LogUtil.debug("DailyReportManager", "mReporters.size(): " + size);

        // Inside sendDailyReport the marker 0 keeps size at 1 until all collectors have run, so
        // intermediate calls such as the one in collectLocationInfo do nothing.
        if (size < 1) {
            if (null != reportListener) {
                reportListener.onReportReady(report);
            }
        }
        LogUtil.debug("DailyReportManager", "checkAndNotifyGotReport-end");
    }

    private void collectAdminAppLockStatus() {
        try {
            boolean lockStatus = AppLockUtils.isAdminAppLockEnabled();
            // The lock flag is stored as the string "true" or "false", not as a JSON boolean,
            // unlike the location tracking flag below.
            report.put("IsAppLockedByAdmin", String.valueOf(lockStatus));
            report.put("AdminAppLockedReason", AppLockUtils.getAdminAppLockStatus());
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", "collectAdminAppLockStatus Failed", e);
        }
    }

    /**
     * Writes the tracking flag as a real JSON boolean. A JSONException is logged, and the rest of
     * the report continues.
     */
    private void collectAdminLocationTrackingStatus() {
        LogUtil.debug("DailyReportManager", "collectAdminLocationTrackingStatus-Begin");
        boolean isAdminLocationTrackingEnabled = AppLockUtils.isAdminLocationTrackingEnabled();
        LogUtil.info("DailyReportManager", "Admin location tracking status reported to cloud:" + isAdminLocationTrackingEnabled);
        try {
            report.put("IsAdminLocationTrackingAllowed", isAdminLocationTrackingEnabled);
            LogUtil.debug("DailyReportManager", "collectAdminLocationTrackingStatus-End");
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", " collectAdminLocationTrackingStatus Failed", e);
        }
    }

    /**
     * Writes nothing unless the device is in work-profile mode and the GET_ACCOUNTS permission is
     * held. Otherwise the AfwDeviceId, AfwAccounts and AfwAccountMode keys are left as they were.
     */
    private void collectAfwInfo() {
        try {
            if (AfwUtils.isAfwMode(context) && PermissionUtils.hasGetAccountsPermission(context)) {
                //AfwDeviceId
                String curidString = AfwIdObserver.getAfwProfileId(context);
                LogUtil.info("DailyReportManager", "Current Afw devid" + curidString);
                report.put("AfwDeviceId", curidString);
                //AfwAccounts
                AccountManager am = AccountManager.get(context);
                // Only accounts of type com.google are considered. Names that do not match the
                // Android email pattern are skipped, so an account named without an at sign never
                // appears in the list.
                Account[] accounts = am.getAccountsByType("com.google");
                JSONArray accountsJson = new JSONArray();
                if (accounts != null && accounts.length > 0) {
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    for (Account account : accounts) {
                        LogUtil.info("DailyReportManager", account.name);
                        if (emailPattern.matcher(account.name).matches()) {
                            accountsJson.put(account.name);
                        }
                    }
                }

                // The array is stored as its string form, so the key holds text such as "[]" when
                // no account qualifies, not a nested JSON array.
                report.put("AfwAccounts", accountsJson.toString());
                
                // AfwAccountMode
                if (AfwManager.getInstance().isBindingComplete()) {
                    String accountMode = AfwManager.getInstance().getAccountMode();
                    if (StringUtils.isNotBlank(accountMode)) {
                        report.put("AfwAccountMode", accountMode);
                    }
                }

            }
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", " collectAfwInfo Failed", e);
        }

    }

    private void collectCorporateOwnedSetByUser() {
        try {
            // Defaults to false when the preference was never stored.
            report.put("CorporateOwnedSetByUser", PrefUtils.getBoolean("pref_corporate_owned_set_by_set", false));
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", "collectCorporateOwnedSetByUser", e);
        }
    }

    /**
     * Reads the pending activity names from preferences, defaulting to an empty set. The key is
     * added only when at least one name exists. The preference is not cleared here.
     */
    private void collectDeviceActivities() {
        LogUtil.debug("DailyReportManager", "collectDeviceActivities");
        try {
            Set<String> stringSet = PrefUtils.getStringSet("pref_device_activities_need_report", new HashSet<String>());
            JSONArray deviceActivities = new JSONArray();
            // Set iteration order is not defined, so the order of names in the array can vary
            // between reports.
            for (String activity : stringSet) {
                deviceActivities.put(activity);
            }

            LogUtil.debug("DailyReportManager", "collectDeviceActivities: " + deviceActivities.toString());

            if (deviceActivities.length() != 0) {
                report.put("DeviceActivities", deviceActivities);
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", "collectDeviceActivities: ", e);
        }
    }

    /**
     * The feature list is sent only while PROFILE_LAST_UPDATE_TIME is zero or less; the default -1
     * applies when it was never saved. The SDK level and configuration values are written on every
     * call.
     */
    private void collectDeviceFeatures() {
        LogUtil.debug("DailyReportManager", "collectDeviceFeatures-begin");
        JSONArray featureList;
        try {
            if (PrefUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1) <= 0) {
                featureList = new JSONArray();
                FeatureInfo[] systemFeatures = context.getPackageManager().getSystemAvailableFeatures();
                if (null != systemFeatures) {
                    // Only names present in FEATURE_NAME_MAP are kept, and the key is omitted when
                    // none of them match.
                    addSupportedFeatures(featureList, systemFeatures);
                    if (featureList.length() > 0) {
                        report.put("DeviceFeatures", featureList);
                        LogUtil.debug("DailyReportManager", "checkFeatureList->" + featureList.toString());
                    }
                }
            }
            // touchscreen, navigation and keyboard are the integer constants from
            // android.content.res.Configuration, sent as raw numbers.
            Configuration config = context.getResources().getConfiguration();

            report.put("OSSdkVersion", Build.VERSION.SDK_INT);

            report.put("TouchScreenMode", config.touchscreen);

            report.put("NavigationMode", config.navigation);

            report.put("KeyboardType", config.keyboard);

        } catch (JSONException e) {
            // Unlike the other collectors, a failure here is logged at debug level only.
            LogUtil.debugWithCause("DailyReportManager", "collectDeviceFeatures Failed", e);
        }
        LogUtil.debug("DailyReportManager", "collectDeviceFeatures-end");
    }

    /**
     * Capacity totals are written on every call. The usage counters are added only with MDM
     * enabled, a safe device, and an inventory policy registered as a DeviceInventoryController. A
     * JSONException propagates to the caller.
     */
    private void collectDeviceInventoryInfo() throws JSONException {
        LogUtil.debug("DailyReportManager", "collectDeviceInventoryInfo-start");

        // DeviceCapacity
        long totalSpace = DeviceCapacityUtils.getTotalCapacity();
        long availableSpace = DeviceCapacityUtils.getAvailableCapacity();

        report.put("DeviceCapacity", totalSpace);
        report.put("AvailableDeviceCapacity", availableSpace);

        if (mdmEnabled && SamsungAgentManager.getInstance().isSafeDevice()) {
            AbstractPolicyController profile = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.deviceinventory.safe");
            // The instanceof test alone already rejects null, so both checks must fail for a
            // missing policy.
            if (profile != null && profile instanceof DeviceInventoryController) {

                DeviceInventoryController deviceInventoryController = (DeviceInventoryController) profile;

                boolean isCallingCaptureEnabled = deviceInventoryController.isCallingCaptureEnabled();
                // The four logging flags are sent as "true" or "false" strings.
                report.put("LoggingCallInfo", String.valueOf(isCallingCaptureEnabled));
                boolean isSmsCaptureEnabled = deviceInventoryController.isSmsCaptureEnabled();
                report.put("LoggingSMS", String.valueOf(isSmsCaptureEnabled));
                boolean isLoggingCarrierDataUsageEnabled = deviceInventoryController.getDataCallLoggingEnabled();
                report.put("LoggingCarrierDataUsage", String.valueOf(isLoggingCarrierDataUsageEnabled));
                boolean isWifiDataUsageEnabled = deviceInventoryController.getWifiStatisticEnabled();
                report.put("LoggingWiFiStatistic", String.valueOf(isWifiDataUsageEnabled));

                long bytesSentWiFi = deviceInventoryController.getBytesSentWifi();
                LogUtil.debug("DailyReportManager", "getBytesSentWiFi: " + bytesSentWiFi);
                // A negative counter means the value is unavailable and is omitted, while zero is
                // still sent. For example, -1 adds no key, and 0 adds "0".
                if (bytesSentWiFi >= 0) {
                    report.put("BytesSentWIFI", String.valueOf(bytesSentWiFi));
                }
                long bytesReceivedWiFi = deviceInventoryController.getBytesReceivedWifi();
                LogUtil.debug("DailyReportManager", "getBytesReceivedWiFi: " + bytesReceivedWiFi);
                if (bytesReceivedWiFi >= 0) {
                    report.put("BytesReceivedWIFI", String.valueOf(bytesReceivedWiFi));
                }

                int missedCallCount = deviceInventoryController.getMissedCallsCount();
                if (missedCallCount >= 0) {
                    report.put("MissedCallsCount", String.valueOf(missedCallCount));
                }
                LogUtil.debug("DailyReportManager", "missedCallCount: " + missedCallCount);

                int successCallCount = deviceInventoryController.getSuccessCallsCount();
                if (successCallCount >= 0) {
                    report.put("SuccessCallsCount", String.valueOf(successCallCount));
                }
                LogUtil.debug("DailyReportManager", "successCallCount: " + successCallCount);

                long bytesSentNetwork = deviceInventoryController.getBytesSentNetwork();
                LogUtil.debug("DailyReportManager", "getBytesSentNetwork: " + bytesSentNetwork);
                if (bytesSentNetwork >= 0) {
                    report.put("BytesSentNetwork", String.valueOf(bytesSentNetwork));
                }
                long bytesReceivedNetwork = deviceInventoryController.getBytesReceivedNetwork();
                LogUtil.debug("DailyReportManager", "getBytesReceivedNetwork: " + bytesReceivedNetwork);
                if (bytesReceivedNetwork >= 0) {
                    report.put("BytesReceivedNetwork", String.valueOf(bytesReceivedNetwork));
                }
            }
        }
        LogUtil.debug("DailyReportManager", "collectDeviceInventoryInfo-end");
    }

    /**
     * Writes nothing unless MDM is enabled. Null IDs from any source are replaced with an empty
     * string, so the keys always hold text.
     */
    private void collectEasId() throws JSONException {
        LogUtil.debug("DailyReportManager", "collectEASID-begin");

        if (mdmEnabled) {
            SamsungAgentManager samsungAgentManager = SamsungAgentManager.getInstance();
            // get KnoxEasId
            if (samsungAgentManager.isKnoxSupported() && samsungAgentManager.isContainerCreated()) {
                // The Knox ID is read only when Knox is supported and a container already exists.
                String knoxEasId = KnoxExchangeManager.getInstance().getEasId();
                if (null == knoxEasId) {
                    knoxEasId = "";
                }
                report.put("KnoxEasId", knoxEasId);
            } else {
                LogUtil.debug("DailyReportManager", "Container is not created, don't call getEASID() for KNOX.");
            }

            // get BasicEasId if Safe
            if (samsungAgentManager.isSafeDevice()) {
                // On a safe device this value goes to EasId, but outside work-profile mode the
                // else branch below overwrites EasId with the plain ExchangeManager value.
                String basicEasId = ExchangeManagerFactory.createExchangeManager().getEasId();
                if (null == basicEasId) {
                    basicEasId = "";
                }
                report.put("EasId", basicEasId);
            }
            // get AFW EasId if AFW
            if (AfwUtils.isAfwMode(context)) {
                // In work-profile mode the ID is stored under AfwEasId. A safe device's EasId from
                // above then remains.
                String afwEasId = ExchangeManagerFactory.createExchangeManager().getEasId();
                if (null == afwEasId) {
                    afwEasId = "";
                }
                report.put("AfwEasId", afwEasId);
            } else {
                String easId = new ExchangeManager().getEasId();
                if (null == easId) {
                    easId = "";
                }
                report.put("EasId", easId);
            }
        }
        LogUtil.debug("DailyReportManager", "collectEASID-end");
    }

    private void collectIccid() {
        try {
            //ICCID
            String iccid = DeviceUtils.getIccId(context);
            // In org.json, putting a null value removes the key, so a null ICCID leaves ICCID
            // absent rather than null.
            report.put("ICCID", iccid);
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", "collectICCID Failed", e);
        }
    }

    /**
     * Runs only when RestrictionReporter allows app reporting, and never in work-profile policy
     * mode.
     */
    private void collectInstalledAppInfo(Bundle bundle) throws JSONException {
        LogUtil.debug("DailyReportManager", "collectInstalledAppInfo-begin");
        if (RestrictionReporter.shouldReportInstalledApps()) {
            boolean isAfwMode = AfwUtils.shouldApplyAfwPolicy(context);
            boolean reportInstalledAppInfo = false;
            boolean reportInstalledAppInfoExtra = false;

            // A null bundle leaves both flags false.
            if (bundle != null) {
                reportInstalledAppInfo = bundle.getBoolean("ReportInstalledAppInfo");
                reportInstalledAppInfoExtra = bundle.getBoolean("ReportInstalledAppInfoExtra");
            }

            LogUtil.debug("DailyReportManager", "reportInstalledAppInfo: " + reportInstalledAppInfo +
                    "reportInstalledAppInfoExtra: " + reportInstalledAppInfoExtra);

            // Apps are sent when the bundle requests them, or before the first profile update is
            // recorded. With a null bundle, only the second case applies. The extra flag widens
            // the detail collected for each app.
            if ((!isAfwMode) && (reportInstalledAppInfo || !AppLockUtils.hasProfileLastUpdate())) {
                final JSONArray apps = ApplicationInfoCollector.getApplicationBasicInfo(reportInstalledAppInfoExtra);

                report.put("Apps", apps);
            }
        }
        LogUtil.debug("DailyReportManager", "collectInstalledAppInfo-end ");
    }

    /**
     * Container status and audit log state need all four conditions: MDM enabled, agent ready,
     * Knox mode activated and an agent service present.
     */
    private void collectKnoxInfo() throws JSONException {
        boolean isKnoxAgentReady = SamsungAgentManager.getInstance().isKnoxAgentReady();
        boolean isKnoxActivated = KlmsActivator.isKnoxModeActivated();
        KnoxAgentService knoxAgent = SamsungAgentManager.getInstance().getKnoxAgentService();
        LogUtil.debug("DailyReportManager", "collectKnoxInfo knoxlicense: " + isKnoxAgentReady + " knoxMode " + isKnoxActivated + " isMDMEnable: " + mdmEnabled);
        if (mdmEnabled && isKnoxAgentReady && isKnoxActivated && knoxAgent != null) {
            LogUtil.info("DailyReportManager", "Device capable to collect Knox information");
            try {
                //Collect Knox info
                boolean hasOwnContainers = PrefUtils.getBoolean("KnoxContainerOwned", false);
                LogUtil.debug("DailyReportManager", "hasOwnContainers: " + hasOwnContainers);
                boolean doesContainerExist = PrefUtils.getBoolean("KnoxContainerExisted", false);
                LogUtil.debug("DailyReportManager", "doesContainerExist: " + doesContainerExist);
                //Finally get the container status.
                int containerStatus = knoxAgent.getContainerState();
                // If a container exists but is not owned by this app, report that it can not be re-activated.
                if (doesContainerExist && (!hasOwnContainers)) {
                    containerStatus = -5999;
                }
                // The status is a raw integer from the agent, or the substituted value above.
                report.put("KnoxContainerStatus", containerStatus);

                //auditLog
                boolean isEnabled = knoxAgent.isAuditLogEnabled();
                LogUtil.debug("DailyReportManager", "isEnabled: " + isEnabled);
                report.put("AuditLogEnabled", String.valueOf(isEnabled));
            } catch (RemoteException e) {
                // RemoteException is getting from knox agent service.
                LogUtil.warnException("DailyReportManager", e);
            } catch (SecurityException e) {
                LogUtil.warnException("DailyReportManager", e);
            }
        }

        // Checked independently of the MDM flag, so it is sent on any Knox-capable device.
        if (SamsungAgentManager.getInstance().isKnoxSupported()) {
            // KnoxLicenseActivated
            report.put("KnoxLicenseActivated", KlmsActivator.isKnoxModeActivated());
        }
    }

    /**
     * Copies every entry of the location map into the report under its own key. A failed put is
     * logged, and the remaining keys are still copied.
     */
    private void collectLocationInfo() {
        Map<String, Object> reportParms;
        LogUtil.debug("DailyReportManager", "collectLocationInfo-Begin");
        // get location info
        reportParms = LocationController.getInstance().getLocationData();

        Iterator<String> iter = reportParms.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                // Values are stored as they come from the map, so a null value removes that key
                // instead of storing null.
                report.put(key, reportParms.get(key));
            } catch (JSONException e) {
                LogUtil.errorWithCause(
                        "DailyReportManager",
                        " collectLocationInfo Failed", e);
            }
        }

        // This is only called from sendDailyReport, where the marker 0 is still present, so this
        // call does not notify. The listener fires once at the end of the full report.
        notifyIfComplete();
        LogUtil.debug("DailyReportManager", "collectLocationInfo-End");

    }

    /**
     * Writes the core identity and OS keys on every call. Later blocks add the restriction
     * handling, network and enrolment keys, and the Samsung version keys only when MDM is enabled.
     * JSONExceptions propagate to the caller.
     */
    private void collectDeviceInfo() throws JSONException {
        LogUtil.debug("DailyReportManager", "collectDevInfo-begin");
        AppLockUtils.getInstallerPackageName();

        // Only logs when running on the main thread; collection still continues.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            LogUtil.debug("DailyReportManager", "WE SHOULDN'T RUN IT IN THE UI THREAD");
        }

        boolean rooted = StorageUtils.isRooted(context);
        // The root check is sent as the string "1" or "0".
        report.put("Jailbroken", rooted ? "1" : "0");
        report.put("MobileManagerVersion", Integer.toString(mobileManagerInfo.getAppVersion()));
        report.put("AndroidAppReleaseVersion", AppUtils.getVersionName(context));
        report.put("ClientPkgName", mobileManagerInfo.getPackageName());
        report.put("OSVersion", deviceInfo.getRelease());
        report.put("DeviceSimpleName", deviceInfo.getDeviceModelName());
        report.put("OSBuild", deviceInfo.getBuildDisplay());
        report.put("Imei", deviceInfo.getImei());
        report.put("Manufacturer", deviceInfo.getManufacturer());
        report.put("ModemFirmwareVersion", deviceInfo.getRadioVersion());
        String simSerialNumber = DeviceUtils.getSimSerialNumber(context);
        // The serial is omitted when it is empty or equals "noSerialNumber" in any letter case.
        if (!TextUtils.isEmpty(simSerialNumber) && !"noSerialNumber".equalsIgnoreCase(simSerialNumber)) {
            report.put("Serial", simSerialNumber);
        }
        String phoneNumber = deviceInfo.getPhoneNumber();
        LogUtil.debug("DailyReportManager", "phone Number:[" + phoneNumber + "]");
        report.put("PhoneNumber", phoneNumber);
        report.put("Uuid", deviceInfo.getDeviceId());
        report.put("Product", deviceInfo.getModelAndProduct());
        report.put("Carrier", deviceInfo.getCarrierName());
        report.put("InternalDeviceType", "A");
        report.put("Name", deviceInfo.getDeviceDescription());
        report.put("Model", deviceInfo.getProduct());

        // A null preference means ModelName and BatteryLevel are not sent at all. When it is
        // present, both are first written with real values, then blanked by the entries in the
        // array.
        String restrictedDeviceInformationJson = PrefUtils.getString("RestrictedDeviceInformationForSso", null);
        if (restrictedDeviceInformationJson != null) {
            report.put("ModelName", deviceInfo.getModel());
            report.put("BatteryLevel", getBatteryLevel());

            // An empty string keeps the real values. For example, ["BatteryLevel"] keeps the model
            // and sends 0 for the battery, while ["ModelName","BatteryLevel"] blanks both.
            if (!restrictedDeviceInformationJson.isEmpty()) {
                try {
                    JSONArray restrictedDeviceInformation = new JSONArray(restrictedDeviceInformationJson);
                    for (int i = 0; i < restrictedDeviceInformation.length(); ++i) {
                        // An entry that is not an exact InfoType name falls back to InfoType.All,
                        // which blanks both values. A typo therefore hides everything rather than
                        // nothing.
                        InfoType enumItem = EnumUtils.getEnum(InfoType.class, restrictedDeviceInformation.getString(i), InfoType.All);
                        if (enumItem == InfoType.ModelName || enumItem == InfoType.All) {
                            report.put("ModelName", "");
                        }
                        if (enumItem == InfoType.BatteryLevel || enumItem == InfoType.All) {
                            report.put("BatteryLevel", 0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String ipAddress = NetworkUtils.getLocalIpAddress();
        // The IP address is added only when it is non-empty.
        if (StringUtils.isNotEmpty(ipAddress)) {
            report.put("IpAddress", ipAddress);
        }

        report.put("GoogleServiceEnabled", AppUtils.isGooglePlayServicesAvailable2(context));

        // Before the first profile update the report is marked as an enrolling report, and it
        // carries the pending invite PIN when one is set.
        if (!AppLockUtils.hasProfileLastUpdate()) {
            LogUtil.debug("DailyReportManager", "has NOT contact cloud for the profile yet");
            report.put("DeviceEnrollingReport", true);
            if (StringUtils.isNotBlank(AppLockUtils.getPendingPin())) {
                report.put("EnrollInviteId", AppLockUtils.getPendingPin());
            }
        }
        // AfwCapableDevice is only ever written as true; it is absent on other devices.
        if (deviceInfo.isManagedUsersSupported()) {
            LogUtil.debug("DailyReportManager", "Afw capable device");
            report.put("AfwCapableDevice", true);
        }

        LogUtil.debug("DailyReportManager", "isMDMEnable: " + mdmEnabled);
        if (mdmEnabled) {
            // The checksum defaults to an empty string when it was never stored.
            report.put("ELMLicenseChecksum", PrefUtils.getString2("ELM_LICENSE_CHECKSUM", ""));
            // Each non-blank Samsung version is both reported and saved to preferences, so the
            // stored copy tracks the latest report.
            String safeSdkVersion = deviceInfo.getKnoxMdmVersion();
            if (StringUtils.isNotBlank(safeSdkVersion)) {
                report.put("SafeSdkVersion", safeSdkVersion);
                // Save SAFE SDK version to prefs.
                PrefUtils.setString("SAMSUNG_SAFE_SDK_VERSION", safeSdkVersion);
            }
            String knoxSdkVersion = deviceInfo.getKnoxVersion();
            if (StringUtils.isNotBlank(knoxSdkVersion)) {
                report.put("KnoxSdkVersion", knoxSdkVersion);
                // Save KNOX SDK version to prefs.
                PrefUtils.setString("SAMSUNG_KNOX_SDK_VERSION", knoxSdkVersion);
            }
            String safeKey = DeviceUtils.getKnoxKeyVersion(context);
            if (StringUtils.isNotBlank(safeKey)) {
                report.put("SafeKeyVersion", safeKey);
                // Save SAFE key version to prefs.
                PrefUtils.setString("SAMSUNG_SAFE_KEY_VERSION", safeKey);
            }
            // The API level is written unconditionally inside the MDM block, with no blank check.
            report.put("KnoxApiLevel", deviceInfo.getKnoxApiLevel());


            AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
            // With no agent service, SafeDeviceID is absent. A remote failure is logged, and the
            // rest of the report is still built.
            if (agentService != null) {
                try {
                    String safeDeviceID = agentService.getExchangeDeviceId();
                    LogUtil.debug("DailyReportManager", "agentService.getSafeDeviceId(): " + safeDeviceID);
                    report.put("SafeDeviceID", safeDeviceID);
                } catch (RemoteException e) {
                    LogUtil.warnException("DailyReportManager", e);
                }
            }

            LogUtil.debug("DailyReportManager", "collectDevInfo-end");
        }
    }

    /**
     * The token is sent only when it is not blank and the need-report preference is true. That
     * preference is not reset here.
     */
    private void collectPushToken() throws JSONException {
        String fcmToken = PushNotificationUtil.getToken();
        if (StringUtils.isNotBlank(fcmToken)) {
            boolean tokenNeedReport = PrefUtils.getBoolean("prefs_push_notification_token_need_report", false);
            if (tokenNeedReport) {
                report.put("Token", fcmToken);
            }
        }
    }

    private void collectComplianceProfile() {
        LogUtil.debug("DailyReportManager", "Daily report profile to cloud");
        // The profiles object is nested as a JSON object, and it replaces any earlier
        // ClientAppProfiles value.
        JSONObject response = PolicyManagerHolder.getManager().getProfilesJson();

        try {
            // toString(2) pretty-prints the object for the log only; the report stores the object
            // itself.
            LogUtil.debug("DailyReportManager", "report: " + response.toString(2));
            report.put("ClientAppProfiles", response);
        } catch (JSONException e) {
            LogUtil.error("DailyReportManager", "failed to add installed profiles in the mDevInfos with e: " + e);
        }
    }

    private void collectTimeZone() {
        try {
            // Sends the default zone ID string, for example "America/New_York", not an offset.
            String timeZoneName = TimeZone.getDefault().getID();

            LogUtil.info("DailyReportManager", "collectTimeZone: [" + timeZoneName + "]");
            report.put("TimeZone", timeZoneName);
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", "collectTimeZone: ", e);
        }


    }

    private void collectWifiMac() {
        try {
            // Always returns a string, possibly empty, so the WiFiMAC key is written on every
            // call.
            String wifiMAC = getWifiMacAddress();
            report.put("WiFiMAC", wifiMAC);
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", "collectWifiMac Failed", e);
        }
    }

    /**
     * Keeps the device features whose names are keys in FEATURE_NAME_MAP, in the order the package
     * manager returns them. OpenGL entries have a null name, and HashMap.containsKey(null) is
     * false here, so they are skipped.
     */
    private void addSupportedFeatures(JSONArray featureList, FeatureInfo[] systemAvailableFeatures) {
        for (FeatureInfo feature : systemAvailableFeatures) {
            if (FEATURE_NAME_MAP.containsKey(feature.name))
                featureList.put(feature.name);
        }
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * intent without keeping a registration.
     */
    private int getBatteryLevel() {
        LogUtil.debug("DailyReportManager", "getBatteryLevel()--->begin");
        int level = 0;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent result = context.registerReceiver(null, ifilter);

        if (result != null) {
            LogUtil.debug("DailyReportManager", "result is not null");
            // EXTRA_LEVEL is returned raw and not divided by EXTRA_SCALE, so it is a percentage
            // only when the scale is 100. If the intent is missing, the result stays 0.
            level = result.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }

        LogUtil.debug("DailyReportManager", "level=" + level);
        LogUtil.debug("DailyReportManager", "getBatteryLevel()--->end");
        return level;
    }

    /**
     * Scans the network interfaces for wlan0 and formats its hardware address. The initial value
     * is returned when no such interface has an address or when listing the interfaces fails.
     */
    private String readWlanMacAddress() {
        String mac = "02:00:00:00:00:00";
        StringBuilder buf = new StringBuilder();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                for (byte b : macBytes) {
                    // %02X on a Byte formats the unsigned value, so (byte) -1 gives "FF". The
                    // bytes 0x0A and 0x1B give "0A:1B:" before the trailing colon is removed
                    // below.
                    buf.append(String.format("%02X:", b));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                mac = buf.toString();
            }
        } catch (SocketException e) {
            LogUtil.errorException("DailyReportManager", e);
        }

        return mac;
    }

    /**
     * A device owner can ask DevicePolicyManager directly, using DAReceiver as the admin
     * component, and the answer is uppercased. Other modes fall back to scanning the wlan0
     * interface.
     */
    private String getWifiMacAddress() {
        String macAddress = "";

        LogUtil.debug("DailyReportManager", "getting wifi mac address in the device api level: " + Build.VERSION.SDK_INT);

        if (AfwUtils.isDeviceOwner(context)) {
            // in the device owner mode we still can use device owner permission
            LogUtil.info("DailyReportManager", "it is in device owner mode, using android native api");
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(context, DAReceiver.class);
            macAddress = dpm.getWifiMacAddress(admin);
            // StringUtils.upperCase returns null for null, so a missing address reaches the blank
            // check below.
            macAddress = StringUtils.upperCase(macAddress);
        } else {
            // fall back to the workaround
            LogUtil.debug("DailyReportManager", "fall back to the workaround");
            macAddress = readWlanMacAddress();
        }

        // Null or blank results are normalised to an empty string for the report.
        if (StringUtils.isBlank(macAddress)) {
            macAddress = "";
        }

        return macAddress;
    }


    /**
     * Runs every collector in order against the shared report. The bundle must be non-null,
     * because its event type is read below, even though collectInstalledAppInfo itself tolerates
     * null.
     */
    public void sendDailyReport(Bundle bundle) {
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());

            // The marker keeps notifyIfComplete silent until every collector has run.
            activeReporters.add(0);

            collectPushToken();
            // A JSONException from any collector that throws skips the rest, including the marker
            // removal. In that case notifyIfComplete does not deliver from this instance
            // afterwards.
            collectDeviceInfo();

            collectKnoxInfo();

            collectInstalledAppInfo(bundle);

            collectDeviceInventoryInfo();

            //Report EasId information to Server.
            collectEasId();

            collectDeviceFeatures();

            collectAfwInfo();

            collectAdminAppLockStatus();

            collectWifiMac();

            //Report ICCID information to Server.
            collectIccid();

            collectLocationInfo();

            collectTimeZone();

            collectDeviceActivities();

            // A missing event type reads as null, which skips the compliance profile, as does any
            // event type other than DAILY_REPORTING.
            ReportingManager.ReportEventType eventType = (ReportingManager.ReportEventType) bundle.getSerializable("repoting_event_type");
            if (eventType == ReportingManager.ReportEventType.DAILY_REPORTING && AppUtils.isSupportedVersion16_11()) {
                collectComplianceProfile();
            }

            collectAdminLocationTrackingStatus();
            collectCorporateOwnedSetByUser();

            // Set.remove takes an Object here, so 0 is boxed and the marker is removed by value.
            activeReporters.remove(0);

            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", " send Failed", e);
        }
    }

    /**
     * Sends a partial report with DeviceID and the device info keys. Keys left by earlier calls on
     * this instance are delivered too.
     */
    public void reportDeviceInfo() {
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectDeviceInfo();
            LogUtil.info("DailyReportManager", "send collectDeviceInfo ");
            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", " send collectDeviceInfo: ", e);
        }
    }


    // report AFW id report
    public void reportAfwId() {
        LogUtil.info("DailyReportManager", "sendAFWId-begin");
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectAfwInfo();
            LogUtil.info("DailyReportManager", "sendAFWInfo ");
            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", " sendAFWId Failed ", e);
        }
        LogUtil.info("DailyReportManager", "sendAFWId-end ");

    }

    /**
     * The token key appears only under the same conditions as in the full report.
     */
    public void reportPushToken() {
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectPushToken();
            LogUtil.info("DailyReportManager", "sendC2DMToken");
            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", " sendC2DMToken Failed: ", e);
        }
    }

    //report EAS id
    public void reportEasId() {
        LogUtil.info("DailyReportManager", "sendEasId-begin");
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectEasId();
            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager",
                    " sendEasId Failed", e);
        }
        LogUtil.info("DailyReportManager", "sendEasId-end ");
    }

    /**
     * Delivers the report after adding DeviceID and the current time zone ID.
     */
    public void reportTimeZone() {
        LogUtil.info("DailyReportManager", "sendTimeZoneOnly-begin");
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectTimeZone();
            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager", "sendTimeZoneOnly Failed", e);
        }
        LogUtil.info("DailyReportManager", "sendTimeZoneOnly-end");
    }

    /**
     * Delivers the report after adding DeviceID and the admin app lock flag and reason.
     */
    public void reportAdminAppLock() {
        LogUtil.info("DailyReportManager", "sendAdminAppLock-begin");
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectAdminAppLockStatus();
            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager",
                    "sendAdminAppLock Failed", e);
        }
        LogUtil.info("DailyReportManager", "sendAdminAppLock-end ");
    }

    /**
     * Delivers the report after adding DeviceID and the admin location tracking flag.
     */
    public void reportAdminLocationTrackingOnly() {
        LogUtil.info("DailyReportManager", "sendAdminLocationTrackingOnly-begin");
        //AdminLocationTracking
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectAdminLocationTrackingStatus();
            notifyIfComplete();
        } catch (JSONException e) {
            LogUtil.errorWithCause("DailyReportManager",
                    "sendAdminLocationTrackingOnly Failed", e);
        }
        LogUtil.info("DailyReportManager", "sendAdminLocationTrackingOnly-end ");
    }

    /**
     * Unlike the full report, this sends the profiles without checking the event type or the
     * supported version.
     */
    public void reportComplianceOnly() {
        LogUtil.info("DailyReportManager", "sendComplianceReportOnly-begin");

        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectComplianceProfile();
            notifyIfComplete();
        } catch (JSONException jEx) {
            LogUtil.errorWithCause("DailyReportManager", "sendComplianceReportOnly Failed", jEx);
        }
        LogUtil.info("DailyReportManager", "sendComplianceReportOnly-end");
    }

    /**
     * Must be set before a report method runs, or that call delivers nothing.
     */
    public void setReportListener(DailyReportListener mReportListener) {
        this.reportListener = mReportListener;
    }

    /**
     * The activities key is added only when at least one pending activity exists.
     */
    public void reportDeviceActivities() {
        LogUtil.info("DailyReportManager", "sendDeviceActivities-begin");
        try {
            report.put("DeviceID", deviceInfo.getDeviceId());
            collectDeviceActivities();
            notifyIfComplete();
        } catch (JSONException jEx) {
            LogUtil.errorWithCause("DailyReportManager", "sendDeviceActivities Failed", jEx);
        }
        LogUtil.info("DailyReportManager", "sendDeviceActivities-end");

    }

    /**
     * Lists the same feature names as FEATURE_NAME_MAP. The filter in addSupportedFeatures reads
     * the map, so adding a name only here does not change the report.
     */
    private static final String[] SUPPORTED_FEATURES = {
            PackageManager.FEATURE_LOCATION,
            PackageManager.FEATURE_CAMERA_ANY,
            PackageManager.FEATURE_BLUETOOTH,
            PackageManager.FEATURE_CAMERA,
            PackageManager.FEATURE_SIP_VOIP,
            PackageManager.FEATURE_DEVICE_ADMIN,
            PackageManager.FEATURE_WIFI,
            PackageManager.FEATURE_LOCATION_NETWORK,
            PackageManager.FEATURE_NFC,
            "com.sec.android.mdm",
            PackageManager.FEATURE_BLUETOOTH_LE,
            PackageManager.FEATURE_SENSOR_GYROSCOPE,
            "com.sec.feature.sensorhub",
            PackageManager.FEATURE_USB_ACCESSORY,
            PackageManager.FEATURE_TELEPHONY,
            PackageManager.FEATURE_SIP,
            PackageManager.FEATURE_SENSOR_BAROMETER,
            PackageManager.FEATURE_USB_HOST,
            PackageManager.FEATURE_SENSOR_COMPASS,
            PackageManager.FEATURE_HOME_SCREEN,
            "com.sec.feature.multiwindow.phone",
            PackageManager.FEATURE_LOCATION_GPS,
            PackageManager.FEATURE_TELEPHONY_GSM,
            PackageManager.FEATURE_SENSOR_STEP_DETECTOR,
            PackageManager.FEATURE_CAMERA_FRONT,
            PackageManager.FEATURE_TOUCHSCREEN,
            PackageManager.FEATURE_SENSOR_ACCELEROMETER,
            PackageManager.FEATURE_MICROPHONE
    };

    /**
     * Each key maps to itself, so the map serves as a lookup set for feature names. It is wrapped
     * unmodifiable, so it cannot change after class initialisation.
     */
    private static final Map<String,String> FEATURE_NAME_MAP;

    static {
        Map<String, String> map = new HashMap<>();

        map.put(PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION);
        map.put(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_ANY);
        map.put(PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH);
        map.put(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA);
        map.put(PackageManager.FEATURE_SIP_VOIP, PackageManager.FEATURE_SIP_VOIP);
        map.put(PackageManager.FEATURE_DEVICE_ADMIN, PackageManager.FEATURE_DEVICE_ADMIN);
        map.put(PackageManager.FEATURE_WIFI, PackageManager.FEATURE_WIFI);
        map.put(PackageManager.FEATURE_LOCATION_NETWORK, PackageManager.FEATURE_LOCATION_NETWORK);
        map.put(PackageManager.FEATURE_NFC, PackageManager.FEATURE_NFC);
        map.put("com.sec.android.mdm", "com.sec.android.mdm");
        map.put(PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_BLUETOOTH_LE);
        map.put(PackageManager.FEATURE_SENSOR_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE);
        map.put("com.sec.feature.sensorhub", "com.sec.feature.sensorhub");
        map.put(PackageManager.FEATURE_USB_ACCESSORY, PackageManager.FEATURE_USB_ACCESSORY);
        map.put(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY);
        map.put(PackageManager.FEATURE_SIP, PackageManager.FEATURE_SIP);
        map.put(PackageManager.FEATURE_SENSOR_BAROMETER, PackageManager.FEATURE_SENSOR_BAROMETER);
        map.put(PackageManager.FEATURE_USB_HOST, PackageManager.FEATURE_USB_HOST);
        map.put(PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_SENSOR_COMPASS);
        map.put(PackageManager.FEATURE_HOME_SCREEN, PackageManager.FEATURE_HOME_SCREEN);
        map.put("com.sec.feature.multiwindow.phone", "com.sec.feature.multiwindow.phone");
        map.put(PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_GPS);
        map.put(PackageManager.FEATURE_TELEPHONY_GSM, PackageManager.FEATURE_TELEPHONY_GSM);
        map.put(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
        map.put(PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_CAMERA_FRONT);
        map.put(PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_TOUCHSCREEN);
        map.put(PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        map.put(PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_MICROPHONE);

        // Wrapping after all puts means the map is complete before any instance can read it.
        FEATURE_NAME_MAP = Collections.unmodifiableMap(map);


    }

}
