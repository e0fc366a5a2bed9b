/*
 * First enrollment task: it logs in to the identity service and stores what the server returns.
 * waitForEvent clears the KeyValueStore, sets defaults and calls login. login clears MDM settings,
 * enrolls through the identity SDK with a progress listener and resolves the pod URL, turning each
 * exception type into a user-facing title and message held in fields. On success, the push, AFW,
 * app-lock, rooted-device and location settings are saved and the result goes to later tasks. On
 * failure, the error fields are put in the workflow data for EnrollFailedTask and the task returns
 * 1.
 */
package enrollment;

import android.content.Context;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.mdm.samsung.R;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import app.enrollment.EnrollmentUtils;
import app.eventtask.BoundEventTask;
import app.identity.http.CertPinningRetryException;
import app.identity.http.IdentityException;
import app.log.LogUtil;
import app.policy6.KeyValueStore;
import app.policy6.MdmSettings;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.util.AppLockUtils;
import afw.AfwManager;
import identity.sdk.EnrollmentException;
import identity.sdk.EnrollmentListener;
import identity.sdk.IdentityClientProvider;
import identity.sdk.SdkException;

/**
 * A task of enroll process
 *
 */
public class EnrollTask extends BoundEventTask {

    /**
     * These are set in login's catch blocks. errorTitle starts as the generic failure title, and
     * errorCode is only set by the plain IOException branch.
     */
    private String errorTitle;
    private String errorMessage;
    private String errorCode;

    private MdmSettings mdmSettings;
    private Context context;

