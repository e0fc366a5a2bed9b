/*
 * Forwards the prepared add request to the view model's addSecureItem, with no validation or
 * encryption step here.
 */
package alrovan.viewmodel

import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest

@Suppress("FunctionName")
class SaveSecureItemAddRequestContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
    private val request: AddSecureItemRequest,
) {
    suspend operator fun invoke() {
        viewModel.addSecureItem(request)
    }
}
