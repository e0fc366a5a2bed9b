/*
 * Saves a new secure item from an add request. Password items must pass the view model's password
 * check; if they fail, it launches the step that clears encryptionEnabled and saves nothing.
 * Otherwise, with E2E on, it prepares encryption and launches the add request only if a public key
 * results; with E2E off, it calls saveWithoutE2e.
 */
package alrovan.viewmodel

import androidx.lifecycle.viewModelScope
import app.util.ItemType
import app.log.LogUtil
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest
import kotlinx.coroutines.launch

@Suppress("FunctionName", "DEPRECATION", "UNUSED_VARIABLE", "NAME_SHADOWING")
class SaveSecureItemContinuation(
    private val request: AddSecureItemRequest,
    private val viewModel: SecureItemCreateEditViewModel,
) {
    suspend operator fun invoke() {
        var passwordValid = true
            // valueOf throws IllegalArgumentException when securedItemType names no ItemType
            // constant.
            if (ItemType.valueOf(request.securedItemType) == ItemType.Password) {
                passwordValid = viewModel.validatePassword()
                if (!passwordValid) {
                    viewModel.viewModelScope.launch { SaveSecureItemHideLoadingContinuation(viewModel).invoke() }
                }
            }

            if(passwordValid)
            {
                if (viewModel.isE2eEnabled()) {
                    LogUtil.debug(viewModel.logTag(), "Save secure item E2E enabled")
                    viewModel.prepareEncryption()
                    if(viewModel.publicKey != null) {
                        viewModel.viewModelScope.launch { SaveSecureItemAddRequestContinuation(viewModel, request).invoke() }
                    }
                }
                else{
                    LogUtil.debug(viewModel.logTag(), "Save secure item E2E disabled")
                    viewModel.saveWithoutE2e(request)
                }
            }

    }
}
