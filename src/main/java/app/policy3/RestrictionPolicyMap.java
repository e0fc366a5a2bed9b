/*
 * Links restriction names, numeric policy keys and display string resources, and routes each key
 * to the matching RestrictionSettings getter or setter. The static policyTable is the single
 * source for both policyKeyMap and getPolicyNameResId. Static initializers build policyKeyMap and
 * then place it, along with a four-key subset, into two payload maps keyed by payload identifier.
 * getPolicyValue fetches its settings object from RestrictionPolicyProvider on each call, while
 * setPolicyValue and applyPolicyFlag act on the settings object the caller passes in. In both
 * switches an unknown key is logged and answered with false.
 */
package app.policy3;

import com.telravio.mdm.samsung.R;

import app.log.LogUtil;
import app.wifi.policy.WifiStatusHelper;

import java.util.HashMap;
import java.util.Map;

// Holds the restriction policy names, their policy keys and display name
// string resources.
public final class RestrictionPolicyMap {
    /**
     * Each row is {policy name, Integer key, string resource id}. Columns are read by position and
     * cast, so a row of another shape fails with ClassCastException or
     * ArrayIndexOutOfBoundsException once the static block or getPolicyNameResId reaches it. Keys
     * 31 and 39 have no row here, but both switches accept them.
     */
    private static Object[][] policyTable = new Object[][] {
            { "allowCamera", Integer.valueOf(21), R.string.camera },
            { "AllowBluetooth", Integer.valueOf(26), R.string.bluetooth },
            { "AllowScreenCapture", Integer.valueOf(42),
                    R.string.screen_capture },
            { "AllowWiFi", Integer.valueOf(36), R.string.wifi },
            { "AllowMicrophoneState", Integer.valueOf(48),
                    R.string.microphone },
            { "AllowUsbTethering", Integer.valueOf(49),
                    R.string.usb_tethering },
            { "AllowWifiTethering", Integer.valueOf(50),
                    R.string.wifi_tethering },
            { "AllowEnableNFC", Integer.valueOf(41), R.string.nfc },
            { "AllowCellularData", Integer.valueOf(51),
                    R.string.cellular_data },
            { "AllowBackup", Integer.valueOf(38), R.string.google_backup },
            { "AllowSdCard", Integer.valueOf(43), R.string.sd_card },
            { "AllowClipboard", Integer.valueOf(40), R.string.clipboard },
            { "AllowNonMarketApps", Integer.valueOf(37),
                    R.string.install_non_market },
            { "AllowSettingsChanges", Integer.valueOf(34),
                    R.string.setting_change },
            { "AllowBackgroundData", Integer.valueOf(59),
                    R.string.background_data },
            { "AllowUsbDebugging", Integer.valueOf(45), R.string.usb_debugging },
            { "AllowUsbMediaPlayer", Integer.valueOf(47),
                    R.string.usb_media_player },
            { "AllowHomeKey", Integer.valueOf(52), R.string.home_key },
            { "AllowUsbMassStorage", Integer.valueOf(46),
                    R.string.usb_mass_storage },
            { "AllowFactoryReset", Integer.valueOf(53),
                    R.string.allow_device_wipe },
            { "AllowBluetoothTethering", Integer.valueOf(54),
                    R.string.bluetooth_tethering },
            { "AllowMockLocation", Integer.valueOf(55), R.string.mocklocation },
            { "AllowVpn", Integer.valueOf(35), R.string.vpn },
            { "AllowSDCardWrite", Integer.valueOf(33),
                    R.string.sdcard_can_write },
            { "AllowPowerOff", Integer.valueOf(56), R.string.power_off },
            { "AllowWallpaperChange", Integer.valueOf(57),
                    R.string.wallpaper_change },
            { "AllowStatusBarExpansion", Integer.valueOf(58),
                    R.string.status_bar_expansion },
            { "AllowGoogleCrashReport", Integer.valueOf(27),
                    R.string.google_crash_report },
            { "AllowOTAUpgrade", Integer.valueOf(32), R.string.ota_upgrade },
            { "AllowTethering", Integer.valueOf(44), R.string.tethering },
            { "AllowAudioRecord", Integer.valueOf(60), R.string.audio_record },
            { "AllowVideoRecord", Integer.valueOf(61), R.string.video_record },
            { "AllowUserMobileDataLimit", Integer.valueOf(70),
                    R.string.mobile_data_limit },
            { "AllowKillingActivitiesOnLeave", Integer.valueOf(62),
                    R.string.kill_activities_on_leave },
            { "AllowBackgroundProcessLimit", Integer.valueOf(63),
                    R.string.background_process_limit },
            { "AllowSBeam", Integer.valueOf(64), R.string.sbeam },
            { "AllowAndroidBeam", Integer.valueOf(65), R.string.android_beam },
            { "AllowSVoice", Integer.valueOf(66), R.string.svoice },
            { "AllowUsbHostStorage", Integer.valueOf(67),
                    R.string.usb_host_storage },
            { "AllowClipboardShare", Integer.valueOf(68),
                    R.string.clipboard_share },
            { "AllowStopSystemApp", Integer.valueOf(69),
                    R.string.stop_system_app },
            { "AllowSafeMode", Integer.valueOf(84),
                    R.string.safe_mode_boot },
            { "AllowFirmwareRecovery", Integer.valueOf(85),
                    R.string.firmware_recovery },
            { "AllowDeviceUnenroll", Integer.valueOf(86),
                    R.string.allow_device_unenroll },
            { "EnableMultipleUsers", Integer.valueOf(87),
                    R.string.allow_multiusers },
            { "ForceGps", Integer.valueOf(88),
                    R.string.force_gps },
            { "PermitIncomingCalls", Integer.valueOf(89),
                    R.string.permit_incoming_calls },
            { "AllowDateTimeChange", Integer.valueOf(90),
                    R.string.allow_date_time_change },
            { "ReportInstalledApps", Integer.valueOf(91),
                    R.string.report_installed_app },};
    /**
     * Returns the array itself, not a copy. Changes made through it affect getPolicyNameResId, but
     * not policyKeyMap, which was filled once when the class loaded.
     */
    public static Object[][] getPolicyTable() {
        return policyTable;
    }

