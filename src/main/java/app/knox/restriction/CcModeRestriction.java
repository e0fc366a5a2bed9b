/*
 * Brings the device's ODE trusted boot verification and CC mode in line with the loaded
 * AdvancedRestrictionData, through the controller's enterprise AdvancedRestrictionPolicy, then
 * reports per-setting success. apply casts getConfig() to AdvancedRestrictionData, so loadConfig
 * must run first. ODE is synced first. CC mode is handled only when getCCModeState reports
 * support. Enabling CC mode first requires checkEncryptionPrecondition, which tests storage
 * encryption and, if that passes, clears password history and sets the wipe threshold through
 * DevicePolicyManager.
 */
package app.knox.restriction;

import app.knox.LegacyKnoxContainerController;
import app.knox5.SamsungAgent;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import java.util.HashMap;

import knox.provider.PolicyReporter;

public final class CcModeRestriction extends BaseRestrictionPolicy<LegacyKnoxContainerController> {

    public CcModeRestriction(LegacyKnoxContainerController pM) {
        super(pM);
    }

    @Override
    public void apply() {
        HashMap<String, Boolean> result = new HashMap<>();
        AdvancedRestrictionPolicy pol = getController().getEnterpriseManager().getAdvancedRestrictionPolicy();
        AdvancedRestrictionData adva = (AdvancedRestrictionData) getConfig();

        // ODE Trusted Boot Verification
        boolean deviceVlaue;
        boolean policyValue;
        boolean odeSuccess;
        deviceVlaue = pol.isODETrustedBootVerificationEnabled();
        policyValue = adva.isOdeTrustedBootVerificationEnabled();
        LogUtil.debug(TAG, "ode, deviceValue =" + deviceVlaue + ", policyValue()="+policyValue);
        // The device is called only when its value differs from the policy; matching values count
        // as success without any call.
        if (deviceVlaue != policyValue) {
            odeSuccess = pol.enableODETrustedBootVerification(policyValue);
        } else {
            odeSuccess = true;
        }
        result.put("knox_garlaro_ode_trusted_boot_verification", odeSuccess);
        LogUtil.debug(TAG, "enableODETrustedBootVerification result="+odeSuccess);
        // successCount counts settings that ended in the policy's state, out of the supportCount
        // total reported below.
        int successCount = odeSuccess ? 1 : 0;

        // CC Mode
        int supportCount;
        boolean ccModeSupported = isCcModeSupported(pol);
        // The support flag is written to the profile before any CC mode change, whatever the later
        // outcome.
        adva.updateCcModeSupport(ccModeSupported);
        if (ccModeSupported) {
            boolean policyccModeEnabled = adva.isCcModeEnabled();
            boolean deviceccModeEnabled = isCcModeEnabled(pol);
            LogUtil.debug(TAG, "CC mode, policyValue = " + policyccModeEnabled + " , deviceVlaue="+deviceccModeEnabled);
            boolean ccModeSuccess;
            if (policyccModeEnabled) {
                boolean precondition = checkEncryptionPrecondition();
                LogUtil.debug(TAG, "precondition="+precondition);
                // When the precondition fails, CC mode is reported as failed. If the device
                // already has it on, it is switched off, and the result of that reset is only
                // logged, not counted.
                if (!precondition) {
                    ccModeSuccess = false;
                    if (deviceccModeEnabled) {
                        boolean resetResult = pol.setCCMode(false);
                        LogUtil.debug(TAG, "reset cc mode before apply policy : "+resetResult);
                    }
                } else {
                    if (!deviceccModeEnabled) { //policy true&& device false
                        ccModeSuccess = pol.setCCMode(policyccModeEnabled);
                        LogUtil.debug(TAG, "setCCMode, success=" + ccModeSuccess);
                    } else {
                        ccModeSuccess = true;  //policy true && device true
                    }
                }
            } else {
                if(deviceccModeEnabled) { //policy false && deviceTRUE
                    ccModeSuccess = pol.setCCMode(policyccModeEnabled);
                } else {
                    ccModeSuccess = true; // policy false && device false
                }
            }
            result.put("knox_garlaro_cc_mode", ccModeSuccess);
            // Two settings count when CC mode is supported, and only ODE otherwise, in which case
            // the map has no CC entry. For example, ODE succeeding and CC failing reports 2 and 1.
            supportCount = 2;
            if(ccModeSuccess) {
                successCount++;
            }
            LogUtil.debug(TAG, "success "+ccModeSuccess+" successCount "+successCount);
        } else {
            supportCount = 1;
        }

        // Clears the shared changed flag even when a setting failed, so isApplied returns true
        // afterwards.
        adva.setApplied(true);

        PolicyReporter.report("knox_garlaro", supportCount, successCount, result);
    }

