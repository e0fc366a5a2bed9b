/*
 * Collects device logs and sends them by email. It either attaches a locally collected file to a
 * share chooser or, when the cloud email system is enabled, hands the address to DeviceLogUtils.
 * execute shows a non-cancelable progress dialog and runs initInBackground on the IO dispatcher;
 * onPostExecute then closes that dialog and either sends or shows an error dialog built from the
 * returned string resource. Cloud mode is decided once in the constructor, from the login state
 * and a preference. mDialog holds the dialog shown last, which is what onPostExecute cancels.
 */
package app.policy6

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import androidx.core.content.FileProvider
import app.log.LogUtil
import app.prefs.PrefUtils
import app.util.AppLockUtils
import app.util.DeviceLogUtils
import app.util.NetworkUtils
import app.util.Task
import com.telravio.directcontrol.IdentityApplication
import com.telravio.mdm.samsung.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

open class SendLogHandler(activity: Activity, emaild: String) : Task {
    private val resources: Resources
    private var mDialog: Dialog? = null
    private var mFilePath: String? = null
    /**
     * Fixed at construction, so a later login or preference change does not switch the mode for
     * this instance.
     */
    private val cloudEnabled: Boolean
    private var mErrorMessage: String? = null
    private val context: Context
    private val mActivity: Activity
    private val mEmail: String

    init {
        // Resources, package info and FileProvider use the application context. Dialogs and the
        // chooser use the passed activity, since dialogs need an activity window.
        context = IdentityApplication.getInstance()
        resources = context.resources
        mActivity = activity
        mEmail = emaild
        cloudEnabled = (AppLockUtils.isLoggedIn() && PrefUtils.getBoolean("pref_email_system_enabled", false))
    }

    override fun execute() {
        super.execute()
        showDialog(1)
        GlobalScope.launch(Dispatchers.Main) {
            val result = initInBackground()
            onPostExecute(result)
        }
    }

    // 1 shows the progress dialog, 2 the error dialog
    private fun showDialog(dialog: Int) {
        when (dialog) {
            1 -> {
                val progressDialog = ProgressDialog(mActivity)
                progressDialog.setMessage(resources!!.getString(R.string.fetching_log_please_wait_))
                progressDialog.isIndeterminate = true
                // Not cancelable, so it stays open until onPostExecute cancels it.
                progressDialog.setCancelable(false)
                mDialog = progressDialog
                progressDialog.show()
            }
            2 -> {
                val builder = AlertDialog.Builder(mActivity)
                builder.setTitle(R.string.Error)
                builder.setMessage(mErrorMessage)
                builder.setCancelable(false)
                // OK only cancels the error dialog; nothing else follows.
                builder.setPositiveButton(android.R.string.ok) { dialog, which -> dialog.cancel() }
                val dialogError = builder.create()
                mDialog = dialogError
                mDialog?.show()
            }
        }
    }

    private fun getProductTitle(): String {
        val product_name = context.getString(R.string.product_name)
        val company_name = context.getString(R.string.company_name)
        // Example: company "C1" and product "P1" give "C1 P1", while equal names give the product
        // name once.
        return if (company_name != product_name) company_name + " " + product_name else product_name
    }

    // Returns 0 on success, otherwise the string resource of the error message
    private suspend fun initInBackground(): Int {
        var rc = 0
        withContext(Dispatchers.IO) {
            // Without cloud mode, a null path from collectDeviceLogs becomes the log-failed
            // message. In cloud mode no file is collected here, and only network connectivity is
            // checked.
            if (!cloudEnabled) {
                mFilePath = DeviceLogUtils.collectDeviceLogs()
                if (mFilePath == null) rc = R.string.the_log_operation_failed
            } else {
                if (!NetworkUtils.isNetworkConnected(IdentityApplication.getInstance())) {
                    rc = R.string.network_not_avaliavle_prompt
                }
            }
        }
        return rc;
    }

    private suspend fun onPostExecute(result: Int) {
        // Cancels the progress dialog from execute before either sending or showing an error.
        if (mDialog != null) {
            mDialog!!.cancel()
        }
        if (result == 0) {
            LogUtil.info(TAG, "Send log via cloud:$cloudEnabled")
            if (cloudEnabled) {
                DeviceLogUtils.sendLogByEmail(mEmail)
            } else {
                sendLogByEmail()
            }
        } else {
            // A nonzero result is a string resource id, so it is resolved to the message the error
            // dialog shows.
            mErrorMessage = resources!!.getString(result)
            withContext(Dispatchers.Main) {
                showDialog(2)
            }
        }

    }

    private fun sendLogByEmail() {
        val filePath = mFilePath
        // Copied into a local so the null check holds for the rest of the method. A null path
        // shows the same error dialog as a failed collection.
        if (filePath == null) {
            LogUtil.error(TAG, "mFilePath is null")
            mErrorMessage = resources.getString(R.string.the_log_operation_failed)
            showDialog(2)
            return
        }
        LogUtil.debug(TAG, "mFilePath=" + filePath)
        val sendIntent = Intent(Intent.ACTION_SEND)
        val recipients = arrayOf(mEmail)
        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients)
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sendlog_title, getProductTitle()))
        val mailBody = StringBuilder()
        mailBody.append(resources.getString(R.string.app_name))

        //Add version number and version code in mail.
        val packageName = context.packageName
        val appPmInfo = context.packageManager
        try {
            val pinfo = appPmInfo.getPackageInfo(packageName, 0)
            // Example: versionName 2.1 and versionCode 5 append "v2.1.5" directly after the app
            // name. If the package lookup fails, the version is left out.
            mailBody.append("v").append(pinfo.versionName).append(".").append(pinfo.versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        mailBody.append(": Log file")
        // The sender part is added only when a username is stored, giving for example ": Log file
        // from user1 at C1." with the customer preference.
        if (!PrefUtils.getString("LI_USERNAME", "").isEmpty()) {
            mailBody.append(" from ").append(PrefUtils.getString("LI_USERNAME", "")).append(" at ").append(PrefUtils.getString("LI_CUSTOMER", ""))
        }

        //Complete mail body content.
        mailBody.append(".")
        sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody.toString())

        // Add attachment
        sendIntent.type = "plain/text"
        // Assigning flags replaces any others. The read grant lets the receiving app open the
        // attached content URI.
        sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // The authority should match the authority string declared in your application's manifest
        val logFileUri = FileProvider.getUriForFile(context,
                "com.example.mdm.samsung.provider",
                File(mFilePath))
        sendIntent.putExtra(Intent.EXTRA_STREAM, logFileUri)
        // The chooser lets the user pick the mail app. Starting it from the activity needs no
        // new-task flag.
        mActivity.startActivity(Intent.createChooser(sendIntent, "Send mail..."))
    }

    companion object {
        private const val TAG = "SendLogHandling"
    }
}