    // lookup from policy name to policy key
    private static HashMap<String, Integer> policyKeyMap = null;
    
    static {
        // Static initializers run in source order, so this block runs after the field's null
        // initializer above; placed before that declaration, its map would be overwritten with
        // null. The table names are distinct, so each row yields one entry, for example "AllowVpn"
        // mapping to 35.
        policyKeyMap = new HashMap<String, Integer>();
        for (int i = 0; i < policyTable.length; i++)
            policyKeyMap.put((String) policyTable[i][0],
                    (Integer) policyTable[i][1]);
    }

    /**
     * Keyed by payload identifier; each value maps the policy names carried by that payload to
     * their keys.
     */
    public static Map<String, Map<String, Integer>> safePayloadPolicies = new HashMap<String, Map<String, Integer>>();

    static {
        // Stores policyKeyMap itself, so this payload covers every row of policyTable and shares
        // that same map object.
        safePayloadPolicies.put(
                "com.telravio.mobile.restrictions.safe.payload",
                policyKeyMap);
    }

    public static Map<String, Map<String, Integer>> payloadPolicies = new HashMap<String, Map<String, Integer>>();

    static {
        // This payload carries only camera (21), device unenroll (86), factory reset (53) and
        // report installed apps (91), the keys whose DevicePolicyRestrictions setters do more than
        // return false.
        Map<String, Integer> restrictionPolicys = new HashMap<String, Integer>();
        // The names must match the table spelling exactly, including the lowercase allowCamera,
        // because HashMap lookups are case-sensitive.
        restrictionPolicys.put("allowCamera", 21);
        restrictionPolicys.put("AllowDeviceUnenroll", 86);
        restrictionPolicys.put("AllowFactoryReset", 53);
        restrictionPolicys.put("ReportInstalledApps", 91);
        payloadPolicies.put(
                "com.telravio.mobile.restrictions.payload",
                restrictionPolicys);
    }

