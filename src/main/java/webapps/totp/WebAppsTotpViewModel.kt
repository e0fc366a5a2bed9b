/*
 * Fetches, saves and deletes a web app's TOTP seed through WebAppSeedRepository on an IO
 * dispatcher and exposes progress, failure, code and countdown state as LiveData, posted with
 * postValue because results arrive off the main thread. setWebApp must run first: reloadSeedInfo,
 * saveSeedInfo, deleteSeedForWebApp and loadSeedInfoOfWebApp do nothing while appId is null. A
 * successful fetch or save becomes the current OtpAccount, which is stored and shown by a
 * main-looper Handler ticker that refreshes the code once a second. A successful delete or an
 * empty secret stops the ticker and marks the code unavailable.
 */
package webapps.totp

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.di.ApiResult
import app.di.BaseViewModel
import app.log.LogUtil
import app.otp.OtpAccount
import app.otp.OtpUtil
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoResponse
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoResult
import com.telravio.android.rest.data.pojo.webapps.WebAppSaveSeedResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import webapps.repository.WebAppSeedRepository

class WebAppsTotpViewModel : BaseViewModel() {

    private val tag = "WebAppsTOTPViewModel"

    private var appId: String? = null
    private var saveOnly: Boolean = false

    private var handler: Handler? = null
    private var ticker: Runnable? = null

    private var otpAccount: OtpAccount? = null
    private val repository = WebAppSeedRepository()

    val loading = MutableLiveData(false)

    val codeUnavailable = MutableLiveData(true)

    val fetchFailed = MutableLiveData(false)

    val accountLabel = MutableLiveData("")

    val period = MutableLiveData(0)

    val remainingSeconds = MutableLiveData(0)

    private fun loadOtpAccount() {
        // A null account is treated as a failed load, so both the failure and unavailable flags
        // are raised.
        otpAccount?.let {otpAccount ->
            stopTicker()
            if (otpAccount.base32Secret.isNotEmpty()) {
                repository.storeSeed(otpAccount)
                updateOtpDisplay()
                // Created before startTicker because startTicker dereferences handler with !!; the
                // main looper lets this run from the IO coroutine.
                handler = Handler(Looper.getMainLooper())
                startTicker()
            } else {
                codeUnavailable.postValue(true)
            }
        } ?: run {
            fetchFailed.postValue(true)
            codeUnavailable.postValue(true)
        }
    }

    private fun convertSeedToAccount(result: WebAppFetchSeedInfoResult) {
        otpAccount = repository.toOtpAccount(result)
    }

    private fun updateOtpDisplay() {
        // Called once per tick, so the label, period and countdown are reposted every second from
        // the current account.
        otpAccount?.let { account ->
            repository.storeSeed(account)
            period.postValue(account.period)
            remainingSeconds.postValue(OtpUtil.remainingSeconds(account))
            accountLabel.postValue(account.otpCode)

            codeUnavailable.postValue(false)
        }
    }

    private fun defaultAlgorithm(result: WebAppFetchSeedInfoResult) {
        // Mutates the server result in place so the account conversion receives "Sha1" when the
        // algorithm arrives as an empty string.
        if (result.algorithm.isEmpty()) {
            result.algorithm = "Sha1"
        }
    }

    fun reloadSeedInfo() {
        // Flags are reset before the refetch so the screen shows no stale failure or code while
        // the request runs.
        if (null != appId) {
            loading.postValue(false)
            codeUnavailable.postValue(true)
            fetchFailed.postValue(false)
            loadSeedInfoOfWebApp()
        }
    }

    fun saveSeedInfo(otpAccount: OtpAccount) {
        appId?.let {
            viewModelScope.launch {
                sendSeedInfoToCloud(otpAccount, it)
            }
        }
    }

