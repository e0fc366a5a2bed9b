/*
 * Coordinates an Android work profile from start to end: it fetches a one-time code and launches
 * managed-profile provisioning, sets up Google or managed Google Play accounts, syncs binding
 * state with the server and tears the profile down. One lazily created AfwManager loads the
 * configured account list and account mode from the afw_profile_new table in init and keeps them
 * in memory, together with a Play token. The Task subclasses show a shared progress dialog, do
 * network work on Dispatchers.IO, then return to the main thread to act on the result. Binding is
 * polled with a one-shot alarm whose delay grows by 15 minutes on each reschedule.
 */
package afw

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.telravio.directcontrol.ClientController
import com.telravio.directcontrol.DAReceiver
import com.telravio.directcontrol.IdentityApplication
import com.telravio.directcontrol.reporting.ReportingManager
import com.telravio.directcontrol.umc.UmcUtils
import com.telravio.directcontrol.utilities.GenericBackgroundService
import com.telravio.mdm.samsung.R
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.google.android.gms.auth.account.WorkAccount
import com.google.android.gms.auth.account.WorkAccountClient
import app.api.ApiProvider
import app.api.IdentityApi
import app.cipher.CipherController
import app.database.DBAdapter
import app.database.DbUtils
import app.di2.ComponentHolder
import app.log.LogUtil
import app.device.model.BaseRecord
import policy2.PolicyManagerHolder
import app.prefs.PrefUtils
import app.security.AfwUtils
import app.security.AppUtils
import app.security.DeviceUtils
import app.policy6.MdmSettings
import app.util.AppLockUtils
import app.util.GenericUtil
import app.util.Task
import identity.sdk.ValidationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import security.policy.SecurityPolicyManagerFactory
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar

/**
 * Singleton holding the in-memory account state; the private constructor forces callers through
 * getInstance, so init runs once per process.
 */
class AfwManager private constructor() {
    enum class ProfileStatus {
        PENDING, APPLIED, ERROR, DELETED
    }

    /**
     * Assigned once in init from DBAdapter.getInstance(); every read and write of afw_profile_new
     * in this class goes through it.
     */
    private val database: DBAdapter
    /**
     * Configured login user names, parsed from JSON. init loads them, and saveGoogleAccounts or
     * saveSetupInfo (Google account mode only) replace them. They are compared against the
     * accounts present on the device.
     */
    private var accounts: List<String>?
    var accountMode: String?
        private set
    /**
     * Set only by saveSetupInfo in managed Google Play mode and never written to the database, so
     * it is null after a restart until setup info is fetched again; addWorkAccount consumes it.
     */
    private var googlePlayToken: String? = null
    /**
     * One dialog shared by all tasks: showProgress creates it lazily and dismissProgressDialog
     * clears it, so concurrent tasks reuse the same instance.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Starts managed-profile provisioning only when AfwUtils reports the device as provisioned;
     * otherwise it does nothing beyond the log line.
     */
    private fun provisionDevice(activity: Activity, otp: String) {
        LogUtil.info(TAG, "provisionDevice: launchutils:" + AfwUtils.isSetupWizard(activity.intent) + "   ->isprovisiioned : " + AfwUtils.isDeviceProvisioned(activity))
        if (AfwUtils.isDeviceProvisioned(activity)) {
            LogUtil.info(TAG, "Profile Owner mode is enabling..")
            enableAfw(activity, otp, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
        }
    }

    /**
     * Opens the parent app through an implicit intent. The device id and secret ride along only
     * when both are non-blank, and a missing handler is logged, not thrown.
     */
    private fun redirectToParentApp(context: Context) {
        val deviceId = DeviceUtils.getDeviceUdid(context)
        val appSecret = UmcUtils.getSecret()
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because clearAfwProfile passes the application
            // instance, not an Activity, and starting an activity from a non-activity context
            // requires a new task.
            val intent = Intent("com.telravio.directcontrol.afw.removed").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (StringUtils.isNoneBlank(deviceId) && StringUtils.isNoneBlank(appSecret)) {
                //If it is UMC version
                LogUtil.debug(TAG, "redirectToParentApp UMC Enrollment : $deviceId")
                intent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId)
                        .putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", appSecret)
            } else {
                LogUtil.debug(TAG, "redirectToParentApp Not UMC")
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogUtil.errorWithCause(TAG, "activity Not found", e)
        }
    }

    /**
     * Only logs; enableAfw and registerIfProfileCreationPending call it.
     */
    private fun registerForCallback() {
        LogUtil.debug(TAG, "registerForCallback")
    }

    /**
     * Schedules the next binding check with a backoff. The delay starts at the stored
     * pref_afw_account_sync_timer (default 2 minutes), and each successful scheduling stores
     * delay+15. Trace from 2: alarms at +2, +17, +32 and +47 minutes, and the stored values become
     * 17, 32, 47 and 62. On the fifth call 62 is not below 60, so the old alarm is cancelled and
     * none is set.
     */
    private fun setAccountSyncAlarm() {
        var syncTimer = PrefUtils.getInt("pref_afw_account_sync_timer", 2)
        LogUtil.info(TAG, "setAccountSyncAlarm: $syncTimer")
        val context: Context = IdentityApplication.getInstance()
        val intent = Intent(context, GenericBackgroundService::class.java)
        intent.setAction("com.telravio.directcontrol.action.AFW_ACCOUNT_SYNC")
        val pendingIntent: PendingIntent
        // FLAG_IMMUTABLE is applied above API 30. Request code 0, the component and the action
        // must match cancelAccountSyncAlarm exactly, or the cancel there would not find this
        // PendingIntent.
        pendingIntent = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getService(context, 0, intent, 0)
        }
        val calendar = Calendar.getInstance()

