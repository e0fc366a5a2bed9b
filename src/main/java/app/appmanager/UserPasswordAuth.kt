/*
 * Shows and edits the username and password stored for one web app, and lets the user reveal or
 * save that password. The host calls viewInitIfNeeded with the entry view and app first, because
 * every other step dereferences the views and selectedApp it binds. Revealing the password needs
 * an app-lock check, then uses the password manager's cache or a remote fetch. Saving compares the
 * fields with the values captured at bind time, asks for confirmation before clearing anything,
 * and runs the network and database work on an IO coroutine. Either flow can detour through an MFA
 * activity whose result the host must pass to onActivityResult.
 */
package app.appmanager

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.ApiProvider
import com.telravio.android.rest.data.pojo.webapps.WebAppsSaveCredentials
import com.telravio.directcontrol.IdentityApplication
import com.telravio.directcontrol.activity.MfaWebViewActivity
import com.telravio.directcontrol.utilities.ui.IdentityEditText
import com.telravio.mdm.samsung.R
import app.database.DBAdapter
import app.database.ParserUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.LogUtil
import org.apache.commons.lang3.StringUtils
import app.prefs.PrefUtils
import app.util.AppLockUtil
import app.util.DialogUtils
import app.util.Task

/**
 * Holds the state for a single bound entry view; calling viewInitIfNeeded again rebinds every
 * field to the new view and app.
 */
class UserPasswordAuth(private val activity: Activity) {

    private val resources: Resources
    private var selectedApp: WebApp? = null
    private var usernameField: IdentityEditText? = null
    private var passwordField: IdentityEditText? = null
    private var progressbar: ProgressBar? = null
    private var pwdeye: ImageView? = null
    var saveListener: OnSaveListener? = null
    /**
     * Set by the password field's focus listener and cleared by the text watcher after the first
     * edit, so the placeholder is stripped at most once per focus gain.
     */
    private var focused = false
    /**
     * Baseline username captured at bind time; validateAndSave compares against it to decide
     * whether anything changed.
     */
    private var prevPswdUserName: String? = ""
    /**
     * Baseline password text captured at bind time, which is the placeholder when the app is
     * locked.
     */
    private var passwrd = ""
    private val passwordManager: WebAppPasswordManager = WebAppPasswordManager.getInstance()

    /**
     * Main-thread scope used by SaveOperation, so its dialogs and result handling run on the UI
     * thread.
     */
    val scope: CoroutineScope = MainScope()

    /**
     * Request codes that onActivityResult uses to tell a reveal challenge from a save challenge.
     */
    companion object {
        private const val REQ_CHALLENGE = 100
        private const val REQ_SAVE_CREDENTIALS = 101
    }

    init {
        resources = activity.resources
    }

    /**
     * Public save entry point; it starts with an empty challenge id, and onActivityResult supplies
     * a real one after MFA.
     */
    fun save() {
        save("")
    }

