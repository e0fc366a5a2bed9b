/*
 * Clears encryptionEnabled, then checks reportFailed. On failure it drops the pending update and
 * posts an update error with the view model's error source; otherwise it sets savingInProgress.
 */
package alrovan.viewmodel

import app.util.SecureItemError
import app.di.ErrorInfo
import app.log.LogUtil

@Suppress("FunctionName")
class CompareInfoReportResultContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
) {
    suspend operator fun invoke() {
        viewModel.encryptionEnabled.value = false
            if (viewModel.reportFailed()) {
                LogUtil.debug(viewModel.logTag(), "Secure item edit failed")
                // This is cleared before errorInfo is set, so observers of that error already see
                // no pending update.
                viewModel.pendingUpdate = null
                viewModel.errorInfo.value = ErrorInfo(SecureItemError.UpdateSecureItem, viewModel.getErrorSource())
            } else {
                viewModel.savingInProgress.value = true
        }
    }
}
