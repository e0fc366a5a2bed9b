/*
 * Handles clicks on three security policy preferences, chosen by numeric policy key: external
 * storage encryption, device enrollment with the MDM server, and a status-only message. Each path
 * builds its text from the policy's supported flag, applied result and boolean value, then shows
 * it through one static dialog slot in AbstractDialogPreference. While that slot is filled,
 * further dialogs are not shown. Confirming a dialog starts a Task subclass, which launches a
 * coroutine on Main, does the device work on the IO dispatcher, then resumes on Main for a toast
 * or dialog. The enrollment task also stores the new result in the profile table.
 */
package security.policy

import garlaro.AdvancedRestrictionController
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.preference.Preference
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.database.DBAdapter
import app.inventory.DeviceInventoryController
import app.log.LogUtil
import app.util.SimplePolicy
import app.util.Task
import asynctask.AbstractDialogPreference
import com.telravio.directcontrol.IdentityApplication
import com.telravio.mdm.samsung.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the policy being edited and the context used for strings, dialogs and toasts; the nested
 * tasks reach both through their owner reference.
 */
class SecurityViewClickLsntr(private val policyObject: SimplePolicy, private val context: Context) : AbstractDialogPreference() {

    init{
        LogUtil.debug("SecurityViewClickLsntr", "SecurityViewClickLsntr-Begin")
        LogUtil.debug("SecurityViewClickLsntr", "SecurityViewClickLsntr-end")
    }

    //Calls for external storage activity.
    private fun handleExternalEncryption() {
        val msg = StringBuilder()
        var listener: DialogInterface.OnClickListener? = null
        val enableEncrpt = this.policyObject.policyValue.toBoolean()

        // Unsupported policy: no dialog is built here; SdCardCheckTask checks the card off the
        // main thread and shows its own explanation, so the early return keeps the method from
        // also showing the generic one.
        if (!this.policyObject.policySupported) {

            SdCardCheckTask(this).execute();
            return

        } else if (!policyObject.policyResult) {
            // Supported but not yet applied: the text says what should happen, and the listener
            // attached below adds a positive button that starts the encryption task.
            if (enableEncrpt) {
                msg.append(context.getString(R.string.external_storage_should_be_encrypted))
            } else {
                msg.append(context.getString(R.string.external_storage_should_be_decrypted))
            }
            listener = DialogInterface.OnClickListener { dialog, which -> onExternalEncryptionConfirmed(dialog,which) }

        } else {
            // Already applied: the listener stays null, so the dialog offers only Cancel.
            if (enableEncrpt) {
                msg.append(context.getString(R.string.external_storage_has_already_been_encrypted))
            } else {
                msg.append(context.getString(R.string.external_storage_has_already_been_decrypted))
            }
        }
        val message = msg.toString()
        showAlert(message, context.getString(R.string.apply), listener)
    }

    //Calls for device enrollment activity.
    private fun handleRebootBanner() {
        val message: String
        var listener: DialogInterface.OnClickListener? = null
        val msg = StringBuilder()
        val policySetting = policyObject.policyValue.toBoolean()

        // Unlike external encryption, an unsupported enrollment policy gets no background check;
        // it shows a fixed message with only Cancel.
        if (!policyObject.policySupported) {
            listener = null
            msg.append(this.context.getString(R.string.enrollment_with_mdm_server_not_support))

        } else if (!policyObject.policyResult) {
            if (policySetting) {
                msg.append(this.context.getString(R.string.device_enrollment_with_mdm_server_should_be_enabled))
            } else {
                msg.append(this.context.getString(R.string.device_enrollment_with_mdm_server_should_be_disabled))
            }

            // Confirming starts RebootBannerTask, which replaces the policy result and saves the
            // record.
            listener = DialogInterface.OnClickListener { dialog, which -> onEnrollmentConfirmed(dialog,which) }
        } else {
            if (policySetting) {
                msg.append(this.context.getString(R.string.device_enrollment_with_mdm_server_has_been_enabled))
            } else {
                msg.append(this.context.getString(R.string.device_enrollment_with_mdm_server_has_been_disabled))
            }
        }

        message = msg.toString()
        showAlert(message, context.getString(R.string.apply), listener)
    }

    //Shows the status message of the policy.
    private fun showPolicyMessage() {
        val message: String
        // The text comes from SimLockManager for the current policy; with a null listener only
        // Cancel is shown.
        message = SimLockManager.getStatusMessage(this.policyObject)
        showAlert(message, null, null)
    }