    fun viewInitIfNeeded(entryView: View, app: WebApp) {
        selectedApp = app
        usernameField = entryView.findViewById(R.id.username)
        passwordField = entryView.findViewById(R.id.password)
        progressbar = entryView.findViewById(R.id.pwd_progressbar)
        pwdeye = entryView.findViewById(R.id.pwdeye_image)
        // Clearing the cache on bind means the first reveal after binding goes to fetchPassword
        // for a locked app instead of reusing a cached value.
        passwordManager.clearCache()
        // The preference defaults to true, so the eye stays usable unless it is explicitly set to
        // false.
        if (PrefUtils.getBoolean("PREF_WEBAPP_ALLOW_PASSWORD_VIEW", true)) {
            pwdeye!!.setOnClickListener { view -> switchEye(view) }
        } else {
            pwdeye!!.visibility = View.GONE
        }
        // username holds the saved username (see SaveOperation); the literal "null" is treated
        // like a missing value.
        if (app.username != null && app.username != "null") {
            usernameField!!.setText(app.username)
        }
        // Placeholder shown while a stored password has not been revealed
        if (app.locked) {
            passwordField!!.setText("c*e*n*")
        }
        // Username is read-only when the app requires login or is not visible; the password stays
        // editable unless the app is not visible.
        if (app.requiresLogin || !app.visible) {
            usernameField!!.isEnabled = false
        }
        if (!app.visible) {
            passwordField?.isEnabled = false
        }
        // Captured after the fields are filled, so the baseline includes the saved username and
        // any placeholder.
        prevPswdUserName = usernameField!!.text.toString()
        passwrd = passwordField!!.text.toString()
        passwordField?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            focused = hasFocus
        }
        passwordField?.addTextChangedListener(object : TextWatcher {
            private var prevText = ""
            // Runs only after beforeTextChanged saved the old text. For example, typing "a" after
            // the placeholder gives "c*e*n*a", which is rewritten to "a" with the cursor at 1.
            // Other text passes through unchanged.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Drop the placeholder once the user starts typing into the masked field
                if (prevText.isNotEmpty()) {
                    val actualString = s.toString().replace("c*e*n*", "", false)
                    // This setText re-enters the watcher, but focused is already false, so the
                    // nested beforeTextChanged clears prevText and the nested onTextChanged does
                    // nothing.
                    passwordField?.setText(actualString)
                    passwordField?.setSelection(actualString.length)
                    prevText = ""
                }
            }

            // Arms the placeholder strip only on the first change while focused to a non-empty,
            // masked field. Once the field shows plain text, an edit is treated as ordinary input.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (focused && s.isNotEmpty()) {
                    val isPasswordVisible = passwordField?.inputType == InputType.TYPE_CLASS_TEXT
                    if (!isPasswordVisible) {
                        focused = false
                        prevText = "$s"
                        return
                    }
                }
                prevText = ""
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * A selected eye means the password is shown. Revealing requires app-lock authentication,
     * while hiding needs no check.
     */
    private fun switchEye(v: View) {
        if (!pwdeye!!.isSelected) {
            AppLockUtil.authenticate(activity, object : AppLockUtil.AuthObserver {
                override fun onAuthenticated() {
                    restorePassword()
                }

                override fun onCancelled() {
                    LogUtil.debug("UserPassWrdAuth", "User didn't unlock the applock, do nothing")
                }
            })
        } else {
            hidePassword()
            showEyeHideProgress()
        }
    }

    private fun restorePassword() {
        if (activity == null) {
            return
        }
        val app = selectedApp!!
        // Looks up a password already held by the manager for this row.
        val password = passwordManager.getPassword(app.rowKey)
        if (password != null) {
            revealPassword()
            // The tag marks that the real password has been written into the field, so later
            // reveals do not overwrite what the user has typed since then.
            if (passwordField!!.tag == null) {
                passwordField!!.setText(password)
                passwordField!!.tag = true
            }
        } else {
            // An unlocked app has no stored password to fetch, so the field's own text is simply
            // unmasked. A locked app shows the spinner and fetches without a challenge id.
            if (!app.locked) {
                revealPassword()
            } else {
                showProgress()
                fetchPassword("")
            }
        }
    }

