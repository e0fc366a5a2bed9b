/*
 * Adds the given users to the view model's shared permissions through its permissions provider,
 * publishes the permission count, and posts the map the provider returns to result.
 */
package alrovan.viewmodel

import androidx.lifecycle.MutableLiveData
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import app.log.LogUtil

@Suppress("FunctionName")
class AddSharedUsersContinuation(
    private val viewModel: SecureItemCreateEditViewModel,
    private val sharedUsers: List<SharedPermissionsItem>,
    private val result: MutableLiveData<Map<Int, Set<Int>>>,
) {
    suspend operator fun invoke() {
            val map = viewModel.sharedPermissionsProvider.addSharedUsers(viewModel.getSharedPermissions(), sharedUsers)
            // The count is read after the provider call, so it reflects any change that call made.
            viewModel.getSharedUsersCount().value = viewModel.getSharedPermissions().size
        LogUtil.debug(viewModel.logTag(), "Updated shared users list " + viewModel.getSharedPermissions().size)
        result.value = map
    }
}
