package searchusers.repository

import app.api.ApiProvider
import app.api.IdentityApi
import app.credential.CredentialItem
import app.di.ApiResult
import app.log.LogUtil
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.userdirectory.Args
import com.telravio.android.rest.data.pojo.userdirectory.Result
import com.telravio.android.rest.data.pojo.userdirectory.UserDirectoryResultsItem
import com.telravio.android.rest.data.pojo.userdirectory.UsersQueryRequest
import com.telravio.directcontrol.IdentityApplication
import identity.sdk.ValidationException
import principals.PrincipalType
import java.io.IOException

/**
 * Searches users, groups and roles by text in the given directory services
 * (POST /UserMgmt/DirectoryServiceQuery) and returns them as CredentialItems.
 */
class UserSearchRepository(private val api: IdentityApi = ApiProvider.getInstance(IdentityApplication.getInstance())) {

    private val tag = "UserSearchRepository"

    fun search(query: String, directoryServices: Result?): ApiResult<List<CredentialItem>> {
        val services = directoryServices?.results?.mapNotNull { it.row.directoryServiceUuid }
        return try {
            val response = api.queryUsers(UsersQueryRequest(Args(), query, query, services, query))
            if (response != null && response.success == true) {
                val result = response.result
                val items = toItems(result?.user?.results, PrincipalType.User) +
                        toItems(result?.group?.results, PrincipalType.Group) +
                        toItems(result?.roles?.results, PrincipalType.Role)
                ApiResult.success(items)
            } else {
                ApiResult.error(response?.message ?: "", SecureItemError.GetUserDirectories)
            }
        } catch (e: ValidationException) {
            LogUtil.debug(tag, "User search failed: ${e.message}")
            ApiResult.error("", SecureItemError.GetUserDirectories)
        } catch (e: IOException) {
            LogUtil.debug(tag, "User search failed: ${e.message}")
            ApiResult.error("", SecureItemError.GetUserDirectories)
        }
    }

    private fun toItems(results: List<UserDirectoryResultsItem>?, type: PrincipalType): List<CredentialItem> =
        results.orEmpty().mapNotNull { it.roles }.map { row ->
            if (type == PrincipalType.Role) CredentialItem(type, row.roleName, row.roleName, row.roleId)
            else CredentialItem(type, row.displayName, row.systemName ?: row.roleName, row.internalName ?: row.roleId)
        }
}
