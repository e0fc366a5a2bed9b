/*
 * Rolls the device back after a failed enrollment, and also serves as the light unenrollment.
 * waitForEvent reads the message type, title and body that an earlier task put in the workflow
 * data and publishes them to the KeyValueStore. It then calls unenroll, which clears the status,
 * picks a fallback message if none was given, broadcasts the failure and resets policies. Next it
 * tells the server about the unenrollment, unregisters from the identity SDK and resets
 * credentials. Network and SDK errors are only logged, so the rollback always runs to the end and
 * returns 0.
 */
package enrollment;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.ResetUtils;
import com.telravio.directcontrol.umc.UmcUtils;
import com.telravio.mdm.samsung.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.enrollment.EnrollmentUtils;
import app.di2.ComponentHolder;
import app.eventtask.BoundEventTask;
import app.log.LogUtil;
import app.policy6.KeyValueStore;
import app.prefs.PrefUtils;
import identity.sdk.EnrollmentException;
import identity.sdk.NotRegisteredException;
import identity.sdk.IdentityClientProvider;
import identity.sdk.SdkException;
import identity.sdk.ValidationException;

/**
 * Failure handle while enroll
 *
 */
public class EnrollFailedTask extends BoundEventTask{

    /**
     * These fields are filled by waitForEvent and read by the private helpers, so the helpers must
     * only run after it.
     */
    private Context context;
    private IdentityApi enrollmentHelper;
    private String msgType;
    private String msgTitle;
    private String msgBody;

    /**
     * Best-effort server call carrying this device's id. Each failure is logged as a warning and
     * swallowed; only a TLS handshake failure also replaces the error message stored for the user.
     */
    private void announceUnenrollment() {
        LogUtil.info("EnrollFailedTask", "Inform cloud the device is unenrolling");
        try {
            LogUtil.info("EnrollFailedTask", enrollmentHelper.announceUnenroll(ComponentHolder.getComponent().getDeviceInfo().getDeviceId()));
        } catch (IllegalArgumentException e) {
            LogUtil.warnWithCause("EnrollFailedTask", "announceUnenroll-failed", e);
        } catch (Resources.NotFoundException e) {
            LogUtil.warnWithCause("EnrollFailedTask", "announceUnenroll-failed", e);
        } catch (UnsupportedEncodingException e) {
            LogUtil.warnWithCause("EnrollFailedTask", "announceUnenroll-failed", e);
        } catch (IllegalStateException e) {
            LogUtil.warnWithCause("EnrollFailedTask", "announceUnenroll-failed", e);
        } catch (SSLHandshakeException e) {
            LogUtil.warnWithCause("EnrollFailedTask", "announceUnenroll-failed", e);
            KeyValueStore.put("ESERRORMESSAGE",
                    context.getString(R.string.notrustedcertificatefounderrormessage));
        } catch (ValidationException e) {
            LogUtil.warnWithCause("EnrollFailedTask", "announceUnenroll-failed", e);
        } catch (IOException e) {
            LogUtil.warnWithCause("EnrollFailedTask", "announceUnenroll-failed", e);
        }

    }

    private void unenroll() {
        LogUtil.debug("EnrollFailedTask", "unenrollment request");
        String status = PrefUtils.getString("STATUS", "");
        LogUtil.debug("EnrollFailedTask", "status: " + status);
        // The persisted STATUS is only rewritten when it holds a non-empty value.
        if (!StringUtils.equals(status, "")) {
            PrefUtils.setString("STATUS", "");
        }

        // The in-memory status marks the rollback as in progress, separately from the persisted
        // value cleared above.
        KeyValueStore.put("STATUS", "PROCESSING");
        KeyValueStore.put("ESMESSAGE", context.getString(R.string.resetting_to_original_settings));

        // When the failing task gave no body, the message depends on whether device admin is
        // active. A missing admin grant gets its own text, and anything else gets the default
        // error text.
        if (msgBody == null) {
            DevicePolicyManager manager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(context, DAReceiver.class);
            boolean hasDARight = manager.isAdminActive(deviceAdmin);
            LogUtil.debug("EnrollFailedTask", "Do we have the DA right: " + hasDARight);
            if (!hasDARight) {
                msgBody = context.getString(R.string.no_da_right);
            } else {
                msgBody = context.getString(R.string.defaulterrormessage);
            }
        }
        // The failure broadcast carries the final message, chosen after the fallback above.
        UmcUtils.sendEnrollBroadcast(context, false, msgBody);
        ResetUtils.resetPolicies(context);

        announceUnenrollment();

        try {
            // Unregister failures, including not being registered at all, are logged and ignored,
            // so credentials are still reset afterwards.
            IdentityClientProvider.getInstance(context).unregister();
            LogUtil.info("EnrollFailedTask", "sdk unregister");
        } catch (EnrollmentException e) {
            LogUtil.warn("EnrollFailedTask", e.getMessage());
        } catch (NotRegisteredException e) {
            LogUtil.warn("EnrollFailedTask", e.getMessage());
        } catch (SdkException e) {
            LogUtil.warn("EnrollFailedTask", e.getMessage());
        } catch (IOException e) {
            LogUtil.warn("EnrollFailedTask", e.getMessage());
        }

        ResetUtils.resetCredentials(context);
        EnrollmentUtils.broadcastUnenrollment(null);
    }

    @Override
    public int waitForEvent() {
        context = IdentityApplication.getInstance();

        msgType = getString("meta_msg_type", null);
        // The title defaults to the generic enrollment-failure text. Type and body stay null when
        // absent, and are then not written to the store.
        msgTitle = getString("meta_msg_title", context.getString(R.string.enrollment_failure));
        msgBody = getString("meta_msg_body", null);

        KeyValueStore.put("ESERRORMESSAGETITLE", msgTitle);
    	if(null != msgBody)
    	{
    		KeyValueStore.put("ESERRORMESSAGE", msgBody);
    	}
    	if(null != msgType)
    	{
    		KeyValueStore.put("ENROLLMENT_ERROR_TYPE", msgType);
    	}
        KeyValueStore.put("STATUS", "PROCESSING");

        EnrollmentUtils.broadcastEnrollment(context.getString(R.string.resetting_to_original_settings));

        // This must be set before unenroll, which uses it through announceUnenrollment.
        enrollmentHelper = ApiProvider.getInstance(context);
        unenroll();

        return 0;
    }
}
