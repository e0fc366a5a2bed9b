package knox.data

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.appmanager.AppsManager
import app.appmanager.MobileApp
import app.knox.aidl.KnoxAppCallback
import app.log.LogUtil
import app.policy6.SamsungAgentManager
import app.policy7.ContainerAppRegistry
import app.status.AppIdentifier
import app.task2.BackgroundTask
import app.task2.TaskExecutor
import com.telravio.directcontrol.IdentityApplication
import com.telravio.mdm.samsung.R
import java.io.File
import java.util.HashMap

/**
 * Installs or updates [app] in the Knox container from the APK at [workspaceId] (the cached
 * download when null) and posts the outcome once.
 */
class MobileAppCountQuery(private val app: MobileApp, private val providerId: Int, private val workspaceId: String?) : AppCountQuery {

    override fun query(): LiveData<HashMap<AppIdentifier, Int>> {
        val result = MutableLiveData<HashMap<AppIdentifier, Int>>()
        TaskExecutor.getInstance().submit<android.content.Context>(object : Runnable {
            @BackgroundTask
            override fun run() = this@MobileAppCountQuery.run(result)
        })
        return result
    }

    private fun post(result: MutableLiveData<HashMap<AppIdentifier, Int>>, key: AppIdentifier, resId: Int) {
        val map = HashMap<AppIdentifier, Int>()
        map[key] = resId
        result.postValue(map)
    }

    private fun run(result: MutableLiveData<HashMap<AppIdentifier, Int>>) {
        val knoxAgent = SamsungAgentManager.getInstance().knoxAgentService
        try {
            if (knoxAgent == null || !knoxAgent.isDeviceSecure()) {
                post(result, AppIdentifier.AppNotExists, R.string.appdetails_dialog_container_does_not_exist)
                return
            }
            val ctx = IdentityApplication.getAppContext()
            val apk = if (workspaceId != null) File(workspaceId) else File(ctx.externalCacheDir, AppsManager.apkFileName(app))
            if (!apk.exists()) {
                post(result, AppIdentifier.AppDownloading, R.string.appdetails_alert_download_msg)
                return
            }
            val wasInstalled = knoxAgent.isAppInstalled(app.packageName)
            val started = knoxAgent.installApp(apk.absolutePath, 503, object : KnoxAppCallback.KnoxAppCallbackStub() {
                override fun notifyResult(code: Int, extraInfo: Bundle?) {
                    // Only code 1006 reports a finished install.
                    if (code == 1006) {
                        ContainerAppRegistry.getInstance().registerApp(app.description, app.packageName)
                        AppsManager.getInstance(ctx).reloadApps()
                        AppsManager.getInstance(ctx).applyStoredStatus(app)
                        post(result, if (wasInstalled) AppIdentifier.AppUpdated else AppIdentifier.AppInstalled,
                            R.string.appdetails_toast_knox_app_installed)
                    } else {
                        post(result, AppIdentifier.Others, R.string.appdetails_dialog_install_knoxapp_failed)
                    }
                }
            }, app.packageName)
            if (!started) {
                post(result, AppIdentifier.Others, R.string.appdetails_dialog_install_knoxapp_failed)
            }
        } catch (e: Exception) {
            LogUtil.warnException("MobileAppCountQuery", e)
            post(result, AppIdentifier.Others, R.string.appdetails_dialog_install_knoxapp_failed)
        }
    }
}