    // returns the display name string resource id of a policy key, or 0 if
    // the key is unknown
    public static int getPolicyNameResId(int policyKey) {
        int resId = 0;
        int i = 0;
        // Linear search in which the first row with a matching key wins. For example, 53 stops at
        // the AllowFactoryReset row and yields R.string.allow_device_wipe, while 31 has no row and
        // yields 0.
        for (i = 0; i < policyTable.length; i++) {
            if ((Integer) policyTable[i][1] == policyKey) {
                break;
            }
        }
        // The loop ends either by break on a match or by running out of rows; i equal to the
        // length means no row matched, so resId stays 0.
        if (i < policyTable.length)
            resId = (Integer) policyTable[i][2];
        return resId;
    }
    
    // get policy current value
    public static boolean getPolicyValue(int policyType) {
        // The implementation is chosen again on every call, so the same key can be answered by
        // different classes depending on SamsungAgentManager.isSafeDevice().
        RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
        boolean policyValue = false;

        // Despite its name, policyType holds a policy key from policyTable. The false passed to
        // the one-argument getters is a fixed value, not the policy's state. Keys 86, 88, 89 and
        // 91 are in the table but have no case here, so they return false.
        switch (policyType) {
            case 21: // camera
                // With DevicePolicyRestrictions this reads stored key 21: nothing stored gives
                // true, and stored "false" gives false.
                policyValue = settings.isCameraEnabled(false);
                break;
            case 47: // usb media player
                policyValue = settings.isUsbMediaPlayerAvailable(false);
                break;
            case 87: // allow for multiuser
                policyValue = settings.isMultipleUsersAllowed();
                break;
            case 26: // bluetooth
                policyValue = settings.getBluetoothEnable(false);
                break;
            case 48: // microphone
                policyValue = settings.isMicrophoneEnabled(false);
                break;
            // Key 31 has no table row and is read with the same getter as key 37.
            case 31:
                policyValue = settings.getAllowNonMarketAppsEnable();
                break;
            case 37: // install non market apps
                policyValue = settings.getAllowNonMarketAppsEnable();
                break;
            case 38: // google backup
                policyValue = settings.getBackupEnable(false);
                break;
            // Key 39 has no table row and is answered by the camera getter, like key 21.
            case 39:
                policyValue = settings.isCameraEnabled(false);
                break;
            case 41: // NFC
                policyValue = settings.isNFCEnabled();
                break;
            case 42: // screen capture
                policyValue = settings.isScreenCaptureEnabled(false);
                break;
            case 40: // clip board
                policyValue = settings.isClipboardAllowed(false);
                break;
            case 51: // cellular data
                policyValue = settings.isCellularDataAllowed();
                break;
            case 49: // usb tethering
                policyValue = settings.getUsbTetheringEnable();
                break;
            case 50: // wifi tethering
                policyValue = settings.isWifiTetheringEnabled();
                break;
            case 55: // mockLocation
                policyValue = settings.isMockLocationEnabled();
                break;
            case 56: // power off
                policyValue = settings.isPowerOffAllowed();
                break;
            case 57: // wallpaper change
                policyValue = settings.isWallpaperChangeAllowed();
                break;
            case 90: // date time change
                policyValue = settings.isDateTimeChangeAllowed();
                break;
            case 53: // device reset
                policyValue = settings.isFactoryResetAllowed();
                break;
            case 45: // USB debugging
                policyValue = settings.isUsbDebuggingEnabled();
                break;
            case 36: // WIFI
                policyValue = settings.isWiFiEnabled(false);
                break;
            case 63: // background process limit
                policyValue = settings.isBackgroundProcessLimitAllowed();
                break;
            case 59: // background data
                policyValue = settings.isBackgroundDataEnabled();
                break;
            case 46: // usb mass storage
                policyValue = settings.isUsbMassStorageEnabled(false);
                break;
            case 52: // home key
                policyValue = settings.isHomeKeyEnabled();
                break;
            case 34: // setting change
                policyValue = settings.isSettingsChangesAllowed(false);
                break;
            case 60: // audio record
                policyValue = settings.isAudioRecordAllowed();
                break;
            case 61: // record
                policyValue = settings.isVideoRecordAllowed();
                break;
            case 62: // kill activities
                policyValue = settings.isKillingActivitiesOnLeaveAllowed();
                break;
            case 84: // safe mode
                policyValue = settings.isSafeModeAllowed();
                break;
            case 64: // Sbeam
                policyValue = settings.isSBeamAllowed();
                break;
            case 65: // AndroidBeam
                policyValue = settings.isAndroidBeamAllowed();
                break;
            case 66: // Svoice
                policyValue = settings.isSVoiceAllowed();
                break;
            case 67: // Usb Host Storage
                policyValue = settings.isUsbHostStorageAllowed();
                break;
            case 58: // status bar expansion
                policyValue = settings.isStatusBarExpansionAllowed();
                break;
            case 27: // google crash
                policyValue = settings.isGoogleCrashReportAllowed();
                break;
            case 32: // ota upgrade
                policyValue = settings.isOTAUpgradeAllowed();
                break;
            case 44: // tethering
                policyValue = settings.isTetheringEnabled();
                break;
            case 54: // bluetooth tethering
                policyValue = settings.isBluetoothTetheringEnabled();
                break;
            case 43: // sdcard
                policyValue = settings.isSdCardEnabled();
                break;
            case 35: // vpn
                policyValue = settings.isVpnAllowed();
                break;
            case 33: // sd card write
                policyValue = settings.isSDCardWriteAllowed();
                break;
            case 70: // Mobile data limit
                policyValue = settings.isUserMobileDataLimitAllowed();
                break;
            case 68: // clip board share
                policyValue = settings.isClipboardShareAllowed();
                break;
            case 69: // stop system app
                policyValue = settings.isStopSystemAppAllowed();
                break;
            case 85: // firmware recovery boot
                policyValue = settings.isFirmwareRecoveryAllowed(false);
                break;
            // An unknown key is only logged, and the result stays false, so it reads as not
            // allowed.
            default:
                LogUtil.debug("RestrictionPolicyMap", "policyKey=" + policyType + "not found!");
                break;
        }
        return policyValue;
    }

