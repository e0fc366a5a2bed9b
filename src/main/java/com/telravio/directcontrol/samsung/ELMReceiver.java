/*
 * Handles the Knox license-status broadcast and turns its error code into one of two things: a
 * workflow result during enrollment, or a hand-off to the license handling service afterwards.
 * onReceive reads the broadcast's status, result type and error code, then uses the stored STATUS
 * preference to pick a path. While STATUS is empty, the result belongs to enrollment and drives
 * the activate-elm workflow step. Otherwise the code and a message from getActivationErrorMessage
 * go to KnoxLicenseHandlingService. Both paths share the same code-to-message mapping.
 */
package com.telravio.directcontrol.samsung;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.log.LogUtil;
import app.policy6.KeyValueStore;
import app.prefs.PrefUtils;
import app.workflow.WorkflowManager;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import com.telravio.mdm.samsung.R;

import identity.sdk.ServiceIdRegistry;

import app.broadcast.LocalBroadcaster;

import app.knoxlicense.KnoxLicenseChecker;

import org.apache.commons.lang3.StringUtils;

public class ELMReceiver extends BroadcastReceiver
{
    /**
     * Maps an activation error code to a localized message. Codes 101, 201 and 206 share one
     * string, 203 has its own, and 102, 301, 401, 501 and 502 share another, so onReceive's
     * branches test the same groupings. Any other code, including 0 and 601, gets the default
     * message, which is also the starting value.
     */
    private String getActivationErrorMessage(int resultCode, Context context)
    {
        String errorMessage = context.getString(R.string.defaulterrormessage);
        switch (resultCode)
        {
            case 101:
            {
                errorMessage = context.getString(R.string.elm_activation_failed_inavlid_key);
            }
            break;

            case 102:
            {
                errorMessage = context.getString(R.string.elm_activation_failed_network_error);
            }
            break;

            case 201:
            {
                errorMessage = context.getString(R.string.elm_activation_failed_inavlid_key);
            }
            break;

            case 203:
            {
                errorMessage = context.getString(R.string.elm_activation_failed_expired_key);
            }
            break;

            case 206:
            {
                errorMessage = context.getString(R.string.elm_activation_failed_inavlid_key);
            }
            break;

            case 301:
            case 401:
            case 501:
            case 502:
                {
                errorMessage = context.getString(R.string.elm_activation_failed_network_error);
            }
            break;
            default:
            {
                errorMessage = context.getString(R.string.defaulterrormessage);
            }
        }
        return errorMessage;
    }

