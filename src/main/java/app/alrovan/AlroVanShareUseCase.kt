package app.alrovan

import app.di.ApiResult
import app.log.LogUtil
import app.credential.CredentialItem
import app.util.SharePermissionMapper
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemPermissions
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemResponse
import alrovan.viewmodel.SecureItemMode

/**
 * Use case for sharing secure item with other user, group or apps.
 */
class AlroVanShareUseCase {

    private val tag = "AlroVanShareUseCase"

    /**
     * Function to prepare share information model from credential items.
     *
     * @param list List of credential item for share information model.
     * @return Returns list of SharedPermissionsItem to make request with.
     */
    fun prepareShareInfo(
        list: ArrayList<CredentialItem>,
        permissionType: SecureItemMode,
        validFrom: Long?, validTo: Long?
    ): ArrayList<SharedPermissionsItem> {
        LogUtil.debug(tag, "Prepare share information model")
        // One permission entry per credential item, in input order, all with the same mode and
        // validity window. Null validFrom or validTo are passed through, and an empty list gives
        // an empty result.
        val sharedPermissionsItems = ArrayList<SharedPermissionsItem>()
        list.forEach {
            sharedPermissionsItems.add(
                SharePermissionMapper.toSharedPermissionsItem(
                    it,
                    permissionType,
                    validFrom,
                    validTo
                )
            )
        }
        LogUtil.debug(tag, "Prepared share information model count ${sharedPermissionsItems.size}")
        return sharedPermissionsItems
    }

    /**
     * Function to share secure item with another user, group or app.
     *
     * @param iteminfo Secure item to be shared.
     * @param newShareInfo Share information about show this item to be shared.
     *
     * @return Returns the api result about sharing item.
     */
    fun shareSecureItem(
        iteminfo: SecureItem,
        newShareInfo: ArrayList<SharedPermissionsItem>
    ): ApiResult<UpdateSecureItemResponse> {
        LogUtil.debug(tag, "Prepare share info to share with cloud")
        val secUseCase = AlroVanCreateEditUseCase()
        // The merge runs on a fresh list seeded with the item's current permissions, so existing
        // entries are present before newShareInfo is merged in.
        val list = ArrayList<SharedPermissionsItem>()

        if (!iteminfo.result?.sharedPermissions.isNullOrEmpty()) {
            list.addAll(iteminfo.result?.sharedPermissions!!)
        }
        secUseCase.mergeSharedPermissions(list, newShareInfo)
        LogUtil.debug(tag, "Prepared share info to share with cloud ${list.size}")
        // The item's permissions are replaced before the request is made, so the local item holds
        // the merged list even when the update fails.
        iteminfo.result?.sharedPermissions = list
        return updateSharePermissions(iteminfo.result?.itemKey ?: "", list)
    }

    /**
     * Function to update share permission request with cloud.
     *
     * @param itemKey Secure items keys for updating sharing permission.
     * @param sharePermission List of sharing permission to share with other user, groups or app.
     *
     * @return Returns response info after sharing permission with cloud.
     */
    fun updateSharePermissions(
        itemKey: String,
        sharePermission: ArrayList<SharedPermissionsItem>
    ): ApiResult<UpdateSecureItemResponse> {
        LogUtil.debug(
            tag,
            "Share update share permission with cloud $itemKey share permission count ${sharePermission.size}"
        )
        // Sends the given list as the item's whole permission set; shareSecureItem passes the full
        // merged list.
        return AlroVanCreateEditUseCase().updateSecureItemPermissions(
            UpdateSecureItemPermissions(itemKey, sharePermission)
        )
    }
}
