/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.restriction.RestrictionPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.restriction;

import java.util.*;

public class RestrictionPolicy {
    private final Map<String, Object> state = new HashMap<>();
    public boolean allowAndroidBeam(boolean a0) { state.put("androidbeam", a0); return true; }
    public boolean allowAudioRecord(boolean a0) { state.put("audiorecord", a0); return true; }
    public boolean allowBackgroundProcessLimit(boolean a0) { state.put("backgroundprocesslimit", a0); return true; }
    public boolean allowBluetooth(boolean a0) { state.put("bluetooth", a0); return true; }
    public boolean allowClipboardShare(boolean a0) { state.put("clipboardshare", a0); return true; }
    public boolean allowFactoryReset(boolean a0) { state.put("factoryreset", a0); return true; }
    public boolean allowFirmwareRecovery(boolean a0) { state.put("firmwarerecovery", a0); return true; }
    public boolean allowGoogleCrashReport(boolean a0) { state.put("googlecrashreport", a0); return true; }
    public boolean allowKillingActivitiesOnLeave(boolean a0) { state.put("killingactivitiesonleave", a0); return true; }
    public boolean allowOTAUpgrade(boolean a0) { state.put("otaupgrade", a0); return true; }
    public boolean allowPowerOff(boolean a0) { state.put("poweroff", a0); return true; }
    public boolean allowSBeam(boolean a0) { state.put("sbeam", a0); return true; }
    public boolean allowSDCardWrite(boolean a0) { state.put("sdcardwrite", a0); return true; }
    public boolean allowSVoice(boolean a0) { state.put("svoice", a0); return true; }
    public boolean allowSafeMode(boolean a0) { state.put("safemode", a0); return true; }
    public boolean allowSettingsChanges(boolean a0) { state.put("settingschange", a0); return true; }
    public boolean allowShareList(boolean a0) { state.put("sharelist", a0); return true; }
    public boolean allowStatusBarExpansion(boolean a0) { state.put("statusbarexpansion", a0); return true; }
    public boolean allowStopSystemApp(boolean a0) { state.put("stopsystemapp", a0); return true; }
    public boolean allowUsbHostStorage(boolean a0) { state.put("usbhoststorage", a0); return true; }
    public boolean allowUserMobileDataLimit(boolean a0) { state.put("usermobiledatalimit", a0); return true; }
    public boolean allowVideoRecord(boolean a0) { state.put("videorecord", a0); return true; }
    public boolean allowVpn(boolean a0) { state.put("vpn", a0); return true; }
    public boolean allowWallpaperChange(boolean a0) { state.put("wallpaperchange", a0); return true; }
    public boolean allowWiFi(boolean a0) { state.put("wifi", a0); return true; }
    public boolean allowWifiDirect(boolean a0) { state.put("wifidirect", a0); return true; }
    public boolean isAndroidBeamAllowed() { return (Boolean) state.getOrDefault("androidbeam", true); }
    public boolean isAudioRecordAllowed() { return (Boolean) state.getOrDefault("audiorecord", true); }
    public boolean isBackgroundDataEnabled() { return (Boolean) state.getOrDefault("backgrounddata", true); }
    public boolean isBackgroundProcessLimitAllowed() { return (Boolean) state.getOrDefault("backgroundprocesslimit", true); }
    public boolean isBackupAllowed(boolean a0) { return (Boolean) state.getOrDefault("backup", true); }
    public boolean isBluetoothEnabled(boolean a0) { return (Boolean) state.getOrDefault("bluetooth", true); }
    public boolean isBluetoothTetheringEnabled() { return (Boolean) state.getOrDefault("bluetoothtethering", false); }
    public boolean isCameraEnabled(boolean a0) { return (Boolean) state.getOrDefault("camera", true); }
    public boolean isCellularDataAllowed() { return (Boolean) state.getOrDefault("cellulardata", true); }
    public boolean isClipboardAllowed(boolean a0) { return (Boolean) state.getOrDefault("clipboard", true); }
    public boolean isClipboardShareAllowed() { return (Boolean) state.getOrDefault("clipboardshare", true); }
    public boolean isFactoryResetAllowed() { return (Boolean) state.getOrDefault("factoryreset", true); }
    public boolean isFirmwareRecoveryAllowed(boolean a0) { return (Boolean) state.getOrDefault("firmwarerecovery", true); }
    public boolean isGoogleCrashReportAllowed() { return (Boolean) state.getOrDefault("googlecrashreport", true); }
    public boolean isHomeKeyEnabled() { return (Boolean) state.getOrDefault("homekey", true); }
    public boolean isKillingActivitiesOnLeaveAllowed() { return (Boolean) state.getOrDefault("killingactivitiesonleave", true); }
    public boolean isMicrophoneEnabled(boolean a0) { return (Boolean) state.getOrDefault("microphone", true); }
    public boolean isMockLocationEnabled() { return (Boolean) state.getOrDefault("mocklocation", false); }
    public boolean isNonMarketAppAllowed() { return (Boolean) state.getOrDefault("nonmarketapp", true); }
    public boolean isOTAUpgradeAllowed() { return (Boolean) state.getOrDefault("otaupgrade", true); }
    public boolean isPowerOffAllowed() { return (Boolean) state.getOrDefault("poweroff", true); }
    public boolean isSBeamAllowed() { return (Boolean) state.getOrDefault("sbeam", true); }
    public boolean isSDCardWriteAllowed() { return (Boolean) state.getOrDefault("sdcardwrite", true); }
    public boolean isSVoiceAllowed() { return (Boolean) state.getOrDefault("svoice", true); }
    public boolean isSafeModeAllowed() { return (Boolean) state.getOrDefault("safemode", true); }
    public boolean isScreenCaptureEnabled(boolean a0) { return (Boolean) state.getOrDefault("screencapture", true); }
    public boolean isSdCardEnabled() { return (Boolean) state.getOrDefault("sdcard", true); }
    public boolean isSettingsChangesAllowed(boolean a0) { return (Boolean) state.getOrDefault("settingschange", true); }
    public boolean isShareListAllowed() { return (Boolean) state.getOrDefault("sharelist", true); }
    public boolean isStatusBarExpansionAllowed() { return (Boolean) state.getOrDefault("statusbarexpansion", true); }
    public boolean isStopSystemAppAllowed() { return (Boolean) state.getOrDefault("stopsystemapp", true); }
    public boolean isTetheringEnabled() { return (Boolean) state.getOrDefault("tethering", true); }
    public boolean isUsbDebuggingEnabled() { return (Boolean) state.getOrDefault("usbdebugging", false); }
    public boolean isUsbHostStorageAllowed() { return (Boolean) state.getOrDefault("usbhoststorage", true); }
    public boolean isUsbMediaPlayerAvailable(boolean a0) { return (Boolean) state.getOrDefault("usbmediaplayer", true); }
    public boolean isUsbTetheringEnabled() { return (Boolean) state.getOrDefault("usbtethering", false); }
    public boolean isUserMobileDataLimitAllowed() { return (Boolean) state.getOrDefault("usermobiledatalimit", true); }
    public boolean isVideoRecordAllowed() { return (Boolean) state.getOrDefault("videorecord", true); }
    public boolean isVpnAllowed() { return (Boolean) state.getOrDefault("vpn", true); }
    public boolean isWallpaperChangeAllowed() { return (Boolean) state.getOrDefault("wallpaperchange", true); }
    public boolean isWiFiEnabled(boolean a0) { return (Boolean) state.getOrDefault("wifi", true); }
    public boolean isWifiDirectAllowed() { return (Boolean) state.getOrDefault("wifidirect", true); }
    public boolean isWifiTetheringEnabled() { return (Boolean) state.getOrDefault("wifitethering", false); }
    public boolean setAllowNonMarketApps(boolean a0) { state.put("nonmarketapp", a0); return true; }
    public boolean setBackgroundData(boolean a0) { state.put("backgrounddata", a0); return true; }
    public boolean setBackup(boolean a0) { state.put("backup", a0); return true; }
    public boolean setBluetoothTethering(boolean a0) { state.put("bluetoothtethering", a0); return true; }
    public boolean setCameraState(boolean a0) { state.put("camera", a0); return true; }
    public boolean setCellularData(boolean a0) { state.put("cellulardata", a0); return true; }
    public boolean setClipboardEnabled(boolean a0) { state.put("clipboard", a0); return true; }
    public boolean setHomeKeyState(boolean a0) { state.put("homekey", a0); return true; }
    public boolean setMicrophoneState(boolean a0) { state.put("microphone", a0); return true; }
    public boolean setMockLocation(boolean a0) { state.put("mocklocation", a0); return true; }
    public boolean setScreenCapture(boolean a0) { state.put("screencapture", a0); return true; }
    public boolean setSdCardState(boolean a0) { state.put("sdcard", a0); return true; }
    public boolean setTethering(boolean a0) { state.put("tethering", a0); return true; }
    public boolean setUsbDebuggingEnabled(boolean a0) { state.put("usbdebugging", a0); return true; }
    public boolean setUsbMediaPlayerAvailability(boolean a0) { state.put("usbmediaplayer", a0); return true; }
    public boolean setUsbTethering(boolean a0) { state.put("usbtethering", a0); return true; }
    public boolean setWifiTethering(boolean a0) { state.put("wifitethering", a0); return true; }
}
