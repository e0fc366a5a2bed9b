/*
 * Workflow task that activates the Knox ELM license after login. It returns 3 (skip) when the app
 * is not MDM or the device lacks ELM support. Otherwise it reads the license key and checksum from
 * the login result that EnrollTask stored under meta_login_result, and it saves the checksum
 * before checking whether a license is already active. If activation fails, it leaves a message in
 * meta_msg_body for EnrollFailedTask and returns 1.
 */
package enrollment;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import app.enrollment.EnrollmentUtils;
import app.eventtask.AbstractEventTask;
import app.knoxlicense.KnoxLicenseChecker;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.MdmState;

/**
 * A Task to activate ELM License
 */
public class ActivateELMTask extends AbstractEventTask {

    public ActivateELMTask() {
        super("activate-elm");
    }
    
    @Override
    public int runTask() {
        Context context = IdentityApplication.getInstance();
        if (!MdmState.isAppAsMdm()) {
            LogUtil.info("ActivateELMTask", "Skip as MDM is not enabled.");
            return 3;
        }
        if (!KnoxLicenseChecker.isElmSupported(context)) {
            LogUtil.info("ActivateELMTask", "Skip as the device is not support ELM.");
            return 3;
        }
        // The login result is put here by EnrollTask on success. Both keys must be present, or the
        // task returns 1.
        JSONObject result = (JSONObject)getObject("meta_login_result");
        String licenseKey;
        try {
            licenseKey = result.getString("ELMLicenseKey");
            
            String elmCheckSum = result.getString("ELMLicenseChecksum");
            LogUtil.info("ActivateELMTask", "ELM checksum obtained: " + elmCheckSum);
            // The checksum is persisted even when activation is skipped below because a license is
            // already active.
            PrefUtils.setString("ELM_LICENSE_CHECKSUM", elmCheckSum);
            
        } catch (JSONException ex) {
            LogUtil.errorWithCause("ActivateELMTask", "executeTask", ex);
            return 1;
        }
        if (KnoxLicenseChecker.isElmLicenseActivated()) {
            LogUtil.info("ActivateELMTask", "Skip as ELM License already activated.");
            return 3;
        }
        // The key has to be set on the checker before activateElmLicense runs.
        KnoxLicenseChecker.setLicenseKey(licenseKey);
        EnrollmentUtils.broadcastEnrollment(context.getString(R.string.elm_activation_progress_msg));
        if (KnoxLicenseChecker.activateElmLicense(context)) {
            return 0;
        } else {
            LogUtil.info("ActivateELMTask", "ELM license activate failed.");
            put("meta_msg_body", context.getString(R.string.elm_activation_failed));
            return 1;
        }
    }
}
