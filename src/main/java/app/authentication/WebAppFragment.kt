/*
 * Shows the user's web apps in a swipe-to-refresh list and launches a tapped app with single
 * sign-on. The list is filled from the app cache by loadLatestWebApps, which runs on resume when
 * the tenant check passes and whenever the local-broadcast receiver handles one of its actions;
 * every broadcast also ends any refresh spinner. A tap or shortcut goes through openWebApp, which
 * shows an unsupported or locked dialog, opens a details view, or hands the app to a LaunchApp
 * task. LaunchApp fetches auth cookies or a one-time password off the main thread, then builds the
 * launch URL and opens it in the built-in browser or a chosen component.
 */
package app.authentication

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.util.AppLockUtils
import app.util.GenericUtil
import app.util.Task

import com.telravio.directcontrol.IdentityApplication
import com.telravio.directcontrol.activity.view.IdentityRecyclerView
import com.telravio.directcontrol.activity.view.WebImageManager
import com.telravio.directcontrol.appstore.AppsUpdateService
import com.telravio.directcontrol.lightning.BrowserActivity
import com.telravio.mdm.samsung.R

import app.api.ApiProvider
import app.api.IdentityApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.shortcut.ShortcutSyncProvider

import app.appmanager.AppTagManager
import app.appmanager.AppsManager
import app.appmanager.WebApp
import app.appmanager.WebAppStatusUpdater

import org.apache.commons.lang3.StringUtils
import org.json.JSONException

import app.adapter.ItemAttributes
import app.adapter.WebAppListAdapter

import app.log.LogUtil
import appcache.AppCacheUtil

import identity.sdk.ValidationException

import app.browser.BrowserHandler

import app.cert.DerivedCredentialManager

import app.prefs.PrefUtils

import java.io.IOException
import java.net.URLEncoder

/**
 * The view fields are set in onCreateView and later read with !!, so methods that use adapter
 * directly, such as loadLatestWebApps and prefetchIcons, must only run once the view has been
 * created.
 */
class WebAppFragment : BaseAppListFragment(), SwipeRefreshLayout.OnRefreshListener {
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: IdentityRecyclerView? = null
    private var adapter: WebAppListAdapter? = null
    /**
     * Dispatches on the broadcast action with case-insensitive matching; most actions reload the
     * list, but the credentials-updated action only updates the cached app's status from the extra
     * and does not reload.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            LogUtil.debug(
                TAG,
                "onReceive action: $action"
            )
            // Runs before the action check, so the spinner and loading view stop even for actions
            // that fall through to the warning branch.
            endRefresh()
            if ("com.telravio.directcontrol.action.ACTION_APP_UPDATED".equals(action, ignoreCase = true)) {
                loadLatestWebApps()
            } else if ("com.telravio.directcontrol.action.ACTION_USR_NAME_PSWD_UPDATED".equals(action, ignoreCase = true)) {
                val repo = AppCacheUtil.getWebAppsFromCache()
                // With no cache nothing happens; the parcelable extra is passed on as read,
                // whether or not it was present.
                repo?.updateStatus(intent.getParcelableExtra<WebApp>("extra_webapp"))
            } else if ("ACTION_FILTER_APP".equals(action, ignoreCase = true)) {
                loadLatestWebApps()
            } else if ("ACTION_REPORTING_ERROR".equals(action, ignoreCase = true)) {
                // The default of -1 stands for a value that was never stored, so the list is
                // reloaded only when no positive profile update time exists.
                if (PrefUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1L) <= 0L) {
                    loadLatestWebApps()
                }
            } else {
                LogUtil.warn(
                    TAG,
                    "unhandled action: $action"
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater
            .inflate(R.layout.webapp_fragment, container, false)
        swipeRefreshLayout = v.findViewById(R.id.swipeContainer)
        swipeRefreshLayout!!.setOnRefreshListener(this)
        swipeRefreshLayout!!.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        recyclerView = v.findViewById(R.id.webapp_recycler_view)
        recyclerView!!.setEmptyView(v.findViewById(R.id.webapp_empty_view))
        recyclerView!!.setLoadingView(v.findViewById(R.id.webapp_loading_view))
        // A new adapter is created for each created view; clicks on items whose value is not a
        // WebApp are ignored.
        adapter = WebAppListAdapter(activity)
        adapter!!.setItemClickListener { data ->
            val obj = data?.value
            if (obj is WebApp) {
                openWebApp(obj)
            }
        }
        recyclerView!!.setAdapter(adapter)
        recyclerView!!.addOnScrollListener(PrefetchScrollListener())
        return v
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so the receiver is active only while the
        // fragment is resumed and is never registered twice.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.telravio.directcontrol.action.ACTION_APP_UPDATED")
        filter.addAction("com.telravio.directcontrol.action.ACTION_USR_NAME_PSWD_UPDATED")
        filter.addAction("ACTION_FILTER_APP")
        filter.addAction("ACTION_REPORTING_ERROR")
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(receiver, filter)
        // When the tenant check fails, the list keeps whatever it showed before until a broadcast
        // triggers a reload.
        if (AppLockUtils.isTenantEnabled()) {
            loadLatestWebApps()
        }
    }

    /**
     * Prefetches icons for positions from start up to, but not including, end, clipped to the
     * adapter size; for example start 5, end 20 and 12 items prefetch positions 5 to 11, and
     * entries that are not WebApps are only logged.
     */
    override fun prefetchIcons(start: Int, end: Int) {
        val itemCount = adapter!!.itemCount
        var i = start
        while (i < end && i < itemCount) {
            val data = adapter!!.getItemAt(i)
            val obj = data?.value
            if (obj is WebApp) {
                val imageManager = WebImageManager.instance!!
                val icon = obj.icon
                imageManager.prefetch(icon)
            } else {
                LogUtil.debug(
                    TAG,
                    "data at position: $i is null"
                )
            }
            i++
        }
    }

