/*
 * Hosts one browser tab's WebView for a configured web app and relays its page, window, download,
 * file-chooser and full-screen events to the hosting Activity, which must implement
 * BrowserController. The constructor builds and styles the WebView, installs the chrome client,
 * the web client (only when a web app is given), touch and gesture handling, the JavaScript bridge
 * and the settings, then sets cookies from the web app's header map and loads the first URL. The
 * web client answers client-certificate requests through DerivedCredentialManager plus app-lock
 * authentication, and HTTP auth through the bridge or a dialog. It also handles SSL errors and
 * hands non-web schemes to other apps. The webView field is shared state that freeResources
 * destroys and nulls, and the public methods that use it test for null first. Injected script text
 * is read from assets once and kept in the companion object for every instance.
 */
package com.telravio.directcontrol.lightning

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.telravio.directcontrol.activity.view.IdentityWebView
import com.telravio.directcontrol.cbe.AndroidJsInterface
import com.telravio.directcontrol.utilities.ui.IdentityEditText
import com.telravio.mdm.samsung.R

import controller.BrowserController
import app.database.DBAdapter
import app.log.LogUtil
import app.browser.CbeUtils
import app.prefs.PrefUtils
import app.policy6.BuildInfo
import app.util.AppLockUtil
import app.cert.DerivedCredentialManager
import keystore.KeyStoreManagerFactory

import org.apache.commons.lang3.StringUtils

/**
 * Wraps a WebView for a web app tab and forwards its events to the hosting [BrowserController].
 */
class LightningView @TargetApi(Build.VERSION_CODES.LOLLIPOP) constructor(private val activity: Activity, urlStr: String?, val webApp: LightningWebApp?) {

    /**
     * Holds the activity itself, cast in init, so every forwarded event goes back to the hosting
     * screen.
     */
    private val browserController: BrowserController
    /**
     * Fed every touch by the touch listener; only a long press is acted on.
     */
    private val gestureDetector: GestureDetector
    /**
     * Nullable because freeResources destroys and clears it. Afterwards the guarded methods do
     * nothing or return a default.
     */
    private var webView: WebView? = null
    /**
     * Starts as the new-tab string and is overwritten by onReceivedTitle and onPageFinished;
     * displayTitle shows it only when there is no web app.
     */
    private var title = activity.getString(R.string.action_new_tab)
    /**
     * Set from the web app's desktop flag in applyWebSettings and by setDesktopMode; it can be
     * read from outside but is only written here.
     */
    var isDesktopMode = false
        private set
    /**
     * Same object as webView.settings, kept so applySettings and onPageStarted can change it
     * directly.
     */
    private var webSettings: WebSettings? = null
    /**
     * Registered under the name AndroidJsInterface. Whether it holds login data decides how HTTP
     * auth is answered and whether history is cleared after each page.
     */
    private val jsInterface = AndroidJsInterface()

    /**
     * Per-app configuration passed into the tab. rowKey is the database key used for user-agent
     * updates and for the record lookup in handleCertRequest. Each headerMapping entry becomes a
     * cookie on the start URL.
     */
    class LightningWebApp (displayName: String, @JvmField var rowKey: String,
            flagDesktopMode: Boolean, flagDisableDerivedCredential: Boolean,
            headerMapping: HashMap<String, String>?) {
        val isDesktop: Boolean
        val label: String
        // When true, the constructor clears the WebView's remembered client-certificate choices
        // before any page loads.
        val clearCertsEnabled: Boolean
        // Null means no cookies are set, although cookie acceptance is still switched on.
        val headerMap: HashMap<String, String>?

        init {
            this.label = displayName
            this.isDesktop = flagDesktopMode
            this.clearCertsEnabled = flagDisableDerivedCredential
            this.headerMap = headerMapping
        }
    }