    //Builds user warning screen.
    private fun buildMessageView(messageString: String): View {
        val mainView = LinearLayout(this.context)
        mainView.orientation = LinearLayout.VERTICAL
        // The layout fills its parent so the single text view sits in the dialog's whole content
        // area.
        mainView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
        val warningView = TextView(this.context)
        warningView.text = messageString
        // Padding of 20 pixels on the left and top only; setPadding takes raw pixels, not
        // density-independent units.
        warningView.setPadding(20, 20, 0, 0)
        warningView.textSize = 22f
        mainView.addView(warningView)
        return mainView
    }

    //Shows alert dialog unless one is already showing.
    private fun showAlert(alertMessage: String, btnName: String?, listener: DialogInterface.OnClickListener?) {
        // The static dialog field is the only guard: while it is non-null, new requests are
        // dropped without notice, so every button handler must reset it to null or later clicks
        // never show anything.
        if (AbstractDialogPreference.dialog == null) {
            val builder = AlertDialog.Builder(context).setTitle(context.getString(R.string.policy_security_title))
            // Non-cancelable means back or an outside touch cannot dismiss it, so it closes only
            // through a button handler that clears the shared field.
            builder.setCancelable(false)
            // Cancel is always added, so every dialog has at least one path that frees the slot.
            builder.setNegativeButton(context.getString(android.R.string.cancel), DialogInterface.OnClickListener { dialog,id -> onCancelClicked(dialog,id)})
            if (listener != null) {
                // btnName is used only with a listener; a call that passes a name and a null
                // listener, as SdCardCheckTask does, gets no positive button.
                builder.setPositiveButton(btnName, listener)
            }
            builder.setView(buildMessageView(alertMessage))
            AbstractDialogPreference.dialog = builder.create()
            AbstractDialogPreference.dialog!!.show()
        }
    }

    /**
     * Runs from the positive button; AlertDialog dismisses itself after the click, and clearing
     * the field lets the next click show a dialog.
     */
    private fun onExternalEncryptionConfirmed(dialog: DialogInterface, id: Int) {
        //method which calls ExternalEncryptionTask.
        ExternalEncryptionTask(this).execute();
        AbstractDialogPreference.dialog = null
    }

    private fun onEnrollmentConfirmed(dialog: DialogInterface, id: Int) {
        //Calls for  task of  RebootBannerTask.
        RebootBannerTask(this).execute()
        AbstractDialogPreference.dialog = null
    }

    companion object {
        /**
         * Kept in the companion because it needs no instance state; it cancels the dialog, then
         * frees the shared slot.
         */
        private fun onCancelClicked(dialog: DialogInterface, id: Int) {
            dialog.cancel()
            AbstractDialogPreference.dialog = null
        }
    }

    private fun savePolicyRecord(mPolicy: SimplePolicy) {
        // Called only from RebootBannerTask, on the IO dispatcher, after the result has been
        // replaced.
        val dbAdapter = DBAdapter.getInstance()
        val cv = ContentValues()
        cv.put("policykey", mPolicy.policyKey)
        cv.put("policyresult", mPolicy.policyResult)
        cv.put("policyvalue", mPolicy.policyValue)
        // Writes key, result and value as one row into the profile table, passing 10 and the
        // policy key as further arguments.
        dbAdapter.insertProfile("profile", cv, 10, mPolicy.policyKey)
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val policyKey = policyObject.policyKey
        // Key 106 is external encryption, 107 is enrollment and 109 is the status message; any
        // other key is logged and nothing is shown.
        when (policyKey) {
            106 -> handleExternalEncryption()
            107 -> handleRebootBanner()
            109 -> showPolicyMessage()
            else -> LogUtil.debug("SecurityViewClickLsntr", "Unknown security mObject.mPolicyName: $policyKey")
        }
        return false
    }

    @SuppressLint("StaticFieldLeak")
    private class RebootBannerTask(val owner:SecurityViewClickLsntr) : Task {
        override fun execute(){
            // The base execute runs first; the coroutine then runs in GlobalScope, so it is not
            // tied to any activity or view lifecycle.
            super.execute();
            GlobalScope.launch(Dispatchers.Main){
                initInBackground();
            }
        }

