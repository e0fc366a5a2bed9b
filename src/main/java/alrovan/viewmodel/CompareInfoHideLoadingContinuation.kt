/*
 * Sets the view model's encryptionEnabled LiveData to false and does nothing else.
 */
package alrovan.viewmodel

@Suppress("FunctionName")
class CompareInfoHideLoadingContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
) {
    suspend operator fun invoke() {
        viewModel.encryptionEnabled.value = false
    }
}
