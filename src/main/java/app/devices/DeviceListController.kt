/*
 * Loads a device list for the stored user id and delivers it to a DeviceListCallback through a
 * Handler. The controller can post the cached devices from a DeviceStore right away, and it starts
 * DevicesLoadTask coroutines on a main-thread scope. Each task fetches from ApiProvider on the I/O
 * dispatcher and writes fresh results back into the store. Every list is filtered by the saved
 * name filter and sorted by name before the callback sees it.
 */
package app.devices

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import app.api.ApiProvider
import app.appmanager.AppFilter
import app.appmanager.ItemFilters
import app.device.model.DeviceInfo
import app.log.LogUtil
import app.util.DefaultDispatcherProvider
import app.util.DispatcherProvider
import app.util.Task
import app.prefs.PrefUtils
import com.telravio.directcontrol.IdentityApplication
import com.telravio.mdm.samsung.R
import identity.sdk.ValidationException
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

class DeviceListController(private var handler: Handler, private var listPresenter: DeviceListCallback) {
    /**
     * Main-dispatcher scope. startLoad cancels every coroutine launched here, not just the latest
     * task.
     */
    private val coroutineScope: CoroutineScope = MainScope()
    private val deviceRepository: DeviceStore = DeviceCacheProvider.getInstance()
    private var deviceService: DispatcherProvider = DefaultDispatcherProvider()
    /**
     * Only checked for null, and never cleared. So after the first load, every later load cancels
     * the scope's running coroutines.
     */
    private var loadTask: DevicesLoadTask? = null

    /**
     * When refresh is true, the task also reloads the store and posts its contents before the
     * network fetch.
     */
    inner class DevicesLoadTask(private val userId: String?, private val refresh: Boolean) : Task {
        private val resultKey = "RESULT"
        private val errorKey = "ERROR_MESSAGE"
        private val successKey = "RESULT_SUCCESS"

        @Throws(IOException::class, JSONException::class, ValidationException::class)
        private fun fetchDevices(): List<DeviceInfo> {
            return ApiProvider.getInstance(IdentityApplication.getInstance()).listAvailableApps(userId)
        }

        // Loads the devices on the I/O dispatcher and reports the outcome in a bundle
        private suspend fun initInBackground(): Bundle {
            val result = Bundle()
            // The cache reload, its postDevices filtering and the fetch all run on the I/O
            // dispatcher. Only the listener calls go through the handler.
            withContext(deviceService.getIoDispatcher()) {
                try {
                    if (refresh) {
                        deviceRepository.reload()
                        postDevices(deviceRepository.devices)
                    }

                    val devices = fetchDevices()
                    result.putParcelableArrayList(resultKey, ArrayList(devices))
                    result.putBoolean(successKey, true)

                    // The store is replaced only after a successful fetch, so any exception leaves
                    // the cached devices as they were.
                    deviceRepository.replaceDevices(devices)
                } catch (e: ValidationException) {
                    LogUtil.error(TAG, "failed to get devices with exception: $e")
                    result.putBoolean(successKey, false)
                    result.putString(errorKey, e.message)
                } catch (e: IOException) {
                    LogUtil.error(TAG, "failed to get devices with exception: $e")
                    result.putBoolean(successKey, false)
                    result.putString(errorKey, IdentityApplication.getInstance().getString(R.string.cps_network_error))
                } catch (e: JSONException) {
                    LogUtil.error(TAG, "failed to get devices with exception: $e")
                    val generic = IdentityApplication.getInstance().getString(R.string.cps_generic_action_error)
                    val error = String.format(generic, IdentityApplication.getInstance().getString(R.string.device_get_list))
                    result.putString(errorKey, error)
                }
            }
            return result
        }

        override fun execute() {
            super.execute()
            coroutineScope.launch {
                // This is posted before loading begins, so the listener gets onFinished ahead of
                // the devices or the error.
                postDone()
                val result = initInBackground()
                if (result.getBoolean(successKey)) {
                    // The success flag is only set together with this list, so the list is present
                    // whenever this branch runs.
                    val apps = result.getParcelableArrayList<DeviceInfo>(resultKey)!!
                    postDevices(apps)
                } else {
                    val error = result.getString(errorKey)
                    postError(error)
                }
            }
        }
    }

    /**
     * With true, the cached list is shown at once. A network load starts in either case.
     */
    fun refresh(refresh: Boolean) {
        if (refresh) {
            postDevices(deviceRepository.devices)
        }
        startLoad(refresh)
    }

    /**
     * Posts only the cached devices and starts no fetch.
     */
    fun load() {
        postDevices(deviceRepository.devices)
    }

    private fun startLoad(refresh: Boolean) {
        if (loadTask != null) {
            LogUtil.debug(TAG, "cancel the existing async task and start a new one")
            coroutineScope.coroutineContext.cancelChildren()
        }
        var info = getUserId()
        loadTask = DevicesLoadTask(info, refresh)
        loadTask!!.execute()
        LogUtil.debug(TAG, "getDevices-end")
    }

    private fun getUserId(): String? {
        // Falls back to an empty string when no user id is stored.
        return PrefUtils.getString("LI_USERID", "")
    }

    private fun postError(error: String?) {
        handler.post { listPresenter.onFailure(error) }
    }

    /**
     * Filtering and sorting run on the caller's thread. A null list reaches the listener as null.
     */
    private fun postDevices(devices: List<DeviceInfo>?) {
        val apps = filterDevices(devices)
        handler.post { listPresenter.onDevicesLoaded(apps) }
    }

    private fun postDone() {
        handler.post { listPresenter.onFinished() }
    }

    companion object {
        private val TAG = DeviceListController::class.java.simpleName
    }

    // Applies the saved name filter, if any, then sorts by name
    private fun filterDevices(devices: List<DeviceInfo>?): List<DeviceInfo>? {
        var filtered: List<DeviceInfo>? = null
        if (devices == null) return null
        filtered = devices
        val filter = PrefUtils.getString("PREF_APP_FILTER_KEY", null)
        // With a missing or empty filter, the list is only sorted.
        if(!TextUtils.isEmpty(filter)) {
            val devicesFilters = mutableListOf<AppFilter<DeviceInfo>>()
            devicesFilters.add(DeviceNameFilter(filter!!))
            filtered = ItemFilters.filterItems(devicesFilters, devices) as MutableList<DeviceInfo>?
        }
        // Sorts in place. Without a filter, this reorders the very list passed in, such as the
        // store's devices.
        Collections.sort(filtered, DeviceInfo.BY_NAME_ORDER)
        return filtered
    }
}
