/*
 * Wraps the secure-item create and edit calls of AlroVanApi and works out which edited values
 * differ from a loaded SecureItem. Each network method follows the same pattern: a response with
 * success true becomes ApiResult.success, while a failure response, a null response, a
 * ValidationException or an IOException becomes ApiResult.error tagged with one SecureItemError
 * category per method. Before an add or a permission update is sent, share start and end times are
 * rewritten by normalizeShareTimes. The comparison helpers let a caller build partial updates, and
 * buildUpdateCredentials returns null when there is nothing to send. The only state is the log tag
 * and one AlroVanApi created with each instance, which every network method shares.
 */
package app.alrovan

import androidx.lifecycle.MutableLiveData
import app.log.LogUtil
import app.alrovan.api.AlroVanApi
import credentials.DetailsInfo
import credentials.OwnerInfo
import app.di.ApiResult
import app.util.AppLockUtils
import app.util.ItemType
import app.util.SecureItemError
import app.util.SharePermissionMapper
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemResponse
import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem
import com.telravio.android.rest.data.pojo.alrovan.GetEncryptPublicKeyResponse
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import com.telravio.android.rest.data.pojo.alrovan.SecureItemImageValidatorResponse
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import com.telravio.android.rest.data.pojo.alrovan.UpdateCredentials
import com.telravio.android.rest.data.pojo.alrovan.UpdateMetaData
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemPermissions
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemResponse
import com.telravio.android.rest.data.pojo.alrovan.ValidateUserNameRequest
import com.telravio.android.rest.data.pojo.alrovan.ValidateUsernameResponse
import identity.sdk.ValidationException
import java.io.IOException
import org.json.JSONObject

class AlroVanCreateEditUseCase {
    companion object {
    }

    private val logTag = "AlroVanCreateEditUseCase"
    private val alroVanApi = AlroVanApi()


    /**
     * Returns true when the edited list is null, when its size differs from the stored ce list, or
     * when any position differs in key, value or hidden flag. The comparison is by position, so
     * the same fields in a new order count as changed: stored [a, b] against edited [b, a] returns
     * true at index 0.
     */
    private fun customFieldsChanged(
        itemInfo: SecureItem?,
        customFields: List<CustomFieldsItem>?
    ) : Boolean {
        if(customFields == null) {
            return true
        }
        // A null itemInfo, credentials, result or ce list counts as size 0. An empty edited list
        // then reports no change, and any non-empty one reports a change.
        if(customFields.size != (itemInfo?.credentials?.result?.ce?.size ?: 0)) {
            return true
        } else {
            // The sizes are equal in this branch, so customFields[index] stays in range for every
            // stored index.
            itemInfo?.credentials?.result?.ce?.forEachIndexed { index, item ->
                if((customFields[index].customFieldsKey != item.customFieldsKey) || (customFields[index].customFieldsValue != item.customFieldsValue) || (customFields[index].customFieldsIsHidden != item.customFieldsIsHidden)) {
                    return true
                }
            }
            return false
        }
    }
    /**
     * Builds a new list in which each item is copied and then has its times rewritten. The copies
     * are set on, not the passed items. A null input yields an empty list rather than null, so
     * callers that assign the result never send a null list.
     */
    private fun normalizeShareTimes(sharedPermissions: List<SharedPermissionsItem>?) : MutableList<SharedPermissionsItem> {
        LogUtil.debug(logTag,"Update share permission time")
        val normalized = mutableListOf<SharedPermissionsItem>()
        sharedPermissions?.forEach { item ->

            val current = item.copy()
            val startTime = current.startTime
            // A null or empty start time is sent as null, so an empty string never reaches the
            // request. Any other value is passed through SharePermissionMapper.formatIsoDate.
            if(!startTime.isNullOrEmpty()) {
                LogUtil.debug(logTag,"Update share permission time start time is not empty")
                current.startTime = SharePermissionMapper.formatIsoDate(startTime)
            } else {
                LogUtil.debug(logTag,"Update share permission time start time is empty")
                current.startTime = null
            }

            val endTime = current.endTime
            // End time follows the same rule as start time: null or empty becomes null, and
            // anything else is formatted.
            if(endTime.isNullOrEmpty()) {
                LogUtil.debug(logTag,"Update share permission time end time is empty")
                current.endTime = null
            } else {
                LogUtil.debug(logTag,"Update share permission time end time is not empty")
                current.endTime = SharePermissionMapper.formatIsoDate(endTime)
            }
            normalized.add(current)
        }
        return normalized
    }


