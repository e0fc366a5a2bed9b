/*
 * Shows a pull-to-refresh list of policy items, grouped into setup, device, knox, afw and zso
 * categories, and keeps it in step with stored policy state. onResume fills the zso, container,
 * mode, device and afw items on the main thread, then queues type 3. LoadPolicies drains the
 * pendingTypes queue on Dispatchers.Default and turns each type into per-code counts. It then
 * applies each count on the main thread through updatePolicyItem and applyKnoxItem. Local
 * broadcasts can reload the device and afw items, recheck Play setup or queue one more type. The
 * loadPolicyRunning flag and the synchronized queue methods keep one loader draining the queue,
 * and onPostExecute restarts the loader if types were added while it ran.
 */
package app.authentication

import afw.AfwCreationSystemAppManager
import afw.AfwManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.ListFragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.PolicyAdapter
import app.adapter.PolicyCategory
import app.adapter.PolicyItem
import app.billing.BillingPolicy
import app.broadcast.LocalBroadcaster
import app.database.DBAdapter
import app.knox5.KnoxApiLevel
import app.log.LogUtil
import app.playstore.PlayStorePolicy
import app.policy7.KlmsActivator
import app.policy7.KnoxStatusChecker
import app.prefs.PrefUtils
import app.security.AfwUtils
import app.syncdata.SyncDataPolicy
import app.task2.BackgroundTask
import app.task2.TaskExecutor
import app.task2.UiTask
import app.util.AppLockUtils
import app.util.Task
import app.policy6.PolicyComplianceChecker
import app.policy6.SamsungAgentManager
import asynctask.PolicyResources
import com.telravio.directcontrol.profile.ui.IdentityPasswordProfile
import com.telravio.directcontrol.profile.ui.IdentityProfileDetail
import com.telravio.directcontrol.reporting.ReportingManager
import com.telravio.mdm.samsung.R
import email.EmailDeviceChecker
import exchange.ExchangeUtils
import knox.containercert.KnoxContainerCertificateManager
import knox.timakeystore.TimaKeyStorePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils
import policy.handler.ZsoConfig
import policy2.PolicyManagerHolder
import java.util.concurrent.ConcurrentHashMap

/**
 * Every lateinit field is assigned in onActivityCreated, so that callback must run before onResume
 * or any broadcast. Otherwise the receiver, pendingTypes, devicePolicyState and the categories
 * would throw on first use.
 */
