/*
 * Applies the same ODE trusted boot verification and CC mode sync as the legacy controller
 * variant, but takes the AdvancedRestrictionPolicy from the controller's container manager and the
 * Knox managers from EnterpriseDeviceManager.getInstance on the application context. apply syncs
 * ODE, decides CC mode support from the Knox API level, records that support in the profile, and
 * then moves the device's CC mode toward the policy value. Enabling CC mode is gated by
 * checkEncryptionPrecondition. apply reads getConfig() as AdvancedRestrictionData, so loadConfig
 * must run before it.
 */
package app.knox.restriction;

import app.knox.KnoxConfigCloningController;
import app.knox5.KnoxApiLevel;
import app.knox5.SamsungAgent;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import java.util.HashMap;

import knox.provider.PolicyReporter;

public final class KnoxVersionCcModeRestriction extends BaseRestrictionPolicy<KnoxConfigCloningController> {

    public KnoxVersionCcModeRestriction(KnoxConfigCloningController container) {
        super(container);
    }

    @Override
    public void apply() {
        HashMap<String, Boolean> result = new HashMap<>();
        AdvancedRestrictionPolicy pol = getController().getContainerManager().getAdvancedRestrictionPolicy();
        AdvancedRestrictionData adva = (AdvancedRestrictionData) getConfig();

        // ODE Trusted Boot Verification
        boolean deviceVlaue;
        boolean policyValue;
        boolean odeSuccess;
        deviceVlaue = pol.isODETrustedBootVerificationEnabled();
        policyValue = adva.isOdeTrustedBootVerificationEnabled();
        LogUtil.debug(TAG, "ode, deviceValue =" + deviceVlaue + ", policyValue()=" + policyValue);
        // Only a mismatch triggers a device call; matching values count as success.
        if (deviceVlaue != policyValue) {
            odeSuccess = pol.enableODETrustedBootVerification(policyValue);
        } else {
            odeSuccess = true;
        }
        result.put("knox_garlaro_ode_trusted_boot_verification", odeSuccess);
        LogUtil.debug(TAG, "enableODETrustedBootVerification result=" + odeSuccess);
        // successCount starts at 1 or 0 from ODE and may rise by one for CC mode.
        int successCount = odeSuccess ? 1 : 0;
        boolean ccModeSupported = isCcModeSupportedByVersion(pol);
        // Support is recorded in the profile before CC mode is touched, so it reflects the check
        // rather than the result.
        adva.updateCcModeSupport(ccModeSupported);
        int supportCount;
        if (ccModeSupported) {
            boolean policyccModeEnabled = adva.isCcModeEnabled();
            // Only state 4 counts as enabled; every other value is treated as disabled.
            boolean deviceccModeEnabled = pol.getCCModeState() == 4;

            LogUtil.debug(TAG, "CC mode, policyValue = " + policyccModeEnabled + " , deviceVlaue=" + deviceccModeEnabled);
            boolean ccModeSuccess;
            if (policyccModeEnabled) {
                boolean precondition = checkEncryptionPrecondition();
                LogUtil.debug(TAG, "precondition=" + precondition);
                // A failed precondition marks CC mode as failed. If it is currently on, it is
                // switched off, and that reset result is only logged.
                if (!precondition) {
                    ccModeSuccess = false;
                    if (deviceccModeEnabled) {
                        boolean resetResult = pol.setCCMode(false);
                        LogUtil.debug(TAG, "reset cc mode before apply policy : " + resetResult);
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
                if (deviceccModeEnabled) { //policy false deviceTRUE
                    ccModeSuccess = pol.setCCMode(policyccModeEnabled);
                } else {
                    ccModeSuccess = true; // policy false && device false
                }
            }
            result.put("knox_garlaro_cc_mode", ccModeSuccess);
            if (ccModeSuccess) {
                successCount++;
            }
            // supportCount 2 covers ODE and CC; the unsupported branch reports 1 and leaves no CC
            // entry in the map. For example, both succeeding reports 2 and 2.
            supportCount = 2;
            LogUtil.debug(TAG, "success " + ccModeSuccess + " successCount " + successCount);
        } else {
            supportCount = 1;
        }

        // Clears the shared changed flag whether or not the settings succeeded, so isApplied
        // becomes true.
        adva.setApplied(true);

        PolicyReporter.report("knox_garlaro", supportCount, successCount, result);
    }

    /**
     * At API level 12 and above every state except -1 counts as supported; lower levels are
     * assumed supported. Any Throwable, including a missing method, reports unsupported.
     */
    private boolean isCcModeSupportedByVersion(AdvancedRestrictionPolicy enterpriseAdvancedRestrictionPolicy) {
        boolean ccModeSupported;
        try {
            if (KnoxApiLevel.isApiLevelAtLeast12()) {
                int ccmodeState = enterpriseAdvancedRestrictionPolicy.getCCModeState();
                ccModeSupported = (ccmodeState != -1);
                LogUtil.debug(TAG, "CCMode supported(Knox2.1+): " + ccModeSupported);
            } else {
                ccModeSupported = true;
                LogUtil.debug(TAG, "CCMode supported: " + ccModeSupported);
            }
        } catch (Throwable ex) {
            LogUtil.errorException(TAG, ex);
            ccModeSupported = false;
        }
        return ccModeSupported;
    }

    private boolean isSdCardAvailable() {
        boolean isas = false;
        try {
            // Positive free external capacity means an SD card is treated as present; a
            // SecurityException counts as no card.
            long size = EnterpriseDeviceManager.getInstance(SamsungAgent.requireApplication().getApplicationContext()).getDeviceInventory().getAvailableCapacityExternal();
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
        try {
            Context appCtx = SamsungAgent.requireApplication().getApplicationContext();
            DeviceSecurityPolicy devicesecuritypolicy = EnterpriseDeviceManager.getInstance(appCtx).getDeviceSecurityPolicy();
            // The external check runs only with a card present, and the internal check only if the
            // external one passed or was skipped. Both must hold for result to stay true.
            if (isSdCardAvailable()) {
                result = devicesecuritypolicy.isExternalStorageEncrypted();
                LogUtil.debug(TAG, "isExternalStorageEncrypted-->result=" + result);
            }
            if (result) {
                result = devicesecuritypolicy.isInternalStorageEncrypted();
                LogUtil.debug(TAG, "isInternalStorageEncrypted-->result=" + result);
            }

            DevicePolicyManager dpm = (DevicePolicyManager) appCtx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = DeviceAdminUtils.getActiveAdmin(appCtx);
            // Password history is reset to 0 only once encryption passed and a non-zero history is
            // set.
            if (result && (dpm.getPasswordHistoryLength(adminComponent) != 0)) {
                dpm.setPasswordHistoryLength(adminComponent, 0);
                LogUtil.debug(TAG, "rest password history.");
            }

            if (result) {
                int maxAttemptsBeforeWipe = dpm.getMaximumFailedPasswordsForWipe(adminComponent);
                int ccModeMaxAttemptsBeforeWipe = ((AdvancedRestrictionData) getConfig()).getCcModeMaxAttemptsBeforeWipe();
                LogUtil.debug(TAG, "maxAttemptsBeforeWipe=" + maxAttemptsBeforeWipe + ", ccModeMaxAttemptsBeforeWipe=" + ccModeMaxAttemptsBeforeWipe);

                // The wipe threshold is written only when it differs from the config value, which
                // defaults to 10.
                if (maxAttemptsBeforeWipe != ccModeMaxAttemptsBeforeWipe) {
                    dpm.setMaximumFailedPasswordsForWipe(adminComponent, ccModeMaxAttemptsBeforeWipe);
                    LogUtil.debug(TAG, "set maximum failed passwords for wipe");
                }
            }
        } catch (SecurityException ex) {
            LogUtil.warnException(TAG, ex);
            result = false;
        }
        // A SecurityException returns false, as the preconditions could not all be verified.
        return result;
    }

}
