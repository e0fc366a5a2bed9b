/*
 * Backs a user search screen. searchDebounced cancels any pending search, waits one second,
 * queries UserSearchRepository on an IO dispatcher, and posts grouped results to
 * directoriesLiveData or an error to errorState. The directory services loaded by
 * getListOfUserDirectories are passed to every search, and until that load succeeds the search
 * receives null for them. Selected users live in one shared list, kept unique by userId, which
 * observers get through selectedUsersLiveData, and result items that match a selected user are
 * marked during grouping.
 */
package searchusers.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.adapter.BaseListAdapter.ListItem
import app.appmanager.ItemFilters
import app.di.ApiResult
import app.di.BaseViewModel
import app.log.LogUtil

import com.telravio.android.rest.data.pojo.userdirectory.GetUserDirectoryServices

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.credential.CredentialItem

import searchusers.repository.DirectoryServicesLoader
import searchusers.repository.UserSearchRepository

class SearchUsersViewModel : BaseViewModel() {
    /*searching*/
    var directoriesLiveData = MutableLiveData<List<ListItem<*>>>()
        private set
    /**
     * The same list instance backs selectedUsersLiveData, so each post gives observers this
     * mutable list itself.
     */
    val selectedUsers = arrayListOf<CredentialItem>()
    var selectedUsersLiveData = MutableLiveData<ArrayList<CredentialItem>>(selectedUsers)
        private set
    /**
     * Stays null until fetchListOfUserDirectories succeeds, and searches pass its result, or null,
     * to the repository.
     */
    private var userDirectoryServices: GetUserDirectoryServices? = null
    /**
     * Holds the pending or running search coroutine, which each new searchDebounced call cancels.
     */
    private var searchJob: Job? = null
    private val tag = "SearchUsersViewModel"
    private val unsupportedChars = arrayOf("<", ">")
    val listName: String
        get() = "SearchUsersList"

    private suspend fun searchUsersWithQuery(query: String) {
        // This runs on the provider's IO dispatcher, or on Dispatchers.IO when there is no
        // provider.
        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            val repository = UserSearchRepository()
            val result = repository.search(query, userDirectoryServices?.result)
            // Throws CancellationException if a newer search cancelled this job while the
            // repository call ran, so a cancelled search posts neither results nor an error.
            ensureActive()
            if (result.status() == ApiResult.ResourceStatus.SUCCESS) {
                directoriesLiveData.postValue(filterGroupOrdered(result.data()!!))
            } else {
                errorState().postValue(result.error())
            }
        }
    }

    /**
     * Posts true for any item whose userId matches a selected user, and never posts false, so
     * items that are not selected keep their earlier state.
     */
    private fun markSelected(item: CredentialItem) {
        selectedUsers.forEach {
            if(item.userId() == it.userId()) item.selectedState().postValue(true)
        }
    }

    // Only marks items that are already selected; the order is left as it is.
    private val selectionComparator: Comparator<CredentialItem?> = Comparator { a, b ->
        a?.let { markSelected(it) }
        0
    }

    private suspend fun fetchListOfUserDirectories() {
        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            LogUtil.debug(tag, "Fetching list of user directories")
            val result = DirectoryServicesLoader().load()
            LogUtil.debug(tag, "Fetching directories reponse state ${result.status()}")
            if (result.status() == ApiResult.ResourceStatus.SUCCESS) {
                userDirectoryServices = result.data() as GetUserDirectoryServices?
            } else {
                errorState().postValue(result.error())
            }
        }
    }

    /**
     * selectionComparator is passed to ItemFilters.groupItems, so marking happens only where that
     * call compares items.
     */
    private fun filterGroupOrdered(list: List<CredentialItem>): List<ListItem<*>> =
            ItemFilters.groupItems(list, ArrayList(), null, selectionComparator)

    fun searchDebounced(searchText: String) {
        // Cancelling first means only the latest text reaches the repository. For example, typing
        // "a" and then "ab" 300 ms later searches only "ab", one second after the second call.
        searchJob?.cancel()
        // The loading indicator stays off during the one-second wait, and when the text is
        // emptied, and turns on only when the search starts.
        loadingState().postValue(false)
        // Empty text clears the results at once and sends no request.
        if (searchText.isEmpty()) directoriesLiveData.postValue(emptyList())
        else {
            searchJob = viewModelScope.launch {
                delay(1000)
                loadingState().postValue(true)
                LogUtil.debug(tag, "Search for user $searchText")
                searchUsersWithQuery(searchText)
                loadingState().postValue(false)
            }
        }
    }

    /**
     * Adds and posts only when no selected user has the same userId, so selecting the same user
     * twice changes nothing.
     */
    fun addSelectedUser(selectedItem: CredentialItem) {
        val existing = selectedUsers.find { it.userId() == selectedItem.userId() }
        LogUtil.debug(tag, "Adding selected users before ${selectedUsers.size}")
        if (existing == null) {
            selectedUsers.add(selectedItem)
            selectedUsersLiveData.postValue(selectedUsers)
        }
        LogUtil.debug(tag, "Adding selected users After ${selectedUsers.size}")
    }

    /**
     * Returns a new LiveData that receives false once the fetch ends, on success or failure alike,
     * and it never receives true.
     */
    fun getListOfUserDirectories(): MutableLiveData<Boolean> {
        val inProgress = MutableLiveData<Boolean>()
        LogUtil.debug(tag, "Get list of user directories")
        viewModelScope.launch {
            fetchListOfUserDirectories()
            inProgress.postValue(false)
        }
        return inProgress
    }

    fun removeSelectedUser(selectedItem: CredentialItem) {
        LogUtil.debug(tag, "Removed selected users before ${selectedUsers.size}")
        // When no user matches, find yields null and remove(null) leaves the list unchanged, but
        // the list is still posted.
        selectedUsers.find { it.userId() == selectedItem.userId() }.let {
            selectedUsers.remove(it)
        }
        selectedUsersLiveData.postValue(selectedUsers)
        LogUtil.debug(tag, "Remove selected users after ${selectedUsers.size}")
    }

    /**
     * Removes every "<" and ">" from the query, so "<ann>" becomes "ann", and the contains check
     * skips replace when the character is absent.
     */
    fun sanitizeQuery(queryString :String): String {
        var queryText = queryString
        LogUtil.debug(tag, "Remove non supporting chars from query $queryText")
        unsupportedChars.forEach {
            if (queryText.contains(it)) queryText = queryText.replace(it, "")
        }
        return queryText
    }
}