class SetupFragment : ListFragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object

    /**
     * Category for afw payload items whose icon is not 2. Its title depends on whether
     * AfwUtils.isDeviceOwner was true when onActivityCreated ran.
     */
    private lateinit var afwCategory: PolicyCategory
    /**
     * Holds the most recent loader. onPause only tests it for null, so it stays non-null after the
     * first load has been started.
     */
    private var loadPoliciesTask: LoadPolicies? = null
    /**
     * Nullable because it is only set in onCreateView. onPostExecute stops the spinner only if it
     * exists.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var emptyProgressBar: ProgressBar? = null
    private var emptyText: TextView? = null

    /**
     * Matches three actions, built in onActivityCreated. It is registered in onResume and removed
     * in onPause, so broadcasts only reach the list while the fragment is resumed.
     */
    private lateinit var policyUpdateFilter: IntentFilter
    private lateinit var policyReceiver: PolicyUpdateReceiver

    private lateinit var pendingTypes: MutableList<Int>
    /**
     * True from the moment a loader's runnable has started it until onPostExecute or onPause
     * clears it. queuePolicyLoad only starts a new loader while this is false.
     */
    private var loadPolicyRunning: Boolean = false
    /**
     * Shared KnoxStatusChecker instance. Its getContainerState(false) and getContainerState(true)
     * results gate every knox count helper below.
     */
    private lateinit var devicePolicyState: KnoxStatusChecker
    /**
     * Status per string key, filled in the background by initInBackground and loadKnoxEmailAccount
     * and read on the main thread by checkStatusFromKnoxStatuses. A concurrent map lets both
     * threads touch it without extra locking. Entries are only added or replaced, never cleared.
     */
    private val knoxStatuses: ConcurrentHashMap<String, Int?> = ConcurrentHashMap()
    /**
     * Created in setupAdapter. Every method that adds, finds or removes items assumes setupAdapter
     * has already run.
     */
    private var policyAdapter: PolicyAdapter? = null
    private lateinit var zsoCategory: PolicyCategory
    private lateinit var setupCategory: PolicyCategory
    private lateinit var deviceCategory: PolicyCategory
    private lateinit var knoxCategory: PolicyCategory

    /**
     * Handles the three actions in policyUpdateFilter plus any other intent sent to this receiver.
     */
    private inner class PolicyUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A general policy update re-runs the synchronous device, afw and Play setup checks.
            // It does not queue a background count.
            if (StringUtils.equals(intent.action, "ACTION_POLICY_UPDATE")) {
                loadAllPreferences()
            } else if (StringUtils.equals(intent.action, "ACTION_GOOGLE_PLAY_SETUP_COMPLETED")) {
                checkGooglePlaySetup()
            } else {
                // When the intent has no "content type" extra, the value is 3, and
                // collectPolicyStatus expands 3 into the whole PolicyResources.knoxAll set. A
                // specific code such as 108 recounts only that one item.
                val typeContent = intent.getIntExtra("content type", 3)
                queuePolicyLoad(typeContent)
            }
        }
    }

    /**
     * Adds up many sources into one count for code 108. An example: 2 enterprise_vpn rows, 1
     * per_device_app_vpn row, and 3 per_app_vpn rows when getContainerState(true) is 3 give 6.
     * Zero means updatePolicyItem drops the item.
     */
    private fun getKnoxVpnSize(): Int {
        var vpnSize = 0
        val db = DBAdapter.getInstance()

        // The device-wide part is counted only when getContainerState(false) returns 3. Any other
        // state leaves those sources at 0.
        if (3 == devicePolicyState.getContainerState(false)) {
            val vpnCursor =
                db.queryTable(
                    "enterprise_vpn", null, "status!=? And is_default_troute_enabled!=?",
                    arrayOf(2.toString(), 1.toString()), null)
            // A null cursor counts as zero. Each cursor is closed right after reading its count,
            // so none is left open.
            if (vpnCursor != null) {
                vpnSize = vpnCursor.count
                vpnCursor.close()
            }
            val perDeviceCursor = db.queryTable("per_device_app_vpn",
                null,
                "policy_status<>?",
                arrayOf(1.toString()),
                null)
            if (perDeviceCursor != null) {
                vpnSize += perDeviceCursor.count
                perDeviceCursor.close()
            }

            // The profile table only counts at API levels from 6 up to below 11, so devices
            // outside that range skip it.
            if (KnoxApiLevel.isApiLevelAtLeast6() && KnoxApiLevel.isApiLevelBelow11()) {
                val knoxVpnCursor = db.queryTable("profile", null, "policykey = ? and profiletype != ?",
                    arrayOf(825.toString(), (-1).toString()),
                    null)
                if (knoxVpnCursor != null) {
                    vpnSize += knoxVpnCursor.count
                    knoxVpnCursor.close()
                }
            }
            // From API level 9, generic VPNs (non-system) and entries of perDeviceAppVpn2Map are
            // added as well. These can overlap in meaning with the older tables above, but the
            // method adds them without removing duplicates.
            if (KnoxApiLevel.isApiLevelAtLeast9()) {
                val gp2VpnList = db.getGenericVpns(false)
                vpnSize += gp2VpnList.size
                val perDevice2VpnMap = db.perDeviceAppVpn2Map
                vpnSize += perDevice2VpnMap.size
            }
        }
        // The per-app part uses getContainerState(true), a separate check from the device-wide
        // part. Either part can add to the total on its own.
        if (3 == devicePolicyState.getContainerState(true)) {
            val cursor =
                db.queryTable("per_app_vpn", null, "policy_status<>?",
                    arrayOf(1.toString()), null)
            if (cursor != null) {
                vpnSize += cursor.count
                cursor.close()
            }
            if (KnoxApiLevel.isApiLevelAtLeast9()) {
                vpnSize += db.perAppVpn2Map.size
            }
        }
        return vpnSize
    }

    /**
     * Returns only 0 or 1. Any number of matching exchangeaccount rows, target 2 and status not 8,
     * still shows as one item.
     */
    private fun getKnoxExchangeSize(): Int {
        var size = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val db = DBAdapter.getInstance()
            val accounts = db.getEntriesFromTable("exchangeaccount",
                "target=? AND status!=?",
                arrayOf(2.toString(), 8.toString()))
            if (accounts.size > 0) {
                size++
            }
        }
        return size
    }

    /**
     * From list 4 only policies with policySupported count. Every entry of list 28 counts whether
     * supported or not.
     */
    private fun getKnoxPasscodeSize(): Int {
        var passcodeSize = 0
        if (3 == devicePolicyState.getContainerState(true)) {
            val db = DBAdapter.getInstance()
            val policies = db.getPolicyList(4)
            for (policy in policies) {
                if (policy.policySupported) {
                    passcodeSize++
                }
            }
            passcodeSize += db.getPolicyList(28).size
        }
        return passcodeSize
    }

    /**
     * Counts rows of policy list 22 when getContainerState(false) is 3, and logs the count at
     * start and end.
     */
    private fun getKnoxAuditLogPolicySize(): Int {
        LogUtil.debug("SetupFragment", "getKnoxAuditLogPolicySize-begin")
        var count = 0

        if (3 == devicePolicyState.getContainerState(false)) {
            val db = DBAdapter.getInstance()
            val rows = db.getPolicyList(22)
            count = rows.size
        }
        LogUtil.debug("SetupFragment", "getKnoxAuditLogPolicySize-end count: $count")

        return count
    }

    /**
     * Counts policy list 13 when getContainerState(true) is 3.
     */
    private fun getKnoxRestrictionSize(): Int {
        var restrictionSize = 0
        if (3 == devicePolicyState.getContainerState(true)) {
            val db = DBAdapter.getInstance()
            val rows = db.getPolicyList(13)
            restrictionSize = rows.size
        }
        return restrictionSize
    }

    /**
     * Like getKnoxPasscodeSize, but only for list 27, counting just the supported entries, and
     * gated on getContainerState(false).
     */
    private fun getKnoxGarlaRoSize(): Int {
        LogUtil.debug("SetupFragment", "getKnoxGarlaRoSize-begin")
        var size = 0
        if (3 == devicePolicyState.getContainerState(false)) {
            val db = DBAdapter.getInstance()
            val rows = db.getPolicyList(27)
            for (policy in rows) {
                if (policy.policySupported) {
                    size++
                }
            }
        }
        LogUtil.debug("SetupFragment", "getKnoxGarlaRoSize-end count: $size")
        return size
    }

    /**
     * Counts policy list 5 when getContainerState(true) is 3.
     */
    private fun getKnoxBrowserSize(): Int {
        var browserSize = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val browserPolicyList = DBAdapter.getInstance().getPolicyList(5)
            browserSize = browserPolicyList.size
        }
        return browserSize
    }

    /**
     * Counts knox_email rows where status is not 2 and target is 2. A null cursor gives 0.
     */
    private fun getKnoxEmailAccountSize(): Int {
        var emailAccountSize = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val cursor =
                DBAdapter.getInstance().queryTable("knox_email", null,
                    "status!=? AND target=?",
                    arrayOf(2.toString(), 2.toString()),
                    null)
            if (cursor != null) {
                emailAccountSize = cursor.count
                cursor.close()
            }
        }

        return emailAccountSize
    }

    /**
     * Counts every knox_email_permission row, with no filter, when getContainerState(true) is 3.
     */
    private fun getKnoxEmailPermissionSize(): Int {
        var emailPermissionSize = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val cursor =
                DBAdapter.getInstance().queryTable("knox_email_permission", null,
                    null, null, null)
            if (cursor != null) {
                emailPermissionSize = cursor.count
                cursor.close()
            }
        }

        return emailPermissionSize
    }

    /**
     * Counts every knox_firewall row, with no filter, when getContainerState(true) is 3.
     */
    private fun getKnoxFirewallSize(): Int {
        var size = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val cursor =
                DBAdapter.getInstance().queryTable("knox_firewall", null, null, null,
                    null)
            if (cursor != null) {
                size = cursor.count
                cursor.close()
            }
        }

        return size
    }

    /**
     * Excludes rows whose status is 4. The filter is written inline, so it takes no selection
     * arguments.
     */
    private fun getKnoxDeviceAccountSize(): Int {
        var size = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val db = DBAdapter.getInstance()
            val cursor =
                db.queryTable("knox_account_policy", null,
                    "status <> 4", null, null)
            if (cursor != null) {
                size = cursor.count
                cursor.close()
            }
        }
        return size
    }

    /**
     * Returns 1 only if getContainerState(false) is 3 and the preference key exists. The stored
     * value itself is not read.
     */
    private fun getKnoxAttestationSize(): Int {
        var size = 0
        if (3 == devicePolicyState.getContainerState(false)
            && PrefUtils.contains("ATTESTATION_VERIFICATION_REQUIRED_GP")
        ) {
            size++
        }
        return size
    }

    /**
     * Adds the sizes of policy lists 20 and 21. For example, 2 and 1 give 3.
     */
    private fun getKnoxCertificateSize(): Int {
        var size = 0

        if (3 == devicePolicyState.getContainerState(false)) {
            val db = DBAdapter.getInstance()
            val non_container_certificates = db.getPolicyList(20)
            size += non_container_certificates.size
            LogUtil.debug("SetupFragment", "count=$size")

            val rmm_certificates = db.getPolicyList(21)
            size += rmm_certificates.size
        }
        LogUtil.debug("SetupFragment", "count=$size")
        return size
    }

    /**
     * Count of certificates known to KnoxContainerCertificateManager. The status of item 125 comes
     * from the same manager in checkStatusFromKnoxStatuses.
     */
    private fun getKnoxContainerCertSize(): Int {
        var size = 0
        if (3 == devicePolicyState.getContainerState(true)) {
            val certificateManager = KnoxContainerCertificateManager.getInstance()
            size = certificateManager.certificates.size
        }
        LogUtil.debug("SetupFragment", "getKnoxContainerCertSize: $size")
        return size
    }

    /**
     * Counts policy list 37 when getContainerState(false) is 3.
     */
    private fun getKnoxDeviceRestrictionPolicySize(): Int {
        LogUtil.debug("SetupFragment", "getKnoxDeviceRestrictionPolicySize-begin")
        var size = 0

        if (3 == devicePolicyState.getContainerState(false)) {
            size = DBAdapter.getInstance().getPolicyList(37).size
        }
        LogUtil.debug("SetupFragment", "getKnoxDeviceRestrictionPolicySize-end count: $size")
        return size
    }

    /**
     * loadState runs before policyValue is read, so the count reflects freshly loaded state and
     * not a stale cached value.
     */
    private fun getKnoxTimaKeyStoreSize(): Int {
        LogUtil.debug("SetupFragment", "getKnoxTimaKeyStoreSize-begin")

        var size = 0
        if (3 == devicePolicyState.getContainerState(false)) {
            TimaKeyStorePolicy.getInstance().loadState()
            if (TimaKeyStorePolicy.getInstance().policyValue != null) {
                size++
            }
        }
        LogUtil.debug("SetupFragment", "getKnoxTimaKeyStoreSize-end count: $size")

        return size
    }

    /**
     * This is the reverse of the first query in getKnoxVpnSize: only rows with
     * is_default_troute_enabled 1 count here, plus the generic VPN list fetched with true.
     */
    private fun getKnoxSystemVpnSize(): Int {
        var size = 0

        if (3 == devicePolicyState.getContainerState(false)) {
            val db = DBAdapter.getInstance()
            val vpnCursor =
                db.queryTable("enterprise_vpn", null, "status!=? And is_default_troute_enabled=?",
                    arrayOf(2.toString(), 1.toString()), null)
            if (vpnCursor != null) {
                size = vpnCursor.count
                vpnCursor.close()
            }
            if (KnoxApiLevel.isApiLevelAtLeast9()) {
                val gp2VpnList = db.getGenericVpns(true)
                size += gp2VpnList.size
            }
        }
        return size
    }

    /**
     * Returns 1 when SyncDataPolicy has any entries and 0 otherwise, however many entries there
     * are.
     */
    private fun getKnoxSyncDataSize(): Int {
        LogUtil.debug("SetupFragment", "getKnoxSycnDataSize-begin")

        var size = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val syncDataPolicy = SyncDataPolicy.getInstance()
            size = if (syncDataPolicy.entries.size > 0) 1 else 0
        }
        LogUtil.debug("SetupFragment", "getKnoxSycnDataSize-end count: $size")

        return size
    }

    /**
     * Returns 1 when the Play Store policy value is not blank, so a value of only whitespace
     * counts as none.
     */
    private fun getKnoxGooglePlaySize(): Int {
        var size: Int
        LogUtil.debug("SetupFragment", "getKnoxGooglePlaySize-begin")

        size = 0
        if (3 == devicePolicyState.getContainerState(true)) {
            val policy = PlayStorePolicy.getInstance()
            if (StringUtils.isNotBlank(policy.policyValue)) {
                size++
            }
        }
        LogUtil.debug("SetupFragment", "getKnoxGooglePlaySize-end count: $size")

        return size
    }

    /**
     * Both conditions must hold: the billing policy is active and its license key is not blank.
     */
    private fun getKnoxBillingSize(): Int {
        var size: Int
        LogUtil.debug("SetupFragment", "getKnoxBillingSize-begin")
        size = 0
        if (3 == devicePolicyState.getContainerState(true)) {
            val billingPolicy = BillingPolicy.getInstance()
            if (billingPolicy.isActive) {
                if (StringUtils.isNotBlank(billingPolicy.licenseKey)) {
                    size++
                }
            }
        }
        LogUtil.debug("SetupFragment", "getKnoxBillingSize-end count: $size")

        return size
    }

    /**
     * Adds knox_application rows whose policy_status is not 1 to app_whitelist rows whose status
     * is not 2. The cursor variable is reused for the second query.
     */
    private fun getKnoxApplicationSize(): Int {
        var appSize = 0

        if (3 == devicePolicyState.getContainerState(true)) {
            val db = DBAdapter.getInstance()
            var cursor =
                db.queryTable("knox_application", null,
                    "policy_status<> 1",
                    null,
                    null)

            if (cursor != null) {
                appSize = cursor.count
                cursor.close()
            }

            cursor = db.queryTable("app_whitelist", null,
                "status<> 2",
                null,
                null)
            if (cursor != null) {
                appSize += cursor.count
                cursor.close()
            }
        }
        return appSize
    }

    /**
     * Runs on the main thread from onResume. The zso item is always removed first, then added back
     * only when zso certificates exist, so it never appears twice.
     */
    private fun loadZsoCertificatePreference() {
        val db = DBAdapter.getInstance()
        val zsoCerts = db.allZsoCerts

        policyAdapter!!.removePolicy("com.telravio.mobile.certificate.androidforwork.devicezso.")

        if (zsoCerts.isNotEmpty()) { //only add if zso cert exists
            val item = PolicyItem()
            item.key = "com.telravio.mobile.certificate.androidforwork.devicezso."
            item.title = getString(R.string.profile_zso_certificate_installation_status)
            // The icon reflects compliance across all zso configs, not just the first one.
            item.iconType = getZsoCertStatus(zsoCerts)
            val intent = Intent(activity, IdentityProfileDetail::class.java)
            intent.putExtra("profile_type", item.key)
            item.intent = intent
            policyAdapter!!.addPolicy(zsoCategory, item)
        }
    }

    /**
     * Returns 2 as soon as any config is not compliant and 4 only if all are. An empty list would
     * also give 4, but loadZsoCertificatePreference only calls this with a non-empty list.
     */
    private fun getZsoCertStatus(zsoCerts: List<ZsoConfig>): Int {
        for (config: ZsoConfig in zsoCerts) {
            if (!config.isCompliant) {
                return 2
            }
        }
        return 4
    }

    /**
     * Merges the state of several policy managers into one item. hasPolicy and compliant are each
     * an OR across the names. For example, manager A with policies and no compliant count plus
     * manager B with a compliant count of 1 gives an item with icon 2. Returns null when no name
     * has policies, or when managerNames is null, and the caller then removes the key.
     */
    private fun buildPolicyItem(key: String, titleId: Int, managerNames: Array<String>?): PolicyItem? {
        var hasPolicy = false
        var compliant = false

        managerNames?.also { names ->
            val manager = PolicyManagerHolder.getManager()
            for (name in names) {
                val policy = manager.getPolicy(name)
                // Names with no registered manager are skipped and add nothing to either flag.
                if (policy != null) {
                    hasPolicy = hasPolicy or policy.hasPolicies()
                    compliant = compliant or (policy.compliantCount > 0)
                }
            }
        }

        var item: PolicyItem? = null
        if (hasPolicy) {
            // Only the password key opens IdentityPasswordProfile. Every other key opens
            // IdentityProfileDetail with the key as profile_type.
            val detailClass: Class<*> = if (StringUtils.equals(key, "password_policy_key")) {
                IdentityPasswordProfile::class.java
            } else IdentityProfileDetail::class.java

            // An item already in the adapter is reused, so only its icon is refreshed. Its title
            // and intent stay as they were first built.
            item = policyAdapter!!.findPolicy(key)
            if (item == null) {
                item = PolicyItem()
                item.key = key
                item.title = getString(titleId)

                val intent = Intent(activity, detailClass)
                intent.putExtra("profile_type", key)
                item.intent = intent
            }
            // Icon 2 sends the item to setupCategory in applyDeviceItem or applyAfwItem, and icon
            // 4 sends it to that method's own category.
            item.iconType = if (compliant) 2 else 4
        }

        return item
    }

    // Maps a policy status to the icon type of its list item
    private fun toItemStatus(status: Int): Int {
        var iconType: Int = 0
        // Unknown statuses keep icon 0. For example, toPolicyType returns 1 for two non-compliant
        // VPN policies, and 1 maps here to icon 2.
        when (status) {
            0, 2, 3, 4 -> iconType = 4
            1, 5, 6 -> iconType = 2
            else -> LogUtil.debug("SetupFragment", "wrong status")
        }
        return iconType
    }

    /**
     * One pass of the background loader. execute must be called on the main thread, because it
     * reads viewLifecycleOwner, which fails when the fragment has no view.
     */
    inner class LoadPolicies : Task {
        override
        fun execute() {
            // The coroutine is tied to the view lifecycle, so destroying the view cancels it. In
            // that case onPostExecute is skipped and loadPolicyRunning stays as it was.
            viewLifecycleOwner.lifecycleScope.launch {
                val result = initInBackground()
                onPostExecute(result)
            }
        }

        /**
         * Keeps polling until the queue is empty, including types queued while it runs. All counts
         * go into one SparseIntArray keyed by code, so a later count for the same code replaces an
         * earlier one.
         */
        private suspend fun initInBackground(): SparseIntArray {
            val result = SparseIntArray()
            withContext(Dispatchers.Default) {
                var value = pollPendingType()
                while (value != null) {
                    LogUtil.debug("SetupFragment", " doInbackgound start: $value")
                    collectPolicyStatus(value, result)
                    value = pollPendingType()
                }

                LogUtil.debug("SetupFragment", "number policies reload: " + result.size())
                // The status map is refreshed only when at least one code was counted and knox is
                // supported. Otherwise knoxStatuses keeps its earlier values.
                if (result.size() > 0 && SamsungAgentManager.getInstance().isKnoxSupported) {
                    val pairs = DBAdapter.getInstance().topLevelKnoxStatuses
                    knoxStatuses.putAll(pairs)

                    val accounts = DBAdapter.getInstance().getEntriesFromTable(
                        "exchangeaccount",
                        "target=? AND status!=?",
                        arrayOf(2.toString(), 8.toString()))
                    // Only the first matching exchangeaccount row sets knox_exchange. It
                    // overwrites whatever topLevelKnoxStatuses put under that key.
                    if (accounts != null && accounts.isNotEmpty()) {
                        val exchangeStatus = accounts[0].status
                        val knoxStatus = ExchangeUtils.mapStatusCode(exchangeStatus)
                        LogUtil.debug("SetupFragment", "checkConvertedExchangeAccountStatus->$knoxStatus")
                        knoxStatuses["knox_exchange"] = knoxStatus
                    } else {
                        LogUtil.debug("SetupFragment", "checkExchangeAccountEmpty")
                    }
                    loadKnoxEmailAccount()
                }
            }
            return result
        }
        /**
         * Runs on the main thread after the background step. It applies results, refreshes the two
         * setup items and may start another loader.
         */
        private fun onPostExecute(result: SparseIntArray?) {
            LogUtil.debug("SetupFragment", " onPostExecute start")

            // The flag is cleared before the queue is checked, so startLoadPolicies can run again
            // when types were queued during the background step.
            loadPolicyRunning = false
            // If the fragment has been detached, the results are dropped and the queue is not
            // restarted.
            if (activity == null) {
                return
            }
            if (result != null && result.size() > 0) {
                val size = result.size()
                for (i in 0 until size) {
                    updatePolicyItem(result.keyAt(i), result.valueAt(i))
                }
            }
            LogUtil.debug("SetupFragment", " onPostExecute end")

            loadEnableKnoxModePreference()
            loadCreateContainerPreference()
            // Types queued after the background loop finished its last poll are still waiting
            // here. This restart keeps them from being lost.
            if (pendingTypes.size > 0) {
                LogUtil.debug("SetupFragment", "still have task, so start task again")
                startLoadPolicies()
            }
            // The empty view is updated only when the list is empty and AppLockUtils reports an
            // earlier profile update.
            if (policyAdapter!!.count == 0 && activity != null && AppLockUtils.hasProfileLastUpdate()) {
                updateEmptyView()
            }

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout!!.isRefreshing = false
            }
        }
    }

    /**
     * Stores the email check result under the key that updatePolicyItem reads for code 105.
     */
    private fun loadKnoxEmailAccount() {
        val status = EmailDeviceChecker.getCheckResult()
        knoxStatuses["knox_email_account"] = status
    }

    /**
     * Does nothing when knox is not supported, so type 3 then yields an empty result and no items
     * are changed.
     */
    private fun addKnoxStatuses(resultArray: SparseIntArray) {
        if (SamsungAgentManager.getInstance().isKnoxSupported) {
            for (code in PolicyResources.knoxAll) {
                putPolicyStatus(code, resultArray)
            }
        }
    }

    /**
     * Codes not listed here, for example 107, 112 and 117, add nothing to the array.
     * updatePolicyItem also ignores them, because it returns early for unknown codes.
     */
    private fun putPolicyStatus(code: Int, resultArray: SparseIntArray) {
        when (code) {
            101 -> resultArray.put(code, getKnoxPasscodeSize())
            102 -> resultArray.put(code, getKnoxExchangeSize())
            103 -> resultArray.put(code, getKnoxRestrictionSize())
            104 -> resultArray.put(code, getKnoxBrowserSize())
            105 -> resultArray.put(code, getKnoxEmailAccountSize())
            106 -> resultArray.put(code, getKnoxEmailPermissionSize())
            108 -> resultArray.put(code, getKnoxVpnSize())
            109 -> resultArray.put(code, getKnoxApplicationSize())
            110 -> resultArray.put(code, getKnoxFirewallSize())
            111 -> resultArray.put(code,
                getKnoxDeviceAccountSize())
            113 -> resultArray.put(code, getKnoxAttestationSize())
            114 -> resultArray.put(code,
                getKnoxCertificateSize())
            115 -> resultArray.put(code, getKnoxAuditLogPolicySize())
            116 -> resultArray.put(code, getKnoxSystemVpnSize())
            119 -> resultArray.put(code, getKnoxGooglePlaySize())
            120 -> resultArray.put(code, getKnoxTimaKeyStoreSize())
            121 -> resultArray.put(code,
                getKnoxGarlaRoSize())
            123 -> resultArray.put(code, getKnoxSyncDataSize())
            124 -> resultArray.put(code, getKnoxBillingSize())
            125 -> resultArray.put(code,
                getKnoxContainerCertSize())
            126 -> resultArray.put(code, getKnoxDeviceRestrictionPolicySize())
        }
    }

    // Maps a stored Knox status to the status used for the list item
    private fun checkStatusFromKnoxStatuses(forKey: String): Int {
        // The container certificate item skips the map. It gives 4 when no certificate is pending
        // and 6 otherwise.
        if (StringUtils.equals(forKey, "knox_container_certificate")) {
            val ccm = KnoxContainerCertificateManager.getInstance()
            return if (ccm.hasNoPending()) 4 else 6
        }

        val status = knoxStatuses[forKey]
        LogUtil.debug("SetupFragment", "checkStatusFromKnoxStatuses->$status")
        // A missing key or an unknown value gives 3. Stored 1, 2 and 3 map to 4, 5 and 6. For
        // example, a stored 2 gives 5, toItemStatus turns that into icon 2, and applyKnoxItem puts
        // the item in setupCategory.
        var result: Int = 3
        if (status != null) {
            when (status) {
                1 -> result = 4
                2 -> result = 5
                3 -> result = 6
            }
        }
        return result
    }

    /**
     * Turns the count of non-compliant system VPN account policies into the status used by code
     * 116.
     */
    private fun checkKnoxSystemVpnPolicy(): Int {
        LogUtil.debug("SetupFragment", "checkKnoxSystemVpnPolicy-begin")
        val nonCompliance = PolicyComplianceChecker.countKnoxVpnAccountPolicies()
        val status = toPolicyType(nonCompliance)
        LogUtil.debug("SetupFragment", "checkKnoxSystemVpnPolicy-end policyType: $status")
        return status
    }

    /**
     * Type 3 expands to every code in PolicyResources.knoxAll. Any other type is treated as a
     * single code. The null check only logs and returns.
     */
    private fun collectPolicyStatus(type: Int, resultList: SparseIntArray?) {
        if (resultList == null) {
            LogUtil.debug("SetupFragment", "resultList == null")
            return
        }
        LogUtil.debug("SetupFragment", "checkCurrentLoadingType->$type")
        if (type == 3) {
            addKnoxStatuses(resultList)
        } else {
            putPolicyStatus(type, resultList)
        }
        LogUtil.debug("SetupFragment", "checkPoliciesStatus: $type result: " + resultList.size())
    }

    /**
     * Supplies the status for code 121 from the count of non-compliant advanced restriction
     * policies.
     */
    private fun checkKnoxAdvancedRestrictionPolicy(): Int {
        LogUtil.debug("SetupFragment", "checkKnoxAdvancedRestrictionPolicy-begin")
        val nonCompliance = PolicyComplianceChecker.countKnoxAdvancedRestrictionPolicies()
        val policyType = toPolicyType(nonCompliance)
        LogUtil.debug("SetupFragment", "checkKnoxAdvancedRestrictionPolicy-end policyType: $policyType, nonCompliance=$nonCompliance")
        return policyType
    }

    /**
     * Supplies the status for code 114 from the certificate compliance check result.
     */
    private fun checkKnoxCertificatePolicy(): Int {
        LogUtil.debug("SetupFragment", "checkKnoxCertificatePolicy-begin")
        val nonCompliance = PolicyComplianceChecker.checkKnoxCertificatePolicyCompliance()
        val policyType = toPolicyType(nonCompliance)
        LogUtil.debug("SetupFragment", "checkKnoxCertificatePolicy-end policyType: $policyType")
        return policyType
    }

    /**
     * Supplies the status for code 108 from the count of non-compliant VPN policies.
     */
    private fun checkKnoxVpnPolicy(): Int {
        LogUtil.debug("SetupFragment", "checkKnoxVpnPolicy-begin")
        val nonCompliance = PolicyComplianceChecker.countKnoxVpnPolicies()
        val policyType = toPolicyType(nonCompliance)
        LogUtil.debug("SetupFragment", "checkKnoxVpnPolicy-end policyType: $policyType")
        return policyType
    }

    /**
     * 0 non-compliant gives 2, any positive count gives 1, and a negative count gives 0. Status 0
     * matches no case in applyKnoxItem, so that item is not placed in a category.
     */
    private fun toPolicyType(nonCompliance: Int): Int {
        return when {
            nonCompliance == 0 -> 2
            nonCompliance > 0 -> 1
            else -> 0
        }
    }

    @Synchronized
    private fun addPendingType(type: Int) {
        pendingTypes.add(type)
    }

    /**
     * Removes from the head, so types are handled in the order they were queued. Returns null when
     * the queue is empty, which ends the loop in initInBackground.
     */
    @Synchronized
    private fun pollPendingType(): Int? {
        return if (pendingTypes.size > 0) {
            val result = pendingTypes[0]
            pendingTypes.removeAt(0)
            result
        } else null
    }

    /**
     * Always queues the type first, then starts a loader only if none is marked as running. A
     * running loader picks up the new type in its poll loop or in the restart from onPostExecute.
     */
    @Synchronized
    private fun queuePolicyLoad(type: Int) {
        addPendingType(type)
        LogUtil.debug("SetupFragment", "mLoadPolicyTaskRunning=$loadPolicyRunning type: $type")
        if (!loadPolicyRunning) {
            startLoadPolicies()
        }
    }

    /**
     * Hands the start to TaskExecutor as a UI task, because LoadPolicies.execute needs the view
     * lifecycle owner. loadPolicyRunning is set only when that runnable actually runs, not when it
     * is submitted.
     */
    @Synchronized
    private fun startLoadPolicies() {
        TaskExecutor.getInstance().submitWithContext(activity, object : Runnable {
            @UiTask
            override fun run() {
                loadPoliciesTask = LoadPolicies()
                loadPoliciesTask!!.execute()
                loadPolicyRunning = true
            }
        })
    }

    /**
     * Must run before any method that uses policyAdapter. onActivityCreated calls it first for
     * that reason.
     */
    private fun setupAdapter() {
        policyAdapter = PolicyAdapter(activity)
        listAdapter = policyAdapter

        // A click opens the item's intent when it has one, or else runs its clickCallback.
        // Positions that do not hold a PolicyItem are ignored.
        listView!!.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            val item = policyAdapter!!.getItem(position) as? PolicyItem ?: return@setOnItemClickListener
            if (item.intent != null) {
                requireActivity().startActivity(item.intent)
            } else {
                item.clickCallback?.onClick()
            }
        }
    }

    /**
     * Rebuilds each device item listed in PolicyResources.titleResIds. Keys with no active
     * policies are removed, so stale items disappear.
     */
    private fun loadPreferences() {
        for (key in PolicyResources.titleResIds.keys) {
            val titleId = PolicyResources.titleResIds[key]!!
            val item = buildPolicyItem(key, titleId, PolicyResources.payloadPackages[key])
            if (item == null) {
                policyAdapter!!.removePolicy(key)
            } else {
                applyDeviceItem(item, true)
            }
        }
    }

    /**
     * Icon 4 goes to deviceCategory and icon 2 to setupCategory, each after removing any old copy
     * so the item moves rather than duplicates. Other icons leave the adapter unchanged. The
     * callers shown pass shouldAdd true.
     */
    private fun applyDeviceItem(item: PolicyItem?, shouldAdd: Boolean) {
        if (item == null) return
        if (shouldAdd) {
            if (item.iconType == 4) {
                policyAdapter!!.removePolicy(item.key)
                policyAdapter!!.addPolicy(deviceCategory, item)
            } else if (item.iconType == 2) {
                policyAdapter!!.removePolicy(item.key)
                policyAdapter!!.addPolicy(setupCategory, item)
            }
        } else {
            policyAdapter!!.addPolicy(deviceCategory, item)
        }
    }

    /**
     * Same as loadPreferences, but for afw payload keys. A key present in afwPayloadPackages
     * without a title id fails on the non-null assertion.
     */
    private fun loadAfwPreferences() {
        for (key in PolicyResources.afwPayloadPackages.keys) {
            val titleId = PolicyResources.afwTitleResIds[key]!!
            val item = buildPolicyItem(key, titleId, PolicyResources.afwPayloadPackages[key])
            if (item == null) {
                policyAdapter!!.removePolicy(key)
            } else {
                applyAfwItem(item, true)
            }
        }
    }

    /**
     * Mirrors applyDeviceItem, with afwCategory in place of deviceCategory.
     */
    private fun applyAfwItem(item: PolicyItem?, shouldAdd: Boolean) {
        if (item == null) return
        if (shouldAdd) {
            if (item.iconType == 4) {
                policyAdapter!!.removePolicy(item.key)
                policyAdapter!!.addPolicy(afwCategory, item)
            } else if (item.iconType == 2) {
                policyAdapter!!.removePolicy(item.key)
                policyAdapter!!.addPolicy(setupCategory, item)
            }
        } else {
            policyAdapter!!.addPolicy(afwCategory, item)
        }
    }

    /**
     * Turns one count from the loader into a list item. The code chooses the key, title and status
     * key. A count of 0 or less removes the item. Otherwise the status comes either from a
     * compliance check (codes 108, 114, 116 and 121) or from knoxStatuses (all other codes).
     */
    private fun updatePolicyItem(code: Int, count: Int) {
        var needApplyKnox = false
        val key: String
        val title: Int
        val statusKey: String
        var status = 0
        // Codes 108 and 116 both use the status key knox_vpn, but that key is never read for them,
        // because their status comes from a compliance check instead.
        when (code) {
            101 -> {
                key = "passcode_policy_knox_key"
                title = R.string.policy_knox_passcode_title
                statusKey = "knox_passcode"
                needApplyKnox = true
            }
            102 -> {
                key = "exchange_policy_knox_key"
                title = R.string.policy_knox_exchange_title
                statusKey = "knox_exchange"
                needApplyKnox = true
            }
            103 -> {
                key = "restriction_policy_knox_key"
                title = R.string.policy_knox_restriction_title
                statusKey = "knox_restriction"
                needApplyKnox = true
            }
            104 -> {
                key = "browser_policy_knox_key"
                title = R.string.policy_knox_browser_title
                statusKey = "knox_browser"
                needApplyKnox = true
            }
            105 -> {
                key = "email_policy_knox_key"
                title = R.string.policy_knox_email_title
                statusKey = "knox_email_account"
                needApplyKnox = true
            }
            106 -> {
                key = "email_permission_policy_knox_key"
                title = R.string.policy_knox_email_permission_title
                statusKey = "knox_email_permission"
                needApplyKnox = true
            }
            108 -> {
                status = checkKnoxVpnPolicy()
                key = "vpn_policy_knox_key"
                title = R.string.policy_knox_vpn_title
                statusKey = "knox_vpn"
            }
            109 -> {
                key = "application_policy_knox_key"
                title = R.string.policy_knox_application_title
                statusKey = "knox_application"
                needApplyKnox = true
            }
            110 -> {
                key = "firewall_policy_knox_key"
                title = R.string.policy_knox_firewall_title
                statusKey = "knox_firewall"
                needApplyKnox = true
            }
            111 -> {
                LogUtil.debug("SetupFragment", "device account")
                key = "device_account_policy_key"
                title = R.string.policy_knox_device_account_title
                statusKey = "knox_device_account"
                needApplyKnox = true
            }
            113 -> {
                LogUtil.debug("SetupFragment", "device attestation")
                key = "attestation_policy_knox_key"
                title = R.string.policy_knox_attestation_title
                statusKey = "knox_device_attestation"
                needApplyKnox = true
            }
            114 -> {
                status = checkKnoxCertificatePolicy()
                key = "certificate_knox_key"
                title = R.string.certificate_title
                statusKey = "knox_certificate"
            }
            115 -> {
                LogUtil.debug("SetupFragment", "knox audit log")
                key = "auditlog_policy_knox_key"
                title = R.string.policy_knox_audit_log_title
                statusKey = "knox_auditlog_enable"
                needApplyKnox = true
            }
            116 -> {
                status = checkKnoxSystemVpnPolicy()
                key = "system_vpn_policy_knox_key"
                title = R.string.policy_knox_system_vpn_title
                statusKey = "knox_vpn"
            }
            119 -> {
                key = "google_play_policy_key"
                title = R.string.policy_knox_google_play_title
                statusKey = "knox_googleplay"
                needApplyKnox = true
            }
            120 -> {
                key = "tima_keystore_key"
                title = R.string.policy_knox_tima_keystore_title
                statusKey = "knox_timakeystore"
                needApplyKnox = true
            }
            121 -> {
                status = checkKnoxAdvancedRestrictionPolicy()
                key = "advanced_restriction_policy_key"
                title = R.string.policy_knox_advanced_restriction_title
                statusKey = "knox_garlaro"
            }
            123 -> {
                key = "container_sync_data_type"
                title = R.string.policy_knox_default_configure
                statusKey = "knox_sync_data_type"
                needApplyKnox = true
            }
            124 -> {
                key = "billing_policy_knox_key"
                title = R.string.policy_knox_billing_title
                statusKey = "knox_billing"
                needApplyKnox = true
            }
            125 -> {
                key = "container_certificate_key"
                title = R.string.container_certificate_title
                statusKey = "knox_container_certificate"
                needApplyKnox = true
            }
            126 -> {
                LogUtil.debug("SetupFragment", "Knox device restriction")
                key = "knox_device_restriction_key"
                title = R.string.policy_knox_device_restriction_title
                statusKey = "knox_device_restriction_allowadminappinstallation"
                needApplyKnox = true
            }
            else -> return
        }
        if (count <= 0) {
            policyAdapter!!.removePolicy(key)
        } else {
            // needApplyKnox is only set for codes whose status is not already computed in the
            // when, so the two ways of getting a status never both apply.
            if (needApplyKnox) {
                status = checkStatusFromKnoxStatuses(statusKey)
                LogUtil.debug("SetupFragment", "checkStatusForKnox->$status->forKey->$statusKey")
            }
            var item = policyAdapter!!.findPolicy(key)
            if (item == null) {
                item = PolicyItem()
                item.key = key
                item.title = getString(title)

                // Unlike buildPolicyItem, the detail intent carries the numeric code under
                // "content type" rather than a profile key.
                val intent = Intent(activity, IdentityProfileDetail::class.java)
                intent.putExtra("content type", code)
                item.intent = intent
            }
            val itemStatus = toItemStatus(status)
            item.iconType = itemStatus
            LogUtil.debug("SetupFragment", "checkStatusForItem->$itemStatus")
            // The raw status, not the icon type, decides the category. For example, status 5 goes
            // to setupCategory and status 4 to knoxCategory.
            applyKnoxItem(status, count, item, true)
        }
    }

    /**
     * Statuses 1, 5 and 6 move the item to setupCategory, and 2, 3 and 4 to knoxCategory. Any
     * other status, or a count of 0 or less, leaves the adapter unchanged.
     */
    private fun applyKnoxItem(status: Int, count: Int, item: PolicyItem?, shouldAdd: Boolean) {
        if (item == null || count <= 0) return
        if (shouldAdd) {
            when (status) {
                1, 5, 6 -> {
                    policyAdapter!!.removePolicy(item.key)
                    policyAdapter!!.addPolicy(setupCategory, item)
                }

                2, 3, 4 -> {
                    policyAdapter!!.removePolicy(item.key)
                    policyAdapter!!.addPolicy(knoxCategory, item)
                }
            }
        } else {
            policyAdapter!!.addPolicy(knoxCategory, item)
        }
    }

    /**
     * While the afw manager reports pending, only the enable item is shown in setupCategory.
     * Otherwise that item is removed and the afw payload items are loaded instead. The cast yields
     * null when no matching manager exists, and that is treated as not pending.
     */
    private fun checkAfwEnable() {
        val manager = PolicyManagerHolder.getManager().getPolicy(
            "com.telravio.mobile.androidforwork") as? AfwCreationSystemAppManager
        if (manager != null && manager.markPending()) {
            var afwItem = policyAdapter!!.findPolicy("afw_enable_key")
            if (afwItem == null) {
                afwItem = PolicyItem()
                afwItem.key = "afw_enable_key"
                afwItem.title = getString(R.string.afw_enable_work_profile)
                // Order -1 places this item ahead of regular items in its category.
                afwItem.order = -1
                afwItem.iconType = 2
                afwItem.clickCallback = PolicyItem.ClickCallback {
                    // If a container already exists on an API level 24 device, a blocking dialog
                    // is shown instead of the OTP fetch.
                    if (PrefUtils.getBoolean("KnoxContainerExisted", false)
                        && KnoxApiLevel.isApiLevelExactly24()) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setMessage(R.string.afw_failed_knox_container_exist)
                            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                            .setCancelable(false)
                        val dialog = builder.create()
                        dialog.show()
                    } else {
                        AfwManager.getInstance()!!.startOtpFetch(requireActivity())
                    }
                }
            }
            policyAdapter!!.addPolicy(setupCategory, afwItem)
        } else {
            policyAdapter!!.removePolicy("afw_enable_key")
            loadAfwPreferences()
        }
    }

    /**
     * Called from onResume and after each load. It adds or removes the container creation item
     * depending on getContainerState(true), which must be 2 for the item to show.
     */
    private fun loadCreateContainerPreference() {
        LogUtil.debug("SetupFragment", "loadCreateContainerPreference-begin")

        if (2 == devicePolicyState.getContainerState(true)) {
            // A new item is built on every call. Adding it with the same key relies on
            // PolicyAdapter handling the repeat.
            val createContainerItem = PolicyItem()
            createContainerItem.key = "policies_setup_container_creation_key"
            createContainerItem.title = getString(R.string.policy_setup_create_container)
            createContainerItem.order = -1
            createContainerItem.iconType = 2
            createContainerItem.clickCallback = PolicyItem.ClickCallback {
                // A container that exists but is not owned here first asks the user to confirm the
                // overwrite. In all other cases creation starts at once.
                val ownedByUs = PrefUtils.getBoolean("KnoxContainerOwned", false)
                if (PrefUtils.getBoolean("KnoxContainerExisted", false) && !ownedByUs) {
                    showOverwriteContainerDialog()
                } else {
                    val klmsActivator = KlmsActivator()
                    klmsActivator.userCreateContainer(activity)
                }
            }
            policyAdapter!!.addPolicy(setupCategory, createContainerItem)
        } else {
            //remove preference of container creation
            policyAdapter!!.removePolicy("policies_setup_container_creation_key")
        }
        LogUtil.debug("SetupFragment", "loadCreateContainerPreference-end")
    }

    /**
     * Confirming starts container creation through KlmsActivator, and cancelling only closes the
     * dialog. The dialog can also be cancelled by other means.
     */
    private fun showOverwriteContainerDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setMessage(R.string.overwrite_container_created_by_other)
        builder.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
            val klmsActivator = KlmsActivator()
            klmsActivator.userCreateContainer(activity)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Shown only while policyPendingState is 1. Order -2 sorts it ahead of the other setup items
     * that use -1.
     */
    private fun loadEnableKnoxModePreference() {
        LogUtil.debug("SetupFragment", "loadEnableKnoxModePreference-begin")
        if (1 == devicePolicyState.policyPendingState) {
            val activateKnoxModeItem = PolicyItem()
            activateKnoxModeItem.key = "activate_knox_mode_key"
            activateKnoxModeItem.title = getString(R.string.policy_enable_knox_mode)
            activateKnoxModeItem.order = -2
            activateKnoxModeItem.iconType = 2
            activateKnoxModeItem.clickCallback = PolicyItem.ClickCallback {
                val klmsActivator = KlmsActivator()
                klmsActivator.enableKnoxMode(activity)
            }
            policyAdapter!!.addPolicy(setupCategory, activateKnoxModeItem)
        } else {
            policyAdapter!!.removePolicy("activate_knox_mode_key")
        }
        LogUtil.debug("SetupFragment", "loadEnableKnoxModePreference-end")
    }

    /**
     * Acts only in afw mode. It shows the Play setup item while the afw policy is not enabled and
     * removes the item once it is.
     */
    private fun checkGooglePlaySetup() {
        if (AfwUtils.isAfwMode(activity)) {
            val manager = PolicyManagerHolder.getManager().getPolicy(
                "com.telravio.mobile.androidforwork") as AfwCreationSystemAppManager
            if (!manager.isAfwPolicyEnabled) {
                var googlePlaySetupItem =
                    policyAdapter!!.findPolicy("afw_google_play_setup_key")
                if (googlePlaySetupItem == null) {
                    googlePlaySetupItem = PolicyItem()
                    googlePlaySetupItem.key = "afw_google_play_setup_key"
                    googlePlaySetupItem.title = getString(R.string.afw_setup_google_play)
                    googlePlaySetupItem.order = -1
                    googlePlaySetupItem.iconType = 2
                    googlePlaySetupItem.clickCallback = PolicyItem.ClickCallback { AfwManager.getInstance()!!.startGooglePlaySetup(activity) }
                }
                policyAdapter!!.addPolicy(setupCategory, googlePlaySetupItem)
            } else {
                policyAdapter!!.removePolicy("afw_google_play_setup_key")
            }
        }
    }

    /**
     * Returns early when the fragment is not added. With no adapter, the views are left untouched.
     * With an adapter, a non-empty list shows the progress bar and loading text, and an empty list
     * hides the bar and shows the no-policy text.
     */
    private fun updateEmptyView() {
        if (!isAdded) {
            return
        }

        val textId: Int
        val visibility = if (policyAdapter != null) {
            if (!policyAdapter!!.isEmpty) {
                textId = R.string.setup_loading
                View.VISIBLE
            } else {
                textId = R.string.setup_no_policy
                View.GONE
            }
        } else {
            textId = R.string.setup_no_policy
            View.GONE
        }
        if (policyAdapter != null) {
            emptyProgressBar!!.visibility = visibility
            emptyText!!.setText(textId)
        }
    }

    /**
     * Sets up the adapter, receiver, queue, state checker and the five categories. The number
     * passed to each category goes from 1 for setup to 5 for zso.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupAdapter()

        policyUpdateFilter = IntentFilter("ACTION_GROUP_POLICY_UPDATE")
        policyUpdateFilter.addAction("ACTION_POLICY_UPDATE")
        policyUpdateFilter.addAction("ACTION_GOOGLE_PLAY_SETUP_COMPLETED")
        policyReceiver = PolicyUpdateReceiver()
        // A fresh queue and a cleared flag mean no types survive from a previous activity.
        pendingTypes = ArrayList()
        loadPolicyRunning = false
        devicePolicyState = KnoxStatusChecker.getInstance()
        setupCategory = PolicyCategory(getString(R.string.policy_setup_title), 1)
        deviceCategory = PolicyCategory(getString(R.string.policy_device_title), 2)
        knoxCategory = PolicyCategory(getString(R.string.policy_knox_title), 3)
        val afwTitle = getString(
            if (AfwUtils.isDeviceOwner(context)) R.string.policy_afw_device_title
            else R.string.policy_afw_profile_title
        )
        afwCategory = PolicyCategory(afwTitle, 4)
        zsoCategory = PolicyCategory(getString(R.string.profile_zso_certificate), 5)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates the layout and wires the swipe container to onRefresh. The two empty-state views
     * are read later by updateEmptyView.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val layout = inflater.inflate(R.layout.setup_fragment, container, false)

        swipeRefreshLayout = layout.findViewById(R.id.swipeContainer)
        swipeRefreshLayout?.setOnRefreshListener(this)
        swipeRefreshLayout?.setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light)
        emptyProgressBar = layout.findViewById<View>(R.id.empty_progress_bar) as ProgressBar
        emptyText = layout.findViewById<View>(R.id.empty_text) as TextView

        return layout
    }

    /**
     * Stops broadcasts while paused. The running flag is cleared so that the next queuePolicyLoad
     * can start a new loader, even though an earlier coroutine may still be running.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcaster.getInstance(requireActivity())
            .unregisterReceiver(policyReceiver)

        if (loadPoliciesTask != null) {
            loadPolicyRunning = false
        }
    }

    /**
     * Refreshes the synchronous items first, then queues the full knox set (type 3). The receiver
     * is registered last, after the list has been filled once.
     */
    override fun onResume() {
        super.onResume()
        loadZsoCertificatePreference()
        loadCreateContainerPreference()
        loadEnableKnoxModePreference()
        loadAllPreferences()
        queuePolicyLoad(3)

        LocalBroadcaster.getInstance(requireActivity())
            .registerReceiver(policyReceiver, policyUpdateFilter)
    }

    /**
     * Synchronized on the fragment, the same monitor as the queue methods. It runs the afw check,
     * the device items and the Play setup check in that order.
     */
    @Synchronized
    private fun loadAllPreferences() {
        checkAfwEnable()
        loadPreferences()
        checkGooglePlaySetup()
    }

    override
    /**
     * A swipe triggers a manual report on a background task, then starts a loader without queueing
     * a type. If the queue is empty, that loader finds nothing to count and only refreshes the
     * setup items and stops the spinner.
     */
    fun onRefresh() {
        TaskExecutor.getInstance().submitWithContext(activity, object : Runnable {
            @BackgroundTask
            override fun run() {
                ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.MANUAL_REFRESH)
                startLoadPolicies()
            }
        })
    }
}
