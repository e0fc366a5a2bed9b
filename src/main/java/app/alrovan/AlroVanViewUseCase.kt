/*
 * Fetches a secure item's details and its credentials through AlroVanApi and returns each as an
 * ApiResult. Null responses, failure responses, ValidationException and IOException all map to
 * SecureItemError.GetInfo. getCredentials can ask for an encrypted reply: it creates an
 * RsaAesCipher, sends that cipher's exported public key with the request, then decrypts fields in
 * place on the response result and returns that same response. The RSA-decrypted secureKey and
 * vector are JSON objects whose Password entries are passed to decryptAes for the ne and custom
 * field values, while e is RSA-decrypted on its own. The two methods share only the API client and
 * need no call order.
 */
package app.alrovan

import app.api.ApiProvider
import app.cipher.CryptoService
import app.cipher.RsaAesCipher
import app.di.ApiResult
import app.log.LogUtil
import app.alrovan.api.AlroVanApi
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.alrovan.Credentials
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import com.telravio.directcontrol.IdentityApplication
import identity.sdk.ValidationException
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Use case for viewing and fetching secure item details and credentials.
 */
class AlroVanViewUseCase {

    private val tag = "AlroVanViewUserCase"

    private val alroVanClient = AlroVanApi()
    /**
     * Every decrypted payload is read as a JSON object, and this is the field taken from each of
     * them, including the key and vector objects.
     */
    private val passwordKey = "Password"

    private val restService = ApiProvider.getInstance(
        IdentityApplication.getInstance()
    )

