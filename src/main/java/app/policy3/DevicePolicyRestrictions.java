/*
 * Implements RestrictionSettings on top of Android's DevicePolicyManager, through a lazily created
 * single instance whose constructor binds the application context, the DAReceiver admin component
 * and the policy manager service. Most getters and setters only return false, so
 * RestrictionPolicyMap.getPolicyValue reports those restrictions as not allowed and setPolicyValue
 * reports them as not applied. The members that do more fall into four groups: they change the
 * device (camera through DevicePolicyManager, factory reset through the AfwRestrictionManager
 * controller), read stored type-2 policy values from DBAdapter, compute an answer from
 * device-owner status, or hand off to RestrictionReporter. In the setters that act, a true flag
 * means the feature is allowed, so the camera and factory reset calls negate it.
 */
package app.policy3;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import app.database.DBAdapter;
import app.log.LogUtil;
import app.security.AfwUtils;
import app.util.SimplePolicy;
import afw.restriction.AfwRestrictionManager;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

import java.util.List;

/**
 * Final with only a private constructor, so getInstance is the sole way to obtain it;
 * RestrictionPolicyProvider hands it out when SamsungAgentManager.isSafeDevice() is false.
 */
public final class DevicePolicyRestrictions implements RestrictionSettings{
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static DevicePolicyRestrictions instance;
    