    /**
     * The spinner started here is not cleared by this method; it stops when the receiver next gets
     * a broadcast and calls endRefresh.
     */
    override fun onRefresh() {
        AppsUpdateService.refresh()
        recyclerView?.startLoading()
    }

    /**
     * Looks the app up by row key in the web app cache; a missing cache and a missing app both
     * show the not-found dialog, and a match goes through the same checks as a tap in the list.
     */
    fun launchFromShortcut(appKey: String?, appName: String) {
        LogUtil.info(TAG, "Web app being launched from shortcut:$appName")
        val cache = AppCacheUtil.getWebAppsFromCache()
        if (cache == null) {
            LogUtil.debug(TAG, "No apps found")
            showAppNotFoundDialog()
            return
        }
        // Gives an empty list when no app has this row key and a one-element list otherwise.
        val apps = listOfNotNull(cache.findByRowKey(appKey))
        if (apps != null && apps.size != 0) {
            val webApp = apps[0]
            openWebApp(webApp)
            return
        }
        showAppNotFoundDialog()
    }

    private fun showAppNotFoundDialog() {
        val res = resources
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(res.getString(R.string.app_shortcut_app_not_found))
        builder.setCancelable(false)
        // The dialog is not cancelable, so this OK button is the only way to close it.
        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    /**
     * Returns true on every path; checks run in order: system or installed apps get an explanation
     * dialog, locked apps (install state 2) get a lock message, and the rest open details or
     * launch.
     */
    private fun openWebApp(app: WebApp): Boolean {
        if (app.system || app.installed) {
            var message: String = getString(R.string.not_supported_webapp)
            val revision = app.revision
            // A revision that is present and not "Unsupported" switches to the message that
            // includes the product name and that revision.
            if (revision != null && !revision.equals(
                    "Unsupported",
                    ignoreCase = true
                )
            ) {
                message = getString(
                    R.string.not_supported_cbeapp,
                    getString(R.string.product_name),
                    getString(R.string.product_name),
                    app.revision
                )
            }
            val builder = AlertDialog.Builder(
                activity
            )
            builder.setTitle(app.description)
            builder.setMessage(message)
            // Stores false for the show-all preference and reloads, so the next query in
            // loadLatestWebApps passes showAll as false.
            builder.setPositiveButton(R.string.hide_all) { _: DialogInterface?, _: Int ->
                PrefUtils.setBoolean("PREF_SHOW_ALL_WEBAPP", false)
                loadLatestWebApps()
            }
            // The update button appears only for installed apps with a usable revision, and it
            // opens the store page for this application's own package.
            if (app.installed && app.revision != null && !app.revision.equals(
                    "Unsupported",
                    ignoreCase = true
                )
            ) {
                builder.setNeutralButton(R.string.update) { _: DialogInterface?, _: Int ->
                    AppsManager.openPlayStore(
                        IdentityApplication.getInstance(),
                        IdentityApplication.getInstance().packageName
                    )
                }
            }
            builder.setNegativeButton(R.string.close, null)
            builder.create().show()
            return true
        }
        // install state 2: the app is locked
        if (app.installState == 2) {
            // A non-empty category is shown as the lock reason; otherwise the default locked
            // message is used.
            val lockedAlertMessage =
                if (StringUtils.isEmpty(app.category)) requireActivity().getString(
                    R.string.webapps_app_locked_msg
                ) else app.category
            LogUtil.debug(
                TAG,
                "lockReason: " + app.category
            )
            AlertDialog.Builder(
                activity
            )
                .setTitle(app.description)
                .setMessage(lockedAlertMessage)
                .setPositiveButton(android.R.string.ok, null)
                .create().show()
        } else {
            val dm = app.displayMode
            // Display mode 0 or 2 opens details unless the app has a username and is locked; for
            // example mode 2 with username "u" and locked true launches instead, while mode 1
            // always launches.
            if ((dm == 0 || dm == 2)
                && (app.username.isEmpty() || !app.locked)
            ) {
                // launch details view
                WebAppListAdapter.openDetails(activity, app)
            } else {
                // Favorites and apps needing derived-credential handling always use the built-in
                // browser; other apps let the browser handler pick a component.
                if (app.favorite || needsDcHandling(app)) {
                    launchInBrowser(app)
                } else {
                    chooseBrowserAndLaunch(app)
                }
            }
        }
        return true
    }

    private fun needsDcHandling(app: WebApp): Boolean {
        val enabled = DerivedCredentialManager.getInstance().isEnabled
        LogUtil.info(
            TAG,
            "Check if DC web app handling required: " + enabled + ":" + app.pinned
        )
        // True only when derived credentials are enabled and the app is pinned.
        return enabled && app.pinned
    }

    private fun launchInBrowser(app: WebApp) {
        val component = ComponentName(
            requireActivity(), BrowserActivity::class.java
        )
        // Passing the BrowserActivity component makes LaunchApp set useBuiltInBrowser even for
        // apps that are not favorites.
        LaunchApp(app, component).execute()
    }

    private fun chooseBrowserAndLaunch(app: WebApp) {
        val browserHandler = BrowserHandler(activity)
        // The task is created only once the handler reports the chosen component, so nothing is
        // fetched until a browser is picked.
        browserHandler.setListener { component ->
            LaunchApp(app, component).execute()
        }
        browserHandler.launchDefaultBrowser()
    }

    private fun loadLatestWebApps() {
        LogUtil.debug(TAG, "checkLoadLatestWebApps")
        // Without a cache the loading view is shown and the adapter keeps its current items; a
        // later broadcast triggers the reload.
        val cache = AppCacheUtil.getWebAppsFromCache() ?: run {
            recyclerView?.startLoading()
            return
        }

        val filterName: String? =
            PrefUtils.getString("PREF_APP_FILTER_KEY", null)
        val showAll: Boolean =
            PrefUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", true)
        val isModern: Boolean =
            PrefUtils.getBoolean("PREF_SHOW_GROUP_VIEW", true)
        val tag = AppTagManager.getInstance().currentTag
        // Query inputs come from preferences with defaults of no filter, show all and grouped
        // view, plus the currently selected tag.
        val result = cache.queryWithFilters(filterName, showAll, isModern, tag)
        LogUtil.debug(
            TAG,
            "result. " + result.size
        )
        adapter!!.setItems(result)
    }

    /**
     * The null checks let this run from the receiver regardless of whether the view fields are
     * set.
     */
    private fun endRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout!!.isRefreshing = false
        }
        if (recyclerView != null) {
            recyclerView!!.stopLoading()
        }
    }

    /*
        Fetches an auth token in the background, then launches the web app
        in the chosen browser component.
    */
    private inner class LaunchApp(private val app: WebApp, component: ComponentName?) : Task {
        private val componentName: ComponentName?
        private val restService: IdentityApi
        private var progressDialog: ProgressDialog? = null
        /**
         * Decided once in init and used both when fetching credentials and when building the URL,
         * so the token type always matches the launch path.
         */
        private var useBuiltInBrowser = false

        init {
            componentName = component
            restService = ApiProvider
                .getInstance(IdentityApplication.getInstance())
            useBuiltInBrowser = app.favorite
            if (componentName != null) {
                // compareTo returns 0 only when package and class both match; for example a
                // non-favorite app launched with the BrowserActivity component ends up with
                // useBuiltInBrowser true.
                useBuiltInBrowser = useBuiltInBrowser or (componentName.compareTo(
                    ComponentName(
                        activity!!, BrowserActivity::class.java
                    )
                ) == 0)
            }
            LogUtil.debug(
                TAG,
                "useBuiltInBrowser " + useBuiltInBrowser + " BrowserExtension: " + app.favorite
            )
        }

        /**
         * Any exception, including one from a missing dialog, is logged instead of propagated; the
         * field is cleared only when the dismiss succeeds.
         */
        private fun dismissProgressDialog() {
            try {
                // Dismiss the progress view
                progressDialog!!.dismiss()
                progressDialog = null
            } catch (e: Exception) {
                LogUtil.warn(TAG, e.message)
            }
        }

        /**
         * Returns attributes holding a URL-to-cookie map for the built-in browser, or a name
         * holding a one-time password otherwise; validation, JSON and I/O failures yield null, and
         * any other exception propagates to execute.
         */
        private suspend fun initInBackground(): ItemAttributes? {
            var authToken: ItemAttributes? = ItemAttributes()
            withContext(Dispatchers.IO) {
                try {
                    if (useBuiltInBrowser) {
                        // Collect auth cookies for the vanity and system urls
                        val authTokens: HashMap<String, String> = HashMap()
                        // Each looked-up URL becomes the map key for its cookie, and a cookie is
                        // added only when one is returned, so the map may end up empty.
                        var url = restService.lookupValue("")
                        val cookie = restService.fetchAuthCookie(url)
                        if (cookie != null) {
                            authTokens[url] = cookie.toString()
                        }
                        url = restService.getSetting("")
                        val systemCookie = restService.fetchAuthCookie(url)
                        if (systemCookie != null) {
                            authTokens[url] = systemCookie.toString()
                        }
                        authToken!!.attributes = authTokens
                    } else {
                        // Retrieve a one time password for the app launch
                        val token = restService
                            .getOneTimePassword(GenericUtil.EnrollType.AppLaunch.name)
                        authToken!!.name = token
                    }
                } catch (e: ValidationException) {
                    LogUtil.error(TAG, e.message)
                    authToken = null
                } catch (e: JSONException) {
                    LogUtil.error(TAG, e.message)
                    authToken = null
                } catch (e: IOException) {
                    LogUtil.error(TAG, e.message)
                    authToken = null
                }
            }
            return authToken
        }

        private fun handleAuthToken(authToken: ItemAttributes?) {
            // Hide the progress dialog
            dismissProgressDialog()

            // verify the credential was returned
            if (authToken != null) {
                // For example row key 42 gives "/uprest/HandleAppClick?appkey=42", and
                // "&markAppVisited=true" is appended when the app needs an update.
                val relativeUrl =
                    "/uprest/HandleAppClick?appkey=" + app.rowKey

                var url: String? = null
                // update app status if required
                if (app.needsUpdate) {
                    // append mark app visited into webapp url
                    url = "$relativeUrl&markAppVisited=true"
                    // status need to be updated
                    val updater = WebAppStatusUpdater(app)
                    // The status update is committed before the browser is opened, whether or not
                    // the launch itself succeeds.
                    updater.commitUpdate()
                } else {
                    url = relativeUrl
                }

                if (useBuiltInBrowser) {
                    // The relative URL is resolved through lookupValue and opened in the built-in
                    // browser together with the collected cookies.
                    url = restService.lookupValue(url)
                    AppsManager
                        .openBrowser(
                            activity,
                            url,
                            app,
                            authToken.attributes
                        )
                } else {
                    // The one-time password is appended to the launch URL, which is then
                    // URL-encoded as the redirecturl parameter of the logout path and resolved
                    // through lookupValue.
                    url = "$url&OneTimePass=${authToken.name}"
                    url = restService.lookupValue("/security/Logout?redirecturl=" + URLEncoder.encode(url))
                    AppsManager.openUrlInComponent(
                        activity, url, componentName
                    )
                }

                // Records this app as the last launched one for shortcut sync after the browser
                // has been opened.
                val cache = AppCacheUtil.getWebAppsFromCache()
                if (cache != null) {
                    ShortcutSyncProvider.getInstance().updateLastWebApp(cache, app.rowKey)
                } else {
                    LogUtil.warn(
                        TAG,
                        "webApp cache shouldn't be null."
                    )
                }
            } else {
                // A null token means initInBackground caught a failure, so the user gets an error
                // dialog and nothing is opened.
                LogUtil.error(
                    TAG,
                    "Failed to get auth token,used for SSO"
                )
                AlertDialog.Builder(
                    activity
                )
                    .setTitle(R.string.webapps_sso_alert_error_title)
                    .setMessage(getString(R.string.webapps_sso_error_msg))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show()
            }
        }

        /**
         * The dialog is built once per task and reused; it cannot be cancelled, so it stays until
         * dismissProgressDialog runs.
         */
        private fun showProgressDialog() {
            // Show a progress view
            if (progressDialog == null) {
                progressDialog = ProgressDialog(activity)
                progressDialog!!.setMessage(getString(R.string.webapps_sso_opening_msg))
                progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog!!.isIndeterminate = true
                progressDialog!!.setCancelable(false)
            }
            progressDialog!!.show()
        }

        /**
         * Must be called while the fragment's view exists, since it uses the view lifecycle scope,
         * which also cancels the coroutine when the view is destroyed; the fetch runs on the IO
         * dispatcher and handleAuthToken runs back on the main thread.
         */
        override fun execute() {
            super.execute()
            viewLifecycleOwner.lifecycleScope.launch {
                showProgressDialog()
                try {
                    val authToken = initInBackground()
                    handleAuthToken(authToken)
                } finally {
                    // handleAuthToken normally dismisses the dialog already; this covers uncaught
                    // exceptions and cancellation, which would otherwise leave it showing.
                    if (progressDialog != null) {
                        dismissProgressDialog()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "WebAppFragment"
    }
}