    /**
     * Functiont to fetch credentials from cloud.
     *
     * @param itemKey Key of secure item to be fetch credentials for.
     * @param isEncrypted Secure item credentials if to be fetched with encryption enabled.
     *
     * @return Returns credentials for secure item.
     */
    fun getCredentials(
        itemKey: String,
        isEncrypted: Boolean
    ): ApiResult<Credentials> {
        LogUtil.debug(tag, "Get credentials of secure item $itemKey")
        try {
            // With isEncrypted false no cipher exists, so every cryptoServe call below yields
            // null.
            val cryptoServe: CryptoService? = if (isEncrypted) {
                LogUtil.debug(
                    tag,
                    "Get credentials of encryption enabled"
                )
                RsaAesCipher()
            } else null
            // The public key is exported in pkcs8-pem form and sent with the request; it is null
            // when encryption is off, so the request then carries no key.
            val publicKey =
                cryptoServe?.exportPublicKey("pkcs8-pem")
            val resp = alroVanClient.getCredentials(
                itemKey,
                publicKey
            )
            LogUtil.debug(tag, "Get secure item credentials got response status ${resp?.success}")
            if (resp != null) {
                // success is compared with true, so a null success flag is handled as a failure
                // response.
                return if (resp.success == true) {
                    // Decryption runs only when the result carries a non-empty secureKey;
                    // otherwise the response is returned as received, even when isEncrypted was
                    // true.
                    if (resp.result?.secureKey?.isNotEmpty() == true) {
                        LogUtil.debug(tag, "Processing secure item credentials for decryption")
                        val decryptKey =
                            cryptoServe?.decryptRsa(resp.result?.secureKey)
                        val decryptVector =
                            cryptoServe?.decryptRsa(resp.result?.vector)
                        try {
                            // The decrypted key and vector must parse as JSON objects. getString
                            // below throws JSONException when either lacks a Password field, which
                            // ends in the GetInfo error.
                            val keyJsonObject = JSONObject(decryptKey)
                            val vectorJsonObject = JSONObject(decryptVector)

                            // e is decrypted with RSA directly, while ne and the custom fields go
                            // through decryptAes with the key and vector above; the Password field
                            // of e replaces p.
                            resp.result?.e?.let { value ->
                                val decryptedValue = cryptoServe?.decryptRsa(value)
                                val password = JSONObject(decryptedValue).optString(passwordKey)
                                if (password != null) {
                                    resp.result?.p = password
                                }
                            }
                            // The decrypted ne value is written to n only when its Password field
                            // is non-empty and not the text 'null' (compared case-sensitively);
                            // otherwise n keeps its old value.
                            resp.result?.ne?.let { value ->
                                val decryptedValue = cryptoServe?.decryptAes(
                                    keyJsonObject.getString(passwordKey),
                                    vectorJsonObject.getString(passwordKey),
                                    value
                                )
                                val password =
                                    JSONObject(decryptedValue).optString(passwordKey)
                                // optString yields the text "null" for a JSON null value
                                password?.run {
                                    if (isNotEmpty()) {
                                        if (!equals("null", false)) {
                                            resp.result?.n = password
                                        }
                                    }
                                }
                            }
                            // Each custom field with a cfvE value gets its decrypted Password
                            // written to customFieldsValue at the same index; fields without cfvE
                            // are left unchanged.
                            resp.result?.ce?.let { customFields ->
                                repeat(customFields.size) { index ->
                                    customFields[index].cfvE?.let { value ->
                                        val decryptedValue = cryptoServe?.decryptAes(
                                            keyJsonObject.getString(passwordKey),
                                            vectorJsonObject.getString(passwordKey),
                                            value
                                        )
                                        val customFieldValue =
                                            JSONObject(decryptedValue).optString(
                                                passwordKey
                                            )
                                        if (customFieldValue != null) {
                                            resp.result!!.ce!![index].customFieldsValue =
                                                customFieldValue
                                        }
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            // A JSON failure stops the remaining decryption, and the call
                            // returns a GetInfo error instead of the partly decrypted response.
                            e.printStackTrace()
                            return ApiResult.error("", null, SecureItemError.GetInfo)
                        }
                    }
                    // The response returned here is the same object whose result fields were
                    // overwritten by the decryption above.
                    ApiResult.success(resp)
                } else {
                    LogUtil.debug(
                        tag,
                        "Received failure response while fetching secure item credentials $itemKey"
                    )
                    // A failure response keeps the server's message, or an empty string when it
                    // has none; null responses and caught exceptions carry no message.
                    ApiResult.error(
                        resp.message ?: "",
                        null,
                        SecureItemError.GetInfo
                    )
                }
            } else {
                LogUtil.debug(
                    tag,
                    "Received null response while fetching secure item credentials $itemKey"
                )
                return ApiResult.error("", null, SecureItemError.GetInfo)
            }
        } catch (vex: ValidationException) {
            // Only ValidationException and IOException are caught here; other exceptions reach the
            // caller.
            LogUtil.debug(
                tag,
                "Exception raised message " + vex.message
            )
            vex.printStackTrace()
            return ApiResult.error("", null, SecureItemError.GetInfo)
        } catch (ex: IOException) {
            LogUtil.debug(
                tag,
                "Exception raised message " + ex.message
            )
            ex.printStackTrace()
            return ApiResult.error("", null, SecureItemError.GetInfo)
        }
    }

    /**
     * Function to fetch secure item details call from cloud.
     *
     * @param itemKey Key of secure item to be fetch credentials for.
     *
     * @return Returns details for secure item.
     */
    fun getSecureItem(itemKey: String): ApiResult<SecureItem> {
        LogUtil.debug(tag, "Get secure item $itemKey")
        try {
            val resp = alroVanClient.getSecureItem(itemKey)
            LogUtil.debug(tag, "Get secure item info got response status ${resp?.success}")
            // Every outcome other than a successful response becomes a GetInfo error, and the
            // server's message is kept only for a failure response.
            return if (resp != null) {
                if (resp.success) {
                    ApiResult.success(resp)
                } else {
                    LogUtil.debug(tag, "Get secure item info got failure response $itemKey")
                    ApiResult.error(
                        resp.message ?: "",
                        null,
                        SecureItemError.GetInfo
                    )
                }
            } else {
                LogUtil.debug(tag, "Get secure item info null response $itemKey")
                ApiResult.error("", null, SecureItemError.GetInfo)
            }
        } catch (vex: ValidationException) {
            LogUtil.debug(
                tag,
                "Exception raised message " + vex.message
            )
            vex.printStackTrace()
            return ApiResult.error("", null, SecureItemError.GetInfo)
        } catch (ex: IOException) {
            LogUtil.debug(
                tag,
                "Exception raised message " + ex.message
            )
            ex.printStackTrace()
            return ApiResult.error("", null, SecureItemError.GetInfo)
        }
    }
}
