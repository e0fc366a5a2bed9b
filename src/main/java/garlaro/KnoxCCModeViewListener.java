/*
 * Handles a click on the CC mode preference: when the stored CC mode policy is enabled and the
 * Knox status is not 1, it shows a confirmation dialog whose positive button runs one step of
 * applying CC mode. Each run takes only the first unmet step: external storage encryption, then
 * internal storage encryption, then passcode settings and a policy sync. The user repeats the
 * click and confirmation to move on.
 */
package garlaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;

import com.telravio.mdm.samsung.R;

import asynctask.AbstractDialogPreference;

import app.inventory.DeviceInventoryController;

import app.passcode.PasscodePolicy;
import app.passcode.PasscodePolicyFactory;

import security.policy.SecurityPolicyManager;
import security.policy.SecurityPolicyManagerFactory;

import app.log.LogUtil;

public class KnoxCCModeViewListener extends AbstractDialogPreference {
    private static final String TAG = "KnoxCCModeViewListener";
    private Context context;
    private AdvancedRestrictionController controller;

    public KnoxCCModeViewListener(Context context) {
        this.context = context;
        this.controller = AdvancedRestrictionController.getInstance();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        //1.show dialog
        boolean isExist = controller.isCcModeEnabled();
        int status = controller.getCcModeStatus();
        LogUtil.debug(TAG, "exist=" + isExist + ", status=" + status);
        // A status of 1 or a disabled policy shows nothing; the fallback status 3 from the
        // controller does show the dialog.
        if (isExist && status != 1) {
            //ask user to encrypt internal and external storage
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.policy_knox_advanced_restriction_title);
            builder.setMessage(R.string.cc_mode_enrypt_internal_external_storage);

            builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    invokeEncryptionCheck(KnoxCCModeViewListener.this);
                    // Clears the field after dismissing so a later click does not dismiss a dialog
                    // already closed.
                    dialog.dismiss();
                    dialog = null;
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialog.dismiss();
                    dialog = null;
                }
            });

            // Closes any dialog left from an earlier click before replacing it, so only one is
            // shown.
            if (dialog != null)
                dialog.dismiss();
            dialog = builder.create();
            dialog.show();
        }
        // Returning false leaves the click unhandled for the Preference framework, whether or not
        // a dialog opened.
        return false;
    }

    static void invokeEncryptionCheck(KnoxCCModeViewListener listener) {
        listener.applyCcMode();
    }

    private void applyCcMode() {
        SecurityPolicyManager policyManager = SecurityPolicyManagerFactory.getPolicyManager();
        //encrypt sd card
        if (DeviceInventoryController.isSdCardAvailable() && !policyManager.isExternalStorageEncrypted()) {
            LogUtil.debug(TAG, "encrypt external storage.");
            policyManager.setExternalStorageEncryption(true);
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            if (!policyManager.isInternalStorageEncrypted()) {
                LogUtil.debug(TAG, "encrypt internal storage.");
                policyManager.requestInternalStorageEncrypted(true);
            }else{
                // Reached only once both storages report encrypted: history is forced to 0 and the
                // failed attempt limit is set to the policy value, 10 by default. Each is changed
                // only when it differs, and the policy is then synced.
                PasscodePolicy passcodePolicy= PasscodePolicyFactory.getPasscodePolicy();
                if(passcodePolicy.getPinHistoryLength()!=0){
                    boolean historyResult = passcodePolicy.setPasswordHistoryLength(0);
                    LogUtil.debug(TAG, "Disable passcode history, result="+historyResult);
                }
                int maxAttemptsBeforeWipe = controller.getCcModeMaxAttemptsBeforeWipe();
                LogUtil.debug(TAG, "maxAttemptsBeforeWipe="+maxAttemptsBeforeWipe);
                if(passcodePolicy.getMaxFailedAttempts() != maxAttemptsBeforeWipe){
                    boolean wipeResult= passcodePolicy.setMaxFailedAttempts(maxAttemptsBeforeWipe);
                    LogUtil.debug(TAG, "setMaximumFailedPasswordsForWipe, result="+wipeResult);
                }
                controller.syncGarlaRo();
            }
        }
    }
}
