/*
 * Prompts for an email address and sends the log to it. The dialog is prefilled from the
 * EMAIL_ADDRESS preference, and its send button is enabled only for non-blank text containing '@'.
 * Sending stores the address and runs a SendLogHandler subclass, which calls finish() once the
 * base execute() returns. finish() is overridden to reset the crash timestamp to -1, re-enable
 * location receivers and then kill the app's own process, so cancel, back-press and a completed
 * send all end the process. onPause performs the same reset without killing.
 */
package com.telravio.directcontrol.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import activity.behavior.AdminLockBehaviorActivity
import com.telravio.directcontrol.utilities.ui.IdentityEditText
import com.telravio.mdm.samsung.R
import app.policy6.SendLogHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.log.LogUtil
import app.prefs.PrefUtils
import app.util.AppLockUtils

class SendLogActivity : AdminLockBehaviorActivity() {
    /**
     * Stays null until the send button is pressed.
     */
    private var sendLogHandling: MySendLogHandling? = null

    init {
        removeBehaviorId(6)
        removeBehaviorId(7)
    }

    private fun showSendLogDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(getString(R.string.sendlog_title_for_crash, getString(R.string.product_name)))

        // Layout configuration
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // LinearLayout.setPadding takes pixels, not dp.
        layout.setPadding(20, 10, 20, 0)

        // Add EditText for the email address
        val input = IdentityEditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // Starts from the last address that was sent, or empty if none was stored.
        input.setText(PrefUtils.getString("EMAIL_ADDRESS", ""))
        layout.addView(input)
        alertDialog.setView(layout)

        // Add action buttons
        alertDialog.setPositiveButton(getString(R.string.send_log)) { dialog, which ->
            val emailAddress = input.text.toString()
            // Save the input email address
            PrefUtils.setString("EMAIL_ADDRESS", emailAddress)
            // The address is saved before sending, so the next prompt is prefilled with it.
            sendLogHandling = MySendLogHandling(this, emailAddress)
            sendLogHandling!!.execute()
        }
        alertDialog.setNegativeButton(getString(android.R.string.cancel)) { dialog, which ->
            dialog.cancel()
            finish()
        }
        // A back-press or outside-tap cancel also ends the activity, and with it the process,
        // through finish().
        alertDialog.setOnCancelListener { dialog -> finish() }
        val dialog = alertDialog.create()
        // create() has already built the window, so it is non-null here; the keyboard opens
        // together with the dialog.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()

        // Initially disable PositiveButton
        if (input.text.toString().length == 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
        }
        input.addTextChangedListener(EmailTextWatcher(input, dialog))
    }

    /**
     * Every caller of finish() ends the whole process, so no code after a finish() call should be
     * expected to run.
     */
    override fun finish() {
        super.finish()
        AppLockUtils.setAppCrashTimestamp(-1L)
        AppLockUtils.enableLocationReceivers(applicationContext)
        LogUtil.debug(TAG, "Crash timestamp has been reset.")
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showSendLogDialog()
    }

    /**
     * Leaving the screen without finishing still clears the crash timestamp and turns location
     * receivers back on.
     */
    override fun onPause() {
        super.onPause()
        AppLockUtils.setAppCrashTimestamp(-1L)
        AppLockUtils.enableLocationReceivers(applicationContext)
        LogUtil.debug(TAG, "Crash timestamp has been reset.")
    }

    /**
     * Being an inner class, finish() below is this activity's override. Passing a null activity or
     * address throws at construction.
     */
    internal inner class MySendLogHandling(activity: Activity?, address: String?) :
        SendLogHandler(activity!!, address!!) {
        override fun execute() {
            // The base send runs on the main dispatcher, and finish() follows once it returns.
            GlobalScope.launch(Dispatchers.Main) {
                super@MySendLogHandling.execute()
                finish()
            }
        }
    }

    internal class EmailTextWatcher(private val etText: IdentityEditText, private val alertDialog: AlertDialog) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * trim removes spaces and control characters. For example, "   " and "abc" disable the
         * send button, while "a@b" enables it.
         */
        override fun afterTextChanged(editable: Editable) {
            if (etText.text.toString().trim { it <= ' ' }.isEmpty() || !etText.text.toString()
                    .contains("@")
            ) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
            } else {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true)
            }
        }
    }

    companion object {
        private const val TAG = "SendLogActivity"
    }
}
