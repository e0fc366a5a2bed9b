/*
 * Applies the configured TimaKeystore enable flag to the device and reports the outcome through
 * PolicyReporter. The device state is written only when it differs from the configured value.
 * After that, the settings are marked applied.
 */
package app.policy.keystore;

import app.knox.KnoxContainerController;
import app.log.LogUtil;
import knox.provider.PolicyReporter;

import com.samsung.android.knox.keystore.TimaKeystore;

import java.util.HashMap;

public final class TimaKeystorePolicy extends KeystorePolicyBase<KnoxContainerController> {
    public TimaKeystorePolicy(KnoxContainerController manager) {
        super(manager);
    }

    @Override
    public void apply() {
        HashMap<String, Boolean> resultDetails = new HashMap<>();
        boolean success = true;
        int statusCode = 0;

        try {
            TimaKeystoreSettings settings = (TimaKeystoreSettings) getConfig();
            TimaKeystore tkPolicy = getController().getEnterpriseManager().getTimaKeystorePolicy();
            LogUtil.debug(tag,"Before is Tima Key Store enable "+tkPolicy.isTimaKeystoreEnabled()+" timaKeyStore "+settings.getEnabled());
            // When the device state already matches, nothing is written and success stays true.
            if (tkPolicy.isTimaKeystoreEnabled() != settings.getEnabled()){
                success = tkPolicy.enableTimaKeystore(settings.getEnabled());
                LogUtil.debug(tag, "set TimaKeyStore to " + settings.isApplied() + " success: " + success);
            }
            // reported status stays 0 if an exception occurs before this point
            statusCode = success ? 1 : 0;
            LogUtil.debug(tag,"After is Tima Key Store enable "+tkPolicy.isTimaKeystoreEnabled()+" timaKeyStore "+settings.getEnabled());
            // Marking applied clears the shared changed flag in KnoxProviderUtils. This runs even
            // when enableTimaKeystore returned false.
            settings.setApplied(true);
        } catch (SecurityException e) {
            LogUtil.warn(tag, "Failed to apply Tima KeyStore policy. \n" + e);
            // A SecurityException skips the applied marking, so the changed flag stays set, and
            // the report carries false with status 0.
            success = false;
        }

        resultDetails.put("knox_timakeystore_enable", success);

        PolicyReporter.report("knox_timakeystore", 1, statusCode, resultDetails);
    }
}
