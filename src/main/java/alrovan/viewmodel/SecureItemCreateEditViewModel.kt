/*
 * Holds the state of a create-or-edit form for a secure item and sends it to the server. The state
 * covers custom fields, shared users, credentials, notes and an image, and each part is exposed as
 * LiveData. Calling loadSecureItem fills that state from an existing item and switches saveInfo
 * into update mode. Without it, saveInfo builds an AddSecureItemRequest, either plain or encrypted
 * with a fresh AES key and IV that are themselves RSA-encrypted with a fetched public key. In
 * update mode each changed part goes out as its own async job; the jobs record failures in the
 * shared hasError and errorMessage, which are checked only after all of them finish. An image must
 * first go through saveBitmapImage, which caches the bitmap and validates it with the server
 * before imagePath is set.
 */
package alrovan.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.cipher.RsaAesCipher
import app.di.ApiResult
import app.di.BaseViewModel
import app.di.ErrorInfo
import app.util.ImageCacheSaver
import app.log.LogUtil
import credentials.DetailsInfo
import credentials.OwnerInfo
import app.prefs.PrefUtils
import app.alrovan.AlroVanCreateEditUseCase
import app.alrovan.AlroVanShareUseCase
import app.util.AppLockUtils
import app.util.ItemType
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest
import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import com.telravio.android.rest.data.pojo.alrovan.UpdateCredentials
import com.telravio.android.rest.data.pojo.alrovan.UpdateMetaData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SecureItemCreateEditViewModel : BaseViewModel() {

    private val logTag: String = "SecureItemCreateEditViewModel"

    /**
     * Set by fetchPublicKey: the trimmed key on success, or null on failure. A successful response
     * with no key yields an empty string rather than null, and the payload builders stop on that.
     */
    private var publicKey: String? = null

    /**
     * Becomes true only after the server accepts a picked image. In update mode it decides whether
     * the image is uploaded along with the other changes.
     */
    private var imageValidated: Boolean = false

    /**
     * Posted only after image validation succeeds. The create flow reads its current value to
     * decide whether the new item gets an image.
     */
    private var imagePath = MutableLiveData<String?>(null)
    /**
     * Changed in place by the add, update and remove methods and filled by the repository on load.
     * The same list object is put into the create request.
     */
    private var customFields = ArrayList<CustomFieldsItem>()
    /**
     * Reposted after every change to customFields, so observers always see the current size.
     */
    private var customFieldsCount = MutableLiveData<Int>(0)

    /**
     * Both hold the form's current values. In create mode they are copied into the request only
     * when non-null.
     */
    private var passwordCredentials = MutableLiveData<OwnerInfo?>()
    private var notesData = MutableLiveData<DetailsInfo?>()

    private var itemKey: String? = null

    /**
     * A non-null value means edit mode. In that mode saveInfo updates instead of creating,
     * failures in fetchPublicKey and sendImageForSave are collected instead of reported at once,
     * and sharing also depends on the item's shareable flag.
     */
    private var secureItem: SecureItem? = null
    private var itemType: ItemType? = null
    private val repository: AlroVanCreateEditUseCase = AlroVanCreateEditUseCase()

    /**
     * True while fewer than maxCustomFields (10) fields exist. For example, adding the tenth field
     * posts false, and removing one posts true again.
     */
    private val customFieldsAvailable = MutableLiveData(true)
    private val maxCustomFields = 10

    private val sharedPermissions = ArrayList<SharedPermissionsItem>()
    /**
     * Starts at 0 because the list is empty when the class is built; every change to
     * sharedPermissions reposts it.
     */
    private val sharedUsersCount = MutableLiveData<Int>(sharedPermissions.size)

    /**
     * Returned by saveInfo and saveBitmapImage. It is posted true when a save or image validation
     * starts, and false when that ends in an error or a create finishes.
     */
    private val savingInProgress = MutableLiveData<Boolean>()

    /**
     * Read once when the class is built. It chooses between encrypted and plain payloads for
     * creates and for credential updates.
     */
    private var encryptionEnabled = AppLockUtils.isAlroVanE2EEnabled()


    private val canEditCredentials = MutableLiveData<Boolean>(false)

    private val saveSucceeded = MutableLiveData<Boolean>()

    /**
     * Together with hasError, written by the update jobs that run concurrently in
     * compareInfoForUpdate, and in edit mode by fetchPublicKey and sendImageForSave. Each failure
     * overwrites the message, so the last one written is reported. Both are reset when an update
     * starts.
     */
    private var errorMessage: String = ""
    private var hasError: Boolean = false

    fun getCustomFieldsAvailable(): MutableLiveData<Boolean> {
        return customFieldsAvailable
    }

    /**
     * Uses the equality of CustomFieldsItem and returns -1 when the item is absent.
     */
    fun indexOfCustomField(data: CustomFieldsItem): Int {

        return customFields.indexOf(data)
    }

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    fun getCustomFields(): List<CustomFieldsItem> {
        return customFields
    }

    fun getCustomFieldsCount(): MutableLiveData<Int> {
        return customFieldsCount
    }

    /**
     * Returns an empty string while no item is loaded; getName does the same.
     */
    fun getDescription(): String {
        return secureItem?.result?.description ?: ""
    }

    fun getName(): String {
        return secureItem?.result?.name ?: ""
    }

    fun getImagePath(): LiveData<String?> {
        return imagePath
    }

    fun getItemType(): ItemType? {
        return itemType
    }

    fun getSaveSucceeded(): LiveData<Boolean> {
        return saveSucceeded
    }

    /**
     * Builds a new LiveData holding a snapshot of the current check, so it does not follow later
     * changes to the preference or the item.
     */
    fun getSharingEnabled(): LiveData<Boolean> {
        val enabled: Boolean = isSharingAllowed()

        return MutableLiveData(enabled)
    }

    fun getSharedPermissions(): List<SharedPermissionsItem> {
        return sharedPermissions
    }


    fun getSharedUsersCount(): MutableLiveData<Int> {
        return sharedUsersCount
    }

    /**
     * Returned as mutable, so callers can set values; saveInfo and compareInfoForUpdate read them
     * through value.
     */
    fun getPasswordCredentials(): MutableLiveData<OwnerInfo?> {
        return passwordCredentials
    }

    fun getNotesData(): MutableLiveData<DetailsInfo?> {
        return notesData
    }

    fun hasSecureItem(): Boolean {
        return secureItem != null
    }

    fun getCanEditCredentials(): MutableLiveData<Boolean> {
        return canEditCredentials
    }

    /**
     * False when no item is loaded or the item has no flag.
     */
    fun isCredentialsEditable(): Boolean {
        return secureItem?.result?.canEditCredentials ?: false
    }

    /**
     * True only when sharing is allowed and an item is loaded. Like getSharingEnabled, it returns
     * a snapshot.
     */
    fun canShareSecureItem(): LiveData<Boolean> {
        val enabled: Boolean = isSharingAllowed()
        val canShare = enabled && hasSecureItem()

        return MutableLiveData(canShare)
    }

    /**
     * Does not enforce maxCustomFields itself; it only posts whether another field may still be
     * added.
     */
    fun addCustomField(customField: CustomFieldsItem) {
        customFields.add(customField)
        customFieldsAvailable.postValue(customFields.size < maxCustomFields)
        customFieldsCount.postValue(customFields.size)
    }

    /**
     * An index at or past the end is ignored. A negative index reaches the list and throws
     * IndexOutOfBoundsException; removeCustomField behaves the same way.
     */
    fun updateCustomField(customField: CustomFieldsItem, index: Int) {
        if (index < customFields.size) {
            customFields[index] = customField
            customFieldsAvailable.postValue(customFields.size < maxCustomFields)
            customFieldsCount.postValue(customFields.size)
        }
    }

    fun removeCustomField(index: Int) {
        if (index < customFields.size) {
            customFields.removeAt(index)
            customFieldsAvailable.postValue(customFields.size < maxCustomFields)
            customFieldsCount.postValue(customFields.size)
        }
    }


    fun removeSharedUser(index: Int) {
        LogUtil.debug(logTag, "Remove share user at index $index existing count ${sharedPermissions.size}")
        // An out-of-range index removes nothing, but the count is still reposted.
        if (sharedPermissions.size > index) {
            sharedPermissions.removeAt(index)
        }

        LogUtil.debug(logTag, "Removed share users updated count ${sharedPermissions.size}")
        sharedUsersCount.postValue(sharedPermissions.size)
    }

    /**
     * Returns LiveData that starts as an empty map. It later receives the indexes of the shares
     * that were updated (key 1) and of those that were added (key 2).
     */
    fun addSharedUsers(list: List<SharedPermissionsItem>) : MutableLiveData<Map<Int,Set<Int>>> {
        LogUtil.debug(logTag, "Add shared users ${list.size}")

        // Observers first see this empty map; the real result arrives later through postValue.
        val returnValue = MutableLiveData<Map<Int,Set<Int>>>(LinkedHashMap<Int, Set<Int>>())

        viewModelScope.launch {

            // The list is edited on the injected main dispatcher, or on Dispatchers.Main when no
            // provider is set.
            withContext(dispatcherProvider?.getMainDispatcher() ?: Dispatchers.Main) {

                // A user already in the list (same principal) is replaced in place and its index
                // goes under key 1; a new user is appended and its index goes under key 2.
                val modes = LinkedHashMap<Int, Set<Int>>()
                val updated = LinkedHashSet<Int>()
                val added = LinkedHashSet<Int>()
                for (user in list) {
                    // Users are matched by principal. For example, with [A, B] and an incoming
                    // [B', C], B' replaces index 1 (updated {1}) and C is appended at index 2
                    // (added {2}). The result is {1: {1}, 2: {2}} and the count becomes 3.
                    val index = sharedPermissions.indexOfFirst { it.principal == user.principal }
                    if (index >= 0) {
                        sharedPermissions[index] = user
                        updated.add(index)
                    } else {
                        sharedPermissions.add(user)
                        added.add(sharedPermissions.size - 1)
                    }
                }
                // Empty sets are left out, so a batch of only new users yields a map with just key
                // 2.
                if (updated.isNotEmpty()) modes[1] = updated
                if (added.isNotEmpty()) modes[2] = added

                sharedUsersCount.postValue(sharedPermissions.size)

                returnValue.postValue(modes)
            }
        }

        return returnValue
    }

    /**
     * Must be called before loadSecureItem, because applySecureItemData reads itemType to decide
     * whether credentials and notes are loaded.
     */
    fun setItemType(type: ItemType?) {
        itemType = type
    }

    /**
     * Stores the item, which switches saveInfo to update mode, and then copies its data into the
     * LiveData fields.
     */
    fun loadSecureItem(itemKey: String, itemInfo: SecureItem) {
        this.itemKey = itemKey
        secureItem = itemInfo

        applySecureItemData()
    }

    private fun applySecureItemData() {
        // Does nothing when no item is loaded.
        secureItem?.let {
            val imageUrl = it.result?.imageUrl ?: ""
            repository.updateImagePath(imageUrl, imagePath)

            val credentials = it.credentials

            // Custom fields
            credentials?.result?.ce?.let { encryptedCustomFields ->
                repository.updateCustomFields(
                    encryptedCustomFields,
                    customFieldsCount,
                    customFields
                )
                // Recomputed after the repository fills the list; for example, ten loaded fields
                // post false.
                customFieldsAvailable.postValue(customFields.size < maxCustomFields)
            }

            // Password loads both credentials and notes, SecureNote loads only notes. Any other
            // type, or a null itemType, loads neither.
            itemType?.let { type ->
                when (type) {
                    ItemType.Password -> { // Password
                        repository.loadCredentials(passwordCredentials, it)
                        repository.loadNotes(notesData, it)
                    }

                    ItemType.SecureNote -> { // Secured Notes
                        repository.loadNotes(notesData, it)
                    }

                    else -> {
                        // Do nothing
                    }
                }
            }

            // Set the can edit flag
            canEditCredentials.postValue(isCredentialsEditable())

            // A missing or empty permission list leaves sharedPermissions and its count unchanged.
            it.result?.sharedPermissions?.let { itemShared ->
                if (itemShared.isNotEmpty()) {
                    repository.updateSharedUsers(itemShared, sharedPermissions)
                    sharedUsersCount.postValue(sharedPermissions.size)
                }
            }
        }
    }


    /**
     * Reads the preference "AlroVanMobileShareEnabled" (default true). When an item is loaded, the
     * result is ANDed with the item's isShareable, and a missing flag counts as false. For
     * example, preference true and an item not shareable gives false; with no item, the preference
     * alone decides.
     */
    private fun isSharingAllowed(): Boolean {
        var sharingEnabled =
            PrefUtils.getBoolean("AlroVanMobileShareEnabled", true)

        secureItem?.let {
            sharingEnabled = sharingEnabled && (it.result?.isShareable ?: false)

            LogUtil.debug(logTag, "Shared secure item, is it sharable $sharingEnabled")
        }

        LogUtil.debug(logTag, "Is secure items share enabled $sharingEnabled")

        return sharingEnabled

    }

    /**
     * Returns true when there are no credentials or the username is null. The repository call is
     * not suspending and runs on the calling thread, which in compareInfoForUpdate is the IO
     * context. On error it posts a ValidateUserName error with the server message.
     */
    private fun validateUsername(): Boolean {
        var success = true

        passwordCredentials.value?.let {
            val username = it.userName
            if (username != null) {

                val response = repository.validateUsername(username)
                if (response.status == ApiResult.ResourceStatus.ERROR) {
                    success = false

                    errorInfo.postValue(
                        ErrorInfo(SecureItemError.ValidateUserName, response.errorInfo?.message ?: "")
                    )
                }
            }
        }

        return success
    }

    ///////////////////////////////// SAVE ////////////////////////////////////////
    private suspend fun saveBitmapInBackground(bitmap: Bitmap, name: String) {
        LogUtil.debug(logTag, "Save bitmap in background")

        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            // Store the bitmap and validate the stored image
            val path = ImageCacheSaver.saveBitmapToCache(bitmap, name) ?: ""
            // validateImage launches its own coroutine, so this returns before validation
            // finishes.
            validateImage(path)
        }
    }

    // Save Bitmap image
    fun saveBitmapImage(bitmap: Bitmap): LiveData<Boolean> {
        viewModelScope.launch {
            saveBitmapInBackground(bitmap, "create_sec_item.jpg")
        }


        return savingInProgress
    }

    // Send image for validation
    private suspend fun sendImageForValidation(path: String) {
        LogUtil.debug(logTag, "Sending image for validation")

        // savingInProgress goes false whatever the outcome. On failure imagePath and
        // imageValidated are left as they were, and the server's error is posted.
        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            val response = repository.validateImage(path)
            savingInProgress.postValue(false)
            if (response.status == ApiResult.ResourceStatus.SUCCESS) {
                imageValidated = true
                imagePath.postValue(path)
            } else {
                LogUtil.debug(logTag, "Image validation got error ${response.message}")
                errorInfo.postValue(response.errorInfo)
            }
        }
    }

    private fun validateImage(path: String) {
        LogUtil.debug(logTag, "Validate image")
        viewModelScope.launch {
            savingInProgress.postValue(true)
            sendImageForValidation(path)
        }
    }

    // Send image for save
    private suspend fun sendImageForSave(itemId: String, imagePath: String) {
        LogUtil.debug(logTag, "Send image for save, image path $imagePath")
        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            val response = repository.saveSecureItemImage(itemId, imagePath)
            if (response.status == ApiResult.ResourceStatus.SUCCESS) {
                LogUtil.debug(logTag, "Send Image for save success")
                if (secureItem == null) {
                    savingInProgress.postValue(false)
                    saveSucceeded.postValue(true)
                }
            } else {
                if (secureItem != null) {
                    hasError = true
                    errorMessage = response.message ?: ""
                } else {
                    savingInProgress.postValue(false)
                    saveSucceeded.postValue(false)
                    errorInfo.postValue(response.errorInfo)
                }

                LogUtil.debug(logTag, "Send Image for save ${response.message}")
            }
        }
    }

    // Send image
    private suspend fun sendImageInfo(itemId: String, imagePath: String) {
        LogUtil.debug(logTag, "Sending image info $itemId")
        sendImageForSave(itemId, imagePath)
    }

    // Save Secure Item
    private suspend fun createSecureItemInCloud(request: AddSecureItemRequest) {
        LogUtil.debug(logTag, "Create secure item sending to cloud")

        val response = repository.addSecureItem(request)
        if (response.status == ApiResult.ResourceStatus.SUCCESS) {
            LogUtil.debug(logTag, "Saving secured item completed, is image existing ${imagePath.value.isNullOrEmpty()}")
            val itemId: String? = response.data?.result
            if (!itemId.isNullOrEmpty() && !imagePath.value.isNullOrEmpty()) {
                LogUtil.debug(logTag, "Sending image information for a created secure item")
                sendImageInfo(itemId, imagePath.value!!)
            } else {
                LogUtil.debug(
                    logTag,
                    "Saving secured item completed, result ${response.data?.result.isNullOrEmpty()}"
                )
                savingInProgress.postValue(false)
                saveSucceeded.postValue(response.data?.success)
            }

        } else {
            savingInProgress.postValue(false)
            errorInfo.postValue(response.errorInfo)
        }
    }

    /**
     * Makes a non-suspending repository call on the calling thread. On failure publicKey becomes
     * null. Create mode reports the error at once; edit mode only records it, so the other update
     * jobs keep running.
     */
    private fun fetchPublicKey() {
        LogUtil.debug(logTag, "Fetching public key initiated")

        val response = repository.fetchPublicKey()

        if (response.status == ApiResult.ResourceStatus.SUCCESS) {
            publicKey = response.data?.result?.publicKey ?: ""
            publicKey = publicKey!!.trim()
        } else {
            publicKey = null
            if (secureItem != null) { // update scenario do not stop and return
                hasError = true
                errorMessage = response.message ?: ""
            } else {
                savingInProgress.postValue(false)
                errorInfo.postValue(response.errorInfo)
            }
            LogUtil.debug(logTag, "Fetching public key failed")
        }
    }

    /**
     * Builds a hybrid payload. A fresh AES key and IV encrypt the password, notes and custom field
     * values in place on the request. The key and IV are then each RSA-encrypted with the server
     * key and stored as symmetricKey and symmetricIV. Any failure before sending posts a Save
     * error and ends savingInProgress.
     */
    private suspend fun generateCreateEncryptedPayload(request: AddSecureItemRequest) {
        LogUtil.debug(
            logTag,
            "Create secure item E2E initiated, is public key found ${publicKey?.isEmpty()}"
        )

        val pubKey = publicKey
        if (pubKey.isNullOrEmpty()) {
            LogUtil.debug(logTag, "Public key not available, secure item not sent")
            savingInProgress.postValue(false)
            errorInfo.postValue(ErrorInfo(SecureItemError.Save, ""))
            return
        }

        val encrypter = RsaAesCipher()

        // Generate new AES key
        val aesKey =
            encrypter.generateAesKey()?.let { it.trim() } ?: run {
                null
            }
        val iv = encrypter.generateIv()?.let { it.trim() } ?: run {
            null
        }

        // Without both a key and an IV nothing can be encrypted, so the request is not sent.
        if (aesKey.isNullOrEmpty() || iv.isNullOrEmpty()) {
            LogUtil.debug(logTag, "Symmetric key decryption failed")
            savingInProgress.postValue(false)
            errorInfo.postValue(ErrorInfo(SecureItemError.Save, ""))
            return
        }

        // Encrypt password if it is valid
        request.password?.let {
            // An empty password is left as it is; a null result from encryptAes sets the password
            // to null.
            if (request.password!!.isNotEmpty()) {
                // Replace password with updated password
                val encryptedPassword = encrypter.encryptAes(aesKey, iv, it)
                request.password =
                    encryptedPassword?.let { pwd -> pwd.trim() }
            }

        }

        request.notes?.let {
            if (request.notes!!.isNotEmpty()) {
                // Replace notes with encrypted notes
                val updatedNotes = encrypter.encryptAes(aesKey, iv, it)!!
                request.notes = updatedNotes.trim()
            }
        }

        // Each custom field value is encrypted whether or not it is empty, and a null result
        // leaves that value unchanged.
        request.customFields?.forEach {
            val encryptedValue = encrypter.encryptAes(aesKey, iv, it.customFieldsValue)
            encryptedValue?.let { value ->
                it.customFieldsValue = value.trim()
            }

        }

        // The server key is formatted as PKCS#8 PEM and parsed before RSA use. A null from
        // formatting, parsing or RSA encryption throws a NullPointerException through the !!
        // operators.
        val pemKey = encrypter.formatPublicKey(pubKey, "pkcs8-pem")!!
        val resultKey = pemKey.trim()

        LogUtil.debug(
            logTag,
            "Create secure Public key trimmed is public key found ${resultKey.isEmpty()}"
        )
        val publicKeyX509 = encrypter.parsePublicKey(resultKey)!!

        // Encrypt symmetric key
        val encryptedKeyStr = encrypter.encryptRsa(publicKeyX509, aesKey)!!
        val encryptedIvStr = encrypter.encryptRsa(publicKeyX509, iv)!!

        // Setup symmetric key
        request.symmetricKey = encryptedKeyStr.trim().replace("\n", "")
        request.symmetricIV = encryptedIvStr.trim().replace("\n", "")

        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            createSecureItemInCloud(request)
        }
    }

    // Save secure item
    // Send the request to server based on the secure information
    private suspend fun sendSecureItemToServer(request: AddSecureItemRequest) {
        LogUtil.debug(logTag, "Save secure information sending to server")
        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            // With encryption on and a key fetch that fails, fetchPublicKey has already posted the
            // error, so nothing further happens.
            if (encryptionEnabled) {
                fetchPublicKey()
                if (publicKey != null) {
                    generateCreateEncryptedPayload(request)
                }
            } else {
                createSecureItemInCloud(request)
            }
        }
    }

    /**
     * Posts savingInProgress true at once and returns it; the work runs in viewModelScope. Create
     * mode copies the username and password only when credentials are set, and notes only when
     * notes are set.
     */
    fun saveInfo(title: String, description: String, type: ItemType): LiveData<Boolean> {
        if (secureItem != null) {
            LogUtil.debug(logTag, "Update secure information initiated with type ${type.name}")
            savingInProgress.postValue(true)

            viewModelScope.launch {
                compareInfoForUpdate(title, description, type)
            }


        } else {
            LogUtil.debug(logTag, "Save secure information initiated with type ${type.name}")

            val request = AddSecureItemRequest(name = title, securedItemType = type.name)
            request.description = description
            // Add only password data
            if (passwordCredentials.value != null) {
                request.password = passwordCredentials.value?.password
                request.username = passwordCredentials.value?.userName
            }

            if (notesData.value != null) {
                request.notes = notesData.value?.notes
            }

            request.customFields = customFields
            request.sharedPermissions = sharedPermissions

            savingInProgress.postValue(true)
            viewModelScope.launch {
                sendSecureItemToServer(request)
            }

        }

        return savingInProgress
    }

    /**
     * Works out which parts changed, starts one async job per changed part in the IO context, and
     * awaits them all before reporting. If nothing changed, no job runs, hasError stays false and
     * success is posted.
     */
    private suspend fun compareInfoForUpdate(title: String, description: String, type: ItemType) {

        secureItem?.let {
            errorMessage = ""
            hasError = false
            withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {

                val checkNameAndDescription =
                    repository.isNameOrDescriptionChanged(it, title, description)
                val credentialsResult = repository.buildUpdateCredentials(
                    secureItem,
                    passwordCredentials.value,
                    notesData.value,
                    getCustomFields(),
                    type
                )
                val sharePermissions =
                    repository.sharedPermissionsChanged(getSharedPermissions(), secureItem)

                var validUserName = true
                // Only Password items have their username checked. A failure stops the update
                // before any request is sent, after errorInfo has already been posted.
                if (type == ItemType.Password) {
                    validUserName = validateUsername()
                    if (!validUserName)
                        viewModelScope.launch {
                            // Stop additional processing and show validation error
                            savingInProgress.postValue(false)
                        }
                }

                if (!validUserName)
                    return@withContext

                // updateMetaData
                val deferredMetaData = if (checkNameAndDescription) {
                    val metaData = UpdateMetaData(
                        description,
                        title,
                        emptyList(),
                        secureItem?.result?.itemKey ?: ""
                    )
                    async {
                        updateMetadata(metaData)
                    }
                } else {
                    null
                }

                // updateCredentials
                // encrypt credentials (if necessary), build request data, and call API
                val deferredUpdateCredentials = if (credentialsResult != null) {
                    async {
                        if (encryptionEnabled) {
                            fetchPublicKey()
                            if (publicKey != null)
                                generateEditEncryptedPayload(credentialsResult)
                        } else {
                            updateCredentials(credentialsResult)
                        }
                    }
                } else {
                    null
                }

                val deferredSharePermission =
                    if (sharePermissions) {
                        async {
                            updateShareForEdit()
                        }
                    } else null

                // Upload the validated image
                val deferredImage = if (imageValidated) {
                    async {
                        sendImageInfo(secureItem?.result?.itemKey ?: "", imagePath.value ?: "")
                    }
                }
                else
                    null

                // The order of the awaits does not affect the result; all jobs have finished
                // before hasError is read.
                deferredMetaData?.await()
                deferredUpdateCredentials?.await()
                deferredSharePermission?.await()
                deferredImage?.await()

                // On success saveSucceeded becomes true and savingInProgress is left true. On
                // failure savingInProgress goes false, and a Save error carries the last recorded
                // message.
                viewModelScope.launch {
                    if (!hasError)
                        saveSucceeded.postValue(true)
                    else {
                        savingInProgress.postValue(false)
                        errorInfo.postValue(ErrorInfo(SecureItemError.Save, errorMessage))
                    }
                }
            }

        }
    }


    /**
     * Same encryption steps as generateCreateEncryptedPayload, applied to UpdateCredentials, but
     * failures are recorded in hasError. A missing key or IV also posts an UpdateSecureItem error
     * at once, and the final check in compareInfoForUpdate then posts a Save error as well.
     */
    private suspend fun generateEditEncryptedPayload(credentials: UpdateCredentials) {
        LogUtil.debug(
            logTag,
            "Create secure item E2E initiated, is public key found ${publicKey?.isEmpty()}"
        )

        val pubKey = publicKey
        if (pubKey.isNullOrEmpty()) {
            LogUtil.debug(logTag, "Public key not available, credentials not sent")
            hasError = true
            errorMessage = ""
            return
        }

        val encrypter = RsaAesCipher()

        // Generate new AES key
        val aesKey =
            encrypter.generateAesKey()?.let { it.trim() } ?: run {
                null
            }
        val iv = encrypter.generateIv()?.let { it.trim() } ?: run {
            null
        }

        if (aesKey.isNullOrEmpty() || iv.isNullOrEmpty()) {
            LogUtil.debug(logTag, "Symmetric key decryption failed")
            hasError = true
            errorInfo.postValue(ErrorInfo(SecureItemError.UpdateSecureItem, ""))
            return
        }

        // Encrypt password if it is valid
        credentials.password?.let {
            if (credentials.password!!.isNotEmpty()) {
                // Replace password with updated password
                val encryptedPassword = encrypter.encryptAes(aesKey, iv, it)
                credentials.password =
                    encryptedPassword?.let { pwd -> pwd.trim() }
            }

        }

        credentials.notes?.let {
            if (credentials.notes!!.isNotEmpty()) {
                // Replace notes with encrypted notes
                val updatedNotes = encrypter.encryptAes(aesKey, iv, it)!!
                credentials.notes = updatedNotes.trim()
            }
        }

        credentials.customFields?.forEach {
            val encryptedValue = encrypter.encryptAes(aesKey, iv, it.customFieldsValue)
            encryptedValue?.let { value ->
                it.customFieldsValue = value.trim()
            }

        }

        val pemKey = encrypter.formatPublicKey(pubKey, "pkcs8-pem")!!
        val resultKey = pemKey.trim()

        LogUtil.debug(
            logTag,
            "Create secure Public key trimmed is public key found ${resultKey.isEmpty()}"
        )
        val publicKeyX509 = encrypter.parsePublicKey(resultKey)!!

        // Encrypt symmetric key
        val encryptedKeyStr = encrypter.encryptRsa(publicKeyX509, aesKey)!!
        val encryptedIvStr = encrypter.encryptRsa(publicKeyX509, iv)!!

        // Setup symmetric key
        credentials.symmetricKey = encryptedKeyStr.trim().replace("\n", "")
        credentials.symmetricIV = encryptedIvStr.trim().replace("\n", "")

        withContext(dispatcherProvider?.getIoDispatcher() ?: Dispatchers.IO) {
            updateCredentials(credentials)
        }
    }

    /**
     * Non-suspending call. A failure only sets hasError and errorMessage; reporting is left to
     * compareInfoForUpdate.
     */
    private fun updateCredentials(credentials: UpdateCredentials) {
        LogUtil.debug(logTag, "Update credentials to cloud")
        val updateCredentialsResponse = repository.updateSecureItemCredentials(credentials)
        if (updateCredentialsResponse.status == ApiResult.ResourceStatus.SUCCESS) {
            LogUtil.debug(logTag, "Update credentials success")

        } else {
            hasError = true
            errorMessage = updateCredentialsResponse.message ?: ""
            LogUtil.debug(logTag, "Update credentials fail response ${updateCredentialsResponse.message}")

        }
    }



    /**
     * Same pattern as updateCredentials: success is only logged, and a failure is recorded for the
     * final check.
     */
    private fun updateMetadata(data: UpdateMetaData) {
        // fetch response
        val updateMetaDataResponse = repository.updateSecureItemMetadata(data)
        if (updateMetaDataResponse.status == ApiResult.ResourceStatus.SUCCESS) {
            LogUtil.debug(logTag, "Update metadata success")
        } else {
            hasError = true
            errorMessage = updateMetaDataResponse.message ?: ""
            LogUtil.debug(logTag, "Update metadata fail response ${updateMetaDataResponse.message}")
        }

    }

    /**
     * Sends a copy of the current shared users under the item's key, or under an empty key when
     * the item has none; a failure is recorded for the final check.
     */
    private fun updateShareForEdit() {
        val shareUseCase = AlroVanShareUseCase()
        val itemKey = secureItem?.result?.itemKey
        val resultUpdate =
            shareUseCase.updateSharePermissions(itemKey ?: "", ArrayList(sharedPermissions))
        if (resultUpdate.status == ApiResult.ResourceStatus.SUCCESS) {
            LogUtil.debug(logTag, "Update share for edit success")
        } else {
            hasError = true
            errorMessage = resultUpdate.message ?: ""
            LogUtil.debug(logTag, "Update share for edit fail response ${resultUpdate.message}")
        }
    }

}
