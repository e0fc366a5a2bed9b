/*
 * Reads the credential storage status from the agent manager's agentService and reacts to it.
 * obtain lazily creates a single instance, which keeps the Context from its first call for
 * starting the unlock activity later. checkCredentialStorageStatus runs
 * CheckCredentialStorageTask, which reads the status on the IO dispatcher and then, on the main
 * thread, opens the unlock screen for status 2 or 3 and runs the caller's callback for any other
 * value. The credentialStorageStatus property reads the same status synchronously.
 * scheduleAgentSync hands syncAgentState to the shared TaskExecutor only on a device the agent
 * manager reports as safe.
 */
package app.policy6

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import app.log.LogUtil
import app.task2.BackgroundTask
import app.task2.TaskExecutor
import app.util.Task
import app.vpn.VpnProfileManager
import app.wifi.policy.WifiManagerProvider
import exchange2.ExchangeManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from obtain.
 */
class CredentialStorageManager private constructor(private val context: Context) {
    @Throws(RemoteException::class)
    private fun syncAgentState() {
        val service = SamsungAgentManager.getInstance().agentService
        if (service != null) {
            service.credentialStorageStatus
            WifiManagerProvider.getWifiManager()
            VpnProfileManager().handleVpnProfileConfig()
            val exchangeManager = ExchangeManagerFactory.createExchangeManager()
            exchangeManager?.startExchange()
        }
    }

    /**
     * Returns right after launching the task, so the callback or the unlock activity happens later
     * on the main thread.
     */
    fun checkCredentialStorageStatus(callback: CredentialCheckCallback?) {
        LogUtil.debug(TAG, "checkCredentialStorageStatus-->Begin")
        val task = CheckCredentialStorageTask(callback)
        task.execute()
        LogUtil.debug(TAG, "checkCredentialStorageStatus-->end")
    }

    val credentialStorageStatus: Int
        get() {
            // 3 is returned when the service is null or the call throws, so
            // isCredentialStorageReady then gives false.
            var status = 3
            LogUtil.debug(TAG, "getCredentialStorageStatus-begin")
            val service = SamsungAgentManager.getInstance().agentService
            try {
                if (service != null) {
                    status = service.credentialStorageStatus
                }
            } catch (e: RemoteException) {
                LogUtil.error(TAG, e.message)
            }
            LogUtil.debug(TAG, "getCredentialStorageStatus-end")
            return status
        }

    fun isCredentialStorageReady(): Boolean {
        LogUtil.debug(TAG, "isCredentialStroageStatusReady-begin")
        val status = credentialStorageStatus
        LogUtil.debug(TAG, "isCredentialStroageStatusReady-end status: " + status)
        // Only status 1 counts as ready, so for example the fallback 3 gives false.
        return status == 1
    }

    fun scheduleAgentSync() {
        // Nothing is scheduled unless the agent manager reports a safe device.
        if (!SamsungAgentManager.getInstance().isSafeDevice) {
            return
        }
        TaskExecutor.getInstance().submit<Context>(object : Runnable {
            @BackgroundTask
            override fun run() {
                try {
                    // RemoteException is caught here so it does not escape the background
                    // runnable.
                    syncAgentState()
                } catch (ex: RemoteException) {
                    LogUtil.error(TAG, ex.message)
                }
            }
        })
    }

    inner class CheckCredentialStorageTask(private var m_Callback: CredentialCheckCallback?) : Task {

        override fun execute() {
            super.execute()
            // Launched on Main so that onPostExecute starts the activity or runs the callback on
            // the main thread; only the service call in initInBackground moves to IO.
            GlobalScope.launch(Dispatchers.Main) {
                val result = initInBackground()
                onPostExecute(result)
            }
        }

        private suspend fun initInBackground(): Int {
            // -1 stays the result when the service is null or throws. Because -1 is neither 2 nor
            // 3, onPostExecute then runs the callback instead of the unlock screen.
            var m_Result = -1
            withContext(Dispatchers.IO) {
                LogUtil.debug(TAG, "doInBackground-->Begin")
                val service = SamsungAgentManager.getInstance().agentService
                LogUtil.debug(TAG, "getAgentService()")
                if (service != null) {
                    try {
                        m_Result = service.credentialStorageStatus
                        LogUtil.debug(TAG, "doInBackground-->End")
                    } catch (e: RemoteException) {
                        LogUtil.error(TAG, e.message)
                    }
                }
            }
            return m_Result
        }

        private fun onPostExecute(m_Result: Int) {
            LogUtil.debug(TAG, "onPostExecute-->Begin, result=$m_Result")
            // For example, result 2 starts the unlock activity and skips the callback, while
            // result 1 runs the callback.
            if (m_Result == 2 || m_Result == 3) {
                LogUtil.debug(TAG, "unlockCredentialStorage-->Begin")
                startUnlockActivity()
                LogUtil.debug(TAG, "unlockCredentialStorage-->End")
            } else {
                if (m_Callback != null) {
                    LogUtil.debug(TAG, "mCallback.callback()-->Begin")
                    m_Callback!!.callback()
                    LogUtil.debug(TAG, "mCallback.callback()-->End")
                }
            }
            LogUtil.debug(TAG, "onPostExecute-->End")
        }
    }


    interface CredentialCheckCallback {
        fun callback()
    }

    fun startUnlockActivity() {
        try {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity. If no
            // activity handles the action, the error is only logged.
            val intent = Intent("com.android.credentials.UNLOCK")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            LogUtil.errorWithCause(TAG, "No UNLOCK activity", ex)
        }
    }

    companion object {
        private const val TAG = "SAFEConfigManager"
        private var INSTANCE :CredentialStorageManager? = null

        @JvmStatic
        fun obtain(context: Context): CredentialStorageManager? {
            // The first context passed is kept; later calls return the same instance and ignore
            // their context.
            if (INSTANCE == null) {
                INSTANCE = CredentialStorageManager(context)
            }

            return INSTANCE
        }
    }
}