        // now + sync timer in minutes
        calendar.add(Calendar.MINUTE, syncTimer)
        val amgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling first keeps at most one pending alarm. When the timer has reached 60 or more,
        // this cancel is the only effect, so polling stops.
        amgr.cancel(pendingIntent)
        // Set before the limit check, so the flag is true even when no alarm gets scheduled;
        // syncAccountState clears it once binding is confirmed.
        PrefUtils.setBoolean("pref_afw_check_req", true)
        // Reschedule only while the delay is under 60 minutes, growing it by 15 minutes each time
        if (syncTimer < 60) {
            LogUtil.info(TAG, "Account sync Alarm set :" + syncTimer)
            amgr.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            syncTimer += 15
            PrefUtils.setInt("pref_afw_account_sync_timer", syncTimer)
        }
    }

    /**
     * Fetches the account mode and account data from the server, saves them through saveSetupInfo,
     * then either continues the mode-specific account setup or shows a retryable error on
     * mActivity.
     */
    inner class FetchAfwGooglePlaySetupInfo(private val mActivity: Activity?) : Task {

        private suspend fun initInBackground() : Boolean{
            var success = false
            withContext(Dispatchers.IO) {
                try {
                    val restService = ApiProvider.getInstance(IdentityApplication.getInstance())
                    val info = restService.getAfwGooglePlaySetupInfo()
                    // Success requires a non-null, visible record, and then only holds if
                    // saveSetupInfo also persisted it. Exceptions other than the three caught
                    // types leave the coroutine uncaught.
                    success = info != null && info.visible
                    if (success) {
                        success = saveSetupInfo(info!!.result)
                    }
                } catch (e: ValidationException) {
                    LogUtil.error(TAG, e.message)
                } catch (e: JSONException) {
                    LogUtil.error(TAG, e.message)
                } catch (e: IOException) {
                    LogUtil.error(TAG, e.message)
                }
            }
            return success
        }

        /**
         * With a null activity neither branch runs, so the progress dialog shown in execute stays
         * up.
         */
        private fun handleSetupResult(isSetSuccess: Boolean) {
            if(mActivity != null) {
                if (isSetSuccess) {
                    handleAccountModeSetup(mActivity)
                } else {
                    showSetupError(mActivity, R.string.afw_googleplay_setup_error_googleplay_general)
                }
            } else {
                LogUtil.info(TAG, "the activity instance is null, do nothing.")
            }
        }

        /**
         * The coroutine starts on Main so showProgress can create the dialog. initInBackground
         * suspends onto IO, and handleSetupResult runs back on Main, where dialogs are allowed.
         */
        override fun execute() {
            super.execute()
            GlobalScope.launch(Dispatchers.Main) {
                showProgress(mActivity, R.string.afw_googleplay_setup)
                val isSetSuccess = initInBackground()
                handleSetupResult(isSetSuccess)
            }
        }

    }

    /**
     * Waits briefly for the parent app to stop, then wipes through the security policy manager
     * with WIPE_EXTERNAL_STORAGE.
     */
    inner class WipeInternalMemory : Task {
        private fun wipeWhenParentStopped() {
            val mContext: Context = IdentityApplication.getInstance()
            var i = 0
            // At most 5 waits of 500 ms (about 2.5 s). An InterruptedException skips i++, so an
            // interrupted wait does not count toward the limit.
            while (AfwUtils.isParentAppRunning(mContext) && i < 5) {
                try {
                    LogUtil.info(TAG, "Wait For parent activity to be started.")
                    Thread.sleep(500)
                    i++
                } catch (e: InterruptedException) {
                    LogUtil.warnWithCause(TAG, "Can't Sleep", e)
                }
            }

            LogUtil.info(TAG, "AFW handleUnEnrollment called, wipe profile/device executed.")
            val pm = SecurityPolicyManagerFactory.getPolicyManager()
            // Runs whether the loop ended because the parent app stopped or because the attempts
            // ran out.
            pm.wipeDevice(DevicePolicyManager.WIPE_EXTERNAL_STORAGE)
        }

        override fun execute() {
            super.execute()
            // Runs on IO because Thread.sleep blocks the thread for up to the full wait.
            GlobalScope.launch(Dispatchers.IO) {
                wipeWhenParentStopped()
            }
        }
    }

    /**
     * Requests an enrollment OTP from the server and, when one arrives, feeds it into
     * provisionDevice; otherwise it shows an error dialog.
     */
    inner class FetchOtpCode(private val mActivity: Activity) : Task {
        /**
         * The API client is resolved when the task is constructed, before execute runs.
         */
        private val restService: IdentityApi = ApiProvider.getInstance(IdentityApplication.getInstance())
        private suspend fun initInBackground(): String? {
            var otp : String? = null
            withContext(Dispatchers.IO) {
                try {
                    // The enrollment type is sent by its enum constant name; any of the caught
                    // failures leaves otp null.
                    otp = restService.getOneTimePassword(GenericUtil.EnrollType.AfwEnroll.name)
                } catch (e: ValidationException) {
                    LogUtil.error(TAG, e.message)
                } catch (e: JSONException) {
                    LogUtil.error(TAG, e.message)
                } catch (e: IOException) {
                    LogUtil.error(TAG, e.message)
                }
            }
            return otp
        }

        /**
         * Dismisses the spinner first so both branches start from a clean screen. On API 29+ the
         * OTP is also stored in prefs_otp before provisioning. A null or empty OTP goes to the
         * error dialog.
         */
        private fun handleOtp(otp: String?) {
            dismissProgressDialog()
            if (otp != null && otp.isNotEmpty()) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PrefUtils.setString("prefs_otp", otp)
                }
                provisionDevice(mActivity, otp)
            } else {
                LogUtil.error(TAG, "Failed to get auth token, required by app within afw profile")
                AlertDialog.Builder(mActivity)
                        .setTitle(R.string.webapps_sso_alert_error_title)
                        .setMessage(mActivity.getString(R.string.afw_profile_creation_error))
                        .setPositiveButton(android.R.string.ok, null).create().show();
            }
        }

        /**
         * showProgress runs synchronously here, before the coroutine, so execute must be called on
         * the main thread.
         */
        override fun execute() {
            super.execute()
            showProgress(mActivity, R.string.afw_profile_creation_spinner_message)
            GlobalScope.launch(Dispatchers.Main) {
                val otp = initInBackground()
                handleOtp(otp)
            }
        }
    }

    /**
     * Requires a non-null activity, because the `!!` throws otherwise. The negative button re-runs
     * startGooglePlaySetup, which restarts the whole fetch and account flow.
     */
    private fun showSetupError(activity: Activity?, errorMessageResId: Int) {
        dismissProgressDialog()
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setMessage(activity!!.getString(errorMessageResId))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.afw_googleplay_setup_retry) { _, _ -> startGooglePlaySetup(activity) }.create().show()
    }

    /**
     * The message is set only when a new dialog is created, so a call made while one exists keeps
     * the earlier message. Example: showing setup progress and then OTP progress without a dismiss
     * still shows the setup text.
     */
    private fun showProgress(activity: Activity?, progressResId: Int) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage(activity!!.getString(progressResId))
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setCancelable(false)
        }
        progressDialog!!.show()
    }

    /**
     * Treats Google Play setup as complete when at least one matching Google account is on the
     * device. Policies are refreshed, the sync alarm is started or cancelled to match, and
     * listeners are notified through a local broadcast.
     */
    fun refreshAfwStatus() {
        val hasGoogleAccounts: Boolean = AfwUtils.getGoogleAccounts(
                IdentityApplication.getInstance(), isManagedGooglePlayAccount, accounts).size > 0
        LogUtil.info(TAG, "AFW Google Play has been configured: $hasGoogleAccounts")
        setGooglePlaySetupComplete(hasGoogleAccounts)
        val policyManager = PolicyManagerHolder.getManager()
        // Refreshes only the policies stored under this key prefix.
        policyManager.refreshPolicies("com.telravio.mobile.exchange.eas.androidforwork.")
        if (hasGoogleAccounts) {
            ensureAccountSyncScheduled()
        } else {
            cancelAccountSyncAlarm()
        }
        LocalBroadcastManager.getInstance(IdentityApplication.getInstance()).sendBroadcast(
                Intent("ACTION_GOOGLE_PLAY_SETUP_COMPLETED"))
    }

    /**
     * Resets the backoff to 2 minutes before scheduling, so each fresh account detection restarts
     * the 2/17/32/47 sequence. It is skipped once binding_google_complete is set.
     */
    private fun ensureAccountSyncScheduled() {
        if (!isBindingComplete()) {
            PrefUtils.setInt("pref_afw_account_sync_timer", 2)
            setAccountSyncAlarm()
        }
    }

    /**
     * Rebuilds the same component, action, request code and flags as setAccountSyncAlarm so the
     * PendingIntent matches and the pending alarm is removed.
     */
    private fun cancelAccountSyncAlarm() {
        val context: Context = IdentityApplication.getInstance()
        val intent = Intent(context, GenericBackgroundService::class.java)
        intent.setAction("com.telravio.directcontrol.action.AFW_ACCOUNT_SYNC")
        val pendingIntent: PendingIntent
        pendingIntent = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getService(context, 0, intent, 0)
        }
        val amgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        amgr.cancel(pendingIntent)
    }

    /**
     * The branch depends on the server version check. Newer servers supply the account mode
     * through FetchAfwGooglePlaySetupInfo. For older ones the mode is set to GoogleAccount here,
     * in memory only, before adding accounts.
     */
    fun startGooglePlaySetup(activity: Activity?) {
        if (AppUtils.isSupportedVersion17_7()) {
            LogUtil.info(TAG, "We are connecting 17.7+(include 17.7) Cloud, so fetch setup info from cloud")
            FetchAfwGooglePlaySetupInfo(activity).execute()
        } else {
            LogUtil.info(TAG, "We are connecting 17.7-(exclude 17.7) Cloud, so use the google account")
            accountMode = "GoogleAccount"
            setupGoogleAccounts(activity, false, null)
        }
    }

    /**
     * For each configured account missing from the device, starts the AccountManager add flow with
     * that name prefilled. Example: accounts [a, b] with a already on the device starts one flow,
     * for b. With no configured accounts, a blank add flow starts unless onlyEnterpriseAccount is
     * true, in which case nothing happens.
     */
    fun setupGoogleAccounts(activity: Activity?, onlyEnterpriseAccount: Boolean,
            loginCallback: AccountManagerCallback<Bundle>?) {
        LogUtil.info(TAG, "setupGoogleAccounts-begin:  onlyEnterpriseAccount: $onlyEnterpriseAccount")
        val accountManager = AccountManager.get(activity)
        if (hasGoogleAccounts()) {
            val addAccountOptions = Bundle()
            val currentAccounts = AfwUtils.getGoogleAccounts(activity, isManagedGooglePlayAccount, accounts)

            //add a new account that is configured but not login
            val len = accounts!!.size
            for (i in 0 until len) {
                val account = accounts!![i]
                if (!currentAccounts.contains(account)) {
                    LogUtil.info(TAG, "Adding google account:$account")
                    addAccountOptions.putString(AccountManager.KEY_ACCOUNT_NAME, account)
                    // One Bundle is reused; KEY_ACCOUNT_NAME is overwritten on each iteration
                    // before addAccount is called. Passing the activity lets AccountManager launch
                    // the sign-in UI itself.
                    accountManager.addAccount(
                            "com.google", null, null, addAccountOptions, activity, loginCallback, null)
                }
            }
        } else if (!onlyEnterpriseAccount) {
            // No configured accounts: let the user add a Google account
            accountManager.addAccount(
                    "com.google", null, null, null, activity, loginCallback, null)
        }
        LogUtil.info(TAG, "setupGoogleAccounts-end")
    }

    /**
     * Dispatches on the stored mode: managed Play adds a work account with the token, while Google
     * account mode starts the add flows and drops the spinner right away.
     */
    private fun handleAccountModeSetup(activity: Activity) {
        if (isManagedGooglePlayAccount) {
            addWorkAccount(activity)
        } else if (isGoogleAccountMode) {
            setupGoogleAccounts(activity, false, null)
            dismissProgressDialog()
        } else {
            LogUtil.error(TAG, "should not hit here with unknown account mode: $accountMode")
        }
    }

    /**
     * Turns a JSON array of strings into a list. Null input gives an empty list. On a
     * JSONException it logs and returns whatever was collected, which is empty when the text is
     * not a JSON array at all.
     */
    private fun parseAccountList(accountListStr: String?): List<String> {
        val list: MutableList<String> = ArrayList()
        try {
            if (accountListStr != null) {
                val accountArray = JSONArray(accountListStr)
                var i = 0
                val length = accountArray.length()
                while (i < length) {
                    val account = accountArray.getString(i)
                    list.add(account)
                    i++
                }
            }
        } catch (e: JSONException) {
            LogUtil.errorException(TAG, e)
        }
        return list
    }

    /**
     * Dismiss the progress dialog if one is showing.
     */
    private fun dismissProgressDialog() {
        // If dismiss throws, progressDialog keeps its reference, because the null assignment comes
        // after the dismiss.
        try {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
                progressDialog = null
            }
        } catch (e: Exception) {
            LogUtil.warn(TAG, e.message)
        }
    }

    /**
     * True when any UserAccountStatus entry has both UserStatus "Active" and DeviceStatus
     * "Managed". Example: [{Active, Unmanaged}, {Active, Managed}] gives true. A record that is
     * not visible, or a blank result, gives false. A non-JSON result throws JSONException to the
     * caller.
     */
    @Throws(JSONException::class)
    private fun hasManagedAccount(result: BaseRecord): Boolean {
        var hasActiveAccount = false
        val response = if (result.visible) result.result else null
        if (StringUtils.isNotBlank(response)) {
            val responseJson = JSONObject(response)
            val userAccountStatus = responseJson.optJSONArray("UserAccountStatus")
            if (userAccountStatus != null && userAccountStatus.length() > 0) {
                var i = 0
                val len = userAccountStatus.length()
                while (i < len) {
                    val statusObj = userAccountStatus.getJSONObject(i)
                    statusObj.optString("AfwAccount")
                    val userStatus = statusObj.optString("UserStatus")
                    val deviceStatus = statusObj.optString("DeviceStatus")
                    if (StringUtils.equals(userStatus,
                                    "Active") && StringUtils.equals(deviceStatus, "Managed")) {
                        hasActiveAccount = true
                    }
                    i++
                }
            }
        }
        return hasActiveAccount
    }

    /**
     * Looser than hasManagedAccount: one entry with DeviceStatus "Managed" is enough, and
     * UserStatus is ignored. An empty array gives false.
     */
    @Throws(JSONException::class)
    private fun isDeviceManaged(result: BaseRecord): Boolean {
        var hasActiveAccount = false
        val response = if (result.visible) result.result else null
        if (StringUtils.isNotBlank(response)) {
            val responseJson = JSONObject(response)
            val userAccountStatus = responseJson.optJSONArray("UserAccountStatus")
            if (userAccountStatus != null) {
                var i = 0
                val len = userAccountStatus.length()
                while (i < len) {
                    val statusObj = userAccountStatus.getJSONObject(i)
                    val deviceStatus = statusObj.optString("DeviceStatus")
                    if (StringUtils.equals(deviceStatus, "Managed")) {
                        hasActiveAccount = true
                    }
                    i++
                }
            }
        }
        return hasActiveAccount
    }

    /**
     * Does work only in AFW mode, and needs a device id, a profile id and at least one matching
     * device account. It posts them to the server and checks the reply with a mode-specific rule.
     * Confirmed binding stops polling; an unconfirmed one reschedules the backoff alarm.
     */
    fun syncAccountState() {
        val context: Context = IdentityApplication.getInstance()
        if (AfwUtils.isAfwMode(context)) {
            try {
                val deviceId = ComponentHolder.getComponent().deviceInfo.deviceId
                val profileId = AfwIdObserver.getAfwProfileId(context)
                // Returning here schedules no alarm, so the polling chain ends until something
                // calls setAccountSyncAlarm again.
                if (StringUtils.isBlank(deviceId) || StringUtils.isBlank(profileId)) {
                    LogUtil.info(TAG, "Nothing to sync, all required data are not available:$deviceId:$profileId")
                    return
                }
                val googleAccounts = AfwUtils.getGoogleAccounts(IdentityApplication.getInstance(), isManagedGooglePlayAccount, accounts)
                // When no account is found, polling also stops, because no new alarm is set on
                // this path.
                if (googleAccounts.size <= 0) {
                    LogUtil.info(TAG, "There is no google account configured, will NOT sync with google anymore")
                    return
                }
                val requestJson = JSONObject()
                requestJson.put("DeviceId", deviceId)
                requestJson.put("AfwDeviceId", profileId)
                requestJson.put("AfwAccountMode", accountMode)
                // The account list is sent as a JSON array serialized into a string field, and
                // only in Google account mode.
                if (isGoogleAccountMode) {
                    requestJson.put("AfwAccounts", JSONArray(googleAccounts).toString())
                }

                val getActionResult = ApiProvider.getInstance(context).postAction(requestJson)
                // Google account mode needs an active user on a managed device; any other mode
                // only needs a managed device.
                val hasActiveAccount = if (isGoogleAccountMode) hasManagedAccount(getActionResult) else isDeviceManaged(getActionResult)
                LogUtil.info(TAG, "mBindingGoogleComplete : $hasActiveAccount")
                if (hasActiveAccount) {
                    // This call writes binding_google_complete=true, which later makes
                    // ensureAccountSyncScheduled a no-op.
                    isBindingGoogleComplete()
                    PrefUtils.setBoolean("pref_afw_check_req", false)
                    ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.AFW_INFO_ONLY)
                } else {
                    // Continues the backoff from the stored timer; it is not reset here.
                    setAccountSyncAlarm()
                }
            } catch (e: ValidationException) {
                LogUtil.errorWithCause(TAG, "Unable sync afw user account state", e)
            } catch (e: JSONException) {
                LogUtil.errorWithCause(TAG, "Unable sync afw user account state", e)
            } catch (e: IOException) {
                LogUtil.errorWithCause(TAG, "Unable sync afw user account state", e)
            }
        }
    }

    /**
     * Only logs.
     */
    fun unregisterForCallback() {
        LogUtil.debug(TAG, "unregisterForCallback")
    }

    /**
     * Entry point for profile creation: FetchOtpCode leads to provisionDevice, which leads to
     * enableAfw.
     */
    fun startOtpFetch(activity: Activity) {
        FetchOtpCode(activity).execute()
    }

    /**
     * Starts AFW (android for work) provisioning with the given action,
     * passing the preferences, the OTP code and the encrypted login password
     * as admin extras.
     *
     * @param activity
     * @param otpCode  used in afw profile creation
     * @param action   Action Intent.
     */
    fun enableAfw(activity: Activity?, otpCode: String?, action: String?) {
        LogUtil.debug(TAG, "enableAfw start")
        // Returns silently, without a log or result, when there is no activity or the device lacks
        // managed-user support.
        if (activity == null || !ComponentHolder.getComponent().deviceInfo.isManagedUsersSupported) {
            return
        }
        registerForCallback()
        val intent = Intent(action)
        intent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, DAReceiver.getComponentName(activity))
        val adminExtrasBundle = PersistableBundle()
        // prefsJson is "" when building it failed, and in that case the prefs_value key is left
        // out of the admin extras.
        if (StringUtils.isNotEmpty(prefsJson)) {
            adminExtrasBundle.putString("prefs_value", prefsJson)
        }
        adminExtrasBundle.putString("user_otp_code", otpCode)
        // The value stored under login_password is CipherController's encryption of the
        // MdmSettings tenant name.
        val encryptedPassword = CipherController.getInstance()
            .encrypt(MdmSettings.getInstance(activity).tenantName)
        adminExtrasBundle.putString(
                "login_password",
                encryptedPassword)
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtrasBundle)

        //Check that some activity can handle the provisioning intent
        if (intent.resolveActivity(activity.packageManager) != null) {
            LogUtil.info(TAG, "Initiate afw creation, start activity called ")
            // The provisioning result comes back to this activity's onActivityResult with request
            // code 999.
            activity.startActivityForResult(intent, 999)
        } else {
            LogUtil.error(TAG, "device does not support Android for work profile")
        }
    }

    /**
     * Handles the AFW payload: removes the profile when disabled, otherwise stores the login users.
     */
    fun handleEnableAfw(payloadDict: NSDictionary): Boolean {
        LogUtil.info(TAG, "handleEnableAfw-begin")
        // A missing EnableManagedProfiles key counts as false and takes the removal path; a
        // non-number value would fail the cast.
        val enableAfw =
            (payloadDict.objectForKey("EnableManagedProfiles") as NSNumber?)?.boolValue()
                ?: false
        if (!enableAfw) {
            onProfileRemoved()
            database.deleteAll("afw_profile_new")
        } else {
            val `object` = payloadDict.objectForKey("LoginUsers")
            val users = JSONArray()
            if (`object` != null) {
                // LoginUsers must be an NSArray of NSDictionary entries; each UserName is
                // stringified into the users JSON array.
                val wrapper = payloadDict.objectForKey("LoginUsers") as NSArray
                val afwGoogleUsers = wrapper.array
                for (afwGoogleUser in afwGoogleUsers) {
                    val googleUser = afwGoogleUser as NSDictionary
                    val user = googleUser.objectForKey("UserName").toString()
                    LogUtil.info(TAG, "User acccounts:$user")
                    users.put(user)
                }
            } else {
                LogUtil.warn(TAG, "no google user accounts sent")
            }
            // CONFLICT_REPLACE makes this an upsert of the profile row, carrying enableAfw and the
            // accounts JSON.
            val row = database.afwProfileValues
            row.put("enableAfw", enableAfw)
            row.put("accounts", users.toString())
            LogUtil.info(TAG, "updated the afw profile table: " +
                    database.insertWithConflict("afw_profile_new", row, SQLiteDatabase.CONFLICT_REPLACE))
        }
        // Every path that completes returns true; exceptions from casts or the database propagate
        // to the caller.
        return true
    }

    /**
     * Deletes the stored AFW profile data and kicks off un-enrollment when needed.
     */
    fun onProfileRemoved() {
        // Stored profile data is always deleted, but un-enrollment starts only when the app is
        // profile owner or the AFW policy is enabled.
        val context: Context = IdentityApplication.getInstance()
        database.deleteAll("afw_profile_new")
        if (AfwUtils.isProfileOwner(context) || AfwUtils.isAfwPolicyEnabled(context)) {
            LogUtil.info(TAG, "Kick off un-enrollment due to AFW profile removal")
            ClientController.unenroll(true)
        }
    }

    /**
     * Wipes the work profile when running as profile owner, otherwise resets the AFW state.
     */
    fun clearAfwProfile() {
        // As profile owner, the app launches the parent app and then wipes. For SSO-enrolled
        // devices or a configured work profile, it resets the AFW state and drops the stored
        // un-enrollment reason. Otherwise nothing happens.
        val context: Context = IdentityApplication.getInstance()
        if (AfwUtils.isProfileOwner(context)) {
            LogUtil.info(TAG, "Clear AFW profile.")
            redirectToParentApp(context)
            // The wipe task waits up to about 2.5 s while the parent app is reported running, then
            // wipes anyway.
            WipeInternalMemory().execute()
        } else if (MdmSettings.getInstance(context).enrollmentState == MdmSettings.EnrollmentState.SSO_ENROLLED.code || AfwUtils.isWorkProfileConfigured(context)) {
            AfwUtils.resetAfwState(IdentityApplication.getInstance(), true)
            PrefUtils.remove("pref_unenrollment_reason")
        }
    }

    /**
     * All four must hold: managed users supported, not profile owner, not device owner, and a work
     * profile configured.
     */
    fun canEnrollAfw(context: Context?): Boolean {
        return (ComponentHolder.getComponent().deviceInfo.isManagedUsersSupported && !AfwUtils.isProfileOwner(context)
                && !AfwUtils.isDeviceOwner(context) && AfwUtils.isWorkProfileConfigured(context))
    }

    /**
     * Only registers, which currently just logs, while profile creation is still pending: AFW is
     * on by stored row or policy, and the app is not yet profile owner.
     */
    fun registerIfProfileCreationPending(context: Context?) {
        if (ComponentHolder.getComponent().deviceInfo.isManagedUsersSupported
                && (isAfwEnabled() || AfwUtils.isAfwPolicyEnabled(context)) && !AfwUtils.isProfileOwner(context)) {
            LogUtil.info(TAG, "Afw device enrollment, profile creation pending, register to profile creation callback")
            registerForCallback()
        }
    }

    /**
     * True when any afw_profile_new row has enableAfw=1; the cursor is closed before returning.
     */
    fun isAfwEnabled(): Boolean {
        val cursor: Cursor? = database.queryCursor("afw_profile_new", arrayOf("enableAfw"), "enableAfw=?",
                arrayOf(Integer.toString(1)), null, null, null)
        var enabled = false
        if (cursor != null) {
            enabled = cursor.moveToFirst()
            if (enabled) {
                LogUtil.info(TAG, "AFW Enable policy:" + cursor.getInt(DbUtils.getColumnIndex(cursor, "enableAfw")))
            }
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return enabled
    }

    /**
     * Checks the configured list only, not the accounts present on the device.
     */
    fun hasGoogleAccounts(): Boolean {
        return accounts != null && accounts!!.size > 0
    }

    fun isBindingComplete(): Boolean {
        return PrefUtils.getBoolean("binding_google_complete", false)
    }

    /**
     * Older-server path: forces Google account mode, updates the in-memory list and persists the
     * raw JSON string. Returns true when insertWithConflict returns a positive value.
     */
    fun saveGoogleAccounts(googleAccounts: String): Boolean {
        LogUtil.debug(
            TAG,
            "saveAfwGooglePlayGoogleAccountsForOldCloud-begin googleAccounts: $googleAccounts")
        var result: Long = 0
        accountMode = "GoogleAccount"
        accounts = parseAccountList(googleAccounts)
        val googlePlaySetupInfoValues = database.afwProfileValues
        googlePlaySetupInfoValues.put("accounts", googleAccounts)
        googlePlaySetupInfoValues.put("afw_account_mode", accountMode)
        result = database.insertWithConflict(
            "afw_profile_new", googlePlaySetupInfoValues, SQLiteDatabase.CONFLICT_REPLACE)
        LogUtil.debug(TAG, "saveAfwGooglePlayGoogleAccountsForOldCloud: $result")
        return result > 0
    }

    //For Cloud version >= 17.7
    fun saveSetupInfo(afwGooglePlaySetupInfoStr: String): Boolean {
        LogUtil.debug(
            TAG,
            "saveAfwGooglePlaySetupInfo-begin afwGooglePlaySetupInfoStr: $afwGooglePlaySetupInfoStr")
        var result: Long = 0
        // Blank input leaves all state untouched and returns false.
        if (StringUtils.isNotBlank(afwGooglePlaySetupInfoStr)) {
            try {
                val afwGooglePlaySetupInfo = JSONObject(afwGooglePlaySetupInfoStr)
                // A missing key throws into the catch and returns false. If AfwLoginUsers is
                // missing in Google account mode, accountMode has already changed in memory, but
                // nothing is written to the database.
                accountMode = afwGooglePlaySetupInfo.getString("AfwAccountMode")
                LogUtil.info(TAG, "mAccountMode: $accountMode")
                val googlePlaySetupInfoValues = database.afwProfileValues
                googlePlaySetupInfoValues.put("afw_account_mode", accountMode)
                if (isGoogleAccountMode) {
                    val afwGoogleAccounts = afwGooglePlaySetupInfo.getString("AfwLoginUsers")
                    googlePlaySetupInfoValues.put("accounts", afwGoogleAccounts)
                    accounts = parseAccountList(afwGoogleAccounts)
                } else if (isManagedGooglePlayAccount) {
                    // The token stays in memory only; the row stores just the mode.
                    googlePlayToken = afwGooglePlaySetupInfo.getString("Token")
                } else {
                    LogUtil.error(TAG, "unknown account mode: $accountMode")
                }
                // Binding is marked complete here for every mode, before the insert result is
                // known.
                isBindingGoogleComplete()
                result = database.insertWithConflict(
                    "afw_profile_new", googlePlaySetupInfoValues, SQLiteDatabase.CONFLICT_REPLACE)
            } catch (e: JSONException) {
                LogUtil.errorWithCause(TAG, "failed to save afw google play setup info", e)
                result = 0
            }
        }
        LogUtil.debug(TAG, "saveAfwGooglePlaySetupInfo-end success: $result")
        return result > 0
    }

    fun isGooglePlaySetupComplete(): Boolean {
        return PrefUtils.getBoolean("google_play_setup_complete", false)
    }

    fun setGooglePlaySetupComplete(complete: Boolean) {
        PrefUtils.setBoolean("google_play_setup_complete", complete)
    }

    /**
     * Sets binding_google_complete to true and returns PrefUtils.setBoolean's result; it never
     * reads the flag.
     */
    fun isBindingGoogleComplete(): Boolean {
        return PrefUtils.setBoolean("binding_google_complete", true)
    }

    /**
     * A null accountMode makes both this and isGoogleAccountMode false, which sends
     * handleAccountModeSetup to its error log.
     */
    val isManagedGooglePlayAccount: Boolean
        get() = StringUtils.equals("ManagedGooglePlayAccount", accountMode)

    val isGoogleAccountMode: Boolean
        get() = StringUtils.equals("GoogleAccount", accountMode)

    /**
     * Allows widgets from three Google app packages to appear across the profile boundary. Android
     * throws SecurityException when the admin is not profile owner; that exception is logged here.
     */
    fun setupWidgets(context: Context) {
        try {
            val devicePolicyManager = context
                .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val deviceAdmin = DAReceiver.getComponentName(context)
            LogUtil.info(TAG, "calender widget added: " + devicePolicyManager
                    .addCrossProfileWidgetProvider(deviceAdmin, "com.google.android.calendar"))
            LogUtil.info(TAG, "gmail widget added: " + devicePolicyManager
                    .addCrossProfileWidgetProvider(deviceAdmin, "com.google.android.gm"))
            LogUtil.info(TAG, "google drive widget added: " + devicePolicyManager
                    .addCrossProfileWidgetProvider(deviceAdmin, "com.google.android.apps.docs"))
        } catch (e: SecurityException) {
            LogUtil.errorWithCause(TAG, "setupAFWWidgets", e)
        }
    }

    /**
     * Needs a non-blank Play token and an activity. Success shows a confirmation dialog, and both
     * async failure and a synchronous exception show the retryable error. Without a token or an
     * activity it goes straight to the error path.
     */
    fun addWorkAccount(activity: Activity?) {
        if (!StringUtils.isBlank(googlePlayToken) && activity != null) {
            try {
                val client: WorkAccountClient = WorkAccount.getClient(activity)
                client.addWorkAccount(googlePlayToken!!)
                        .addOnSuccessListener(activity) {
                            AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.afw_googleplay_setup_success_msg))
                                    .setPositiveButton(android.R.string.ok, null).create().show()
                        }
                        .addOnFailureListener(activity) { e ->
                            LogUtil.errorWithCause(TAG, "addWorkAccount failed", e)
                            showSetupError(activity, R.string.afw_googleplay_setup_error_googleplay_general)
                        }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.info(TAG, """
                    ${e.message}
                    $e
                    """.trimIndent())
                showSetupError(activity, R.string.afw_googleplay_setup_error_googleplay_general)
            }
            return
        }
        showSetupError(activity, R.string.afw_googleplay_setup_error_googleplay_general)
    }

    companion object {
        private const val TAG = "AfwManager"

        /**
         * Created on the first getInstance call and kept for the life of the process.
         */
        private var instance: AfwManager? = null

        private val preferenceKeys =
            hashSetOf("EnableManagedProfiles", "LoginUsers", "UserName", "EnabledSystemAppList")

        /**
         * @return instance of singleton
         */
        @JvmStatic
        fun getInstance(): AfwManager? {
            // Assigns before returning, so the returned value is non-null once this branch has
            // run.
            if (instance == null) {
                instance = AfwManager()
            }
            return instance
        }

        /**
         * Preferences handed to the work profile as a JSON string, or "" if building it fails.
         */
        @JvmStatic
        val prefsJson: String
            get() {
                IdentityApplication.getInstance().applicationContext
                // Stays "" if a JSONException interrupts building, which enableAfw treats as "no
                // prefs".
                var result = ""
                val prefsJson = JSONObject()
                try {
                    var strUdid = PrefUtils.getString("DEVICE_UDID", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("DEVICE_UDID", strUdid)
                    }
                    strUdid = PrefUtils.getString("POD_URL", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("POD_URL", strUdid)
                    }
                    strUdid = PrefUtils.getString("MDMSERVER", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("MDMSERVER", strUdid)
                    }
                    strUdid = PrefUtils.getString("LI_USERNAME", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LI_USERNAME", strUdid)
                    }
                    strUdid = PrefUtils.getString("LI_CUSTOMER", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LI_CUSTOMER", strUdid)
                    }
                    strUdid = PrefUtils.getString(
                        "LI_DISPLAY_NAME",
                        "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LI_DISPLAY_NAME", strUdid)
                    }
                    strUdid = PrefUtils.getString("MDMCHECKIN", "")

                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("MDMCHECKIN", strUdid)
                    }
                    strUdid = PrefUtils.getString("telravio_customer_id", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("telravio_customer_id", strUdid)
                    }
                    strUdid = PrefUtils.getString("telravio_user", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("telravio_user", strUdid)
                    }
                    strUdid = PrefUtils.getString("LI_USERID", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LI_USERID", strUdid)
                    }
                    strUdid = PrefUtils.getString("LOGINURL", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LOGINURL", strUdid)
                    }
                    strUdid = PrefUtils.getString("EMAIL_ADDRESS", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("EMAIL_ADDRESS", strUdid)
                    }
                    prefsJson.put(
                        "LOG_LEVEL", PrefUtils.getInt(
                            "LOG_LEVEL", Log.DEBUG))
                    prefsJson.put(
                        "ENABLE_LOGGING", PrefUtils.getBoolean("ENABLE_LOGGING", false))
                    prefsJson.put(
                        "ENROLLMENTPOSTPROCESSINGDONE",
                        PrefUtils.getBoolean("ENROLLMENTPOSTPROCESSINGDONE", false)
                    )
                    strUdid = AppLockUtils.getAppLockPin()
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("pref_app_lock_pin", strUdid)
                    }
                    strUdid = PrefUtils.getString("APP_LOCK_SETTINGS", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("APP_LOCK_SETTINGS", strUdid)
                    }
                    strUdid = PrefUtils.getString("PREF_USER_APP_INACTIVITY_SELECTION", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("PREF_USER_APP_INACTIVITY_SELECTION", strUdid)
                    }
                    strUdid = PrefUtils.getString("pref_registered_tags", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("pref_registered_tags", strUdid)
                    }
                    strUdid = PrefUtils.getString("AUTOLOCK_TIME_OUT", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("AUTOLOCK_TIME_OUT", strUdid)
                    }
                    prefsJson.put(
                        "PREF_USER_APP_LOCK_EXIT_SELECTION", PrefUtils.getBoolean(
                            "PREF_USER_APP_LOCK_EXIT_SELECTION", false))
                    prefsJson.put(
                        "LOCK_ON_EXIT", PrefUtils.getBoolean(
                            "LOCK_ON_EXIT", false))
                    prefsJson.put(
                        "PREF_MOBILE_AUTHENTICATOR_ENABLED", PrefUtils.getBoolean(
                            "PREF_MOBILE_AUTHENTICATOR_ENABLED", false))
                    prefsJson.put(
                        "PREF_SHOW_ALL_WEBAPP", PrefUtils.getBoolean(
                            "PREF_SHOW_ALL_WEBAPP", false))
                    prefsJson.put(
                        "DisableLocation", PrefUtils.getBoolean(
                            "DisableLocation", false))
                    prefsJson.put(
                        "prefs_authentication_always_show", PrefUtils.getBoolean(
                            "prefs_authentication_always_show", false))
                    strUdid = PrefUtils.getString("LI_DISPLAY_NAME", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LI_DISPLAY_NAME", strUdid)
                    }
                    strUdid = PrefUtils.getString("LI_CUSTOMER", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LI_CUSTOMER", strUdid)
                    }
                    strUdid = PrefUtils.getString("LI_CUSTOMER_PICTURE", "")
                    if (StringUtils.isNotEmpty(strUdid)) {
                        prefsJson.put("LI_CUSTOMER_PICTURE", strUdid)
                    }
                    strUdid = PrefUtils.getString("PREF_CLIENT_INSTALL_TYPE", "")
                    // These two keys use isNoneBlank, so whitespace-only values are skipped. The
                    // isNotEmpty keys above would copy such values.
                    if (StringUtils.isNoneBlank(strUdid)) {
                        prefsJson.put("PREF_CLIENT_INSTALL_TYPE", strUdid)
                    }
                    strUdid = PrefUtils.getString("pref_umc_secret", "")
                    if (StringUtils.isNoneBlank(strUdid)) {
                        prefsJson.put("pref_umc_secret", strUdid)
                    }
                    // Both pinning flags default to true when unset, unlike the other boolean
                    // flags, which default to false.
                    prefsJson.put(
                        "ENABLE_CERT_PINNING", PrefUtils.getBoolean(
                            "ENABLE_CERT_PINNING", true))
                    prefsJson.put("PIN_PROD_SERVER", PrefUtils.getBoolean("PIN_PROD_SERVER", true))
                    result = prefsJson.toString()
                } catch (e: JSONException) {
                    LogUtil.error(TAG, "Error building json string:$e")
                }
                return result
            }
    }

    /**
     * Restores the account list and mode from the database; googlePlayToken is not persisted, so
     * it starts null.
     */
    init {
        database = DBAdapter.getInstance()
        accounts = parseAccountList(database.afwAccounts)
        accountMode = database.afwAccountMode
    }
}
