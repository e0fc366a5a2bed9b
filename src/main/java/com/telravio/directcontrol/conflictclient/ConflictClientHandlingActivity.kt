/*
 * Guides the user through removing a conflicting client and its agent. onCreate takes the first
 * target from ConflictAppRegistry and picks a dialog: if the client's device admin is active, the
 * user is asked to unenroll it; otherwise the user is asked to uninstall. Unenrollment runs in the
 * inner task on MainScope, with the blocking work on the IO dispatcher. It then either moves on to
 * the uninstall chain or shows an error. Uninstalls are launched one at a time, agent first, and
 * each result comes back through onActivityResult until nothing remains and the activity finishes.
 * All steps share conflictInfo, which handleConflictClient must set before any of them runs.
 */
package com.telravio.directcontrol.conflictclient

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import app.log.LogUtil
import app.policy6.SamsungAgentManager
import app.util.GenericUtil
import app.util.Task
import activity.behavior.AdminLockBehaviorActivity
import com.telravio.directcontrol.IdentityApplication
import com.telravio.directcontrol.conflictclient.ConflictAppRegistry.ConflictTarget
import com.telravio.directcontrol.conflictclient.ConflictClientLauncher.ConflictCallback
import com.telravio.mdm.samsung.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConflictClientHandlingActivity : AdminLockBehaviorActivity() {
    /**
     * Cancelled in onDestroy, so an unenrollment still running when the activity is destroyed does
     * not go on to its dialog handling.
     */
    val scope = MainScope()

    /**
     * The target being handled. It is set only when the registry returns a non-empty list, and
     * every later step dereferences it with !!.
     */
    private var conflictInfo: ConflictTarget? = null
    /**
     * Unenrolls the conflict client away from the main thread and reports the outcome back through
     * the activity's dialogs.
     */
    inner class ConflictClientHandling : Task {
        /**
         * Fixed wait after the deactivation request, before the admin state is checked again; 5000
         * ms holds one IO thread for five seconds.
         */
        private val delayMillis = 5000

        override fun execute() {
            super.execute()
            // run task at MainScope
            scope.launch {
                val done = initInBackground()

                // This removes the progress dialog that startUnenrollment shows right after
                // launching the task.
                dismissDialog(DIALOG_CONFLICT_CLIENT_APP_UNENROLLING)
                if (done) {
                    // go to uninstall the conflict client
                    handleConflictClientInstallation()
                } else {
                    // couldn't unenroll conflict client, show error message and go to conflict client
                    showDialog(DIALOG_CONFLICT_CLIENT_UNENROLLING_ERROR)
                }
            }
        }

        // run code that needs to be executed in IO
        private suspend fun initInBackground(): Boolean {
            // Stays false when the client's admin is already inactive on entry, so that case ends
            // in the error dialog.
            var succeeded = false

            withContext(Dispatchers.IO) {
                if (isClientInstalled()) {
                    // unenroll the client first
                    if (GenericUtil.isDeviceAdminActive(IdentityApplication.getInstance(), conflictInfo!!.agentPackage, conflictInfo!!.agentReceiverClass)) {
                        // getVersionCode returns -1 when the package is not found, and that value
                        // also takes the broadcast branch below.
                        val installedAgentVersionCode: Int = getVersionCode(conflictInfo!!.agentPackage)
                        // older agents are deactivated through a broadcast
                        if (installedAgentVersionCode < 4) {
                            LogUtil.debug(TAG, "installedAgentVersionCode: $installedAgentVersionCode")
                            // The broadcast is limited to this app's own package, so only this
                            // app's receivers get it, not the agent.
                            val intent = Intent("com.telravio.agent.samsung.ACTION_DEACTIVATE_DA")
                            intent.setPackage(IdentityApplication.getInstance().packageName)
                            sendBroadcast(intent)
                        } else {
                            // When no service is returned, nothing is sent on this path, and
                            // success depends only on the recheck after the wait.
                            val agentService = SamsungAgentManager.getInstance().agentServiceNoSafeCheck
                            if (agentService != null) {
                                try {
                                    // A true result counts as success even if the later recheck
                                    // still finds the client's admin active, because nothing
                                    // resets the flag to false.
                                    succeeded = agentService.unenroll()
                                } catch (e: RemoteException) {
                                    LogUtil.debug(TAG, e.localizedMessage)
                                }
                                // The agent is unbound whether unenroll returned or threw.
                                SamsungAgentManager.getInstance().unbindAgent()
                            }
                        }
                    } else {
                        // The agent's admin is already inactive, so this app is only told so
                        // through a broadcast to its own package.
                        val intent = Intent("com.telravio.agent.samsung.DA_DEACTIVATED")
                        intent.setPackage(IdentityApplication.getInstance().packageName)
                        sendBroadcast(intent)
                    }

                    try {
                        // Sleeping here blocks an IO thread, not the main thread, while the client
                        // is given time to drop its admin.
                        Thread.sleep(delayMillis.toLong())
                    } catch (e: InterruptedException) {
                        LogUtil.debug(TAG, e.message)
                    }

                    // the client counts as unenrolled once its device admin is no longer active
                    if (!isClientInstalled()) {
                        succeeded = true
                    }
                }
            }

            return succeeded
        }
    }

    private fun openClientApp() {
        // Starts the conflict client's entry activity through an explicit component in its
        // package, so the user can finish unenrolling there.
        val intent = Intent("android.intent.action.MAIN")
        intent.component = ComponentName(conflictInfo!!.packageName, "com.telravio.directcontrol.Identity")
        startActivity(intent)
    }

    /**
     * requestcode picks which branch of onActivityResult handles the return from the uninstall
     * screen.
     */
    private fun startUninstall(appPkg: String, requestcode: Int) {
        val intent = Intent(Intent.ACTION_DELETE)
        intent.data = Uri.parse("package:$appPkg")
        // Restricts the delete intent to that installer package when it is present.
        intent.setPackage("com.android.packageinstaller")
        // If that installer cannot resolve the intent, the package restriction is cleared so any
        // handler of ACTION_DELETE can take it.
        if (intent.resolveActivity(packageManager) == null) intent.setPackage(null)
        startActivityForResult(intent, requestcode)
    }

    /**
     * Only a failed outcome calls the callback; a successful one just clears it. In both cases the
     * reference is dropped, so the callback fires at most once.
     */
    private fun finishSelf(succeed: Boolean) {
        LogUtil.debug(TAG, "finishSelf-done =$succeed")
        pendingCallback?.let { cb ->
            if (!succeed) {
                // Notify the callback that conflict app handling did not complete
                cb.onConflictHandled()
            }
            pendingCallback = null
        }
        finish()
    }

    /**
     * Returns -1 when the package is missing or getPackageInfo yields null.
     */
    private fun getVersionCode(pkg: String): Int {
        var versionCode = -1
        try {
            val packInfo: PackageInfo? = packageManager.getPackageInfo(pkg, 0)
            if (packInfo != null) {
                versionCode = packInfo.versionCode
                LogUtil.debug(TAG, "packInfo.versionCode: $versionCode")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.debug(TAG, e.message)
        }
        return versionCode
    }

    private fun handleConflictClient() {
        LogUtil.debug(TAG, "handleConflictClient-begin")
        val listConflict = ConflictAppRegistry.getInstance().getConflictTargets()
        // A null or empty list ends the activity as a success.
        if (listConflict == null || listConflict.size <= 0) {
            LogUtil.debug(TAG, "The conflict client doesn't exist, means most likely the conflict client and agent should be uninstalled")
            finishSelf(true)
        } else {
            // Only the first target is handled in each pass. The uninstall chain calls this method
            // again, and the registry is read again then.
            conflictInfo = listConflict[0]
            LogUtil.debug(TAG, "The conflict client exists, handle the conflict client")
                // Order of checks: an active client admin leads to the unenroll prompt; otherwise
                // an installed client, or an installed agent without the client, leads to the
                // uninstall prompt.
                if (isClientInstalled()) {
                    showDialog(DIALOG_CONFLICT_CLIENT_ADMIN_ACTIVATED)
                } else {
                    if (!GenericUtil.isPackageInstalled(conflictInfo!!.packageName)) {
                        if (GenericUtil.isPackageInstalled(conflictInfo!!.agentPackage)) {
                            showDialog(DIALOG_CONFLICT_CLIENT_FOUND)
                        }
                    } else {
                        showDialog(DIALOG_CONFLICT_CLIENT_FOUND)
                    }
                }
        }
        LogUtil.debug(TAG, "handleConflictClient-end")
    }

    private fun handleConflictClientInstallation() {
        LogUtil.debug(TAG, "handleConflictClientInstallation-begin")
        // The agent is removed before the client. When both are gone, the flow goes back to
        // handleConflictClient to look at the registry again.
        if (GenericUtil.isPackageInstalled(conflictInfo!!.agentPackage)) {
            startUninstall(conflictInfo!!.agentPackage, RC_CONFLICT_AGENT_UNINSTALL)
        } else {
            if (GenericUtil.isPackageInstalled(conflictInfo!!.packageName)) {
                startUninstall(conflictInfo!!.packageName, RC_CONFLICT_CLIENT_UNINSTALL)
            } else {
                handleConflictClient()
            }
        }
        LogUtil.debug(TAG, "handleConflictClientInstallation-end")
    }

    private fun isClientInstalled(): Boolean {
        return GenericUtil.isDeviceAdminActive(IdentityApplication.getInstance(), conflictInfo!!.packageName, conflictInfo!!.receiverClass)
    }

    /**
     * The package is checked again instead of relying on resultCode. If it is still installed, the
     * user backed out and the activity finishes with failure; if it is gone, the chain goes on to
     * the next step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtil.debug(TAG, "requestcode=$requestCode")
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RC_CONFLICT_AGENT_UNINSTALL -> if (GenericUtil.isPackageInstalled(conflictInfo!!.agentPackage)) {
                finishSelf(false)
            } else {
                handleConflictClientInstallation()
            }
            RC_CONFLICT_CLIENT_UNINSTALL -> if (GenericUtil.isPackageInstalled(conflictInfo!!.packageName)) {
                finishSelf(false)
            } else {
                handleConflictClient()
            }
            else -> {
                LogUtil.warn(TAG, "wrong request code, requestCode=$requestCode")
                finishSelf(false)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogUtil.debug(TAG, "onConfigurationChanged----------->")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate-begin")
        handleConflictClient()
        LogUtil.debug(TAG, "onCreate-end")
    }

    /**
     * Maps the dialog ids to their dialogs. The two prompt dialogs start with an empty message,
     * which onPrepareDialog fills in each time they are shown.
     */
    override fun onCreateDialog(id: Int): Dialog {
        LogUtil.debug(TAG, "onCreateDialog-Begin: $id")
        return when (id) {
            DIALOG_CONFLICT_CLIENT_FOUND -> {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("")
                builder.setCancelable(false)
                // OK starts the uninstall chain, agent first.
                builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    handleConflictClientInstallation()
                }
                builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    finishSelf(false)
                }
                builder.create()
            }
            DIALOG_CONFLICT_CLIENT_ADMIN_ACTIVATED -> {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("")
                builder.setCancelable(false)
                builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    startUnenrollment()
                }
                builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    finishSelf(false)
                }
                builder.create()
            }
            DIALOG_CONFLICT_CLIENT_APP_UNENROLLING -> {
                val dialog = ProgressDialog(this)
                // The package-name check picks the previous-client wording instead of the
                // conflict-client wording.
                val id =
                    if (conflictInfo!!.packageName == "com.telravio.directcontrol")
                        R.string.unenrolling_prevous_client
                    else
                        R.string.unenrolling_conflict_client
                dialog.setMessage(getString(id))
                dialog.isIndeterminate = true
                dialog.setCancelable(false)
                dialog
            }
            DIALOG_CONFLICT_CLIENT_UNENROLLING_ERROR -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(resources.getString(R.string.title_message))
                val id =
                    if (conflictInfo!!.packageName == "com.telravio.directcontrol")
                        R.string.unenrolling_prevous_client_error
                    else
                        R.string.unenrolling_conflict_client_error

                builder.setMessage(resources.getString(id))
                builder.setCancelable(false)
                builder.setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                    // open the conflict client so it can be unenrolled there
                    openClientApp()
                    // finishSelf(false) tells the pending callback that handling did not complete.
                    finishSelf(false)
                }
                builder.create()
            }
            else -> super.onCreateDialog(id)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.debug(TAG, "Ondestroy")
        scope.cancel()
    }

    /**
     * Runs before each showing of a managed dialog, so the title and message match the current
     * conflictInfo, with the product name filled into the message.
     */
    override fun onPrepareDialog(id: Int, dlg: Dialog) {
        when (id) {
            DIALOG_CONFLICT_CLIENT_FOUND -> {
                val alertdialog = dlg as AlertDialog
                alertdialog.setTitle(resources.getString(R.string.title_message))
                val messageId =
                    if (conflictInfo!!.packageName == "com.telravio.directcontrol")
                        R.string.uninstall_previous_client
                    else
                        R.string.uninstall_conflict_client
                val appName = getString(R.string.product_name)
                alertdialog.setMessage(resources.getString(messageId, appName))
            }
            DIALOG_CONFLICT_CLIENT_ADMIN_ACTIVATED -> {
                val alertdialog = dlg as AlertDialog
                alertdialog.setTitle(resources.getString(R.string.title_message))
                val messageId =
                    if (conflictInfo!!.packageName == "com.telravio.directcontrol")
                        R.string.unenroll_previous_client
                    else
                        R.string.unenroll_conflict_client
                val appName = getString(R.string.product_name)
                alertdialog.setMessage(resources.getString(messageId, appName))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        LogUtil.debug(TAG, "onStop")
    }

    private fun startUnenrollment() {
        // MainScope launches on the main dispatcher, so the coroutine body runs after this method
        // returns. This means the progress dialog already exists when the task dismisses it.
        ConflictClientHandling().execute()
        showDialog(DIALOG_CONFLICT_CLIENT_APP_UNENROLLING)
    }

    companion object {
        private const val TAG = "SamsungAgentActivity"
        private const val DIALOG_CONFLICT_CLIENT_FOUND = 11
        private const val DIALOG_CONFLICT_CLIENT_ADMIN_ACTIVATED = 10
        private const val DIALOG_CONFLICT_CLIENT_APP_UNENROLLING = 12
        private const val DIALOG_CONFLICT_CLIENT_UNENROLLING_ERROR = 13
        /**
         * These request codes tell the two uninstall launches apart in onActivityResult.
         */
        private const val RC_CONFLICT_AGENT_UNINSTALL = 100000
        private const val RC_CONFLICT_CLIENT_UNINSTALL = 100001

        /**
         * Kept in the companion, so it is shared by all instances and outlives any one activity;
         * finishSelf clears it after use.
         */
        private var pendingCallback: ConflictCallback? = null

        @JvmStatic
        fun setPendingCallback(callback: ConflictCallback?) {
            pendingCallback = callback
        }
    }
}