    /**
     * Order matters here: clients, listeners, the bridge and the settings are all in place before
     * cookies are written and the first URL is loaded, so the initial request already uses them.
     */
    init {
        // Fails at construction time rather than on the first forwarded event when the activity
        // lacks the interface.
        browserController = activity as? BrowserController ?: throw ClassCastException(activity.toString() + " must implement BrowserController")
        webView = IdentityWebView(activity)
        // A transparent cache background, while the view itself is painted white below.
        webView!!.drawingCacheBackgroundColor = 0x00000000
        webView!!.isFocusableInTouchMode = true
        webView!!.isFocusable = true
        webView!!.isAnimationCacheEnabled = false
        webView!!.isDrawingCacheEnabled = true
        webView!!.setBackgroundColor(activity.resources.getColor(android.R.color.white))
        webView!!.rootView.setBackgroundDrawable(null)
        webView!!.setWillNotCacheDrawing(false)
        webView!!.isAlwaysDrawnWithCacheEnabled = true
        webView!!.isScrollbarFadingEnabled = true
        webView!!.isSaveEnabled = true
        // WebView.clearClientCertPreferences is static, so it clears stored choices for every
        // WebView in the process, not only this tab. The null argument means no completion
        // callback.
        if (webApp != null && webApp!!.clearCertsEnabled) {
            LogUtil.debug("LightningView", "clearClientCertPreferences called")
            WebView.clearClientCertPreferences(null)
        }

        webView!!.webChromeClient = ChromeClient(activity)
        // Without a web app no WebClient is installed, so the cert, HTTP auth, SSL and URL
        // handling below is skipped and the WebView's default behaviour applies.
        if (webApp != null)
            webView!!.webViewClient = WebClient(activity, webApp!!)
        // Downloads are never handled here; they go straight through onDownloadStart to the
        // controller.
        webView!!.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength -> this@LightningView.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength) }

        gestureDetector = GestureDetector(activity, GestureListener())
        // Compares vertical drift since the finger went down with the system touch slop. Example
        // with slop 16: down at y=200 and a move to y=220 gives 20 > 16, so the progress bar is
        // shown. A move back to y=180 would hide it instead. Setting startY to -1 marks the
        // decision as made, so each gesture toggles at most once until the next ACTION_DOWN.
        webView!!.setOnTouchListener(object : View.OnTouchListener {
            private var startY = 0f
            private var currentY: Float = 0.toFloat()
            private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop

            override fun onTouch(view: View, motion: MotionEvent): Boolean {

                // Gives the WebView focus on any touch before the event is examined.
                if (!view.hasFocus()) {
                    view.requestFocus()
                }

                currentY = motion.y

                when (motion.action) {
                    MotionEvent.ACTION_DOWN -> startY = currentY

                    MotionEvent.ACTION_MOVE -> if (startY != -1f) {
                        if (currentY - startY > touchSlop) {
                            browserController.setProgressVisible(true)
                            startY = -1f
                        } else if (startY - currentY > touchSlop) {
                            browserController.setProgressVisible(false)
                            startY = -1f
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls,
                // clicks and zooms normally.
                gestureDetector.onTouchEvent(motion)
                return false
            }
        })

        // The bridge's debug mode follows BuildInfo.isSecureDevice().
        jsInterface.setDebugMode(BuildInfo.isSecureDevice())
        webView!!.addJavascriptInterface(jsInterface, "AndroidJsInterface")
        // Assigned here so that applySettings finds it already set and does not fetch it again.
        webSettings = webView!!.settings
        val settings = webView!!.settings
        applyWebSettings(settings, activity)
        applySettings(activity)
        // Nothing is loaded for a null or empty start URL, and the tab stays blank until loadUrl
        // is called.
        if (StringUtils.isNotEmpty(urlStr)) {
            val uri = Uri.parse(urlStr)
            // Cookies go in before the load so that the first request already carries them.
            setCookies(uri)
            loadUrlWithHeaders(webView, urlStr)
        }
    }

    /**
     * Adds two custom request headers: the native-client value from CbeUtils and a fixed "true"
     * flag. Only https URLs are loaded; http and any other scheme are just logged. A null view
     * does nothing.
     */
    private fun loadUrlWithHeaders(view: WebView?, url: String?) {
        if (view != null) {
            val extraHeaders = HashMap<String, String>()
            val nativeHeader = CbeUtils.getClientNativaHeader()
            extraHeaders["X-TELRAVIO-NATIVE-CLIENT"] = nativeHeader
            extraHeaders["X-TELRAVIO-NO-CNAME-REDIRECT"] = "true"
            if (URLUtil.isHttpsUrl(url))
                view.loadUrl(url, extraHeaders)
            else
                LogUtil.debug("LightningView", "The URL format is invalid")
        }
    }

    private fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        //delegate the download to the browser controller
        browserController.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
    }

    private fun setCookies(uri: Uri?) {
        if (uri == null || webApp == null)
            return
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        if (webApp!!.headerMap == null)
            return
        val headerMap = webApp!!.headerMap
        for ((key, value) in headerMap!!) {
            if (StringUtils.isNoneBlank(key) && StringUtils.isNoneBlank(value)) {
                cookieManager.setCookie(uri.toString(), "$key=$value")
            }
        }

    }

    /**
     * A cacheMode of -1 is WebSettings.LOAD_DEFAULT. Built-in zoom with hidden on-screen controls
     * leaves pinch zoom only. A desktop web app swaps in DESKTOP_USER_AGENT and marks the tab as
     * desktop mode before the first load.
     */
    private fun applyWebSettings(settings: WebSettings, context: Context) {
        settings.domStorageEnabled = true
        settings.cacheMode = -1 //Set WebView to default cache
        settings.setGeolocationDatabasePath(context.cacheDir.absolutePath)
        settings.databaseEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.defaultTextEncodingName = "utf-8"

        if (null != webApp && webApp!!.isDesktop) {
            isDesktopMode = true
            settings.userAgentString = DESKTOP_USER_AGENT
        }
        //Security and remove the ability to access file system
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.safeBrowsingEnabled = true
    }

    /**
     * On KitKat and later the script runs through evaluateJavascript, with no callback for its
     * result.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun evaluateScript(view: WebView, script: String) {
        if (SDK_VERSION >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, null)
        } else
            loadUrlWithHeaders(view, "javascript: " + script)
    }

    // Built once and shared by all instances
    private fun getInjectedScript(): String? {
        // Appends seven asset files in a fixed order, with cbe-android.js last, and callers then
        // add a call to one global function after the whole text. Only the first call reads the
        // assets, using this instance's activity.
        if (scriptCache == null) {
            scriptCache = ""
            scriptCache += CbeUtils.readAssetText(activity, "brand-commonA.js")
            scriptCache += CbeUtils.readAssetText(activity, "brand-commonB.js")
            scriptCache += CbeUtils.readAssetText(activity, "brand-commonC.js")
            scriptCache += CbeUtils.readAssetText(activity, "commonA.js")
            scriptCache += CbeUtils.readAssetText(activity, "commonB.js")
            scriptCache += CbeUtils.readAssetText(activity, "commonC.js")
            scriptCache += CbeUtils.readAssetText(activity, "cbe-android.js")
        }
        return scriptCache
    }

    /**
     * A long press is sent to the controller's goBack, not to this tab's WebView.
     */
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(event: MotionEvent) {
            browserController.goBack()
        }
    }

    /**
     * Steps run from stopping work to releasing memory, and destroy comes last because a destroyed
     * WebView must not be touched again. Nulling the field afterwards makes a second call, and
     * every guarded method, do nothing.
     */
    @Synchronized
    fun freeResources() {
        if (null != webView) {
            LogUtil.debug("LightningView", "free webView resource")
            webView!!.stopLoading()
            webView!!.onPause()
            webView!!.clearHistory()
            webView!!.visibility = View.GONE
            webView!!.removeAllViews()
            webView!!.destroyDrawingCache()
            webView!!.freeMemory()
            webView!!.destroy()
            webView = null
        }
    }

    @Synchronized
    fun pauseWebView() {
        if (null != webView) {
            webView!!.onPause()
        }
    }

    @Synchronized
    fun resumeWebView() {
        if (null != webView) {
            webView!!.onResume()
        }
    }

    /**
     * WebView.pauseTimers is global, so it pauses layout, parsing and JavaScript timers for every
     * WebView in the process.
     */
    @Synchronized
    fun pauseTimers() {
        if (null != webView) {
            webView!!.pauseTimers()
        }
    }

    @Synchronized
    fun reloadPage() {
        if (null != webView) {
            webView!!.reload()
        }
    }

    /**
     * A null user agent returns the WebView to its default string. The choice is saved to the
     * database under the web app's rowKey, and the page is reloaded so the new agent is sent.
     * After freeResources it returns early, so nothing is saved or changed.
     */
    fun setDesktopMode(enabled: Boolean) {

        if (webView == null || webSettings == null)
            return

        val newUserAgent: String?

        newUserAgent = if (enabled) DESKTOP_USER_AGENT else null
        isDesktopMode = enabled
        if (webApp != null)
            DBAdapter.getInstance().updateWebAppUserAgent(webApp!!.rowKey, isDesktopMode)
        webSettings!!.userAgentString = newUserAgent
        reloadPage()
    }

    /**
     * Like pauseTimers, this resumes timers for every WebView in the process.
     */
    @Synchronized
    fun resumeTimers() {
        if (null != webView) {
            webView!!.resumeTimers()
        }
    }

    fun setWebViewVisibility(visibility: Int) {
        if (null != webView) {
            webView!!.visibility = visibility
        }
    }

    /**
     * False once the WebView has been freed, as is canGoForward below.
     */
    fun canGoBack(): Boolean {
        return webView != null && webView!!.canGoBack()
    }

    fun canGoForward(): Boolean {
        return webView != null && webView!!.canGoForward()
    }

    fun clearCache(memCache: Boolean) {
        if (null != webView) {
            webView!!.clearCache(memCache)
        }
    }

    /**
     * A freed tab reports 100, so callers see it as fully loaded rather than stuck.
     */
    fun getProgress(): Int {
        if (null != webView) {
            return webView!!.progress
        }

        return 100
    }

    /**
     * The web app's label wins over the page title whenever a web app is set.
     */
    fun displayTitle(): String {
        return if (webApp != null) webApp!!.label else this.title
    }

    fun currentWebView(): WebView? {
        return this.webView
    }

    @Synchronized
    fun goBack() {
        if (null != webView) {
            webView!!.goBack()
        }
    }

    @Synchronized
    fun goForward() {
        if (null != webView) {
            webView!!.goForward()
        }
    }

    /**
     * Fetches settings again if none are cached and returns early once the WebView is gone. When
     * PREF_MOBILE_LOAD_PAGES_INSIDE_WEBVIEW is true, scripts cannot open windows and multiple
     * windows are off, so such navigation stays in this WebView. When it is false (the default),
     * new windows reach onCreateWindow. The wide viewport and overview mode lay a page out at its
     * own viewport width, zoomed out to fit.
     */
    @Synchronized
    @SuppressLint("SetJavaScriptEnabled")
    fun applySettings(context: Context) {
        if (null == webSettings) {
            if (null != webView) {
                webSettings = webView!!.settings
            } else {
                return
            }
        }
        webSettings!!.javaScriptEnabled = true
        var loadPagesInsideWebView = PrefUtils.getBoolean("PREF_MOBILE_LOAD_PAGES_INSIDE_WEBVIEW", false)
        webSettings!!.javaScriptCanOpenWindowsAutomatically = !loadPagesInsideWebView
        webSettings!!.setSupportMultipleWindows(!loadPagesInsideWebView)
        webSettings!!.setUseWideViewPort(true)
        webSettings!!.setLoadWithOverviewMode(true)
    }

    /**
     * Forwards WebChromeClient events to the controller and keeps the tab title current.
     */
    inner class ChromeClient(private val context: Context) : WebChromeClient() {


        /**
         * Stores the title first so the refresh that follows can show it.
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            this@LightningView.title = title
            browserController.refresh()
        }

        /**
         * Returning true marks the console message as handled after it is logged.
         */
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            LogUtil.debug("LightningView", cm.message() + " Line Number: " + cm.lineNumber())
            return true
        }

        override fun onReceivedIcon(view: WebView, icon: Bitmap) {
            browserController.refresh()
        }

        /**
         * This older overload has no orientation, so the activity's current requested orientation
         * is passed on.
         */
        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            LogUtil.debug("LightningView", "onShowCustomView")
            val orientation = browserController.activity.requestedOrientation
            browserController.showCustomView(view, orientation, callback)
            super.onShowCustomView(view, callback)
        }

        override fun onShowCustomView(view: View, requestedOrientation: Int, callback: WebChromeClient.CustomViewCallback) {
            browserController.showCustomView(view, requestedOrientation, callback)
            super.onShowCustomView(view, requestedOrientation, callback)
        }

        /**
         * The controller always receives the message. The return value tells the WebView a window
         * is being created only when a user gesture triggered it.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            LogUtil.debug("LightningView", "isDialog: $isDialog")
            browserController.handleNewWindow(isUserGesture, resultMsg)
            return isUserGesture
        }

        /**
         * Progress is forwarded only while this tab's WebView is on screen.
         */
        override fun onProgressChanged(view: WebView, progress: Int) {
            if (this@LightningView.isWebViewShown) {
                browserController.setRequestedOrientation(progress)
            }
        }

        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
        }

        /**
         * Leaving full screen calls the controller's reload before the default handling.
         */
        override fun onHideCustomView() {
            browserController.reload()
            super.onHideCustomView()
        }

        /**
         * The controller's return value tells the WebView whether it took ownership of
         * filePathCallback.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            return browserController.showFileChooser(filePathCallback, fileChooserParams)
        }

        override fun getDefaultVideoPoster(): Bitmap? {
            return browserController.getDefaultVideoPoster()
        }

        override fun getVideoLoadingProgressView(): View? {
            return browserController.getVideoLoadingView()
        }

    }

    /**
     * Handles page loads, certificate and HTTP auth challenges, SSL errors and scheme routing for
     * one web app.
     */
    inner class WebClient(private val activity: Activity, private val webApp: LightningWebApp) : WebViewClient() {

        /**
         * Turns the credential manager's selection result into an answer for the WebView's
         * client-cert request. Each callback ends, directly or after app-lock authentication, in
         * request.proceed or request.cancel.
         */
        private inner class CertSelectionCallback(private val request: ClientCertRequest) : DerivedCredentialManager.CertSelectionCallback {

            // Called when user cancelled the cert selection
            override fun onCancelled() {
                LogUtil.info("LightningView", "User cancelled cert selection, cancel the request")
                request.cancel()
            }

            /**
             * An empty selection takes the same path as a selection with no id, so the alias check
             * below still applies.
             */
            override fun onEmptySelection(activity: Activity, alias: String) {
                onCertSelected(activity, alias, null)

            }
            
            /**
             * Runs after app-lock authentication. It reads the private key and certificate chain
             * for the alias from the derived-credential key store and passes them to the request.
             */
            inner class CertRequestCallback(private val activity: Activity, private val alias: String, private val request: ClientCertRequest): AppLockUtil.AuthObserver{
                override fun onAuthenticated() {
                    val keyStore = KeyStoreManagerFactory.getManager(activity,
                            KeyStoreManagerFactory.KeyStoreType.Derived_Credential)
                    val privateKey = keyStore.getPrivateKey(alias, null)
                    val certChain = keyStore.getCertChain(alias, null)
                    if(privateKey == null && certChain == null) {
                        val errMsg = String.format("Cert not found in key store %s, cancel the request", alias)
                        LogUtil.warn("LightningView", errMsg)
                        request.cancel()
                    } else
                        request.proceed(privateKey, certChain)
                }

                override fun onCancelled() {
                    LogUtil.warn("LightningView", "the app lock is cancelled, cancel the request")
                    request.cancel()
                }

            }

            // Called when cert selection is completed
            override fun onCertSelected(activity: Activity, alias: String, id: String?) {
                // An empty alias cancels at once. Otherwise the user must pass app lock before any
                // key is read.
                if (StringUtils.isNotEmpty(alias)) {
                    AppLockUtil.authenticate(activity, CertRequestCallback(activity, alias, request))
                } else {
                    LogUtil.warn("LightningView", "No cert alias passed, cancel the request")
                    request.cancel()
                }
            }
        }

        /**
         * Client certificates are offered only when the credential manager is enabled and the
         * database record for this rowKey exists and is pinned; every other case cancels.
         * Selection then continues in CertSelectionCallback.
         */
        @TargetApi(21)
        private fun handleCertRequest(request: ClientCertRequest) {
            val credentialManager = DerivedCredentialManager.getInstance()

            val webAppRecord = DBAdapter.getInstance().getWebApp(this.webApp.rowKey)
            if(!credentialManager.isEnabled || webAppRecord == null || !webAppRecord.isPinned) {
                LogUtil.info("LightningView", "DC flow is disabled or it is not a dc web app:" + this.webApp.label + "::" + this.webApp.rowKey)
                request.cancel()
                return
            }

            credentialManager.selectCert(activity, CertSelectionCallback(request), false)
        }

        /**
         * Yes sends resend and Cancel sends dontResend. When the activity is finishing or
         * destroyed, no dialog is shown and the form is not resent.
         */
        override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
            if (isActivityAlive(activity)) {
                val resendDialog = AlertDialog.Builder(activity).setTitle(activity.getString(R.string.title_form_resubmission)).setMessage(activity.getString(R.string.message_form_resubmission)).setCancelable(true).setPositiveButton(activity.getString(android.R.string.yes)) { dialog, which -> resend.sendToTarget() }.setNegativeButton(activity.getString(android.R.string.cancel)) { dialog, which -> dontResend.sendToTarget() }.create()
                resendDialog.show()
            } else {
                dontResend.sendToTarget()
            }
        }

        /**
         * Stored credentials are tried first, but only if the handler allows reuse and the WebView
         * returns exactly two entries. When both are present it proceeds with no UI. Otherwise a
         * dialog is shown, prefilled with whichever part was found. OK saves the typed pair for
         * host and realm and proceeds, while Cancel or dismissal cancels. With no live activity
         * the request is cancelled.
         */
        private fun showHttpAuthDialog(view: WebView?, handler: HttpAuthHandler, host: String, realm: String) {
            LogUtil.debug("LightningView", "onReceivedHttpAuthRequest: ")

            var username: String? = null
            var password: String? = null

            val reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword()
            LogUtil.debug("LightningView", "reuseHttpAuthUsernamePassword $reuseHttpAuthUsernamePassword")
            if (reuseHttpAuthUsernamePassword && view != null) {
                val credentials = view.getHttpAuthUsernamePassword(host, realm)
                if (credentials != null && credentials.size == 2) {
                    username = credentials[0]
                    password = credentials[1]
                }
            }

            if (username != null && password != null) {
                handler.proceed(username, password)
            } else {
                if (isActivityAlive(activity)) {
                    val httpAuthLayout = LayoutInflater.from(activity).inflate(R.layout.http_authentication_dialog, null)
                    if (username != null) {
                        val ideUsername = httpAuthLayout.findViewById<View>(R.id.username_edit) as IdentityEditText
                        ideUsername.setText(username)
                    }
                    if (password != null) {
                        val idePassword = httpAuthLayout.findViewById<View>(R.id.password_edit) as IdentityEditText
                        idePassword.setText(password)
                    }

                    val authenticationDialog = AlertDialog.Builder(activity)
                            .setTitle(R.string.browser_enter_password)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setView(httpAuthLayout)
                            .setPositiveButton(android.R.string.ok) { dialog, whichButton ->
                                val typedUsername = (httpAuthLayout.findViewById<View>(R.id.username_edit) as IdentityEditText).text.toString()
                                val typedPassword = (httpAuthLayout.findViewById<View>(R.id.password_edit) as IdentityEditText).text.toString()
                                // Set http username and password which will be reused next time
                                currentWebView()!!.setHttpAuthUsernamePassword(host, realm, typedUsername, typedPassword)
                                handler.proceed(typedUsername, typedPassword)
                            }
                            .setNegativeButton(android.R.string.cancel) { dialog, which -> handler.cancel() }
                            .setOnCancelListener { handler.cancel() }
                            .create()

                    // Asks for the soft keyboard to be visible when the dialog opens; the username
                    // field then takes focus after show.
                    val window = authenticationDialog.window!!
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

                    authenticationDialog.show()
                    httpAuthLayout.findViewById<View>(R.id.username_edit).requestFocus()
                } else {
                    handler.cancel()
                }
            }
        }

        /**
         * When the bridge holds login data, a handler is set on it and the injected scripts run
         * with the 401 callback appended. If that handler receives a null username or password, it
         * falls back to the dialog. With no login data the dialog is used directly.
         */
        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            if (jsInterface.getLoginData() != null) {
                jsInterface.setHandler { username, password ->
                    if (username != null && password != null) {
                        LogUtil.debug("LightningView", "prceed using the cbe provied data")
                        handler.proceed(username, password)
                    } else {
                        LogUtil.error("LightningView", "CBE can't handle it")
                        showHttpAuthDialog(view, handler, host, realm)
                    }
                }
                LogUtil.debug("LightningView", "onReceivedHttpAuthRequest loginData")
                evaluateScript(view, getInjectedScript() + " TelravioBEAndroid401CallBack();")
            } else {
                LogUtil.debug("LightningView", "onReceivedHttpAuthRequest no loginData")
                showHttpAuthDialog(view, handler, host, realm)
            }
        }


        /**
         * With login data present, history is cleared so Back cannot return to earlier pages. The
         * injected scripts and page-load callback run after every finished page. The title is then
         * taken from the view and the controller is refreshed.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (jsInterface.getLoginData() != null) {
                LogUtil.debug("LightningView", "Clear history")
                view.clearHistory()
            }
            evaluateScript(view, getInjectedScript() + " TelravioBEAndroidonPageLoad();")
            if (view.isShown()) {
                view.invalidate()
            }
            this@LightningView.title = view.title
            browserController.refresh()
        }

        /**
         * Wide viewport is turned back on at each page start if it has been switched off.
         * webSettings is set in the constructor, so it is not null here.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LogUtil.debug("LightningView", "onPageStarted: " + url)

            if (!webSettings!!.useWideViewPort) {
                webSettings!!.setUseWideViewPort(true)
            }

            browserController.refresh()
        }

        /**
         * All client-certificate decisions go through handleCertRequest.
         */
        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
             handleCertRequest(request)
        }

        /**
         * Every path cancels the load, either at once or when the warning dialog closes, since
         * both its OK button and dismissal cancel. Flags are tested in order and the first match
         * decides. For example, an error with both SSL_EXPIRED and SSL_UNTRUSTED is rejected at
         * once as expired, with no dialog. Only an untrusted-only error shows the dialog. Without
         * a live activity the request is cancelled immediately.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            var cancel = true
            if (isActivityAlive(activity)) {
                val alertDialog = AlertDialog.Builder(activity).setTitle(activity.getString(R.string.title_warning)).setMessage(activity.getString(R.string.message_untrusted_certificate)).setCancelable(true).setPositiveButton(activity.getString(android.R.string.ok)) { dialog, which -> handler.cancel() }.setOnCancelListener { handler.cancel() }.create()
                if (error.hasError(SslError.SSL_DATE_INVALID)) {
                    LogUtil.warn("LightningView", "Reject SSL Error: SSL_DATE_INVALID")
                } else if (error.hasError(SslError.SSL_EXPIRED)) {
                    LogUtil.warn("LightningView", "Reject SSL Error: SSL_EXPIRED")
                } else if (error.hasError(SslError.SSL_IDMISMATCH)) {
                    LogUtil.warn("LightningView", "Reject SSL Error: SSL_IDMISMATCH")
                } else if (error.hasError(SslError.SSL_INVALID)) {
                    LogUtil.warn("LightningView", "Reject SSL Error: SSL_INVALID")
                } else if (error.hasError(SslError.SSL_NOTYETVALID)) {
                    LogUtil.warn("LightningView", "Reject SSL Error: SSL_NOTYETVALID")
                } else if (error.hasError(SslError.SSL_UNTRUSTED)) {
                    LogUtil.info("LightningView", "Prompt for SSL Error: SSL_UNTRUSTED")
                    alertDialog.show()
                    cancel = false
                } else {
                    LogUtil.warn("LightningView", "Reject SSL Error: Unknown")
                }
            }
            if (cancel)
                handler.cancel()
        }

        /**
         * Redraws after a zoom change, but only while the view is visible.
         */
        override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
            if (view.isShown()) {
                view.invalidate()
            }
        }

        /**
         * Older string-based overload; both overloads share handleUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrl(view, url)
        }

        /**
         * Request-based overload used from Android N on.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
            return handleUrl(webView, request.url.toString())
        }

        private fun handleUrl(view: WebView, url: String?): Boolean {
            if (url == null) {
                return false
            }
            if (url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("http://")) {
                return false
            }
            // Otherwise allow the OS to handle it
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(activity.packageManager) != null) {
                view.context.startActivity(intent)
            }
            return true
        }
    }

    /**
     * Dialogs are shown only when this returns true. The destroyed check needs API 17, so older
     * devices test only null and finishing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected fun isActivityAlive(activity: Activity?): Boolean {
        if (activity == null) {
            LogUtil.debug("LightningView", "activity shouldn't be null")
            return false
        } else if (activity.isFinishing()) {
            LogUtil.debug("LightningView", "activity is finishing")
            return false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            LogUtil.debug("LightningView", "activity is destroyed")
            return false
        }

        return true
    }

    /**
     * False once the WebView has been freed.
     */
    val isWebViewShown: Boolean
        get() = webView?.isShown ?: false

    /**
     * Accepts https URLs only, and unlike the constructor it does not set the web app's cookies.
     */
    @Synchronized
    fun loadUrl(url: String) {
        if (webView != null) {
            if (URLUtil.isHttpsUrl(url)) {
                loadUrlWithHeaders(webView, url)
            } else
                LogUtil.debug("LightningView", "The URL format is invalid")
        }
    }

    companion object {
        /**
         * Read once and compared against version codes in evaluateScript.
         */
        private val SDK_VERSION = Build.VERSION.SDK_INT

        /**
         * Null until the first getInjectedScript call; once built it is kept for the life of the
         * process.
         */
        private var scriptCache: String? = null

        /**
         * The user agent string to mimic the standard desktop user agent.
         */
        private val DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64; en-us) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/30.0.0. Safari/534.24"
    }


}
