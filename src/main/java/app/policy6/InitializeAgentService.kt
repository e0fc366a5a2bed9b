/*
 * Fetches the agent service on the IO dispatcher from a global coroutine started on the main
 * thread, then asks the policy manager to check all policies if the service came back non-null.
 */
package app.policy6

import app.util.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InitializeAgentService : Task {
    override fun execute() {
        GlobalScope.launch(context = Dispatchers.Main) {
            initInBackground()
            // With the agent bound, each policy controller checks what is still waiting for it.
            if (withContext(context = Dispatchers.IO) { SamsungAgentManager.getInstance().getAgentService() } != null) {
                policy2.PolicyManagerHolder.getManager().checkAllPolicies()
            }
        }
    }

    /**
     * The returned service is not used here; only the fetch itself happens.
     */
    suspend fun initInBackground() {
        withContext(context = Dispatchers.IO) {
            SamsungAgentManager.getInstance().getAgentService()
        }
    }

}
