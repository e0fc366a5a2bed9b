/*
 * Final enrollment step: it marks the device as logged in and starts the post-enrollment work. It
 * clears the in-memory status, broadcasts enrollment success, and writes the logged-in state,
 * enrollment flag, session id and login URL to preferences in one commit. It then triggers
 * reporting, attestation, OTP account loading, agent removal, location updates, the integrity
 * check, a policy reload and the foreground service, and always returns 0.
 */
package enrollment;

import android.content.SharedPreferences;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.umc.UmcUtils;

import app.admin.ReceiverManager;
import app.enrollment.EnrollmentUtils;
import app.database.DBAdapter;
import app.eventtask.BoundEventTask;
import app.elm.AgentToElmController;
import app.otp.OtpManager;
import playintegrity.PlayIntegrityChecker;
import app.policy6.KeyValueStore;
import app.policy6.MdmSettings;
import app.prefs.PrefUtils;
import policy2.PolicyManagerHolder;

public class EnrollCompleteTask extends BoundEventTask {

    @Override
    public int waitForEvent() {
        KeyValueStore.remove("STATUS");
        IdentityApplication context = IdentityApplication.getInstance();
        UmcUtils.sendEnrollBroadcast(context, true, "");
        SharedPreferences.Editor editor = PrefUtils.edit();
        editor.putString("STATUS", "LOGGED IN SETTINGS");
        editor.putBoolean("ENROLLMENTFLOW", true);
        // The session id is the current time in milliseconds, so each completed enrollment gets a
        // new value.
        editor.putLong("MCM_ENROLLMENT_SESSION_ID", System.currentTimeMillis());
        String loginUrl = MdmSettings.getInstance(context).loginUrl;
        editor.putString("LI_USERNAME", loginUrl);
        // commit writes synchronously, so these values are stored before any of the steps below
        // run.
        editor.commit();
        KeyValueStore.remove("ESMESSAGE");
        EnrollmentUtils.broadcastEnrollment(null);
        DBAdapter.saveEnrollmentType(context);

        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.ENROLLMENT);
        AttestationUtil.startAttestation();

        OtpManager.getInstance().loadAccounts();
        AgentToElmController.getInstance().uninstallAgent();
        LocationController.getInstance().requestContinuousUpdates();

        new PlayIntegrityChecker(context).runIntegrityCheck();
        PolicyManagerHolder.getManager().reloadPolicies();

        ReceiverManager.startForegroundService(context);
        
        return 0;
    }

}