    /**
     * Turns SDK progress codes into status broadcasts: code 5 announces fetching the user
     * certificate, code 3 announces the rooted-status update, and other codes are ignored.
     */
    private EnrollmentListener listener = new EnrollmentListener() {

        @Override
        public void onStart() {
           //do nothing
        }

        @Override
        public void onProgress(int status) {
            switch(status){
                case 5:
                    EnrollmentUtils.broadcastEnrollment(context.getString(R.string.getting_user_certificate));
                    break;
                case 3:
                    EnrollmentUtils.broadcastEnrollment(context.getString(R.string.updating_rooted_status));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSuccess() {
            EnrollmentUtils.broadcastEnrollment(context.getString(R.string.authenticated));

        }

    };

    /**
     * Maps an SDK error code to a dialog title: 1 and 3 are login errors, 4 is an enrollment
     * failure, and any other code reads as unable to log in.
     */
    private String getIdentityExceptionTitle(int statusCode) {

        LogUtil.info("EnrollTask", "getIdentityExceptionMsgTitle:" + statusCode);
        switch (statusCode) {
            case 1:
            case 3:
                return context.getString(R.string.login_error_title);
            case 4:
                return context.getString(R.string.enrollment_failure);
            default:
                return context.getString(R.string.unable_to_log_in);
        }
    }

    /**
     * Codes 1 and 3 give the generic login text, 2 and 4 pass the exception's own message through,
     * and any other code gives the default text. For example, code 2 gets the unable-to-log-in
     * title with the server's message.
     */
    private String getIdentityExceptionMessage(SdkException e) {
        int statusCode = e.getErrorCode();
        LogUtil.info("EnrollTask", "getIdentityExceptionMsg : statusCode: " + statusCode);
        switch (statusCode) {
            case 1:
            case 3:
                return context.getString(R.string.login_error_content);
            case 2:
            case 4:
                return e.getMessage();
            default:
                return context.getString(R.string.defaulterrormessage);
        }
    }

    private JSONObject login(String loginAuth) {

        JSONObject result = null;

        try {
            EnrollmentUtils.broadcastEnrollment(context.getString(R.string.logging_in_));

            LogUtil.debug("EnrollTask", "Clear up MDM cert");
            // These run before the SDK call, so they stay in effect even when enrollment then
            // throws.
            PrefUtils.setBoolean("PREF_PWD_ENFORCED", true);
            mdmSettings.clearMdmSettings();
            result = IdentityClientProvider.getInstance(context).enroll(
                    null, mdmSettings.loginUrl, mdmSettings.tenantName, loginAuth, listener);
            // Only reached when enroll returns without throwing.
            mdmSettings.resolvePodUrl();
        }
        catch (EnrollmentException ex) {
            LogUtil.errorWithCause("EnrollTask",
                    "IdentityAuthException statusCode: " + ex.getErrorCode() + ", message: " + ex.getMessage(), ex);
            // Both SDK exception branches map the error code the same way, through the two helpers
            // above.
            errorTitle = getIdentityExceptionTitle(ex.getErrorCode());
            errorMessage = getIdentityExceptionMessage(ex);
        } catch (SdkException ex) {
            LogUtil.errorWithCause("EnrollTask",
                    "IdentityException statusCode: " + ex.getErrorCode() + ", message: " + ex.getMessage(), ex);
            errorTitle = getIdentityExceptionTitle(ex.getErrorCode());
            errorMessage = getIdentityExceptionMessage(ex);
        }
        catch (javax.net.ssl.SSLHandshakeException sslEx) {
            // This catch and the two after it leave errorTitle unchanged, so the generic failure
            // title set in waitForEvent is shown.
            LogUtil.error("EnrollTask", sslEx.getMessage());
            errorMessage = context.getString(R.string.notrustedcertificatefounderrormessage);
        } catch (CertPinningRetryException e) {
            LogUtil.error("EnrollTask", e.getMessage());
            errorMessage = context.getString(R.string.server_error_pinning);
        } catch (IdentityException e) {
            LogUtil.error("EnrollTask", e.getMessage());
            errorMessage = context.getString(R.string.server_error_pinning);
        } catch (UnknownHostException e) {
        	LogUtil.error("EnrollTask", e.getMessage());
            errorTitle = context.getString(R.string.login_error_title);
            errorMessage = context.getString(R.string.login_error_content);
        } catch (IllegalArgumentException e) {
            LogUtil.error("EnrollTask", e.getMessage());
            errorTitle = context.getString(R.string.login_error_title);
            errorMessage = context.getString(R.string.login_error_content);
		} catch (IOException e) {
            // This catch comes after the more specific UnknownHostException and
            // SSLHandshakeException, and it is the only branch that sets an errorCode.
            LogUtil.error("EnrollTask", e.getMessage());
            errorCode = "NETWORK_ERROR";
            errorTitle = context.getString(R.string.login_error_title);
            errorMessage = context.getString(R.string.login_error_content);
		}
        // A null result means failure, and the error fields then say why.
        return result;

    }
    
    @Override
    public int waitForEvent() {
        LogUtil.info("EnrollTask", "executeTask-started");
        context = IdentityApplication.getInstance();

        // Clears all in-memory values from any earlier run before the status is set to PROCESSING.
        KeyValueStore.clear();

        mdmSettings = MdmSettings.getInstance(context);
        errorTitle = context.getString(R.string.enrollment_failure);
        KeyValueStore.put("STATUS", "PROCESSING");
        PrefUtils.setBoolean("PP_FORCEPIN", false);
        
        // Requires meta_login_auth in the workflow data; a missing entry throws a
        // NullPointerException here.
        String loginAuth = getObject("meta_login_auth").toString();
        JSONObject result = login(loginAuth);
        if (result != null) {
            LogUtil.info("EnrollTask", "result : not null");
            
            PushNotificationUtil.savePushInfo(
                    result.optString("PushNotificationProvider"),
                    result.optString("ClientApiKey"));
            
            String setupInfo = result.optString("AfwGooglePlaySetupInfo");
            // In AFW mode, a blank setup-info field means the server sent the older account list
            // instead. Widgets are set up in either case.
            if(AfwUtils.isAfwMode(context))
            {
	            if(StringUtils.isBlank(setupInfo))
	            {
	            	LogUtil.info("EnrollTask", "this is from cloud version < 17.7");
	            	String useraccount = result.optString("AfwLoginUsers", "");
	            	AfwManager.getInstance().saveGoogleAccounts(useraccount);
	            }
	            else
	            {
	            	LogUtil.info("EnrollTask", "this is from cloud version >= 17.7");
	            	AfwManager.getInstance().saveSetupInfo(setupInfo);
	            }
            	AfwManager.getInstance().setupWidgets(context);
            }
            
			AfwUtils.isDeviceOwner(context);

            // App lock - get app lock status value from the result
            int adminAppLockStatus = result.optInt("AdminAppLockedReason");
            AppLockUtils.setAdminAppLockStatus(adminAppLockStatus);
            
            // optBoolean gives false when the key is missing, so rooted devices stay disallowed
            // unless the server allows them.
            boolean allowRooted = result.optBoolean("AllowRootedDevice");
            PrefUtils.setBoolean("pref_allow_rooted_device", allowRooted);

            boolean disableLocation = result.optBoolean("DisableLocation", false);
            PrefUtils.setBoolean("DisableLocation", disableLocation);

            // These entries feed ActivateELMTask and WelcomeTask. optJSONObject gives null when
            // there is no welcome info, and WelcomeTask then skips.
            put("meta_login_result", result);
            put("meta_welcome_info", result.optJSONObject("WelcomePageInfo"));

        } else {
            LogUtil.debug("EnrollTask", "Enroll failed, result is null");
            // errorCode may be null, and EnrollFailedTask then stores no error type.
            put("meta_msg_type", errorCode);
            put("meta_msg_title", errorTitle);
            put("meta_msg_body", errorMessage);
            return 1;
        }
        return 0;
    }
}