    /**
     * Merges newList into source in place, matching entries by principal. A match replaces the
     * first source entry with that principal; otherwise the new item is appended. Example: source
     * [A, B] with newList [B', C] becomes [A, B', C] and returns {1: {1}, 2: {2}}.
     */
    fun mergeSharedPermissions(
        source: MutableList<SharedPermissionsItem>,
        newList: List<SharedPermissionsItem>
    ): Map<Int,Set<Int>> {

        LogUtil.debug(logTag,"Add new share info")
        val indexes = mutableMapOf<Int, Set<Int>>()
        val updatedIndex = mutableSetOf<Int>()
        val newIndex = mutableSetOf<Int>()
        // key 1: indexes of replaced entries, key 2: indexes of appended entries
        indexes[1] = updatedIndex
        indexes[2] = newIndex

        newList.forEach { newItem ->

            val existingItem = source.firstOrNull { m -> m.principal == newItem.principal }

            if (existingItem == null) {
                LogUtil.debug(logTag,"Did not share info matching with new info")
                // The size is read before the add, so it is the index the appended item will
                // occupy.
                val index = source.size
                source.add(newItem)
                newIndex.add(index)
            } else {
                LogUtil.debug(logTag,"Got share info of same user replacing with new info")
                val index = source.indexOf(existingItem)
                source[index] = newItem
                updatedIndex.add(index)
            }
        }
        return indexes
    }
    /**
     * Overwrites requestInfo.sharedPermissions with normalized copies before the call, so the
     * caller's request object is changed even when the call fails. A null message in a failure
     * response becomes an empty string. Exceptions other than the two caught ones propagate to the
     * caller.
     */
    fun addSecureItem(requestInfo: AddSecureItemRequest): ApiResult<AddSecureItemResponse> {
        LogUtil.debug(logTag,"Add secure items")
        return try {
            requestInfo.sharedPermissions = normalizeShareTimes(requestInfo.sharedPermissions)
            val resultInfo = alroVanApi.addSecureItem(requestInfo)
            LogUtil.debug(logTag,"save secureitem got response status ${resultInfo?.success}")
            return when {
                resultInfo?.success == true -> ApiResult.success(resultInfo)
                resultInfo != null -> {
                    LogUtil.debug(logTag,"Save secureitem got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", SecureItemError.Save)
                }
                else -> {
                    LogUtil.debug(logTag,"Save secureitem got null response")
                    ApiResult.error("", SecureItemError.Save)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.Save)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.Save)
        }
    }