    @Override
    public void onReceive(final Context context, Intent intent) 
    {
        // A null intent, or any action other than the license-status one, is ignored after a
        // warning.
        if (intent == null || !StringUtils.equals(intent.getAction(), "com.samsung.android.knox.intent.action.LICENSE_STATUS"))
        {
            LogUtil.warn("ELMReceiver", "Unknown action received");
            return;
        }
        // An empty stored STATUS selects the enrollment path below; any stored value sends the
        // result to the license handling service instead.
        String lastLicenseStatus = PrefUtils.getString2("STATUS", "");
        String elmLicenseChecksum = PrefUtils.getString2("ELM_LICENSE_CHECKSUM", "");
        String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
        LogUtil.info("ELMReceiver", "Status:"+status);
        // When the extras are absent, the result type defaults to 800 and the error code to 0, and
        // the enrollment path treats 0 as success.
        int resultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE", 800);
        LogUtil.info("ELMReceiver", "resultType:"+resultType);
        int errorcode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE",0);
        LogUtil.info("ELMReceiver", "Errorcode:"+errorcode); 
        // Broadcasts with result type 801 are dropped before any state is touched on either path.
        if(resultType == 801)
        {
            return;
        }

        if(lastLicenseStatus.equals(""))
        {
            LogUtil.info("ELMReceiver", "elmLicenseChecksum: "+ elmLicenseChecksum);
            // Without a stored license checksum, the broadcast is not treated as an enrollment
            // activation, and nothing is recorded or reported.
            if(TextUtils.isEmpty(elmLicenseChecksum))
            {
               LogUtil.info("ELMReceiver", "return as ELM checksum is empty.");
                return;
            }
            LogUtil.info("ELMReceiver", "BASIC ELM activation during enrollment");
            // Status and error code are recorded before branching, so they are kept even for codes
            // that match no branch below; those codes send no workflow result.
            KnoxLicenseChecker.setLicenseStatus(status);
            KnoxLicenseChecker.setErrorCode(errorcode);
            // Success completes the activate-elm workflow step with result 0.
            if(errorcode == 0)
            {
                if(lastLicenseStatus.equals(""))
                {
                    WorkflowManager.getInstance().getExecutor().sendResult("activate-elm", 0);
                }
                else
                {
                    LogUtil.info("ELMReceiver", "we don't handle the ELM activation in other places rather than the enrollment");
                }
            }
            else if(errorcode == 601)
            {
                // Code 601 stores its message, starts MdmRetrieveService with the unenrollment
                // extra, and ends the workflow step with result 2.
                KeyValueStore.put("ESMESSAGE", context.getString(R.string.resetting_to_original_settings));
                Intent serviceIntent = new Intent(context, MdmRetrieveService.class);
                serviceIntent.putExtra("unenrollment", true);
                BaseJobService.startService(context, MdmRetrieveService.class, (ServiceIdRegistry.serviceIds.get(MdmRetrieveService.class.getSimpleName())), serviceIntent);
                WorkflowManager.getInstance().getExecutor().sendResult("activate-elm", 2);
            }
            else if(errorcode == 102 || errorcode == 301 || errorcode == 401 || errorcode == 502 || errorcode == 501)
            {
                // Network-group codes end no workflow step. They store an error type and the
                // mapped message, then broadcast ACTION_ENROLLMENT_UPDATE locally so local
                // listeners can read them.
                KeyValueStore.put("ENROLLMENT_ERROR_TYPE","ELM_NETWORK_ERROR");
                KeyValueStore.put("ESERRORMESSAGE", getActivationErrorMessage(errorcode, context));
                Intent intent1 = new Intent("ACTION_ENROLLMENT_UPDATE");
                LocalBroadcaster.getInstance(context).sendBroadcast(intent1);
            }
            else if (errorcode == 201 || errorcode == 203 || errorcode == 101 || errorcode == 206 )
            {
                // Key-group codes take the same unenrollment path as 601, but store the mapped
                // error message instead.
                KeyValueStore.put("ESERRORMESSAGE", getActivationErrorMessage(errorcode, context));
                Intent serviceIntent = new Intent(context, MdmRetrieveService.class);
                serviceIntent.putExtra("unenrollment", true);
                BaseJobService.startService(context, MdmRetrieveService.class, (ServiceIdRegistry.serviceIds.get(MdmRetrieveService.class.getSimpleName())), serviceIntent);
                WorkflowManager.getInstance().getExecutor().sendResult("activate-elm", 2);
            }

        }
        else
        {
            // Outside enrollment, the code and its mapped message travel in an explicit intent to
            // KnoxLicenseHandlingService.
            LogUtil.info("ELMReceiver", "KNOX ELM activation during KLMS activation");
            //Need to start a service to handle the result
            Intent elmIntent = new Intent("com.telravio.directcontrol.elm.knoxlicense.activationresult");
            elmIntent.putExtra("Elm_ErrorCode", errorcode);
            elmIntent.putExtra("Elm_ErrorMessage", getActivationErrorMessage(errorcode, context));
            // The component is set so the intent targets that service directly rather than being
            // resolved by its action.
            elmIntent.setComponent(new ComponentName(context, KnoxLicenseHandlingService.class));
            KnoxLicenseHandlingService.startService(context, elmIntent);
        }
    }
}
