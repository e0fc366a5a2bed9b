/*
 * Passes the given metadata update to the view model's updateMetaData, without checking or
 * changing it.
 */
package alrovan.viewmodel

import com.telravio.android.rest.data.pojo.alrovan.UpdateMetaData

@Suppress("FunctionName")
class CompareInfoUpdateMetaDataContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
    private val data: UpdateMetaData,
) {
    suspend operator fun invoke() {
        viewModel.updateMetaData(data)
    }
}
