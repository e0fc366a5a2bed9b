/*
 * Shows a modal dialog that asks for the current password and a new one twice, checks the input,
 * and sends the change request on an IO thread while a spinner is shown. onCreateDialog builds the
 * dialog, and once it is shown the Save button is routed to validateAndSubmit. That method stores
 * both passwords on the fragment and starts ChangePasswordTask, which returns to the main thread
 * with a ClipRecord or null. A record that is not visible and has a non-blank note opens an MFA
 * activity, and a successful result there resubmits the same stored passwords with the returned
 * challenge id. Any other outcome is reported to the host's PasswordChangeListener, and then the
 * dialog is dismissed.
 */
package app.authentication

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.api.ApiProvider
import app.device.model.ClipRecord
import app.expiry.PasswordExpiryNotifier
import app.log.LogUtil
import app.util.Task
import com.telravio.directcontrol.activity.MfaWebViewActivity
import com.telravio.directcontrol.reporting.ReportingManager
import com.telravio.directcontrol.utilities.ui.IdentityEditText
import com.telravio.mdm.samsung.R
import identity.sdk.ValidationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import java.io.IOException

class PasswordDialogFragment : DialogFragment() {

    /**
     * The host activity or context implements this, and onAttach stores it only when it does;
     * without it, results are dropped silently.
     */
    interface PasswordChangeListener {
        /**
         * result is the record's visible flag, or false when no record came back; errorMsg is the
         * record's suffix, or changeError, or "".
         */
        fun onPasswordChanged(result: Boolean, errorMsg: String)
    }

    /**
     * Assigned in buildDialog, so updateExpiryText does nothing before the dialog is created.
     */
    private var expiryText: TextView? = null

    /**
     * Created lazily by showProgress and reused; dismissProgress nulls it so a later call builds a
     * fresh one.
     */
    private var progressDialog: ProgressDialog? = null
    private var listener: PasswordChangeListener? = null
    /**
     * Holds the record from the latest request, which is null after a failure;
     * notifyResultAndDismiss reads it, including after an MFA round.
     */
    private var challengeResult: ClipRecord? = null

    /** Password change fields **/
    private var newPassword: String? = null
    /**
     * Set by validateAndSubmit and kept across the MFA round trip, so the resubmission sends the
     * same values.
     */
    private var currentPassword: String? = null
    /**
     * Written on the IO thread when the request throws, and never reset between attempts.
     */
    private var changeError: String? = null

    /**
     * challengeId is null on the first submit and holds the MFA activity's returned id on a
     * resubmission.
     */
    private fun submitPassword(challengeId: String?) {
        ChangePasswordTask().process(challengeId)
    }

    /**
     * Changes the password in the background and handles the result on the main thread
     */
    inner class ChangePasswordTask : Task {

        override fun process(argument: Any?): Any? {
            // The spinner is shown synchronously on the calling thread, before the coroutine
            // starts.
            showProgress(activity, R.string.change_password_wait_dialog)

            // The coroutine runs on Main so that handleResult can touch views; only the network
            // call is moved to IO.
            GlobalScope.launch(Dispatchers.Main) {
                // A non-String argument becomes null, and the request then receives "".
                val challengeId = argument as? String
                val result = initInBackground(challengeId)
                handleResult(result)
            }

            return null
        }

        /**
         * Returns null when one of the three caught exceptions is thrown, leaving its message in
         * changeError for notifyResultAndDismiss.
         */
        private suspend fun initInBackground(challengeId: String?): ClipRecord? {
            var result: ClipRecord? = null
            withContext(Dispatchers.IO) {
                try {
                    result = ApiProvider.getInstance(activity!!.applicationContext).requestClientCert(
                        challengeId ?: "",
                        currentPassword,
                        newPassword
                    )
                } catch (e: ValidationException) {
                    LogUtil.errorWithCause(TAG, "changePassword ", e)
                    changeError = e.message ?: e.toString()
                } catch (e: JSONException) {
                    LogUtil.errorWithCause(TAG, "changePassword ", e)
                    changeError = e.message ?: e.toString()
                } catch (e: IOException) {
                    LogUtil.errorWithCause(TAG, "changePassword ", e)
                    changeError = e.message ?: e.toString()
                }

            }
            return result
        }

        private fun handleResult(challenge: ClipRecord?) {
            // If the fragment has been detached by the time the result arrives, nothing further is
            // done.
            if (activity == null) {
                return
            }
            dismissProgress()
            challengeResult = challenge
            // The MFA branch needs a record with visible false and a note that is not null, empty
            // or whitespace; the note itself is passed on as the challenge id.
            if (challenge != null && !challenge.visible && StringUtils.isNoneBlank(challenge.note)) {
                startMfaChallenge(challenge.note)
            } else {
                notifyResultAndDismiss()
            }
        }
    }

