/*
 * Holds the fetched secured items, splits them into password and secure-note sections, and
 * publishes the sections, loading flag and no-data flag through LiveData. fetchSecuredItems
 * replaces the item list from the use case and then calls loadSectionedItems. loadSectionedItems
 * filters by keyword, shortens collapsed sections to previewLimit with a see-all element, groups
 * the result with ItemFilters.groupItems and headerComparator, and posts it on the main
 * dispatcher. searchWithText, toggleSeeAll and a successful deleteSecureItem all rebuild the
 * sections from the shared items list.
 */
package alrovan.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.adapter.BaseListAdapter.ListItem
import app.appmanager.AppFilter
import app.appmanager.ItemFilters
import app.device.model.AlroVanHeaderInfo
import app.di.ApiResult
import app.log.LogUtil
import app.prefs.PrefUtils
import app.alrovan.DeleteAlroVanUseCase
import app.alrovan.AlroVanListUseCase
import app.util.ItemType
import com.telravio.android.rest.data.SecuredItemsInfo
import com.telravio.android.rest.data.pojo.alrovan.DeleteSecItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlroVanListViewModel : AlroVanViewBaseViewModel() {

    private lateinit var deleteSecureItem: DeleteAlroVanUseCase
    /**
     * Unfiltered source list for every section build; it is replaced with a new list on each
     * change and never mutated in place.
     */
    private var items: List<SecuredItemsInfo> = emptyList()
    private val itemsData = MutableLiveData<List<SecuredItemsInfo>>(items)
    val itemsLiveData: LiveData<List<SecuredItemsInfo>> get() = itemsData

    private val noDataData = MutableLiveData<Boolean>(false)
    fun getNoDataLiveData(): LiveData<Boolean> {
        return noDataData
    }

    val itemListName = "SecureItemList"

    private val loadingData = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> get() = loadingData

    private val headerComparator = Comparator<AlroVanHeaderInfo> { headerInfo1, headerInfo2 ->
        compareTwoHeaders(headerInfo1, headerInfo2)
    }

    private var searchJob: Job? = null

    /**
     * A null type is skipped because the let yields null; a type string that matches no ItemType
     * constant makes valueOf throw IllegalArgumentException.
     */
    private fun filterSecureNotes(items: List<SecuredItemsInfo>): MutableList<SecuredItemsInfo> {
        val reducedItems = mutableListOf<SecuredItemsInfo>()
        items.forEach {
            if (it.securedItemType?.let { itemsType -> ItemType.valueOf(itemsType) } == ItemType.SecureNote)
                reducedItems.add(it)
        }

        return reducedItems
    }

    private fun filterPasswords(items: List<SecuredItemsInfo>): MutableList<SecuredItemsInfo> {
        val reducedItems = mutableListOf<SecuredItemsInfo>()
        items.forEach {
            if (it.securedItemType?.let { itemsType -> ItemType.valueOf(itemsType) } == ItemType.Password)
                reducedItems.add(it)
        }

        return reducedItems
    }

    /**
     * Both headers non-null with equal titles give 0, and differing titles give 1 in either
     * direction, so "A" vs "B" and "B" vs "A" both return 1. Any null header counts as equal.
     */
    private fun compareTwoHeaders(
        headerInfo1: AlroVanHeaderInfo?,
        headerInfo2: AlroVanHeaderInfo?
    ): Int {
        return if (headerInfo1 != null && headerInfo2 != null) {
            if (headerInfo1.title != headerInfo2.title) 1 else 0
        } else 0
    }

    private fun notifyListUpdated() {
        itemsData.value = items
        sectionsMutable.value = sections
    }

    // Search secure items in background
    private suspend fun searchInBackground(key: String) {
        // Runs the whole section build on the main dispatcher, including the grouping work.
        withContext(dispatcherProvider?.getMainDispatcher() ?: Dispatchers.Main) {
            LogUtil.debug(logTag,"Search secure items with key $key")
            loadSectionedItems(key)
        }
    }

    private fun filterItemsByText(keyword: String): List<SecuredItemsInfo> {
        return itemsRepository.searchAlroVan(keyword, items)
    }

    private suspend fun loadSectionedItems(keyword: String = "") {
        LogUtil.debug(logTag,"Section secure items list $keyword")
        val listItems = mutableListOf<AppFilter<SecuredItemsInfo>>()
        // Takes all items when the keyword is empty; otherwise only the items the use case matches
        // for the keyword.
        var displayItems = if (keyword.isEmpty()) {
            items
        } else {
            filterItemsByText(keyword)
        }

        val passwords = filterPasswords(displayItems)
        val secureNotes = filterSecureNotes(displayItems)

        // Without a search keyword the sections are shortened to a preview
        displayItems = if (keyword.isEmpty()) {
            buildLimitedSections(passwords, secureNotes)
        } else {
            concatSections(passwords, secureNotes)
        }

        val newSections = ItemFilters.groupItems(displayItems, listItems,
            SecuredItemsMapper(),
            headerComparator)
        // Entries with viewType 1 are headers. Their counts come from the full filtered lists, so
        // in the example above the password header shows 7, not 5.
        newSections.forEach {
            if (it.viewType == 1) {
                if (ItemType.valueOf((it.value as AlroVanHeaderInfo).type) == ItemType.Password)
                    (it.value as AlroVanHeaderInfo).count = passwords.size
                else
                    if (ItemType.valueOf((it.value as AlroVanHeaderInfo).type) == ItemType.SecureNote)
                        (it.value as AlroVanHeaderInfo).count = secureNotes.size
            }
        }
        // LiveData.setValue must run on the main thread, so publishing switches dispatchers even
        // when the build ran on IO.
        withContext(dispatcherProvider?.getMainDispatcher() ?: Dispatchers.Main) {
            sections = newSections
            notifyListUpdated()
            // The no-data flag comes from the displayed list after shortening, and the loading
            // flag is cleared here.
            updateUIWithSectionData(false,displayItems)
        }
    }

    private fun updateUIWithSectionData(progressVisible: Boolean, sectionItems: List<SecuredItemsInfo>) {
        loadingData.value = progressVisible
        showNoData(sectionItems.isEmpty())

    }

    private fun showNoData(shown: Boolean) {
        LogUtil.debug(logTag,"Secure items list show no data $shown")
        noDataData.value = shown
    }

    private fun setProgressVisible(shown: Boolean) {
        // Uses postValue so it can be called from the IO dispatcher inside fetchSecuredItems.
        loading.postValue(shown)
    }

    /**
     * Returns a new LiveData on each call, which receives true on success and false on failure. On
     * success the last item with the key is dropped from items. A nested coroutine then repeats
     * the removal on the current list and rebuilds the sections with the current searchText, so an
     * active search stays applied.
     */
    fun deleteSecureItem(itemKey: String): LiveData<Boolean> {
        deleteSecureItem = DeleteAlroVanUseCase()
        val deleteItemErrorData =
            MutableLiveData<Boolean>()
        viewModelScope.launch  {
            withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {

                val info: ApiResult<DeleteSecItem> = deleteSecureItem.deleteSecureItem(itemKey)
                    if (info?.status == ApiResult.ResourceStatus.SUCCESS) {
                        deleteItemErrorData.postValue(true)

                        val deleteItem = findItemByKey(itemKey)
                        if (deleteItem != null) {
                            val remainingItems = items.toMutableList()
                            remainingItems.remove(deleteItem)
                            items = remainingItems.toList()
                        }
                        viewModelScope.launch {
                            withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
                                val remainingItems = items.toMutableList()
                                remainingItems.remove(deleteItem)
                                items = remainingItems.toList()
                                loadSectionedItems(searchText)
                            }
                        }

                    } else {
                        deleteItemErrorData.postValue(false)
                        // The failure's error is also sent to the shared errorInfo.
                        errorInfo.postValue(info.error)
                    }
                }

        }
        return deleteItemErrorData
    }

    /**
     * Clears the items and sections, resets both sections to collapsed and shows progress before
     * the request starts. It uses setValue, so it must be called on the main thread.
     */
    fun fetchSecuredItems() {
        LogUtil.debug(logTag,"Fetching secure items")
        items = emptyList()
        sections.clear()
        notesExpanded = false
        passwordsExpanded = false
        sectionsMutable.value = sections
        itemsData.value = items
        setProgressVisible(true)
        viewModelScope.launch {
                withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
                    val info: ApiResult<List<SecuredItemsInfo>> = itemsRepository.fetchAlroVan()
                        LogUtil.debug(logTag,"Fetching secure items got response")
                        setProgressVisible(false)
                        if (info.status == ApiResult.ResourceStatus.SUCCESS) {
                            LogUtil.debug(logTag,"Fetching secure items success")
                            items = info.data!!
                            // Builds the sections with an empty keyword, so any earlier searchText
                            // is not applied to freshly fetched data.
                            loadSectionedItems()
                        }
                        else {
                            val error = info.error
                            // A failure with a null error is not reported through errorInfo.
                            error?.let {
                                LogUtil.debug(logTag,"Fetching secure items error ${it.message}")
                                errorInfo.postValue(it)
                            }
                        }
                    }
                }
        }

    /**
     * If several items share a key, the one nearest the end of items is returned; null when none
     * match.
     */
    fun findItemByKey(itemKey: String): SecuredItemsInfo? {
        // Return the last item with given key from original data list
        val items = items.filter { it.itemKey == itemKey }
        return if (items.isEmpty()) null else items.last()
    }

    override fun onCleared() {
        super.onCleared()
    }

    // Starts searching in background
    fun searchWithText(text: String) {
        // Cancel existing search job and start a new one
        searchJob?.cancel()
        // searchText is stored before the search runs, so later rebuilds after a delete reuse it.
        // The cancelled job can stop at the withContext suspension points in loadSectionedItems.
        searchJob = viewModelScope.launch {
                searchText = text
                searchInBackground(text)
        }
    }

    private val itemsRepository = AlroVanListUseCase()
    private val logTag = "AlroVanListViewModel"
    /**
     * Number of items a collapsed section shows before its see-all element is added.
     */
    private val previewLimit = 5
    /**
     * Both flags start collapsed, are reset by fetchSecuredItems and are flipped by toggleSeeAll.
     */
    private var passwordsExpanded = false
    private var notesExpanded = false
    private var searchText = ""

    // Keeps at most previewLimit items of a collapsed section and appends a "see all" element
    private fun buildLimitedSections(
        passwords: MutableList<SecuredItemsInfo>,
        secureNotes: MutableList<SecuredItemsInfo>
    ): MutableList<SecuredItemsInfo> {
        val finalList = mutableListOf<SecuredItemsInfo>()
        var passList = passwords.toMutableList()
        var notesList = secureNotes.toMutableList()

        // Shortening applies only above the limit. With 6 passwords the first 5 remain and a
        // see-all element is added; with exactly 5 the list is unchanged and has no see-all
        // element.
        if (!passwordsExpanded && passwords.size > previewLimit) {
            passList = passList.subList(0, previewLimit)
            val seeAllPass = SecuredItemsInfo()
            // The see-all element carries its section's type so the type filters and grouping
            // place it inside that section.
            seeAllPass.securedItemType = ItemType.Password.name
            seeAllPass.isSeeAllElement = true
            passList.add(seeAllPass)
        }
        if (!notesExpanded && secureNotes.size > previewLimit) {
            notesList = notesList.subList(0, previewLimit)
            val seeAllNotes = SecuredItemsInfo()
            seeAllNotes.isSeeAllElement = true
            seeAllNotes.securedItemType = ItemType.SecureNote.name
            notesList.add(seeAllNotes)
        }

        finalList.addAll(passList)
        finalList.addAll(notesList)

        return finalList
    }

    /**
     * Used when searching: passwords come first, then notes, and nothing is shortened.
     */
    private fun concatSections(
        passwords: MutableList<SecuredItemsInfo>,
        secureNotes: MutableList<SecuredItemsInfo>
    ): MutableList<SecuredItemsInfo> {
        val combined = mutableListOf<SecuredItemsInfo>()
        combined.addAll(passwords)
        combined.addAll(secureNotes)
        return combined
    }

    /**
     * Any other type leaves both flags unchanged but still triggers a rebuild. The rebuild uses an
     * empty keyword whatever searchText holds.
     */
    fun toggleSeeAll(type: ItemType) {
        if (type == ItemType.SecureNote) {
            notesExpanded = !notesExpanded
        } else if (type == ItemType.Password) {
            passwordsExpanded = !passwordsExpanded
        }

        viewModelScope.launch {
            withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
                loadSectionedItems()
            }
        }
    }

    /**
     * Each call returns a new LiveData holding the preference value at call time, defaulting to
     * true, and it does not update later.
     */
    fun getCreateEnabled(): LiveData<Boolean> {
        return MutableLiveData<Boolean>(PrefUtils.getBoolean("AlroVanMobileCreateEnabled", true))
    }

    /**
     * Reads the share preference once per call, defaulting to true when unset.
     */
    fun getShareEnabled(): LiveData<Boolean> {
        return MutableLiveData<Boolean>(PrefUtils.getBoolean("AlroVanMobileShareEnabled", true))
    }
}
