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
     * Each row is {policy name, policy key, display string resource}. The static key map and
     * getPolicyNameResId read the columns by position, so every row must keep this order and these
     * types. A duplicate name overwrites the earlier row in policyKeyMap, so the last row wins.
     * For a duplicate key, getPolicyNameResId returns the first row.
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
     * Returns the array itself, not a copy. Changes made by a caller are seen by every lookup in
     * this class.
     */
    public static Object[][] getPolicyTable() {
        return policyTable;
    }

    // lookup from policy name to policy key
    private static HashMap<String, Integer> policyKeyMap = null;
    
    static {
        // Static initializers run in text order, so this block must stay below the policyTable
        // initializer or the table would still be null here.
        policyKeyMap = new HashMap<String, Integer>();
        for (int i = 0; i < policyTable.length; i++)
            policyKeyMap.put((String) policyTable[i][0],
                    (Integer) policyTable[i][1]);
    }

    /**
     * Maps a payload name to its own policy-name-to-key map. The map is public and mutable, so
     * callers can change it.
     */
    public static Map<String, Map<String, Integer>> safePayloadPolicies = new HashMap<String, Map<String, Integer>>();

    static {
        // The SAFE payload holds policyKeyMap itself, not a copy, so it covers every table row.
        safePayloadPolicies.put(
                "com.telravio.mobile.restrictions.safe.payload",
                policyKeyMap);
    }

    /**
     * The plain payload covers only four policies. Their keys must match the table: camera 21,
     * unenroll 86, factory reset 53 and installed-app reporting 91.
     */
    public static Map<String, Map<String, Integer>> payloadPolicies = new HashMap<String, Map<String, Integer>>();

    static {
        Map<String, Integer> restrictionPolicys = new HashMap<String, Integer>();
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
        for (i = 0; i < policyTable.length; i++) {
            // The cast Integer is unboxed against the int argument, so this is a value comparison,
            // not a reference comparison.
            if ((Integer) policyTable[i][1] == policyKey) {
                break;
            }
        }
        // When the loop ends without a match, i equals the table length and 0 is returned.
        if (i < policyTable.length)
            resId = (Integer) policyTable[i][2];
        return resId;
    }
    
    // get policy current value
    public static boolean getPolicyValue(int policyType) {
        // Reads through whichever settings the provider returns for this device. An unknown key is
        // logged and returns false.
        RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
        boolean policyValue = false;

        // Keys 86, 88, 89 and 91 are in the table but have no case here, so they log and read
        // false. Keys 31 and 37 share one getter, as do 21 and 39. Some cases call setter-named
        // methods with false as a read. For example, the native setRestriction50 returns the
        // stored camera value.
        switch (policyType) {
            case 21: // camera
                policyValue = settings.setRestriction50(false);
                break;
            case 47: // usb media player
                policyValue = settings.setRestriction01(false);
                break;
            case 87: // allow for multiuser
                policyValue = settings.isRestriction80();
                break;
            case 26: // bluetooth
                policyValue = settings.setRestriction33(false);
                break;
            case 48: // microphone
                policyValue = settings.setRestriction09(false);
                break;
            case 31:
                policyValue = settings.isRestriction76();
                break;
            case 37: // install non market apps
                policyValue = settings.isRestriction76();
                break;
            case 38: // google backup
                policyValue = settings.setRestriction84(false);
                break;
            case 39:
                policyValue = settings.setRestriction50(false);
                break;
            case 41: // NFC
                policyValue = settings.isRestriction77();
                break;
            case 42: // screen capture
                policyValue = settings.setRestriction35(false);
                break;
            case 40: // clip board
                policyValue = settings.setRestriction31(false);
                break;
            case 51: // cellular data
                policyValue = settings.isRestriction57();
                break;
            case 49: // usb tethering
                policyValue = settings.isRestriction12();
                break;
            case 50: // wifi tethering
                policyValue = settings.isRestriction30();
                break;
            case 55: // mockLocation
                policyValue = settings.isRestriction40();
                break;
            case 56: // power off
                policyValue = settings.isRestriction27();
                break;
            case 57: // wallpaper change
                policyValue = settings.isRestriction05();
                break;
            case 90: // date time change
                policyValue = settings.isRestriction83();
                break;
            case 53: // device reset
                policyValue = settings.isRestriction11();
                break;
            case 45: // USB debugging
                policyValue = settings.isRestriction74();
                break;
            case 36: // WIFI
                policyValue = settings.setRestriction41(false);
                break;
            case 63: // background process limit
                policyValue = settings.isRestriction37();
                break;
            case 59: // background data
                policyValue = settings.isRestriction03();
                break;
            case 46: // usb mass storage
                policyValue = settings.setRestriction93(false);
                break;
            case 52: // home key
                policyValue = settings.isRestriction04();
                break;
            case 34: // setting change
                policyValue = settings.setRestriction44(false);
                break;
            case 60: // audio record
                policyValue = settings.isRestriction47();
                break;
            case 61: // record
                policyValue = settings.isRestriction63();
                break;
            case 62: // kill activities
                policyValue = settings.isRestriction46();
                break;
            case 84: // safe mode
                policyValue = settings.isRestriction56();
                break;
            case 64: // Sbeam
                policyValue = settings.isRestriction19();
                break;
            case 65: // AndroidBeam
                policyValue = settings.isRestriction96();
                break;
            case 66: // Svoice
                policyValue = settings.isRestriction53();
                break;
            case 67: // Usb Host Storage
                policyValue = settings.isRestriction21();
                break;
            case 58: // status bar expansion
                policyValue = settings.isRestriction55();
                break;
            case 27: // google crash
                policyValue = settings.isRestriction70();
                break;
            case 32: // ota upgrade
                policyValue = settings.isRestriction87();
                break;
            case 44: // tethering
                policyValue = settings.isRestriction60();
                break;
            case 54: // bluetooth tethering
                policyValue = settings.isRestriction18();
                break;
            case 43: // sdcard
                policyValue = settings.isRestriction89();
                break;
            case 35: // vpn
                policyValue = settings.isRestriction73();
                break;
            case 33: // sd card write
                policyValue = settings.isRestriction67();
                break;
            case 70: // Mobile data limit
                policyValue = settings.isRestriction51();
                break;
            case 68: // clip board share
                policyValue = settings.isRestriction45();
                break;
            case 69: // stop system app
                policyValue = settings.isRestriction62();
                break;
            case 85: // firmware recovery boot
                policyValue = settings.setRestriction29(false);
                break;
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
        boolean bRet = false;
        if(policyName==88)
        {
            //force gps
            bRet = settings.setRestriction79(false);
        }
        else
        {
            // setPolicyValue's result is dropped, so for every key except 88 this method returns
            // false even when the setting applied.
            setPolicyValue(policyName, true, settings);
        }
        return bRet;
    }

    /**
     * value true means allowed. For example, camera true reaches setCameraDisabled(false) in the
     * native settings. Returns the settings' result, and unknown keys log and return false. Keys
     * 31 and 37 share one setter, as do 21 and 39.
     */
    public static boolean setPolicyValue(int policyType, boolean value,
            RestrictionSettings settings)
    {
        boolean bRet = false;
        switch (policyType) {
            case 21: // camera
                bRet = settings.setRestriction15(value);
                break;
            case 47: // usb media player
                bRet = settings.setRestriction28(value);
                break;
            case 87: // allow for multiuser
                bRet = settings.setRestriction61(value);
                break;
            case 26: // bluetooth
                bRet = settings.setRestriction71(value);
                break;
            case 48: // microphone
                bRet = settings.setRestriction85(value);
                break;   
            case 31:
                bRet = settings.setRestriction64(value);
                break;
            case 37: // install non market apps
                bRet = settings.setRestriction64(value);
                break;
            case 38: // google backup
                bRet = settings.setRestriction98(value);
                break;
            case 39:
                bRet = settings.setRestriction15(value);
                break;
            case 41: // NFC
                bRet = settings.setRestriction07(value);
                break;
            case 42: // screen capture
                bRet = settings.setRestriction68(value);
                break;
            case 40: // clip board
                bRet = settings.setRestriction06(value);
                break;
            case 51: // cellular data
                bRet = settings.setRestriction39(value);
                break;
            case 49: // usb tethering
                bRet = settings.setRestriction02(value);
                break;
            case 50: // wifi tethering
                bRet = settings.setRestriction43(value);
                break;
            case 55: // mockLocation
                bRet = settings.setRestriction97(value);
                break;
            case 56: // power off
                bRet = settings.setRestriction82(value);
                break;
            case 57: // wallpaper change
                bRet = settings.setRestriction14(value);
                break;
            case 90: // date time change
                bRet = settings.setRestriction69(value);
                break;
            case 53: // device reset
                bRet = settings.setRestriction36(value);
                break;
            case 89: // permit incoming calls
                // Key 89 calls no setter. true returns isRestriction08, and false returns
                // hasRestrictionForKey with the literal key ".*".
                if(value)
                {
                    bRet = settings.isRestriction08();
                }
                else
                {
                    bRet = settings.hasRestrictionForKey(".*");
                }
                break;
            case 45: // USB debugging
                bRet = settings.setRestriction59(value);
                break;
            case 36: // WIFI
                bRet = settings.setRestriction17(value);
                break;
            case 63: // background process limit
                bRet = settings.setRestriction22(value);
                break;
            case 59: // background data
                bRet = settings.setRestriction95(value);
                break;
            case 46: // usb mass storage
                bRet = settings.setRestriction25(value);
                break;
            case 52: // home key
                bRet = settings.setRestriction38(value);
                break;
            case 34: // setting change
                // The saved Wi-Fi status is updated first, whether or not the settings change then
                // applies.
                WifiStatusHelper.updateSavedWifiStatus(value);
                bRet = settings.setRestriction52(value);
                break;
            case 60: // audio record
                bRet = settings.setRestriction26(value);
                break;
            case 61: // record
                bRet = settings.setRestriction94(value);
                break;
            case 62: // kill activities
                bRet = settings.setRestriction90(value);
                break;
            case 84: // safe mode
                bRet = settings.setRestriction48(value);
                break;
            case 64: // Sbeam
                bRet = settings.setRestriction23(value);
                break;
            case 65: // AndroidBeam
                bRet = settings.setRestriction20(value);
                break;
            case 66: // Svoice
                bRet = settings.setRestriction10(value);
                break;
            case 67: // Usb Host Storage
                bRet = settings.setRestriction54(value);
                break;
            case 58: // status bar expansion
                bRet = settings.setRestriction34(value);
                break;
            case 27: // google crash
                bRet = settings.setRestriction13(value);
                break;
            case 32: // ota upgrade
                bRet = settings.setRestriction78(value);
                break;
            case 44: // tethering
                bRet = settings.setRestriction24(value);
                break;
            case 54: // bluetooth tethering
                bRet = settings.setRestriction58(value);
                break;
            case 43: // sdcard
                bRet = settings.setRestriction66(value);
                break;
            case 35: // vpn
                bRet = settings.setRestriction86(value);
                break;
            case 33: // sd card write
                bRet = settings.setRestriction16(value);
                break;
            case 70: // Mobile data limit
                bRet = settings.setRestriction32(value);
                break;
            case 68: // clip board share
                bRet = settings.setRestriction75(value); 
                break;
            case 69: // stop system app
                bRet = settings.setRestriction49(value);
                break;
            case 85: // firmware recovery boot
                bRet = settings.setRestriction42(value);
                break;
            case 86: // allow device unenroll
                // In the native settings the result depends on device-owner state; see
                // setRestriction81.
                bRet = settings.setRestriction81(value);
                break;
            case 88: // force gps
                bRet = settings.setRestriction79(value);
                break;
            case 91: // allow report installed apps
                // In the native settings value is only logged, and this always returns true.
                bRet = settings.setRestriction88(value);
                break;
            default:
                LogUtil.debug("RestrictionPolicyMap", "policyKey=" + policyType + "not found!");
                break;
        }
        return bRet;
    }
}
