/*
 * Sends the given credentials through the view model's updateCredentials. With E2E enabled, it
 * first runs prepareEncryption and sends only if a public key is then present; otherwise it sends
 * them directly.
 */
package alrovan.viewmodel

import com.telravio.android.rest.data.pojo.alrovan.UpdateCredentials

@Suppress("FunctionName", "UNUSED_VARIABLE")
class CompareInfoUpdateCredentialsContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
    private val credentials: UpdateCredentials,
) {
    suspend operator fun invoke() {
            if (viewModel.isE2eEnabled()) {
                viewModel.prepareEncryption()
                // If no key exists after preparation, nothing is sent and no error is raised here.
                if(viewModel.publicKey != null) {
                    viewModel.updateCredentials(credentials)
                }
            }
            else{
                viewModel.updateCredentials(credentials)
            }
    }
}
