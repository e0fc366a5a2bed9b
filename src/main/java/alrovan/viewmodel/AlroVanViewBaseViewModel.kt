/*
 * Loads a secure item's credentials through the use case, caches them by item id, and turns the
 * item into adapter rows: the item itself, then optional custom-field and share sections.
 * fetchSecureItemCredentials is the entry point. It first tries copyCredentials against the cache.
 * On a miss it clears the cache, shows loading, replaces secureItem and calls
 * getCredentialsForItem, which stores the credentials, launches row building, caches the
 * credentials and, for copy requests, copies. Copied values go out through copyValue, failures
 * through errorInfo. secureItem, sections, the cache and the index fields are state shared across
 * these calls.
 */
package alrovan.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.adapter.BaseListAdapter
import app.di.ApiResult.ResourceStatus
import app.di.BaseViewModel
import app.di.ErrorInfo
import app.log.LogUtil
import app.alrovan.AlroVanViewUseCase
import app.util.AppLockUtils
import app.util.ImageCacheSaver
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.alrovan.Credentials
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class AlroVanViewBaseViewModel : BaseViewModel() {
  private val tag = "AlroVanViewBaseViewModel"
  /**
   * An empty string means nothing to copy; it is set before each fetch and by clearCopyValue.
   */
  private val copyValueData: MutableLiveData<String?> = MutableLiveData()
  private val screenName: String = "SecureItemView"
  /**
   * Created lazily and cleared on every cache miss in fetchSecureItemCredentials.
   */
  private var credentialsCache: MutableMap<String, Credentials>? = null
  val copyValue: LiveData<String?> = copyValueData
  var secureItem: SecureItem? = null
  /**
   * sectionsMutable wraps this same list instance, so rows appended here are published by
   * reposting the list.
   */
  protected var sections: MutableList<BaseListAdapter.ListItem<*>> = mutableListOf()
  protected val sectionsMutable: MutableLiveData<MutableList<BaseListAdapter.ListItem<*>>> =
      MutableLiveData(sections)
  open val sectionsLiveData: LiveData<MutableList<BaseListAdapter.ListItem<*>>>
    get() = sectionsMutable
  open val loading: MutableLiveData<Boolean> = MutableLiveData(true)
  protected val repository = AlroVanViewUseCase()
  /**
   * Read once at construction and passed to every credentials request.
   */
  protected val copyAllowed = AppLockUtils.isAlroVanE2EEnabled()
  /**
   * shareIndex and customFieldsIndex keep this value until prepareDataInBackground finds matching
   * entries.
   */
  protected val unsetIndex = -1
  protected var shareIndex = unsetIndex
  protected var customFieldsIndex = unsetIndex

  private fun prepareData() {
    LogUtil.debug(
        tag,
        "Prepare data")
    // Fire-and-forget, so callers return before any rows are built.
    viewModelScope.launch {
      prepareDataInBackground()
    }
  }

  private suspend fun prepareDataInBackground() {
    LogUtil.debug(
        tag,
        "Prepare data in background")
    withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
      // Rows are built and posted only when the item has a result.
      if (secureItem?.result != null) {
        sections.add(BaseListAdapter.ListItem(1, secureItem))

        // A missing ce list counts as zero custom fields.
        val customFieldLength = secureItem?.credentials?.result?.ce?.size ?: 0

        if (customFieldLength > 0) {
          // Computed before the add: with only the item row present, size is 1, so the index
          // becomes 2.
          customFieldsIndex = sections.size + 1
          sections.add(
              BaseListAdapter.ListItem(
                  1, SecureItemSection.CustomFields))
        }

        // The count is written back even when no custom-fields row was added.
        secureItem?.result?.customFieldsCount =
            secureItem?.credentials?.result?.ce?.size ?: 0

        val shareLength = secureItem?.result?.sharedPermissions?.size ?: 0

        if (shareLength > 0) {
          // After the item row and a custom-fields row, size is 2, so shareIndex becomes 3.
          shareIndex = sections.size + 1
          sections.add(
              BaseListAdapter.ListItem(
                  1, SecureItemSection.ShareInfo))
        }

        secureItem?.result?.shareCount = secureItem?.result?.sharedPermissions?.size ?: 0

        val itemKey = secureItem?.result?.itemKey
        val icon = secureItem?.result?.icon
        if (!icon.isNullOrEmpty()) {
          // The first segment of itemKey names the cached file, so a key "abc/def" is saved as
          // "abc.jpg".
          val splitItemKey = itemKey?.split("/")
          if (!splitItemKey.isNullOrEmpty()) {
            val localUrl = ImageCacheSaver.saveBase64ToCache(icon, "${splitItemKey.first()}.jpg")
            // An empty path from the saver leaves imageUrl unchanged.
            if (localUrl.isNotEmpty()) {
              secureItem?.result?.imageUrl = localUrl
            }
          }
        }

        withContext(dispatcherProvider?.getMainDispatcher() ?: Dispatchers.Main) {
          sectionsMutable.postValue(sections)
        }
      }
    }
  }

  /**
   * Returns true on any cache hit, even when the field is empty and an error is posted, or when
   * the type has no branch. Returns false only when nothing is cached for itemId.
   */
  fun copyCredentials(itemId: String, type: SecuredItemType): Boolean {
    LogUtil.debug(
        tag,
        "Copy credentials $itemId type ${type.name}")
    val credentials = credentialsCache?.get(itemId)
    if (credentials != null) {
      when (type) {
        SecuredItemType.UserName -> {
          val userName = credentials.result?.u
          if (userName.isNullOrEmpty()) {
            errorInfo.postValue(ErrorInfo(SecureItemError.CopyUserName, ""))
          } else {
            copyValueData.postValue(userName)
          }
        }

        SecuredItemType.Password -> {
          val password = credentials.result?.p
          if (password.isNullOrEmpty()) {
            errorInfo.postValue(ErrorInfo(SecureItemError.CopyPassword, ""))
          } else {
            copyValueData.postValue(password)
          }
        }

        SecuredItemType.Note -> {
          val note = credentials.result?.n
          if (note.isNullOrEmpty()) {
            errorInfo.postValue(ErrorInfo(SecureItemError.CopyNote, ""))
          } else {
            copyValueData.postValue(note)
          }
        }

        else -> {}
      }
      // Loading is cleared on every hit, including error cases.
      loading.postValue(false)
      return true
    }
    return false
  }

  /**
   * Fetches secure item credentials, if value is fetched it will be copied on the callback
   */
  fun fetchSecureItemCredentials(itemId: String, fieldType: SecuredItemType) {
    LogUtil.debug(
        tag,
        "Fetching secure item credentials $itemId")
    // Set synchronously, so this must run on the main thread.
    copyValueData.value = ""
    // Check of already cached
    if (copyCredentials(itemId, fieldType)) {
      // Copied from dictionary
      return
    }
    if (credentialsCache == null) {
      credentialsCache = mutableMapOf()
    }
    // On a miss, every cached entry is dropped before the new fetch.
    credentialsCache?.clear()
    if (loading.value != true) {
      loading.postValue(true)
    }

    viewModelScope.launch {
      // Replaced so the fetched credentials land on a new object.
      secureItem = SecureItem()
      getCredentialsForItem(itemId, true, fieldType)
    }
  }

  protected suspend fun getCredentialsForItem(itemId: String, isForCopy: Boolean = false,
      fieldType: SecuredItemType = SecuredItemType.Note) {
    LogUtil.debug(
        tag,
        "Get credentials of item $itemId is for copy $isForCopy field type ${fieldType.name}")
    withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
      val resource = repository.getCredentials(itemId, copyAllowed)

      if (resource.status == ResourceStatus.SUCCESS) {
        secureItem?.credentials = resource.data

        // prepareData starts its own coroutine, so row building can overlap with the caching
        // below.
        prepareData()

        if (credentialsCache == null) {
          credentialsCache = mutableMapOf()
        }
        // Cached before the copy call so copyCredentials finds this entry.
        credentialsCache?.put(itemId, secureItem!!.credentials!!)

        if (isForCopy) {
          copyCredentials(itemId, fieldType)
        }
        loading.postValue(false)
      } else {
        // On failure only the error is posted; loading is left as it is.
        errorInfo.postValue(resource.error)
      }
    }
  }

  fun clearCopyValue() {
    // Uses postValue, so it can be called from any thread.
    copyValueData.postValue("")
  }
}