    /**
     * The positive button is created with a null listener, and its click handler is replaced once
     * the dialog is shown, so a failed validation leaves the dialog open.
     */
    private fun buildDialog(): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.change_password, null)
        expiryText = view.findViewById(R.id.password_expiry_text)

        val result = AlertDialog.Builder(requireActivity()).apply {
            setView(view)
            // Back presses and outside touches are ignored, so the dialog closes only through
            // Cancel or through a result.
            setCancelable(false)
            setPositiveButton(R.string.save, null)
            setNegativeButton(R.string.cancel) { dialog, which -> cancelDialog(dialog, which) }
        }.create()
        result.setOnShowListener { setupDialogButtons(this@PasswordDialogFragment, it) }
        // Runs after expiryText is assigned above, so the text is filled in before the first show.
        updateExpiryText()
        return result
    }

    private fun dismissProgress() {
        // This does nothing when no spinner exists; otherwise it closes the spinner and clears the
        // reference.
        progressDialog?.run {
            dismiss()
            progressDialog = null
        }
    }

    private fun notifyResultAndDismiss() {
        // When no record came back, the listener is told the change failed, with the error message.
        if (listener != null && challengeResult != null) {
            listener?.onPasswordChanged(challengeResult!!.visible, challengeResult!!.suffix)
        } else {
            listener?.onPasswordChanged(false, changeError ?: "")
        }
        // The dialog is dismissed in both branches, after the listener has been notified.
        dismiss()
    }

    private fun showProgress(activity: Activity?, @StringRes messageId: Int) {
        // An existing spinner is reused, so an MFA resubmission shows the same instance again.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(requireActivity()).apply {
                setMessage(requireActivity().getString(messageId))
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                isIndeterminate = true
                setCancelable(false)
            }
        }
        progressDialog!!.show()
    }

    private fun startMfaChallenge(challengeId: String?) {
        // The request code MFA_CHALLENGE_RESULT routes the activity's answer to the first branch
        // of onActivityResult.
        startActivityForResult(
            Intent(activity, MfaWebViewActivity::class.java)
                .putExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID", challengeId),
            MFA_CHALLENGE_RESULT
        )
    }

    /**
     * Shows how many days are left until the password expires, or hides the text
     */
    fun updateExpiryText() {
        expiryText?.let {
            // Example: 0 days shows the expired text in red, 1 day shows the expire-in text plus
            // the plural "1 day" and "." in red, 5 days uses password_expiry_color, and a negative
            // value hides the text while keeping its layout space.
            val daysLeft = PasswordExpiryNotifier.getInstance().daysLeft()
            if (daysLeft >= 0) {
                val resource = resources
                val text = if (daysLeft == 0) {
                    resource.getString(R.string.password_expiry_password_expired)
                } else {
                    resource.getString(R.string.password_expiry_password_expire_in) +
                            resource.getQuantityString(R.plurals._days, daysLeft, daysLeft) +
                            "."
                }

                it.text = text
                val color = if (daysLeft <= 1) R.color.red else R.color.password_expiry_color
                it.setTextColor(ContextCompat.getColor(requireActivity(), color))
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * External activity for result handling
     *
     * @param requestCode the request identifier
     * @param resultCode the activity result code
     * @param data the result data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtil.debug(TAG, "onActivityResult " + requestCode + " resultCode " + resultCode)
        when (requestCode) {
            MFA_CHALLENGE_RESULT -> {
                val challengeId = data?.getStringExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID")
                LogUtil.debug(TAG, "challengeId: $challengeId")
                // On RESULT_OK with a non-blank id, the stored passwords are resubmitted;
                // otherwise the listener gets the record that started MFA, whose visible flag is
                // false.
                if (resultCode == Activity.RESULT_OK && StringUtils.isNoneBlank(challengeId)) {
                    submitPassword(challengeId)
                } else {
                    notifyResultAndDismiss()
                }
            }
            else -> {
                LogUtil.error(TAG, "unexpected request code: $requestCode")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }

    }

    /**
     * This overload and the Context one below set the same listener when the argument implements
     * the interface.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is PasswordChangeListener) {
            listener = activity
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Cloud-settings reporting is triggered whenever daysLeft is zero or more, before the
        // dialog is built.
        if (PasswordExpiryNotifier.getInstance().daysLeft() >= 0) {
            LogUtil.debug(TAG, "sync with cloud when the password is going to expire")
            ReportingManager.getInstance()
                    .triggerReporting(ReportingManager.ReportEventType.GET_CLOUD_SETTING_ONLY)
        }

        return buildDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes any spinner still showing when the dialog's view is torn down.
        dismissProgress()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PasswordChangeListener) {
            listener = context
        }
    }

    companion object {
        private const val TAG = "PasswordDialogFragment"

        private const val MFA_CHALLENGE_RESULT = 7

        /**
         * Invoked from AlertDialog onShow callback
         */
        private fun setupDialogButtons(dialogFragment: PasswordDialogFragment, dialogInterface: DialogInterface) {
            // The buttons and fields can be looked up only after the dialog is shown, which is why
            // this runs from the show listener.
            if (dialogInterface is AlertDialog) {
                val currentPasswordView = dialogInterface.findViewById<IdentityEditText>(R.id.current_password)
                val newPasswordView = dialogInterface.findViewById<IdentityEditText>(R.id.new_password)
                val confirmNewPasswordView = dialogInterface.findViewById<IdentityEditText>(R.id.confirm_new_password)
                dialogInterface.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener { view ->
                            validateAndSubmit(currentPasswordView, newPasswordView, confirmNewPasswordView, dialogFragment, view)
                        }
            }
        }

        /**
         * Invoked when positive button clicked
         */
        private fun validateAndSubmit(currentPasswordView: IdentityEditText?, newPasswordView: IdentityEditText?, confirmNewPasswordView: IdentityEditText?, dialogFragment: PasswordDialogFragment, view: View) {
            // The three fields are expected to exist in the change_password layout; a missing one
            // throws here.
            val currentPassword = currentPasswordView!!.text.toString()
            val newPassword = newPasswordView!!.text.toString()
            val confirmNewPassword = confirmNewPasswordView!!.text.toString()

            var valid = true
            // Every check runs, so all blank fields get their error together. The mismatch check
            // runs only when the confirmation is not blank; for example, new "x" with confirm "y"
            // flags only the confirm field.
            if (StringUtils.isBlank(currentPassword)) {
                valid = false
                currentPasswordView.error = dialogFragment.getString(R.string.app_pin_empty_error)
            }
            if (StringUtils.isBlank(newPassword)) {
                valid = false
                newPasswordView.error = dialogFragment.getString(R.string.app_pin_empty_error)
            }
            if (StringUtils.isBlank(confirmNewPassword)) {
                valid = false
                confirmNewPasswordView.error = dialogFragment.getString(R.string.app_pin_empty_error)
            } else if (!StringUtils.equals(newPassword, confirmNewPassword)) {
                valid = false
                confirmNewPasswordView.error = dialogFragment.getString(R.string.passwords_do_not_match)
            }
            if (valid) {
                // The passwords are stored before submitPassword because the background task reads
                // them from these fields.
                dialogFragment.currentPassword = currentPassword
                dialogFragment.newPassword = newPassword
                dialogFragment.submitPassword(null)
            }
        }

        /**
         * Dismisses the dialog when the cancel button is clicked
         */
        private fun cancelDialog(dialog: DialogInterface, which: Int) {
            // which is ignored; Cancel only dismisses, and the listener is not notified.
            dialog.dismiss()
        }
    }
}
