/*
 * Passes the loaded item's key, or an empty string if there is none, and the current image path to
 * checkItemKey.
 */
package alrovan.viewmodel

@Suppress("FunctionName")
class CompareInfoCheckItemKeyContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
) {
    suspend operator fun invoke() {
            val secureItem = viewModel.getSecureItem()
            val itemKey = secureItem?.result?.itemKey ?: ""
            // Throws if the image path holds no value.
            val currentBase64Image = viewModel.getImagePath().value!!
            viewModel.checkItemKey(itemKey, currentBase64Image)
    }
}
