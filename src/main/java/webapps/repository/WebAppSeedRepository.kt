package webapps.repository

import app.api.ApiProvider
import app.api.IdentityApi
import app.di.ApiResult
import app.log.LogUtil
import app.otp.OtpAccount
import app.otp.OtpUtil
import app.util.SecureItemError
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoRequest
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoResponse
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoResult
import com.telravio.android.rest.data.pojo.webapps.WebAppSaveSeedRequest
import com.telravio.android.rest.data.pojo.webapps.WebAppSaveSeedResponse
import com.telravio.directcontrol.IdentityApplication
import identity.sdk.ValidationException
import java.io.IOException

/**
 * A web app's TOTP seed: fetched from and saved to the server (GetTotpSeedForApp,
 * SaveTotpSeedForApp), and turned into a local OtpAccount whose code is kept current.
 */
class WebAppSeedRepository(private val api: IdentityApi = ApiProvider.getInstance(IdentityApplication.getInstance())) {

    private val tag = "WebAppSeedRepository"

    /** Brings the account's code up to the current time step. */
    fun storeSeed(account: OtpAccount) {
        OtpUtil.refreshCodeLocal(account)
    }

    fun toOtpAccount(result: WebAppFetchSeedInfoResult): OtpAccount = OtpAccount(result)

    /** A null account asks the server to clear the app's seed. */
    fun buildSaveSeedRequest(account: OtpAccount?, appId: String): WebAppSaveSeedRequest {
        if (account == null) {
            return WebAppSaveSeedRequest(appkey = appId)
        }
        return WebAppSaveSeedRequest(
            account.base32Secret ?: "",
            appId,
            account.digits.toString(),
            account.type ?: "",
            account.issuer ?: "",
            account.algorithm ?: "",
            account.period.toString()
        )
    }

    fun saveSeed(request: WebAppSaveSeedRequest): ApiResult<WebAppSaveSeedResponse> {
        return try {
            val response = api.saveWebAppSeed(request)
            if (response != null && response.success) {
                ApiResult.success(response)
            } else {
                ApiResult.error(response?.message ?: "", response, SecureItemError.WebAppSaveSeedInfo)
            }
        } catch (e: ValidationException) {
            LogUtil.debug(tag, "Save seed failed: ${e.message}")
            ApiResult.error("", SecureItemError.WebAppSaveSeedInfo)
        } catch (e: IOException) {
            LogUtil.debug(tag, "Save seed failed: ${e.message}")
            ApiResult.error("", SecureItemError.WebAppSaveSeedInfo)
        }
    }

    fun fetchSeedInfo(appId: String): ApiResult<WebAppFetchSeedInfoResponse> {
        return try {
            val response = api.fetchWebAppSeedInfo(WebAppFetchSeedInfoRequest(appId))
            if (response != null && response.success) {
                ApiResult.success(response)
            } else {
                ApiResult.error(response?.message ?: "", response, SecureItemError.WebAppFetchSeedInfo)
            }
        } catch (e: ValidationException) {
            LogUtil.debug(tag, "Fetch seed failed: ${e.message}")
            ApiResult.error("", SecureItemError.WebAppFetchSeedInfo)
        } catch (e: IOException) {
            LogUtil.debug(tag, "Fetch seed failed: ${e.message}")
            ApiResult.error("", SecureItemError.WebAppFetchSeedInfo)
        }
    }
}
