/*
 * Hands completion of the comparison to the view model's finishCompare and does nothing else.
 */
package alrovan.viewmodel

@Suppress("FunctionName")
class CompareInfoFinishContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
) {
    suspend operator fun invoke() {
        viewModel.finishCompare()
    }
}
