package app.alrovan.api

import app.api.ApiProvider
import app.api.IdentityApi
import com.telravio.android.rest.data.AlroVanReponse
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemResponse
import com.telravio.android.rest.data.pojo.alrovan.Credentials
import com.telravio.android.rest.data.pojo.alrovan.DeleteSecItem
import com.telravio.android.rest.data.pojo.alrovan.GetEncryptPublicKeyResponse
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import com.telravio.android.rest.data.pojo.alrovan.SecureItemImageValidatorResponse
import com.telravio.android.rest.data.pojo.alrovan.UpdateCredentials
import com.telravio.android.rest.data.pojo.alrovan.UpdateMetaData
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemPermissions
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemResponse
import com.telravio.android.rest.data.pojo.alrovan.ValidateUserNameRequest
import com.telravio.android.rest.data.pojo.alrovan.ValidateUsernameResponse
import com.telravio.directcontrol.IdentityApplication
import org.json.JSONObject

/**
 * The secure-item (vault) calls of the use cases, on the app's server client. Each call runs on
 * the caller's thread and throws the client's ValidationException / IOException.
 */
class AlroVanApi(private val api: IdentityApi = ApiProvider.getInstance(IdentityApplication.getInstance())) {

    fun getAlroVan(): AlroVanReponse? = api.getAlroVan()

    fun getSecureItem(itemKey: String): SecureItem? = api.getSecuredItem(itemKey)

    /** publicKey, when given, makes the server return the credentials encrypted to it. */
    fun getCredentials(itemKey: String, publicKey: String?): Credentials? = api.getCredentials(itemKey, publicKey)

    fun deleteItem(itemKey: String): DeleteSecItem? = api.deleteSecureItem(itemKey)

    fun addSecureItem(request: AddSecureItemRequest): AddSecureItemResponse? = api.addSecureItem(request)

    fun fetchPublicKey(request: JSONObject): GetEncryptPublicKeyResponse? = api.getEncryptPublicKey(request)

    fun uploadImage(itemKey: String, filePath: String): SecureItemImageValidatorResponse? =
        api.validateSecureItemImage(itemKey, filePath)

    fun validateImage(filePath: String): SecureItemImageValidatorResponse? = api.checkSecureItemImage(filePath)

    fun updateSecureItemCredentials(credentials: UpdateCredentials): UpdateSecureItemResponse? =
        api.updateCredentials(credentials)

    fun updateSecureItemMetadata(metaData: UpdateMetaData): UpdateSecureItemResponse? = api.updateMetaData(metaData)

    fun updateSecureItemPermissions(permissions: UpdateSecureItemPermissions): UpdateSecureItemResponse? =
        api.updateSecureItemPermissions(permissions)

    fun validateUsername(request: ValidateUserNameRequest): ValidateUsernameResponse? = api.validateUserName(request)
}
