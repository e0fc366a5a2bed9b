package knox.data

import android.content.Intent
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.api.ApiProvider
import app.appmanager.MobileApp
import app.broadcast.LocalBroadcaster
import app.log.LogUtil
import app.policy4.TaskQueue
import app.security.AppUtils
import com.telravio.directcontrol.IdentityApplication
import com.telravio.directcontrol.appstore.DownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the binary URL of [app] and hands it to DownloadService. The result is true once the
 * download has started, false when no URL could be had.
 */
class AppDownloader(private val app: MobileApp) {

    private val result = MutableLiveData<Boolean>()

    fun resultLiveData(): LiveData<Boolean> = result

    suspend fun execute() {
        val ctx = IdentityApplication.getAppContext()
        val started = withContext(Dispatchers.IO) {
            try {
                val api = ApiProvider.getInstance(ctx)
                val ret = if (AppUtils.isSupportedVersion17_5()) api.generateAppBinaryInfo(app.rowKey) else api.getAppBinaryUrl(app.rowKey)
                app.description2 = ret.description
                app.url2 = ret.title
                if (TextUtils.isEmpty(app.url2)) {
                    false
                } else {
                    LocalBroadcaster.getInstance(ctx).sendBroadcast(Intent("com.telravio.directcontrol.action.APP_DOWNLOADING"))
                    DownloadService.startDownload(ctx, app)
                    true
                }
            } catch (e: Exception) {
                LogUtil.warnException("AppDownloader", e)
                false
            }
        }
        if (!started) {
            TaskQueue.getInstance().removeTask(app)
        }
        result.value = started
    }
}
