/*
 * Shows a titled, non-cancelable alert with only a Cancel button when a preference is clicked. The
 * alert is kept in the static dialog shared through AbstractDialogPreference, so no second dialog
 * is opened while one is tracked. The message comes straight from the second constructor, or in
 * the first from a SimplePolicy: unsupported policies get buildMessage's text, supported ones
 * whose result failed get the device-failure prompt, and for the rest the message stays null.
 */
package asynctask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import garlaro.AdvancedRestrictionController;
import app.log.LogUtil;
import app.util.SimplePolicy;

import com.telravio.mdm.samsung.R;

public class PolicyClickListener extends AbstractDialogPreference {
    private Context context;
    private String title;
    private String message;

    public PolicyClickListener(SimplePolicy policy, Context context, String titleStr){
        this.context = context;
        this.title = titleStr;
        if (!policy.policySupported){
            message = buildMessage(policy);
            LogUtil.debug("PolicyOnClickListener","policy not supported");
        }else if(!policy.policyResult){
            message = context.getString(R.string.policy_device_fail_prompt);
        }

    }

    public PolicyClickListener(Context context, String title, String message){
        this.context = context;
        this.title = title;
        this.message =message;
    }

    private String buildMessage(SimplePolicy policy){
        String msg ="";

            // Keys 12 and 17 get the CC-mode message only while CC mode is enabled, and an empty
            // message otherwise; every other key gets the generic not-supported prompt.
            switch (policy.policyKey){
                case 12:
                case 17:
                    if (AdvancedRestrictionController.getInstance().isCcModeEnabled()) {
                        msg = context.getString(R.string.cc_mode_cannot_enable_while_require_ccmode_enable);
                    } else {
                        msg = "";
                    }
                    break;
                default:
                    msg = context.getString(R.string.policy_not_supported_prompt);
                    LogUtil.debug("PolicyOnClickListener","use default message");
            }
        return msg;
    }

    public boolean showDialog() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Clearing the shared field lets the next click build a fresh dialog; without
                    // it showDialog would keep skipping creation.
                    AbstractDialogPreference.dialog = null;
                }
            });
            builder.setMessage(message);
            dialog = builder.create();
            dialog.show();
        }
        // Returns false, reporting the click as not handled, whether or not a dialog was shown.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return showDialog();
    }
}
