/*
 * Runs post-reboot checks as a job, started by OnBootReceiver once the delayed alarm fires. Work
 * happens only when STATUS equals "LOGGED IN SETTINGS"; any other status just logs the reboot. It
 * first runs the unreachable check and the compliance check. It then resets the safe security SIM
 * profile and re-syncs the safe restriction profile, each found through the profile manager by its
 * policy id. Last, it triggers an ONBOOT report, starts continuous location updates and sets
 * PREF_SHUT_DOWN_TIME to 0.
 */
package com.telravio.directcontrol;

import android.content.Intent;

import app.policy3.RestrictionSafePolicyController;
import app.policy6.PolicyComplianceChecker;
import app.policy6.ProfileController;
import app.log.LogUtil;
import app.prefs.PrefUtils;

import policy.AbstractPolicyController;

import client.policy.ClientRestrictionPolicyController;

import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingManager;

import policy2.PolicyManagerHolder;

import security.policy.SecuritySafePolicyController;

public class OnBootService extends BaseJobService {

    private static final String LOG_TAG = OnBootService.class.getSimpleName();

    @Override
    protected void handleIntent(Intent intent) {
        LogUtil.info(LOG_TAG, "Rebooted");
        String status = PrefUtils.getString("STATUS", "");
        String clientStatus = "LOGGED IN SETTINGS";
        if (status.equals(clientStatus)) {

            ProfileController profileManager = PolicyManagerHolder.getManager();

            // The instanceof test also rejects null, so a missing or differently typed controller
            // skips this step and the later checks still run.
            AbstractPolicyController controller = profileManager.getPolicy("com.telravio.client.restrictions");
            if (controller instanceof ClientRestrictionPolicyController) {
                ((ClientRestrictionPolicyController) controller).getUnreachableManager().checkUnreachable();
            }
            // Notify the user when the device is not compliant
            if (!PolicyComplianceChecker.checkAllPolicyCompliance()) {
                // Runs only when checkAllPolicyCompliance returns false.
                PolicyComplianceChecker.notifyUserNonCompliance();
            }
            AbstractPolicyController safeSecurityPolicyController = profileManager.getPolicy("com.telravio.mobile.security.safe");
            LogUtil.info(LOG_TAG, "get controller for safe security profile: " + safeSecurityPolicyController);

            // Like the restriction step below, this applies only to a SecuritySafePolicyController
            // found under that policy id.
            if (safeSecurityPolicyController != null && safeSecurityPolicyController instanceof SecuritySafePolicyController) {
                ((SecuritySafePolicyController) safeSecurityPolicyController).resetSimProfileIfUnset();
            }

            // Re-sync the safe restriction profile after reboot
            AbstractPolicyController safeRestrictionPolicyController = profileManager.getPolicy("com.telravio.mobile.restrictions.safe");
            LogUtil.info(LOG_TAG, "get controller for safe restriction profile: " + safeRestrictionPolicyController);
            if (safeRestrictionPolicyController != null && safeRestrictionPolicyController instanceof RestrictionSafePolicyController) {
                ((RestrictionSafePolicyController) safeRestrictionPolicyController).reSyncPowerOff();
            }
            // The shutdown time is cleared only after the report and location requests have been
            // made.
            ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.ONBOOT);
            LocationController.getInstance().requestContinuousUpdates();
            // Clear the shut down time.
            PrefUtils.setLong("PREF_SHUT_DOWN_TIME", 0L);
        }
    }
}