    private boolean isCcModeSupported(AdvancedRestrictionPolicy afEnterpriseAdvancedRestrictionPolicy) {
        // Both helpers query getCCModeState separately, so a supported device is queried twice per
        // apply.
        int ccmodeState = afEnterpriseAdvancedRestrictionPolicy.getCCModeState();
        LogUtil.info(TAG, "isCCModeSupported: "+ccmodeState);
        // -1 : Not supported
        return ccmodeState != -1;
    }

    private boolean isCcModeEnabled(AdvancedRestrictionPolicy afEnterpriseAdvancedRestrictionPolicy) {
        int ccmodeState = afEnterpriseAdvancedRestrictionPolicy.getCCModeState();
        LogUtil.info(TAG, "isCCModeEnabled: "+ccmodeState);
        // 4 : Supported and enabled
        return ccmodeState == 4;
    }

    private boolean isSdCardAvailable() {
        boolean isas = false;
        try {
            // Free external capacity above zero is taken to mean an SD card is present. A
            // SecurityException leaves this false, which skips the external encryption check.
            long size = getController().getEnterpriseDeviceManager().getDeviceInventory().getAvailableCapacityExternal();
            if (size > 0) {
                isas = true;
            }
        } catch (SecurityException ex) {
            LogUtil.warnException(TAG, ex);
        }
        LogUtil.debug(TAG, "checkSDCardAvailable, result="+isas);
        return isas;
    }

    private boolean checkEncryptionPrecondition() {
        boolean result = true;
        boolean encryptionChecked = false;
        try {
            Context appCtx = SamsungAgent.requireApplication().getApplicationContext();
            DeviceSecurityPolicy devicesecuritypolicy = getController().getEnterpriseDeviceManager().getDeviceSecurityPolicy();
            // External storage is checked only when a card is present; internal storage only if
            // that check passed or was skipped.
            if (isSdCardAvailable()) {
                result = devicesecuritypolicy.isExternalStorageEncrypted();
                LogUtil.debug(TAG, "isExternalStorageEncrypted-->result=" + result);
            }
            if (result) {
                result = devicesecuritypolicy.isInternalStorageEncrypted();
                LogUtil.debug(TAG, "isInternalStorageEncrypted-->result=" + result);
            }
            encryptionChecked = true;

            DevicePolicyManager dpm = (DevicePolicyManager) appCtx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = DeviceAdminUtils.getActiveAdmin(appCtx);
            // Password history is forced to 0 only after both encryption checks pass, and only if
            // it is not already 0.
            if (result && (dpm.getPasswordHistoryLength(adminComponent) != 0)) {
                dpm.setPasswordHistoryLength(adminComponent, 0);
                LogUtil.debug(TAG, "rest password history.");
            }

            if (result) {
                int maxAttemptsBeforeWipe = dpm.getMaximumFailedPasswordsForWipe(adminComponent);
                int ccModeMaxAttemptsBeforeWipe = ((AdvancedRestrictionData) getConfig()).getCcModeMaxAttemptsBeforeWipe();
                LogUtil.debug(TAG, "maxAttemptsBeforeWipe=" + maxAttemptsBeforeWipe + ", ccModeMaxAttemptsBeforeWipe=" + ccModeMaxAttemptsBeforeWipe);

                // The wipe threshold follows the config value, which is 10 when the JSON had no
                // CCModeMaximumAttemptsBeforeWipe.
                if (maxAttemptsBeforeWipe != ccModeMaxAttemptsBeforeWipe) {
                    dpm.setMaximumFailedPasswordsForWipe(adminComponent, ccModeMaxAttemptsBeforeWipe);
                    LogUtil.debug(TAG, "set maximum failed passwords for wipe");
                }
            }
        } catch (SecurityException ex) {
            LogUtil.warnException(TAG, ex);
            // encryptionChecked separates a failure during the encryption checks from a failure
            // during the password settings.
            if (!encryptionChecked) {
                result = false;
            }
        }
        // A SecurityException before the encryption checks finish returns false; a throw after
        // both encryption checks passed still returns true.
        return result;
    }

}
