/*
 * Loads a secure item and keeps the sections list of its view in step with it. A fetch posts
 * loading as true, reads the item on an IO dispatcher and stores it in the inherited secureItem,
 * then loads its credentials. On failure it posts the error and clears loading instead. The set
 * and remove methods add or strip custom-field and shared-permission rows in the shared sections
 * list, then post that list. Custom-field rows sit before the share block, so each one added or
 * removed moves shareIndex by one.
 */
package alrovan.viewmodel

import androidx.lifecycle.viewModelScope
import app.adapter.BaseListAdapter
import app.di.ApiResult
import app.log.LogUtil
import app.prefs.PrefUtils
import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SecureItemViewViewModel : AlroVanViewBaseViewModel() {
    private val logTag = "SecureItemViewViewModel"
    private val viewName = "SecureItemView"
    private val passwordType = "Password"

    fun getViewName(): String {
        return viewName
    }

    private suspend fun getSecureItemFromCloud(itemID: String) {
        LogUtil.debug(logTag, "Get secure item from cloud $itemID")
        // Runs on the provider's IO dispatcher, or on Dispatchers.IO when the provider or its
        // dispatcher is null.
        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            val result = repository.getSecureItem(itemID)
            if (result.status == ApiResult.ResourceStatus.SUCCESS) {
                secureItem = result.data
                // On success, loading is not cleared here; that is left to getCredentialsForItem.
                getCredentialsForItem(itemID)
            } else {
                errorInfo.postValue(result.error)
                loading.postValue(false)
            }
        }
    }

    /*
       Get secure item details ( description, edit permission)
    */
    fun fetchPasswordItemInfo(itemId: String) {
        LogUtil.debug(logTag, "Fetching secure item info")
        loading.postValue(true)
        viewModelScope.launch {
            getSecureItemFromCloud(itemId)
        }
    }
    /*
        Editable when the item can be modified or its credentials edited, and the config allows editing
    */
    fun isSecureItemEditable(): Boolean {
        LogUtil.debug(logTag, "Is secure item editable")
        // Either permission is enough, and a null item or result makes both checks false.
        val isEditable = secureItem?.result?.canModifyItem == true || secureItem?.result?.canEditCredentials == true
        LogUtil.debug(logTag, "Is secure item editable $isEditable")
        if(isEditable && isSecureEditConfigEnabled()) {
            return true
        }
        return false
    }
    /*
        Service config flag enabling edit of secure items on mobile
    */
    fun isSecureEditConfigEnabled(): Boolean {
        LogUtil.debug(logTag, "Is secure Edit config enabled")
        // A missing preference counts as enabled, because the default is true.
        val isEnabled = PrefUtils.getBoolean("AlroVanMobileEditEnabled", true)
        LogUtil.debug(logTag, "Is secure Edit config enabled $isEnabled")
        return isEnabled
    }

    fun setShareInfo() {
        LogUtil.debug(logTag, "Set share info")
        // Rows are appended at the end of sections rather than inserted at shareIndex. Each
        // permission first gets the item's secured type. Calling this again without
        // removeShareInfo adds the rows a second time.
        if (shareIndex != unsetIndex) {
            secureItem?.result?.sharedPermissions?.forEach {
                it.itemType = secureItem?.result?.securedItemType
                sections.add(BaseListAdapter.ListItem(it))
            }
            LogUtil.debug(logTag, "Share info count ${sections.count()}")
            sectionsMutable.postValue(sections)
        }
    }

    fun removeShareInfo() {
        LogUtil.debug(logTag, "Remove share info")
        if (shareIndex != unsetIndex && sections.size > shareIndex) {
            var index: Int = shareIndex
            // index never advances, because after a removal the next row slides into the same
            // slot. For example, [A, B, P1, P2] with shareIndex 2 loses P1, then P2, and ends as
            // [A, B]. The loop stops at the first row that is not a permission.
            while (index < sections.size) {
                if (sections[index].value is SharedPermissionsItem) {
                    sections.removeAt(index)
                    if (index >= sections.size) {
                        break
                    }
                } else {
                    break
                }
            }
            LogUtil.debug(logTag, "Share info count ${sections.count()}")
            sectionsMutable.postValue(sections)
        }
    }

    fun setCustomFieldsInfo() {
        LogUtil.debug(logTag, "Set Custom fields info")
        if (customFieldsIndex != unsetIndex) {
            var index = 0
            // Fields are inserted in order at customFieldsIndex, customFieldsIndex+1 and so on.
            // Each insert pushes the share block down one row. For example, with customFieldsIndex
            // 3, shareIndex 5 and two fields, the rows go to 3 and 4 and shareIndex becomes 7.
            secureItem?.credentials?.result?.ce?.forEach {
                sections.add(customFieldsIndex + index, BaseListAdapter.ListItem(it))
                shareIndex += 1
                index++
            }
            LogUtil.debug(logTag, "Customfields update info count ${sections.count()}")
            sectionsMutable.postValue(sections)
        }
    }

    fun removeCustomFieldsInfo() {
        LogUtil.debug(logTag, "Remove Custom fields info")
        if (customFieldsIndex != unsetIndex && sections.size > customFieldsIndex) {
            var index: Int = customFieldsIndex
            while (index < sections.size) {
                if (sections[index].value is CustomFieldsItem) {
                    sections.removeAt(index)
                    // Keeps shareIndex on the first share row after each removed field row.
                    shareIndex -= 1
                    if (index >= sections.size) {
                        break
                    }
                } else {
                    break
                }
            }
            LogUtil.debug(logTag, "Customfields update info count ${sections.count()}")
            sectionsMutable.postValue(sections)
        }
    }
}
