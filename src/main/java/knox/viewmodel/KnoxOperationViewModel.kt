/*
 * Starts app downloads and loads per-app counts for the Knox screens. loadCountsForApp stores a
 * new MobileAppCountQuery as the inherited selectedApp, which replaces any earlier selection, and
 * then hands off to BaseKnoxViewModel.loadCounts.
 */
package knox.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.appmanager.MobileApp

import kotlinx.coroutines.launch

import knox.data.AppDownloader
import app.status.AppIdentifier
import knox.data.MobileAppCountQuery

import java.util.HashMap

class KnoxOperationViewModel : BaseKnoxViewModel() {

    private val downloadState = MutableLiveData<Boolean>()

    /**
     * The returned LiveData is the downloader's own resultLiveData, and it is read before
     * execute() is called.
     */
    fun startAppDownload(app: MobileApp): LiveData<Boolean> {
        var result: LiveData<Boolean>? = null
        viewModelScope.launch {
            val downloader = AppDownloader(app)
            result = downloader.resultLiveData()
            downloader.execute()
        }
        return result!!
    }

    fun loadCountsForApp(app: MobileApp, providerId: Int, workspaceId: String?): LiveData<HashMap<AppIdentifier, Int>>? {
        selectedApp = MobileAppCountQuery(app, providerId, workspaceId)
        return loadCounts()
    }
}