        private suspend fun initInBackground(){
            withContext (Dispatchers.IO){
                val policyManager = SecurityPolicyManagerFactory.getPolicyManager();
                // Update only the result, not the policy value.
                owner.policyObject.policyResult = policyManager.enableRebootBanner(owner.policyObject);
                // Saving comes after the assignment so the stored row carries the new result
                // together with the unchanged value.
                owner.savePolicyRecord(owner.policyObject)
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class SdCardCheckTask(val owner:SecurityViewClickLsntr) : Task {
        override fun execute(){
            super.execute();
            GlobalScope.launch(Dispatchers.Main){
                // initInBackground suspends while the check runs on IO, then resumes on Main so
                // the dialog is built on the UI thread.
                val isAvabile = initInBackground();
                showSdStatusDialog(isAvabile)
            }
        }

        private suspend fun  initInBackground():Boolean{
            // The result leaves withContext through this captured variable; it stays false unless
            // the inventory check reports a card.
            var isSDPresent = false
            withContext(Dispatchers.IO){
                isSDPresent = DeviceInventoryController.isSdCardAvailable();
                LogUtil.debug("SecurityViewClickLsntr", "SD isSDPresent : $isSDPresent");
            }
            return isSDPresent
        }

        private fun showSdStatusDialog(isSdPresent: Boolean) {
            val string: String

            // Three outcomes: no card gives the missing-card text; a card with CC mode enabled and
            // a value that is not true gives the cannot-disable text; any other case gives the
            // generic not-supported text.
            if (!isSdPresent) {
                string = owner.context.getString(R.string.external_storage_not_support_sd_missing)
            } else {
                if (AdvancedRestrictionController.getInstance().isCcModeEnabled() && !owner.policyObject.policyValue.toBoolean()) {
                    string = owner.context.getString(R.string.cc_mode_cannot_disable_while_require_ccmode_enable)
                } else {
                    string = owner.context.getString(R.string.external_storage_not_support)
                }
            }
            // The listener is null, so the Apply name is unused and the dialog shows only Cancel.
            owner.showAlert(string, owner.context.getString(R.string.apply), null)
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class ExternalEncryptionTask(val owner:SecurityViewClickLsntr) : Task {

        override fun execute(){
            super.execute();
            GlobalScope.launch(Dispatchers.Main){
                val resultMsgId = initInBackground();
                showStatusToast(resultMsgId)
            }
        }

        // Returns 0 when no SD card is present, 1 when encryption was requested, 2 when decryption was requested.
        private suspend fun initInBackground():Int{
            // Stays 0 when no card is found, so the caller shows the no-SD toast.
            var statusIndex = 0
            withContext(Dispatchers.IO){
            val isSDPresent = DeviceInventoryController.isSdCardAvailable();
            LogUtil.debug("SecurityViewClickLsntr", "isSDPresent: $isSDPresent");

            if (isSDPresent) {
                val policyManager = SecurityPolicyManagerFactory.getPolicyManager()
                val enableEncrpt = owner.policyObject.policyValue.toBoolean();

                if (enableEncrpt) {
                    statusIndex = 1;
                    // Encryption is only requested here; the toast shown afterwards points the
                    // user to the settings screen.
                    policyManager.setExternalStorageEncryption(enableEncrpt);
                } else {
                    statusIndex = 2;
                    // For decryption the requirement is switched off, then the system Security
                    // settings screen is opened for the user.
                    policyManager.setRequireExternalStorageCardEncryption(enableEncrpt);

                    val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                    // NEW_TASK is needed because the activity starts from the application context,
                    // not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val context = IdentityApplication.getInstance().applicationContext
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // A missing settings activity is only logged; statusIndex stays 2 and the
                        // decryption toast still appears.
                        LogUtil.debugException("SecurityViewClickLsntr", e);
                    }

                }

            }
            }

            return statusIndex
        }

        private fun showStatusToast(statusIndex:Int){
            val message: String?
            when (statusIndex) {
                1 -> {
                    message = owner.context.getString(R.string.ecryption_in_settings_security_external)
                    Toast.makeText(owner.context, message, Toast.LENGTH_LONG).show()
                }
                2 -> {
                    message = owner.context.getString(R.string.decryption_in_settings_security_external)
                    Toast.makeText(owner.context, message, Toast.LENGTH_LONG).show()
                }
                0 -> {
                    message = owner.context.getString(R.string.sd_no_available)
                    Toast.makeText(owner.context, message, Toast.LENGTH_LONG).show()
                }
            }
        }


    }



}
