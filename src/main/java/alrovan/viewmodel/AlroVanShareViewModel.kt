/*
 * Holds the state for sharing a secure item with other users: the chosen users, optional start and
 * end times, and a comma-joined label of the users' names. Async work runs in viewModelScope on
 * the dispatchers from dispatcherProvider, or the Dispatchers defaults when it is null. Results
 * come back through LiveData posted from those background threads. preparedUsersList is lateinit
 * and is set only inside prepareResultData's coroutine, so reading it before that call's LiveData
 * emits true throws.
 */
package alrovan.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.credential.CredentialItem
import app.di.ApiResult
import app.di.BaseViewModel
import app.di.ErrorInfo
import app.log.LogUtil
import app.alrovan.AlroVanShareUseCase
import app.alrovan.AlroVanViewUseCase
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlroVanShareViewModel : BaseViewModel() {
    private val TAG: String = "AlroVanShareViewModel"

    /**
     * Zero means no time was chosen; prepareResultData turns a zero into null so the share has no
     * bound on that side.
     */
    var startTime = MutableLiveData<Long>(0)
        private set
    var endTime = MutableLiveData<Long>(0)
        private set
    /**
     * Grows across calls and is never cleared here, so adding the same user twice lists and shares
     * it twice.
     */
    var selectedUsers = arrayListOf<CredentialItem>()
        private set
    var shareUsernames = MutableLiveData<String>("")
        private set
    lateinit var preparedUsersList: ArrayList<SharedPermissionsItem>
        private set

    private var shareInfoRepository = AlroVanShareUseCase()

    fun addSelectedUsers(list: ArrayList<CredentialItem>) {
        selectedUsers.addAll(list)
        // Rebuilds the whole label from every selected user, not just the newly added ones.
        prepareUserNames()
    }

    private fun prepareUserNames() {
        var usernames = ""
        LogUtil.debug(TAG, "Prepare share usernames")
        // The label is posted only once the coroutine finishes, so shareUsernames updates after
        // this function has returned.
        viewModelScope.launch {
            withContext(dispatcherProvider?.getDefaultDispatcher() ?: Dispatchers.Default) {
                selectedUsers.forEachIndexed { counter, user ->
                    // Fall back to the display name when no username is set
                    var usernameS = user.username
                    if (usernameS.isNullOrEmpty())
                        usernameS = user.displayName

                    usernames += usernameS
                    // Puts a comma after every entry but the last, so users "a" and "b" give
                    // "a,b", and one user gives no comma.
                    if (counter != selectedUsers.size - 1) usernames += ","
                }
                LogUtil.debug(TAG, "Prepared share usernames using count of users ${selectedUsers.size}")
                shareUsernames.postValue(usernames)
            }
        }
        LogUtil.debug(TAG, "Prepared share usernames")
    }

    private fun processShareInfo(
        itemKey: String,
        createdInfo: ArrayList<SharedPermissionsItem>
    ): LiveData<Boolean> {
        LogUtil.debug(TAG, "Prepare share info by appending to existing information $itemKey")

        val shareResult = MutableLiveData<Boolean>()

        viewModelScope.launch {
            withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
                // Fetches the current item first, because shareSecureItem needs the item itself
                // along with the new permissions.
                val secureItemInfo = AlroVanViewUseCase().getSecureItem(itemKey)
                LogUtil.debug(TAG, "Got secure item info  ${secureItemInfo.status}")
                if (secureItemInfo.status == ApiResult.ResourceStatus.SUCCESS) {
                    val secureItem = secureItemInfo.data
                    val existingInfo = secureItem?.result?.sharedPermissions

                    // A SUCCESS result with null data throws here.
                    val shareResul = shareInfoRepository.shareSecureItem(secureItem!!, createdInfo)
                    if (shareResul.status == ApiResult.ResourceStatus.SUCCESS) {
                        shareResult.postValue(true)
                    } else {
                        // Both failure paths post false and report UpdateShareInfo through
                        // errorInfo with an empty message.
                        shareResult.postValue(false)
                        errorInfo.postValue(ErrorInfo(SecureItemError.UpdateShareInfo, ""))
                    }//end-else
                } else {
                    shareResult.postValue(false)
                    errorInfo.postValue(ErrorInfo(SecureItemError.UpdateShareInfo, ""))
                }//end-else
            }
        }
        return shareResult
    }

    fun createShareInfo(
        itemKey: String,
        createdInfo: ArrayList<SharedPermissionsItem>
    ): LiveData<Boolean> {
        return processShareInfo(itemKey, createdInfo)
    }

    fun setStartTime(time: Long) {
        LogUtil.debug(TAG, "Share permission with start time $time")
        startTime.postValue(time)
    }

    fun setEndTime(time: Long) {
        LogUtil.debug(TAG, "Share permission with end time $time")
        endTime.postValue(time)
    }

    fun validateTimes(validFrom: Long, validTo: Long): Boolean {
        LogUtil.debug(TAG, "Validate secure item start time $validFrom and end time $validTo")
        // A zero on either side means open-ended, so only two set times are compared: 100 and 50
        // fails, 0 and 50 passes, and equal times pass.
        return (validFrom == 0L || validTo == 0L || validFrom <= validTo)
    }

    fun prepareResultData(permissionType: Int): MutableLiveData<Boolean> {
        LogUtil.debug(TAG, "Prepare share users info with permission type $permissionType")
        // Only 1 means edit; every other value falls back to view.
        val mode = if (permissionType == 1) SecureItemMode.edit else SecureItemMode.view
        // Reads the LiveData's current value, so a time posted by setStartTime is seen only after
        // the main thread has applied it.
        val validFrom = if (startTime.value == 0L) null else {
            LogUtil.debug(TAG, "Share start time is not zero")
            startTime.value
        }
        val validTo = if (endTime.value == 0L) null else {
            LogUtil.debug(TAG, "Share end time is not zero")
            endTime.value
        }

        val result = MutableLiveData<Boolean>()
        viewModelScope.launch {
            withContext(dispatcherProvider?.getDefaultDispatcher() ?: Dispatchers.Default) {
                // Fills the lateinit list that other code reads; result emits true only after this
                // assignment.
                preparedUsersList = shareInfoRepository.prepareShareInfo(
                    selectedUsers,
                    mode,
                    validFrom,
                    validTo
                )
                LogUtil.debug(
                    TAG,
                    "Prepared shared users information of size ${preparedUsersList.size}"
                )
                result.postValue(true)
            }
        }
        return result
    }
}
