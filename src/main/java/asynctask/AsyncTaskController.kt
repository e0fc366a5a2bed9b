/*
 * Runs integer policy codes one at a time through a queue. runProfileAsyncTask adds a code and
 * then tries to dispatch, but only when the app acts as MDM and the tenant is enabled.
 * dispatchNextTask takes the head of the queue, marks a task as running and passes it to
 * DoAsyncTask. DoAsyncTask starts a coroutine that applies the policy on the IO dispatcher and
 * then checks compliance. When that coroutine ends, onTaskFinished clears the flag and dispatches
 * the next code. The queue, the flag and the scope are shared state, guarded by the controller's
 * @Synchronized methods.
 */
package asynctask

import app.log.LogUtil
import app.policy6.PolicyComplianceChecker
import app.security.MdmState
import app.util.AppLockUtils
import app.util.Task
import com.telravio.directcontrol.IdentityApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "AsyncTaskController"

/**
 * Serializes the execution of profile async tasks.
 */
class AsyncTaskController private constructor() {
    companion object SingletonFactory {
        private var INSTANCE: AsyncTaskController? = null

        /**
         * Creates the controller lazily under the lock. The return type is nullable, yet the
         * returned value is never null.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): AsyncTaskController? {
            if (INSTANCE == null) {
                INSTANCE = AsyncTaskController()
            }
            return INSTANCE
        }
    }

    /**
     * Pending codes in arrival order; index 0 runs next.
     */
    private val asyncTasks: MutableList<Int>
    /**
     * Set to a fresh MainScope before each task; being lateinit, it is checked with isInitialized
     * before use.
     */
    private lateinit var scope: CoroutineScope
    /**
     * Stays true from dispatch until onTaskFinished, so only one task runs at a time.
     */
    private var taskRunning = false

    init {
        asyncTasks = ArrayList()
    }

    /**
     * Zero is ignored, and a code already waiting is not added twice: with the queue [105],
     * enqueuing 105 leaves [105]. A code that has already been removed and is running can be
     * queued again.
     */
    @Synchronized
    private fun enqueueTask(asyncTask: Int): Unit {
        LogUtil.debug(TAG, "checkAddSyncTask-begin asyncTask: $asyncTask $asyncTask")
        var addTask = true
        if (asyncTask != 0) {
            for (syncTask in asyncTasks) {
                if (syncTask == asyncTask) {
                    addTask = false
                    break
                }
            }
            if (addTask) {
                asyncTasks.add(asyncTask)
            }
        }
        LogUtil.debug(TAG, "checkAddSyncTask-end addTask: $addTask")
    }

    @Synchronized
    private fun dispatchNextTask(): Unit {
        // An empty queue, or a task still running, does nothing. Otherwise the head is removed
        // before it runs, so a failing task is not retried.
        if (!taskRunning && asyncTasks.size > 0) {
            val asyncTask = asyncTasks[0]
            LogUtil.debug(TAG, "doRunProfileAsyncTaskSerially-begin $asyncTask $asyncTask")
            asyncTasks.removeAt(0)
            // Each task launches in its own MainScope, so the coroutine starts on the main
            // dispatcher.
            scope = MainScope()
            taskRunning = true
            DoAsyncTask().process(asyncTask)
        }
        LogUtil.debug(TAG, "doRunProfileAsyncTaskSerially-end")
    }

    @Synchronized
    private fun onTaskFinished(): Unit {
        taskRunning = false
        dispatchNextTask()
    }

    fun runProfileAsyncTask(asyncTask: Int): Unit {
        LogUtil.debug(TAG, "runProfileAsyncTaskSerially-begin: $asyncTask $asyncTask")
        // When this check fails, the code is dropped rather than kept for later.
        if (!MdmState.isAppAsMdm() || !AppLockUtils.isTenantEnabled()) {
            LogUtil.debug(TAG, "MDM is disabled. runProfileAsyncTaskSerially-end")
            return
        }
        enqueueTask(asyncTask)
        // If a task is already running, the new code waits until onTaskFinished pulls it.
        dispatchNextTask()
        LogUtil.debug(TAG, "runProfileAsyncTaskSerially-end")
    }

    internal inner class DoAsyncTask : Task {
        private val taskName = "doSyncTask"

        override fun process(param: Any?): Any? {
            super.process(param)
            // The parameter must be an Int, or the cast throws.
            val policyCode = param as Int
            if (this@AsyncTaskController::scope.isInitialized) {
                // initInBackground and onTaskFinished run in sequence in one coroutine, so the
                // next code starts only after the policy and compliance work are done.
                scope.launch {
                    initInBackground(policyCode)
                    onTaskFinished()
                }
            }
            return null
        }

        override fun execute() {
            super.execute()
        }

        /**
         * Shows a non-compliance notification when any policy fails the check; otherwise removes
         * that notification.
         */
        private fun checkCompliance(): Unit {
            val compliance = PolicyComplianceChecker.checkAllPolicyCompliance()
            LogUtil.debug(TAG, "compliance: $compliance")
            if (!compliance) {
                PolicyComplianceChecker.notifyUserNonCompliance()
            } else {
                PolicyComplianceChecker.removeUserNotification()
            }
        }

        private suspend fun initInBackground(asyncTask: Int): Unit {
            // Applies the policy before the compliance check, so the check sees the new state;
            // both run off the main thread.
            withContext(Dispatchers.IO) {
                LogUtil.debug(TAG, "doInBackground-begin: $asyncTask $asyncTask")
                dispatchPolicy(asyncTask)
                checkCompliance()
                LogUtil.debug(TAG, "doInBackground-end")
            }
        }
        
        private fun applyDefaultPolicies(): Unit {
            // Code 4 applies these nine codes in this order.
            val policyCodes: IntArray = intArrayOf(121, 105, 124, 102, 109, 125, 126, 103, 117)
            val length = policyCodes.size
            var index = 0
            while (index < length) {
                val policyCode = policyCodes[index]
                applySafePolicy(policyCode)
                ++index
            }
        }

        private fun dispatchPolicy(policySpecializer: Int): Unit {
            // 3 and 4 select groups of codes; any other value is treated as a single policy code.
            when (policySpecializer) {
                3 -> applyKnoxPolicies()
                4 -> applyDefaultPolicies()
                else -> applySafePolicy(policySpecializer)
            }
        }

        private fun applyKnoxPolicies(): Unit {
            for (policyCode in PolicyResources.knoxAll) {
                applySafePolicy(policyCode)
            }
        }

        private fun applySafePolicy(policyCode: Int): Unit {
            LogUtil.debug(TAG, "loadSafePolicies: $policyCode")
            // A code without a branch here, such as 104, is only logged.
            when (policyCode) {
                103 -> exchange2.KnoxExchangeManager.getInstance()
                        .syncAccounts()
                102 -> app.knox.email.KnoxEmailManager.getInstance()
                        .syncKnoxPolicy()
                109 -> app.knox4.KnoxRestrictionManager.getInstance()
                        .syncPolicy()
                105 -> app.knox6.KnoxApplicationManager.getInstance()
                        .requestSync()
                825 -> knox.containercert.KnoxContainerCertificateManager.getInstance()
                        .syncKnoxCertPolicy()
                124 -> app.billing.BillingPolicy.getInstance()
                        .reloadBilling()
                125 -> app.vpn.PremiumVpnPolicyManager.getInstance()
                        .syncKnoxPolicy()
                117 -> app.policy7.KnoxContainerEvents.updateContainerState(
                        IdentityApplication.getInstance())
                126 -> knox.policy.AllowOtherAdminAppController.getInstance()
                        .syncKnoxDevicePolicy()
                121 -> garlaro.AdvancedRestrictionController.getInstance()
                        .syncGarlaRo()
                122 -> app.fenlanix.MultifactorAuthController.getInstance()
                        .syncPolicy()
                else -> {
                }
            }
        }

    }
}
