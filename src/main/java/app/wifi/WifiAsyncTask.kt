package app.wifi

import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.broadcast.LocalBroadcaster
import app.policy6.PolicyComplianceChecker
import app.util.Task
import com.telravio.directcontrol.IdentityApplication
import com.telravio.mdm.samsung.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * WifiAsyncTask - Handles Wi-Fi device operations asynchronously
 *
 * This class is used to perform Wi-Fi configurations in an asynchronous manner.
 *
 */
class WifiAsyncTask(private val config: WifiConfig, private val context: Context?) : Task
{
    /**
     * Executes the Wi-Fi task asynchronously.
     * Runs the initialization in a background thread and updates the UI on the main thread.
     */
    override fun execute() {
        super.execute()
        // The coroutine starts on the main thread, so the toast and broadcast in showResultToast
        // run there. Only applyConfig is moved onto the IO dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            val res = initInBackground()
            showResultToast(res)
        }
    }

    /**
     * Performs Wi-Fi configuration in the background.
     * Applies the Wi-Fi settings of the configuration.
     *
     * @return Boolean indicating success or failure of the operation
     */
    private suspend fun initInBackground(): Boolean {
        var res = false
        withContext(Dispatchers.IO) {
            WifiConfigHandlerFactory.create().configure(config)
            // Success means applyConfig left errorOccurredInConfig at zero. Any other value makes
            // the result false and triggers the failure toast.
            res = config.errorOccurredInConfig == 0
        }

        return res
    }

    /**
     * Sends a broadcast to update policy status after Wi-Fi configuration.
     */
    private fun sendPolicyUpdateBroadcast() {
        if (PolicyComplianceChecker.checkAllPolicyCompliance()) {
            PolicyComplianceChecker.removeUserNotification()
        }

        context?.let { ctx ->
            val broadcast = Intent()
            broadcast.setAction("ACTION_POLICY_UPDATE")
            LocalBroadcaster.getInstance(ctx).sendBroadcast(broadcast)
        }
    }

    /**
     * Displays a message if the Wi-Fi configuration failed.
     *
     * @param res Indicates whether the configuration was successful or not
     */
    private fun showResultToast(res: Boolean) {
        if (!res) {
            Toast.makeText(
                IdentityApplication.getInstance(),
                IdentityApplication.getInstance().resources.getString(R.string.wifi_configuration_is_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
        // The policy update broadcast is sent after every run, whether configuration succeeded or
        // failed.
        sendPolicyUpdateBroadcast()
    }

}