    /**
     * Runs once, from getInstance. IdentityApplication must already hold its instance, because the
     * context is taken from it, and the DAReceiver component and the DevicePolicyManager service
     * are both derived from that context.
     */
    private DevicePolicyRestrictions(){
        context = IdentityApplication.getInstance().getApplicationContext();
        adminComponent = new ComponentName(context, DAReceiver.class);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
    
    /**
     * Creates the object only when the field is still null, so the constructor's lookups happen
     * once and later calls return the stored instance.
     */
    public static DevicePolicyRestrictions getInstance(){
        if(instance == null){
            instance = new DevicePolicyRestrictions();
        }
        return instance;
    }
    
    /**
     * Does nothing and returns false, like most methods here; getPolicyValue(47) passes this on as
     * the USB media player being unavailable.
     */
    @Override
    public boolean isUsbMediaPlayerAvailable(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setUsbTethering(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isBackgroundDataEnabled() {
        return false;
    }

    @Override
    public boolean isHomeKeyEnabled() {
        return false;
    }

    @Override
    public boolean isWallpaperChangeAllowed() {
        return false;
    }

    @Override
    public boolean setClipboardEnabled(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setEnableNFC(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean removeIncomingCallRestriction() {
        return false;
    }

    @Override
    public boolean isMicrophoneEnabled(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowSVoice(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isFactoryResetAllowed() {
        return false;
    }

    @Override
    public boolean getUsbTetheringEnable() {
        return false;
    }

    @Override
    public boolean allowGoogleCrashReport(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowWallpaperChange(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setCameraState(boolean enableRestriction) {
        
        LogUtil.debug("RestrictionPolicyManagerNative", "setCameraState--Begin, enable=" + enableRestriction);
        boolean bRet = false;
        // setCameraDisabled requires the component to be an active admin, so the call is made only
        // after this check; with an inactive admin nothing changes and false is returned.
        boolean adminActive = devicePolicyManager.isAdminActive(adminComponent);
        LogUtil.debug("RestrictionPolicyManagerNative", "adminActive=" + adminActive);
        if (adminActive) {
            // The flag means camera allowed, so it is inverted for the disable-style API:
            // setPolicyValue(21, true, settings) ends in setCameraDisabled(admin, false), while
            // false disables the camera.
            devicePolicyManager.setCameraDisabled(adminComponent, !enableRestriction);
            // True only records that the call was made; the camera state is not read back.
            bRet = true;
        }
        
        LogUtil.debug("RestrictionPolicyManagerNative", "setCameraState-->end, result=" + bRet);
        return bRet;
    }

    @Override
    public boolean allowSDCardWrite(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowWiFi(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isBluetoothTetheringEnabled() {
        return false;
    }

    @Override
    public boolean isSBeamAllowed() {
        return false;
    }

    @Override
    public boolean allowAndroidBeam(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isUsbHostStorageAllowed() {
        return false;
    }

    @Override
    public boolean allowBackgroundProcessLimit(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowSBeam(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setTethering(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setUsbMassStorage(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowAudioRecord(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isPowerOffAllowed() {
        return false;
    }

    @Override
    public boolean setUsbMediaPlayerAvailability(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isFirmwareRecoveryAllowed(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isWifiTetheringEnabled() {
        return false;
    }

    @Override
    public boolean isClipboardAllowed(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowUserMobileDataLimit(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean getBluetoothEnable(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowStatusBarExpansion(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isScreenCaptureEnabled(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowFactoryReset(boolean enableRestriction) {
        // Only a device owner applies this; on any other device the method returns false without
        // touching anything.
        if(AfwUtils.isDeviceOwner(context)){
            // Factory reset is applied through the controller registered under this payload
            // identifier, not through DevicePolicyManager; if no controller is found or it is not
            // an AfwRestrictionManager, execution falls through to false.
            AbstractPolicyController pc=PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.restrictions.androidforwork");
            if(pc!=null && pc instanceof AfwRestrictionManager)
            {
                AfwRestrictionManager pcAfw=(AfwRestrictionManager)pc;
                // The flag means reset allowed, so it is negated before being applied to entry
                // 2103, and applyPolicyValue's result is returned as is.
                return pcAfw.applyPolicyValue(2103, !enableRestriction);
            }
        }
        return false;
    }

    @Override
    public boolean isBackgroundProcessLimitAllowed() {
        return false;
    }

    @Override
    public boolean setHomeKeyState(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setCellularData(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isMockLocationEnabled() {
        return false;
    }

    @Override
    public boolean isWiFiEnabled(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowFirmwareRecovery(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setWifiTethering(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isSettingsChangesAllowed(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isClipboardShareAllowed() {
        return false;
    }

    @Override
    public boolean isKillingActivitiesOnLeaveAllowed() {
        return false;
    }

    @Override
    public boolean isAudioRecordAllowed() {
        return false;
    }

    @Override
    public boolean allowSafeMode(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowStopSystemApp(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isCameraEnabled(boolean enableRestriction) {
        // Reads stored policy type 2, key 21, the key RestrictionPolicyMap lists as allowCamera;
        // the boolean argument is not used.
        String storedValue = DBAdapter.getInstance().getPolicyValueMap(2).get(21);
        boolean enabled = true;
        // A missing or empty value keeps the default of allowed. Other text goes through
        // Boolean.parseBoolean: "TRUE" gives true, while "no" or "1" gives false.
        if (storedValue != null && storedValue.length() > 0) {
            enabled = Boolean.parseBoolean(storedValue);
        }
        return enabled;
    }

    @Override
    public boolean isLogoutAllowed() {
        String str = DBAdapter.getInstance().getPolicyValueMap(2).get(86);
        // Key 86 is listed as AllowDeviceUnenroll in RestrictionPolicyMap. A missing or empty
        // value counts as allowed; otherwise only text equal to "true" ignoring case allows it, so
        // "false" returns false.
        return str == null || str.length() == 0 || Boolean.parseBoolean(str);
    }

    @Override
    public boolean isUserMobileDataLimitAllowed() {
        return false;
    }

    @Override
    public boolean allowSettingsChanges(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isSVoiceAllowed() {
        return false;
    }

    @Override
    public boolean allowUsbHostStorage(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isStatusBarExpansionAllowed() {
        return false;
    }

    @Override
    public boolean isSafeModeAllowed() {
        return false;
    }

    @Override
    public boolean isCellularDataAllowed() {
        return false;
    }

    @Override
    public boolean setBluetoothTethering(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setUsbDebuggingEnable(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isTetheringEnabled() {
        return false;
    }

    @Override
    public boolean allowMultipleUsers(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isStopSystemAppAllowed() {
        return false;
    }

    @Override
    public boolean isVideoRecordAllowed() {
        return false;
    }

    @Override
    public boolean setAllowNonMarketApps(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isMultipleUsersSupported() {
        return false;
    }

    @Override
    public boolean setSdCardState(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isSDCardWriteAllowed() {
        return false;
    }

    @Override
    public boolean setScreenCapture(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setMultipleUsersAllowed(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isGoogleCrashReportAllowed() {
        return false;
    }

    @Override
    public boolean allowBluetooth(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isDatabasePolicyAllowedForNonOwner() {
        // Queries type 2, key 86 through getPoliciesByTypeAndKey rather than the value map; a null
        // or empty list keeps the default of true.
        List<SimplePolicy> list = DBAdapter.getInstance().getPoliciesByTypeAndKey(2, 86);
        boolean enableRestriction = true;
        if (list != null && list.size() > 0) {
            // Only the first record is read; Boolean.valueOf yields true just for "true" ignoring
            // case.
            enableRestriction = Boolean.valueOf(list.get(0).policyValue).booleanValue();
        }
        // A device owner gets false whatever is stored; stored "true" gives true only when
        // AfwUtils.isDeviceOwner is false.
        return enableRestriction && !AfwUtils.isDeviceOwner(context);
    }

    @Override
    public boolean isVpnAllowed() {
        return false;
    }

    @Override
    public boolean isUsbDebuggingEnabled() {
        return false;
    }

    @Override
    public boolean allowClipboardShare(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean getAllowNonMarketAppsEnable() {
        return false;
    }

    @Override
    public boolean isNFCEnabled() {
        return false;
    }

    @Override
    public boolean allowOTAUpgrade(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean forceGpsState(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isMultipleUsersAllowed() {
        return false;
    }

    @Override
    public boolean allowUserUnenroll(boolean enableRestriction) {
        // Changes nothing on the device and only computes the answer. A non-owner device gets true
        // for either flag, while a device owner gets the negated flag: owner with true returns
        // false, owner with false returns true.
        if(!AfwUtils.isDeviceOwner(context)||!enableRestriction)
            return true;
        else
            return false;
    }

    @Override
    public boolean allowPowerOff(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isDateTimeChangeAllowed() {
        return false;
    }

    @Override
    public boolean setDateTimeChangeAllowed(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean getBackupEnable(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setMicrophoneState(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowVpn(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isOTAUpgradeAllowed() {
        return false;
    }

    @Override
    public boolean setReportInstalledApps(boolean enableRestriction) {
        LogUtil.debug("RestrictionPolicyManagerNative", "setReportInstalledApps: " + enableRestriction);
        // The argument is only logged. Whether a report is triggered is decided by
        // RestrictionReporter from stored policy 91 and app state, and reportInstalledApps returns
        // true on every path, so this setter does too.
        return RestrictionReporter.reportInstalledApps();
    }

    @Override
    public boolean isSdCardEnabled() {
        return false;
    }

    @Override
    public boolean allowKillingActivitiesOnLeave(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isDatabasePolicyAllowed() {
        // Same pattern as isDatabasePolicyAllowedForNonOwner, but for key 53 (listed as
        // AllowFactoryReset) and without the device-owner check: a missing or empty list gives
        // true, otherwise the first record's value decides.
        List<SimplePolicy> list = DBAdapter.getInstance().getPoliciesByTypeAndKey(2, 53);
        boolean enableRestriction = true;
        if (list != null && list.size() > 0) {
            enableRestriction = Boolean.valueOf(list.get(0).policyValue).booleanValue();
        }
        return enableRestriction;
    }
    
    @Override
    public boolean setIncomingCallRestriction(String key) {        
        return false;
    }

    @Override
    public boolean isUsbMassStorageEnabled(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean allowVideoRecord(boolean enableRestriction) {
        return false;
    }
     
    @Override
    public boolean setBackgroundData(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isAndroidBeamAllowed() {
        return false;
    }

    @Override
    public boolean setMockLocation(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setBackup(boolean enableRestriction) {
        return false;
    }
    
}