    /**
     * With isDelete the code is hidden before the request and shown again if the request fails, so
     * a failed delete restores the previous display.
     */
    suspend fun sendSeedInfoToCloud(otpAccount: OtpAccount?, appId: String, isDelete: Boolean = false) {
        LogUtil.debug(tag, "Sending SeedInfo to cloud")
        loading.postValue(true)
        if (isDelete) {
            codeUnavailable.postValue(true)
        }
        val dispatcher = getDispatcherProvider()?.getIoDispatcher() ?: Dispatchers.IO
        withContext(dispatcher) {
            val request = repository.buildSaveSeedRequest(otpAccount, appId)
            val response: ApiResult<WebAppSaveSeedResponse>? = repository.saveSeed(request)

            response?.let { result ->
                LogUtil.debug(tag, "Save seed info response")
                when (result.status) {
                    ApiResult.ResourceStatus.SUCCESS -> {
                        // Cleared first so that after a delete no account remains for a later
                        // updateOtpDisplay call; a save then reinstates the account that was sent.
                        this@WebAppsTotpViewModel.otpAccount = null
                        if (!isDelete) {
                            this@WebAppsTotpViewModel.otpAccount = otpAccount
                            loadOtpAccount()
                        } else {
                            stopTicker()
                            codeUnavailable.postValue(true)
                        }
                    }
                    else -> {
                        if (isDelete) {
                            codeUnavailable.postValue(false)
                        }
                        fetchFailed.postValue(true)
                        result.error?.let {
                            LogUtil.debug(tag, "Got seed info error ${it.message}")
                            errorInfo.postValue(it)
                        }
                    }
                }
            }

            // Runs whether or not a response came back, so loading never stays true after a save
            // or delete.
            loading.postValue(false)
        }
    }

    fun setWebApp(appId: String, isDelete: Boolean) {
        this.appId = appId
        this.saveOnly = isDelete
    }

    // Refreshes the displayed code once a second while running
    fun startTicker() {
        // The null check keeps a second call from queuing a parallel runnable that would double
        // the refresh rate.
        if (ticker == null) {
            ticker = object : Runnable {
                override fun run() {
                    updateOtpDisplay()
                    // Reposts itself, so it repeats every 1000 ms until stopTicker removes it.
                    handler!!.postDelayed(this, 1000)
                }
            }

            handler!!.post(ticker!!)
        }
    }

    fun stopTicker() {
        // Clearing ticker lets the next startTicker create and post a fresh runnable.
        ticker?.let {
            handler!!.removeCallbacks(it)
            ticker = null
        }
    }


    fun deleteSeedForWebApp() {
        appId?.let {
            viewModelScope.launch {
                sendSeedInfoToCloud(null, it, true)
            }
        }
    }

    suspend fun fetchSeedInfoFromCloud(appId: String) {
        LogUtil.debug(tag, "Fetching Seed info response")
        loading.postValue(true)
        fetchFailed.postValue(false)
        val dispatcher = getDispatcherProvider()?.getIoDispatcher() ?: Dispatchers.IO
        withContext(dispatcher) {
            val response: ApiResult<WebAppFetchSeedInfoResponse>? = repository.fetchSeedInfo(appId)
            // Loading ends as soon as the call returns, before the result is checked; a null
            // response leaves fetchFailed false.
            loading.postValue(false)

            response?.let { result ->
                LogUtil.debug(tag, "Got seed info response")
                when (result.status) {
                    ApiResult.ResourceStatus.SUCCESS -> {
                        LogUtil.debug(tag, "Got seed info success")
                        val seedInfo = result.data?.result
                        loading.postValue(false)
                        // A success with no result or an empty t value counts as no seed
                        // configured: the code is hidden but no failure is reported.
                        if (seedInfo == null || seedInfo.t.isNullOrEmpty()) {
                            codeUnavailable.postValue(true)
                        } else {
                            defaultAlgorithm(seedInfo)
                            convertSeedToAccount(seedInfo)
                            loadOtpAccount()
                        }
                    }
                    else -> {
                        fetchFailed.postValue(true)
                        result.error?.let {
                            LogUtil.debug(tag, "Got seed info error ${it.message}")
                            errorInfo.postValue(it)
                        }
                    }
                }
            }
        }
    }

    fun loadSeedInfoOfWebApp() {
        // Launched in viewModelScope, so the fetch is cancelled with the ViewModel.
        appId?.let {
            viewModelScope.launch {
                fetchSeedInfoFromCloud(it)
            }
        }
    }

}