    /**
     * Applies the allowed value of a policy; force GPS is turned off instead.
     * Only the force GPS result is returned, otherwise false.
     * 
     * @param policyName
     * @param settings
     */
    public static boolean applyPolicyFlag(int policyName,
            RestrictionSettings settings)
    {
        // bRet changes only on the key 88 path.
        boolean bRet = false;
        if(policyName==88)
        {
            //force gps
            bRet = settings.forceGpsState(false);
        }
        else
        {
            // Every other key is set to true through setPolicyValue and that result is dropped, so
            // the method returns false even when, for example, setCameraState succeeds for key 21.
            setPolicyValue(policyName, true, settings);
        }
        return bRet;
    }

    /**
     * Routes a key to its setter, with value meaning allowed or enabled, and returns that setter's
     * result. Every key in policyTable has a case here, plus 31 and 39. With
     * DevicePolicyRestrictions most setters only return false, so for example setPolicyValue(26,
     * true, settings) returns false.
     */
    public static boolean setPolicyValue(int policyType, boolean value,
            RestrictionSettings settings)
    {
        boolean bRet = false;
        switch (policyType) {
            case 21: // camera
                // With DevicePolicyRestrictions and an active admin, value true leads to
                // setCameraDisabled(admin, false).
                bRet = settings.setCameraState(value);
                break;
            case 47: // usb media player
                bRet = settings.setUsbMediaPlayerAvailability(value);
                break;
            case 87: // allow for multiuser
                bRet = settings.allowMultipleUsers(value);
                break;
            case 26: // bluetooth
                bRet = settings.allowBluetooth(value);
                break;
            case 48: // microphone
                bRet = settings.setMicrophoneState(value);
                break;   
            // Key 31 is handled exactly like 37.
            case 31:
                bRet = settings.setAllowNonMarketApps(value);
                break;
            case 37: // install non market apps
                bRet = settings.setAllowNonMarketApps(value);
                break;
            case 38: // google backup
                bRet = settings.setBackup(value);
                break;
            // Key 39 sets the camera, the same as 21.
            case 39:
                bRet = settings.setCameraState(value);
                break;
            case 41: // NFC
                bRet = settings.setEnableNFC(value);
                break;
            case 42: // screen capture
                bRet = settings.setScreenCapture(value);
                break;
            case 40: // clip board
                bRet = settings.setClipboardEnabled(value);
                break;
            case 51: // cellular data
                bRet = settings.setCellularData(value);
                break;
            case 49: // usb tethering
                bRet = settings.setUsbTethering(value);
                break;
            case 50: // wifi tethering
                bRet = settings.setWifiTethering(value);
                break;
            case 55: // mockLocation
                bRet = settings.setMockLocation(value);
                break;
            case 56: // power off
                bRet = settings.allowPowerOff(value);
                break;
            case 57: // wallpaper change
                bRet = settings.allowWallpaperChange(value);
                break;
            case 90: // date time change
                bRet = settings.setDateTimeChangeAllowed(value);
                break;
            case 53: // device reset
                bRet = settings.allowFactoryReset(value);
                break;
            // Incoming calls need two different calls: allowing removes the restriction, while
            // disallowing sets one with the string ".*" passed as its key.
            case 89: // permit incoming calls
                if(value)
                {
                    bRet = settings.removeIncomingCallRestriction();
                }
                else
                {
                    bRet = settings.setIncomingCallRestriction(".*");
                }
                break;
            case 45: // USB debugging
                bRet = settings.setUsbDebuggingEnable(value);
                break;
            case 36: // WIFI
                bRet = settings.allowWiFi(value);
                break;
            case 63: // background process limit
                bRet = settings.allowBackgroundProcessLimit(value);
                break;
            case 59: // background data
                bRet = settings.setBackgroundData(value);
                break;
            case 46: // usb mass storage
                bRet = settings.setUsbMassStorage(value);
                break;
            case 52: // home key
                bRet = settings.setHomeKeyState(value);
                break;
            case 34: // setting change
                // The saved Wi-Fi status is updated with the same value before the settings
                // restriction is applied, even if allowSettingsChanges then returns false.
                WifiStatusHelper.updateSavedWifiStatus(value);
                bRet = settings.allowSettingsChanges(value);
                break;
            case 60: // audio record
                bRet = settings.allowAudioRecord(value);
                break;
            case 61: // record
                bRet = settings.allowVideoRecord(value);
                break;
            case 62: // kill activities
                bRet = settings.allowKillingActivitiesOnLeave(value);
                break;
            case 84: // safe mode
                bRet = settings.allowSafeMode(value);
                break;
            case 64: // Sbeam
                bRet = settings.allowSBeam(value);
                break;
            case 65: // AndroidBeam
                bRet = settings.allowAndroidBeam(value);
                break;
            case 66: // Svoice
                bRet = settings.allowSVoice(value);
                break;
            case 67: // Usb Host Storage
                bRet = settings.allowUsbHostStorage(value);
                break;
            case 58: // status bar expansion
                bRet = settings.allowStatusBarExpansion(value);
                break;
            case 27: // google crash
                bRet = settings.allowGoogleCrashReport(value);
                break;
            case 32: // ota upgrade
                bRet = settings.allowOTAUpgrade(value);
                break;
            case 44: // tethering
                bRet = settings.setTethering(value);
                break;
            case 54: // bluetooth tethering
                bRet = settings.setBluetoothTethering(value);
                break;
            case 43: // sdcard
                bRet = settings.setSdCardState(value);
                break;
            case 35: // vpn
                bRet = settings.allowVpn(value);
                break;
            case 33: // sd card write
                bRet = settings.allowSDCardWrite(value);
                break;
            case 70: // Mobile data limit
                bRet = settings.allowUserMobileDataLimit(value);
                break;
            case 68: // clip board share
                bRet = settings.allowClipboardShare(value); 
                break;
            case 69: // stop system app
                bRet = settings.allowStopSystemApp(value);
                break;
            case 85: // firmware recovery boot
                bRet = settings.allowFirmwareRecovery(value);
                break;
            case 86: // allow device unenroll
                bRet = settings.allowUserUnenroll(value);
                break;
            // applyPolicyFlag passes false for key 88, but this case passes the caller's value
            // through.
            case 88: // force gps
                bRet = settings.forceGpsState(value);
                break;
            // With DevicePolicyRestrictions the value is only logged, and the result comes from
            // RestrictionReporter.reportInstalledApps, which returns true.
            case 91: // allow report installed apps
                bRet = settings.setReportInstalledApps(value);
                break;
            // Unknown keys are logged and leave bRet false.
            default:
                LogUtil.debug("RestrictionPolicyMap", "policyKey=" + policyType + "not found!");
                break;
        }
        return bRet;
    }
}