    /**
     * Unmasks the field by switching to plain text input and focuses it. If the field is blank at
     * that point, it warns that no password is set.
     */
    private fun revealPassword() {
        pwdeye!!.isSelected = true
        passwordField!!.inputType = InputType.TYPE_CLASS_TEXT
        passwordField!!.requestFocus()
        if (StringUtils.isBlank(passwordField!!.text)) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.webapps_password_failed_title)
                    .setMessage(R.string.webapps_password_message_no_password_set)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show()
        }
    }

    private fun hidePassword() {
        pwdeye!!.isSelected = false
        // Restoring the password variation masks the text again. The watcher's plain-text check
        // relies on this exact difference.
        passwordField!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    private fun showProgress() {
        progressbar!!.visibility = View.VISIBLE
        pwdeye!!.visibility = View.GONE
    }

    private fun showEyeHideProgress() {
        progressbar!!.visibility = View.GONE
        pwdeye!!.visibility = View.VISIBLE
    }

    /**
     * Starts the MFA web view for a reveal. Its result comes back through onActivityResult under
     * REQ_CHALLENGE.
     */
    private fun startMfaChallenge(challengeId: String?) {
        val intent = Intent(activity, MfaWebViewActivity::class.java)
        intent.putExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID", challengeId)
        activity.startActivityForResult(intent, REQ_CHALLENGE)
    }

    /**
     * Every callback ends by swapping the spinner back to the eye, except a redirect, where the
     * spinner stays up until the challenge result arrives.
     */
    private fun fetchPassword(challengeId: String?) {
        val app = selectedApp
        passwordManager.requestPassword(
                activity,
                challengeId,
                app!!.rowKey,
                object : WebAppPasswordManager.PasswordCallback {
                    override fun onPasswordReady(rowKey: String, password: String) {
                        passwordField!!.setText(password)
                        passwordField!!.tag = true
                        revealPassword()
                        showEyeHideProgress()
                    }

                    // Falls back to a generic message when the manager gives an empty or null
                    // message.
                    override fun onPasswordFailed(rowKey: String, message: String?) {
                        pwdeye!!.isSelected = false
                        hidePassword()
                        showEyeHideProgress()
                        val dialogMessage = if (StringUtils.isEmpty(message)) {
                            IdentityApplication.getInstance().getString(R.string.webapps_password_fetch_failed)
                        } else message
                        AlertDialog.Builder(activity)
                                .setTitle(R.string.webapps_password_failed_title)
                                .setMessage(dialogMessage)
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show()
                    }

                    // The challenge id from the redirect is sent to the MFA activity. The id
                    // returned from it is then passed to fetchPassword again.
                    override fun onRedirectRequired(challengeId: String) {
                        startMfaChallenge(challengeId)
                    }
                }
        )
    }

    /**
     * Reads the current field text each time. A retry after save MFA therefore validates whatever
     * the fields hold at that moment.
     */
    private fun save(challengeId: String) {
        val app = selectedApp
        val usernameString = usernameField!!.text.toString()
        val passwordString = passwordField!!.text.toString()
        validateAndSave(app, usernameString, passwordString, prevPswdUserName, passwrd, challengeId)
    }

    /**
     * Same MFA activity as the reveal flow, but tagged REQ_SAVE_CREDENTIALS so the result re-runs
     * save.
     */
    private fun startMfaSave(challengeId: String?) {
        val intent = Intent(activity, MfaWebViewActivity::class.java)
        intent.putExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID", challengeId)
        activity.startActivityForResult(intent, REQ_SAVE_CREDENTIALS)
    }

    private fun validateAndSave(app: WebApp?, username: String, password: String, prevPswdUserName: String?, passwrd: String, challangeId: String) {
        val alert: AlertDialog.Builder
        // When nothing changed, this dialog is the only outcome. The next condition is the exact
        // complement, so exactly one of the two blocks runs.
        if (username == prevPswdUserName && password == passwrd) {
            alert = AlertDialog.Builder(activity)
            alert.setCancelable(false)
            alert.setMessage(resources.getString(R.string.webapps_saving_auth_not_changed_msg))
            alert.setTitle(resources.getString(R.string.webapps_saving_auth_info_title_msg))
            alert.setPositiveButton(resources.getString(android.R.string.ok)) { dialog: DialogInterface, which: Int -> cancelDialog(dialog, which) }
            alert.create().show()
        }
        if (username != prevPswdUserName || password != passwrd) {
            // Clearing values needs confirmation. Each branch is tested in order: if login is
            // required and both fields are empty, the first two branches fail and the user is
            // asked to clear only the password. If login is required, the username is empty and a
            // password is entered, the save runs directly.
            if (username.isEmpty() && password.isEmpty() && !app!!.requiresLogin) {
                val alertString = resources.getString(R.string.webapps_clear_username_password)
                confirmSave(alertString, password, username, challangeId, app)
            } else if (username.isEmpty() &&
                    !app!!.requiresLogin) {
                val alertString = resources.getString(R.string.webapps_clear_username_only)
                confirmSave(alertString, password, username, challangeId, app)
            } else if (password.isEmpty()) {
                val alertString = resources.getString(R.string.webapps_clear_password_only)
                confirmSave(alertString, password, username, challangeId, app)
            } else {
                // Both fields are non-empty, or the username is empty only because login is
                // required, so the save starts without a dialog.
                SaveOperation(app, password, username, challangeId).execute()
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Only OK starts SaveOperation; "no"
     * closes the dialog and nothing is saved.
     */
    private fun confirmSave(alertStr: String?, password: String, username: String, challangeId: String, app: WebApp?) {
        val alert = AlertDialog.Builder(activity)
        alert.setCancelable(false)
        alert.setMessage(alertStr)
        alert.setTitle(resources.getString(R.string.webapps_saving_auth_confirm_title_msg))
        alert.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int -> onSaveConfirmed(app, password, username, challangeId, dialog, which) }
        alert.setNegativeButton(resources.getString(android.R.string.no)) { dialog: DialogInterface, which: Int -> dismissDialog(dialog, which) }
        alert.create().show()
    }

    private fun onSaveConfirmed(app: WebApp?, password: String, username: String, challangeId: String, dialog: DialogInterface, which: Int) {
        dialog.cancel()
        SaveOperation(app, password, username, challangeId).execute()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    /**
     * The host activity must forward its results here. Both challenge branches read the challenge
     * id from the same extra key.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtil.debug("UserPassWrdAuth", "onActivityResult $requestCode resultCode $resultCode")
        var challengeId: String? = null
        when (requestCode) {
            REQ_CHALLENGE -> {
                // The challenge id comes back in the result intent. A blank id on RESULT_OK only
                // puts the eye icon back.
                if (data != null) challengeId = data.getStringExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID")
                LogUtil.debug("UserPassWrdAuth", "challengeId: $challengeId")
                // A non-OK result restores the eye and tells the user they must respond to the
                // challenge.
                if (resultCode == Activity.RESULT_OK) {
                    if (StringUtils.isNoneBlank(challengeId)) {
                        fetchPassword(challengeId)
                    } else {
                        showEyeHideProgress()
                    }
                } else {
                    showEyeHideProgress()
                    if (activity != null) DialogUtils.showMessageDialog(activity, "", activity.getString(R.string.webapps_must_respond_message), null, null)
                }
            }
            // On OK with a non-blank id, the whole validation runs again with that id. On OK with
            // a blank id, nothing more happens.
            REQ_SAVE_CREDENTIALS -> {
                if (data != null) challengeId = data.getStringExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID")
                LogUtil.debug("UserPassWrdAuth", "onactivtyresult save challengeId: $challengeId")
                if (resultCode == Activity.RESULT_OK) {
                    if (StringUtils.isNoneBlank(challengeId)) {
                        save(challengeId!!)
                    }
                } else {
                    if (activity != null) DialogUtils.showMessageDialog(activity, "", activity.getString(R.string.webapps_must_respond_message), null, null)
                }
            }
            else -> LogUtil.error("UserPassWrdAuth", "unexpected request code: $requestCode")
        }
    }

    /**
     * A single save request. If the response carries an MFA challenge, it starts the save
     * challenge and lets onActivityResult call save again, instead of retrying by itself.
     */
    inner class SaveOperation(private val app: WebApp?, private val password: String, private val username: String, private val challengeId: String) : Task {
        private var progressDialog: ProgressDialog? = null

        /**
         * Shows the progress dialog on the main thread, suspends while the IO work runs, then
         * handles the result back on the main thread.
         */
        override fun execute() {
            super.execute()
            scope.launch {
                showProgressDialog()
                val result = initInBackground()
                handleSaveResult(result)
            }
        }

        /**
         * Returns the API response, or null if the API call threw. If a later step throws, the
         * exception is logged and the response already received is still returned.
         */
        private suspend fun initInBackground(): WebAppsSaveCredentials? {
            LogUtil.info("UserPassWrdAuth", "Saving Web App User name Password")
            return withContext(Dispatchers.IO) {
                var webAppsSaveCredentials: WebAppsSaveCredentials? = null
                try {
                    val apiProvider = ApiProvider.getInstance(activity)
                    webAppsSaveCredentials = apiProvider.saveWebAppCredentials(app!!.rowKey, username, password, challengeId)
                    LogUtil.error("UserPassWrdAuth", "Web apps save crednetials status: " + webAppsSaveCredentials?.success)
                    // Local state changes only after the server confirms success, so a failed or
                    // challenged save leaves the app object, cache and database as they were.
                    if (webAppsSaveCredentials != null && webAppsSaveCredentials.success) {
                        app!!.username = username
                        // An empty password saves the app as unlocked, so the next bind shows no
                        // placeholder.
                        app!!.locked = password.isNotEmpty()
                        WebAppPasswordManager.getInstance().updateCachedPassword(app!!.rowKey, password)
                        // Writes the updated app back to its row in the webapp table, matched by
                        // the row id.
                        val num = DBAdapter.getInstance().updateTable("webapp", ParserUtils.webAppToValues(app), "_id= ?",
                                arrayOf(app!!.rowId.toString()))
                        LogUtil.debug("UserPassWrdAuth", "DB updated :$num")
                    }
                } catch (e: Exception) {
                    LogUtil.error("UserPassWrdAuth", e.message)
                }
                webAppsSaveCredentials
            }
        }

        /**
         * On success, sends a local broadcast carrying the updated app and then notifies
         * saveListener. On failure, a challenge id in the response starts MFA; without one, an
         * error dialog is shown.
         */
        private fun handleSaveResult(result: WebAppsSaveCredentials?) {
            dismissProgress()
            if (result != null && result.success) {
                val mConnectionResult = Intent("com.telravio.directcontrol.action.ACTION_USR_NAME_PSWD_UPDATED")
                mConnectionResult.putExtra("extra_webapp", app)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(mConnectionResult)
                if (saveListener != null) {
                    saveListener!!.onSaved()
                }
            } else {
                val challengeId = result?.result?.challengeId
                if (!challengeId.isNullOrEmpty()) {
                    startMfaSave(challengeId)
                } else {
                    LogUtil.error("UserPassWrdAuth", "Unable to save web app user credentials")
                    AlertDialog.Builder(activity)
                            .setTitle(R.string.webapps_sso_alert_error_title)
                            .setMessage(R.string.webapps_saving_auth_error_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show()
                }
            }
        }

        /**
         * Reuses an existing dialog and only builds a new one when none is held. The dialog cannot
         * be cancelled, so the user waits for the result.
         */
        private fun showProgressDialog() {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(activity).apply {
                    setMessage(activity.getString(R.string.webapps_saving_auth_msg))
                    setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    isIndeterminate = true
                    setCancelable(false)
                }
            }
            progressDialog!!.show()
        }

        /**
         * Dismiss errors are logged, not thrown. The reference is only cleared when dismiss
         * succeeds.
         */
        private fun dismissProgress() {
            try {
                progressDialog!!.dismiss()
                progressDialog = null
            } catch (e: Exception) {
                LogUtil.warn("UserPassWrdAuth", e.message)
            }
        }
    }

    /**
     * Called on the main thread after a successful save, after the update broadcast has been sent.
     */
    interface OnSaveListener {
        fun onSaved()
    }
}
