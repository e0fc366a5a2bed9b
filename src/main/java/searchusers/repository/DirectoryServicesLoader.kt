package searchusers.repository

import app.api.ApiProvider
import app.api.IdentityApi
import app.di.ApiResult
import app.log.LogUtil
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.userdirectory.GetUserDirectoryServices
import com.telravio.directcontrol.IdentityApplication
import identity.sdk.ValidationException
import java.io.IOException

/** The directory services a user search may query (POST /core/GetDirectoryServices). */
class DirectoryServicesLoader(private val api: IdentityApi = ApiProvider.getInstance(IdentityApplication.getInstance())) {

    private val tag = "DirectoryServicesLoader"

    fun load(): ApiResult<GetUserDirectoryServices> {
        return try {
            val response = api.getUserDirectoryServices()
            if (response != null && response.success == true) {
                ApiResult.success(response)
            } else {
                ApiResult.error(response?.message ?: "", response, SecureItemError.GetUserDirectories)
            }
        } catch (e: ValidationException) {
            LogUtil.debug(tag, "Directory services failed: ${e.message}")
            ApiResult.error("", SecureItemError.GetUserDirectories)
        } catch (e: IOException) {
            LogUtil.debug(tag, "Directory services failed: ${e.message}")
            ApiResult.error("", SecureItemError.GetUserDirectories)
        }
    }
}