    /**
     * Produces an UpdateCredentials holding only what changed, or null when nothing did.
     * dirtycache records whether any credential or custom field differs. With a null itemInfo the
     * type-specific checks are skipped, so only the custom fields decide the result, and sItemkey
     * is then null.
     */
    fun buildUpdateCredentials(
        itemInfo: SecureItem?,
        ownerInfo: OwnerInfo?,
        detailsInfo: DetailsInfo?,
        customFieldsInfo: List<CustomFieldsItem>?,
        itemType: ItemType?
    ): UpdateCredentials? {
        val info = UpdateCredentials()
        var dirtycache = false
        if(itemInfo != null) {
            when (itemType) {
                ItemType.Password -> {
                    // With E2E enabled, every field is filled up front, whether it changed or not.
                    // In this mode ownerInfo and customFieldsInfo must be non-null. Whether the
                    // result is returned still depends on the checks below.
                    if(AppLockUtils.isAlroVanE2EEnabled()) {
                        info.userName = ownerInfo!!.userName
                        info.password = ownerInfo.password
                        info.notes = detailsInfo?.notes ?: ""
                        info.customFields = customFieldsInfo!!.map { it.copy() }
                    }
                    // Null on both sides compares equal, so an item with no stored username and a
                    // null ownerInfo is not marked dirty here.
                    if (itemInfo.credentials?.result?.u != ownerInfo?.userName) {
                        dirtycache = true
                        info.userName = ownerInfo!!.userName
                    }
                    // Example without E2E: stored u="x", p="y" and edited u="x", p="q". The
                    // username check leaves dirtycache false, this check sets it, and only
                    // password is assigned here. With E2E, once one field is dirty the later
                    // branches also fire.
                    if (itemInfo.credentials?.result?.p != ownerInfo?.password || (dirtycache && AppLockUtils.isAlroVanE2EEnabled())) {
                        dirtycache = true
                        info.password = ownerInfo!!.password
                    }
                    // The edited notes fall back to "" before comparison, so edited null notes
                    // match a stored "".
                    if (itemInfo.credentials?.result?.n != (detailsInfo?.notes ?: "") || (dirtycache && AppLockUtils.isAlroVanE2EEnabled())) {
                        dirtycache = true
                        info.notes = detailsInfo?.notes ?: ""
                    }
                }
                ItemType.SecureNote -> {
                    if(AppLockUtils.isAlroVanE2EEnabled()) {
                        info.notes = detailsInfo?.notes
                        info.customFields = customFieldsInfo!!.map { it.copy() }
                    }
                    // There is no "" fallback for SecureNote, so stored "" and edited null count
                    // as a change.
                    if (detailsInfo?.notes != itemInfo.credentials?.result?.n) {
                        dirtycache = true
                        info.notes = detailsInfo?.notes
                    }
                }
                else -> {}
            }
        }
        // Runs for every item type, including those handled by the else branch. Fields already
        // filled by the E2E branch are kept rather than copied again.
        if(customFieldsInfo != null && customFieldsChanged(itemInfo, customFieldsInfo)) {
            dirtycache = true
            if (info.customFields == null) {
                info.customFields = customFieldsInfo!!.map { it.copy() }
            }
        }
        // A null return tells the caller no credential update is needed. Otherwise the item key
        // from itemInfo.result is attached so the update targets that item.
        if (dirtycache) {
            info.sItemkey = itemInfo?.result?.itemKey
        } else {
            return null
        }
        return info
    }
    /**
     * Plain equality on both values. A null itemInfo.result reports a change unless both name and
     * desc are null.
     */
    fun isNameOrDescriptionChanged(
        itemInfo: SecureItem,
        name : String?,
        desc : String?
    ) : Boolean {
        return itemInfo.result?.description != desc || itemInfo.result?.name != name
    }
    /**
     * Mirrors customFieldsChanged, with the list argument first. A null list returns true. Entries
     * are compared by position on principal, view and edit flags, and the raw start and end
     * strings, so differently formatted times for the same moment count as changed.
     */
    fun sharedPermissionsChanged(sharedPermissions:List<SharedPermissionsItem>?, itemInfo: SecureItem?) : Boolean {
        if(sharedPermissions == null) {
            return true
        }
        // A missing stored list counts as size 0, so an empty edited list matches it.
        if(sharedPermissions.size != (itemInfo?.result?.sharedPermissions?.size ?: 0)) {
            return true
        } else {
            itemInfo?.result?.sharedPermissions?.forEachIndexed { index, item ->
                if((item.principal != sharedPermissions[index].principal) || (item.viewPassword != sharedPermissions[index].viewPassword) || (item.editPassword != sharedPermissions[index].editPassword) || (item.startTime != sharedPermissions[index].startTime) || (item.endTime != sharedPermissions[index].endTime)) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * The request JSON carries appkey put as null and isAdminApp set to false. Failures of any
     * kind map to SecureItemError.FetchPublicKey.
     */
    fun fetchPublicKey(): ApiResult<GetEncryptPublicKeyResponse>{
        LogUtil.debug(logTag,"Fetching public key")
        return try {
            val requestInfo = JSONObject()
            requestInfo.put("appkey",null)
            requestInfo.put("isAdminApp",false)
            LogUtil.debug(logTag,"Fetching public key initiated")
            val resultInfo = alroVanApi.fetchPublicKey(requestInfo)
            LogUtil.debug(logTag,"fetch public key got response status ${resultInfo?.success}")
            return when {
                resultInfo?.success == true -> ApiResult.success(resultInfo)
                resultInfo != null -> {
                    LogUtil.debug(logTag,"Fetch publickey got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", SecureItemError.FetchPublicKey)
                }
                else -> {
                    LogUtil.debug(logTag,"fetch public key got null response")
                    ApiResult.error("", SecureItemError.FetchPublicKey)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.FetchPublicKey)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.FetchPublicKey)
        }
    }
    /**
     * A failure response is reported through the three-argument ApiResult.error with null in the
     * middle, while the null-response and exception paths use the two-argument form. All of them
     * carry SecureItemError.UploadImage.
     */
    fun saveSecureItemImage(sItemKey: String, filePath: String): ApiResult<SecureItemImageValidatorResponse> {
        LogUtil.debug(logTag,"Save secure item images")
        return try {
            val resultInfo = alroVanApi.uploadImage(sItemKey, filePath)
            LogUtil.debug(logTag,"Save image got response status ${resultInfo?.success}")
            return when {
                resultInfo?.success == true -> ApiResult.success(resultInfo)
                resultInfo != null -> {
                    LogUtil.debug(logTag,"Save image got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", null, SecureItemError.UploadImage)
                }
                else -> {
                    LogUtil.debug(logTag,"Save image got null response")
                    ApiResult.error("", SecureItemError.UploadImage)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UploadImage)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UploadImage)
        }
    }
    /**
     * Same mapping as the other calls, with every failure tagged SecureItemError.ValidateImage.
     * Only the image path is sent.
     */
    fun validateImage(imagePath: String): ApiResult<SecureItemImageValidatorResponse> {
        LogUtil.debug(logTag,"Send image validation")
        return try {
            val resultInfo = alroVanApi.validateImage(imagePath)
            LogUtil.debug(logTag,"Image validation got response status ${resultInfo?.success}")
            return when {
                resultInfo?.success == true -> ApiResult.success(resultInfo)
                resultInfo != null -> {
                    LogUtil.debug(logTag,"Validate image got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", SecureItemError.ValidateImage)
                }
                else -> {
                    LogUtil.debug(logTag,"Validate image got null response")
                    ApiResult.error("", SecureItemError.ValidateImage)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.ValidateImage)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.ValidateImage)
        }
    }


    /**
     * Replaces the caller's list contents with the given items, the same objects rather than
     * copies, and publishes the new count. Because the LiveData is set through value, this must
     * run on the main thread.
     */
    fun updateCustomFields(customFieldsInfo: List<CustomFieldsItem>,customFiledsSize: MutableLiveData<Int>,mutableCustomFields: MutableList<CustomFieldsItem>) {
        mutableCustomFields.clear()
        mutableCustomFields.addAll(customFieldsInfo)
        customFiledsSize.value = customFieldsInfo.size
    }


    /**
     * Publishes the path through value, so the main-thread rule of LiveData applies here too.
     */
    fun updateImagePath(imagePath: String,mutablePath: MutableLiveData<String?>) {
        mutablePath.value = imagePath
    }

    /**
     * Missing stored username or password is published as "", so observers never receive a null
     * field inside OwnerInfo.
     */
    fun loadCredentials(mutableCredentials: MutableLiveData<OwnerInfo?>,itemInfo: SecureItem) {
        val userName = itemInfo.credentials?.result?.u
            ?: ""
        val password = itemInfo.credentials?.result?.p
            ?: ""
        mutableCredentials.value =  OwnerInfo(userName, password)
    }

    /**
     * A missing stored note is published as "".
     */
    fun loadNotes(mutableNotes: MutableLiveData<DetailsInfo?>, itemInfo: SecureItem) {
        val notes = itemInfo.credentials?.result?.n ?: ""
        mutableNotes.value = DetailsInfo(notes)
    }
    /**
     * Same replace-in-place pattern as updateCustomFields, without a LiveData count.
     */
    fun updateSharedUsers(sharedUsers: List<SharedPermissionsItem>, mutableSharedUsers: MutableList<SharedPermissionsItem>) {
        mutableSharedUsers.clear()
        mutableSharedUsers.addAll(sharedUsers)
    }

    /**
     * Sends the payload from buildUpdateCredentials. Every failure maps to
     * SecureItemError.UpdateSecureItem, the same category updateSecureItemMetadata uses, so a
     * caller cannot tell the two apart by category.
     */
    fun updateSecureItemCredentials(credentials: UpdateCredentials): ApiResult<UpdateSecureItemResponse> {
        LogUtil.debug(logTag,"Update secure item credentials")
        return try {
            val resultInfo = alroVanApi.updateSecureItemCredentials(credentials)
            LogUtil.debug(logTag,"Image validation got response status ${resultInfo?.success}")
            return when {
                resultInfo?.success == true -> ApiResult.success(resultInfo)
                resultInfo != null -> {
                    LogUtil.debug(logTag,"Validate image got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", SecureItemError.UpdateSecureItem)
                }
                else -> {
                    LogUtil.debug(logTag,"Validate image got null response")
                    ApiResult.error("", SecureItemError.UpdateSecureItem)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UpdateSecureItem)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UpdateSecureItem)
        }
    }

    /**
     * Same mapping as updateSecureItemCredentials, with the payload sent unchanged.
     */
    fun updateSecureItemMetadata(metaData: UpdateMetaData): ApiResult<UpdateSecureItemResponse> {
        LogUtil.debug(logTag,"Update secure item metadata")
        return try {
            val resultInfo = alroVanApi.updateSecureItemMetadata(metaData)
            LogUtil.debug(logTag,"Image validation got response status ${resultInfo?.success}")
            return when {
                resultInfo?.success == true -> ApiResult.success(resultInfo)
                resultInfo != null -> {
                    LogUtil.debug(logTag,"Validate image got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", SecureItemError.UpdateSecureItem)
                }
                else -> {
                    LogUtil.debug(logTag,"Validate image got null response")
                    ApiResult.error("", SecureItemError.UpdateSecureItem)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UpdateSecureItem)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UpdateSecureItem)
        }
    }

    /**
     * Normalizes the share times into updatePermission before sending, which changes the caller's
     * object. As in saveSecureItemImage, a failure response uses the three-argument error form,
     * and every failure is tagged UpdateShareInfo.
     */
    fun updateSecureItemPermissions(updatePermission: UpdateSecureItemPermissions): ApiResult<UpdateSecureItemResponse> {
        LogUtil.debug(logTag,"Update secure item permissions")
        return try {
            updatePermission.sharedPermissions =
                normalizeShareTimes(updatePermission.sharedPermissions)
            val resultInfo = alroVanApi.updateSecureItemPermissions(updatePermission)
            LogUtil.debug(logTag,"Save image got response status ${resultInfo?.success}")
            return when {
                resultInfo?.success == true -> {
                    LogUtil.debug(logTag,"Update secure item permissions got success response")
                    ApiResult.success(resultInfo)
                }
                resultInfo != null -> {
                    LogUtil.debug(logTag,"Save image got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", null, SecureItemError.UpdateShareInfo)
                }
                else -> {
                    LogUtil.debug(logTag,"Save image got null response")
                    ApiResult.error("", SecureItemError.UpdateShareInfo)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UpdateShareInfo)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.UpdateShareInfo)
        }
    }
    /**
     * Success needs both a successful response and result set to true. A successful response with
     * result false is reported as an error carrying the server message.
     */
    fun validateUsername(userName: String): ApiResult<ValidateUsernameResponse> {
        LogUtil.debug(logTag,"Validating username request")
        return try {
            val requestInfo = ValidateUserNameRequest(userName)
            LogUtil.debug(logTag,"Validating username request initiated")
            val resultInfo = alroVanApi.validateUsername(requestInfo)
            LogUtil.debug(logTag,"Validate username got response status ${resultInfo?.success}")
            return when {
                (resultInfo?.success == true) -> {
                    // Kotlin smart-casts resultInfo to non-null inside this branch, because the
                    // success check already ruled out null.
                    if(resultInfo.result) {
                        ApiResult.success(resultInfo)
                    } else {
                        LogUtil.debug(logTag,"Username validatation failed got result ${resultInfo.result}")
                        ApiResult.error(resultInfo.message
                            ?: "", SecureItemError.ValidateUserName)
                    }
                }
                (resultInfo != null) -> {
                    LogUtil.debug(logTag,"Username validatation got failure response")
                    ApiResult.error(resultInfo.message
                        ?: "", SecureItemError.ValidateUserName)
                }
                else -> {
                    LogUtil.debug(logTag,"Username validatation got null response")
                    ApiResult.error("", SecureItemError.ValidateUserName)
                }
            }
        } catch (ex: ValidationException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.ValidateUserName)
        } catch (ex: IOException) {
            LogUtil.debug(logTag,"Exception raised message ${ex.message}")
            ex.printStackTrace()
            ApiResult.error("", SecureItemError.ValidateUserName)
        }
    }
}
