/*
 * Keeps the app-count query selected by a subclass and runs that query inside viewModelScope.
 * Subclasses assign selectedApp first and then call loadCounts to get the counts LiveData.
 */
package knox.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import knox.data.AppCountQuery
import app.status.AppIdentifier
import app.appmanager.AppInstallManager

import java.util.HashMap

open class BaseKnoxViewModel : ViewModel() {
    var selectedApp: AppCountQuery? = null
        protected set
    private val repository = AppInstallManager.getInstance()

    /**
     * Returns null when selectedApp is unset; otherwise the result is whatever selectedApp's
     * query() produces inside the launched coroutine.
     */
    protected fun loadCounts(): LiveData<HashMap<AppIdentifier, Int>>? {
        var result: LiveData<HashMap<AppIdentifier, Int>>? = null
        if (selectedApp != null) {
            viewModelScope.launch { result = selectedApp!!.query() }
        }
        return result
    }
}
