/*
 * Deletes a secure item by key through a new AlroVanApi created on each call and returns the
 * outcome as an ApiResult whose failures all carry SecureItemError.Delete. A successful response
 * is returned as is. A null or unsuccessful response, a ValidationException and an IOException
 * each become an error.
 */
package app.alrovan

import app.di.ApiResult
import app.log.LogUtil
import app.alrovan.api.AlroVanApi
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.alrovan.DeleteSecItem
import identity.sdk.ValidationException
import java.io.IOException

/**
 * Use case for deleting secure item from cloud.
 */
class DeleteAlroVanUseCase {

    private val tag = "DeleteAlroVanUseCase"

    /**
     * Function to delete item from cloud.
     *
     * @param itemKey The key of item to be deleted.
     * @return Returns the delete item response.
     */
    fun deleteSecureItem(itemKey: String): ApiResult<DeleteSecItem> {
        LogUtil.debug(tag, "Delete secure item from cloud")
        val alroVanApi = AlroVanApi()
        return try {
            val res = alroVanApi.deleteItem(itemKey)
            LogUtil.debug(tag, "Delete secure item response with status ${res?.success}")
            // Null and unsuccessful responses share one branch. The server's message is passed on
            // only when a response exists; otherwise the message is an empty string.
            if (res != null && res.success) {
                ApiResult.success(res)
            } else {
                ApiResult.error(res?.message ?: "", null, SecureItemError.Delete)
            }
        } catch (vex: ValidationException) {
            LogUtil.debug(
                tag,
                "Exception raised message " + vex.message
            )
            vex.printStackTrace()
            ApiResult.error("", null, SecureItemError.Delete)
        } catch (ex: IOException) {
            LogUtil.debug(
                tag,
                "Exception raised message " + ex.message
            )
            ex.printStackTrace()
            ApiResult.error("", null, SecureItemError.Delete)
        }
    }
}
