/*
 * Runs a full-screen kiosk WebView that stays on one host and its subdomains. A splash view covers
 * the first load, and an offline view with automatic retry appears when the main frame fails.
 * onCreate wires the views, the admin PIN dialog and CameraRecovery, loads the start page or
 * restores saved state, then runs a stepped permission flow for the camera and, on Android 13+,
 * notifications. The two inner WebView clients record page progress and errors in shared flags,
 * and those flags decide which of the three views is shown. Five quick taps in the top-right
 * corner open the PIN dialog, whose callbacks reload the page, clear the cache, toggle the home
 * alias or leave kiosk mode.
 */
package com.privoria.app.twa

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Activity principal do totem — apenas um WebView em tela cheia, sem abas,
 * sem barras, sem o navegador do Android. A URL inicial é o hub de
 * configuração (`/totem/setup`). Links externos NUNCA são abertos.
 */
class MainActivity : AppCompatActivity(), AdminPinDialog.Callbacks {

    /**
     * Read only for its width, which places the right edge of the admin hotspot in
     * dispatchTouchEvent.
     */
    private lateinit var rootView: ViewGroup
    private lateinit var webView: WebView
    private lateinit var splashView: View
    private lateinit var offlineView: View
    private lateinit var retryButton: MaterialButton

    private lateinit var prefs: AdminPrefs
    private lateinit var adminDialog: AdminPinDialog

    /**
     * Main-looper handler shared by the network retry posts, the renderer-crash recreate and
     * CameraRecovery; onDestroy and exitKiosk clear every pending message on it at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var isDialogVisible = false
    private var exitingKiosk = false
    private var lockTaskRequested = false
    /**
     * Set by the three error callbacks and cleared by onPageStarted and retryLoad. While it is
     * true, onPageFinished keeps the offline screen up and the camera-recovery callback skips its
     * reload.
     */
    private var mainFrameError = false
    /**
     * Stays false until a main-frame load finishes without error; until then a reload that leaves
     * the offline screen brings the splash back instead of showing a half-loaded page.
     */
    private var firstPageLoaded = false
    /**
     * Set by onClearCache so that onPageFinished clears history a second time once the start page
     * has actually loaded.
     */
    private var clearHistoryOnLoad = false

    // Câmera / watchdog
    private var pendingWebPermission: PermissionRequest? = null
    private lateinit var cameraRecovery: CameraRecovery

    // Rede
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Non-null exactly while a callback is registered with the system; registerNetworkCallback
     * uses this to avoid registering twice.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // File upload
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    // Barra de status
    private var statusBarBlocker: KioskManager.StatusBarBlocker? = null

    // Fluxo de permissões (câmera → notificações → demais)
    private var permissionFlowDone = false

    // ------------------------------------------------------------------
    // Ciclo de vida
    // ------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in place before the window and layout
        // are created.
        setTheme(R.style.Theme_PrivoRiaTotem)
        super.onCreate(savedInstanceState)

        prefs = AdminPrefs.get(this)
        // O totem sempre inicia com o modo quiosque desativado.
        prefs.kioskEnabled = false

        setupWindow()

        setContentView(R.layout.activity_main)
        rootView = findViewById(R.id.root)
        webView = findViewById(R.id.webView)
        splashView = findViewById(R.id.splashView)
        offlineView = findViewById(R.id.offlineView)
        retryButton = offlineView.findViewById(R.id.retryButton)

        adminDialog = AdminPinDialog(this, prefs, this)
        // The safe cast leaves the field null if the service is missing, and both network-callback
        // helpers then return without doing anything.
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        retryButton.setOnClickListener { retryLoad() }

        setupWebView()
        setupBackHandling()

        // Created only after setupWebView, because it is handed the configured WebView and the
        // shared handler.
        cameraRecovery = CameraRecovery(this, webView, handler)
        cameraRecovery.register {
            // The recovery callback can fire while the activity is finishing. It also skips the
            // reload while the offline screen is up, so the offline view is not replaced by
            // another failing load.
            if (!isFinishing) {
                // Recarrega a página como última linha de defesa.
                if (!mainFrameError) webView.reload()
            }
        }

        // After a configuration change, restoreState brings back the back/forward list. If no URL
        // came back, the start page is loaded so the view is not left blank.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            if (webView.url.isNullOrEmpty()) webView.loadUrl(START_URL)
        } else {
            webView.loadUrl(START_URL)
        }

        // The permission flow starts after the first loadUrl, so the page loads behind the system
        // prompts instead of waiting for them.
        startPermissionFlow()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        KioskManager.applyImmersiveMode(window)
    }

    override fun onResume() {
        super.onResume()
        // The exit flag is cleared on every resume, so it only covers the span between exitKiosk
        // and the activity coming back to the foreground.
        exitingKiosk = false
        KioskManager.applyImmersiveMode(window)
        webView.onResume()
        // resumeTimers acts on the JavaScript timers of every WebView in the process, not just
        // this one.
        webView.resumeTimers()
        // WebView volta a ser visível — reagenda checagem de câmera.
        cameraRecovery.scheduleRecovery()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Listeners and the dialog are torn down before the WebView, and the handler queue is
        // emptied so no delayed retry or recreate touches a destroyed view.
        cameraRecovery.unregister()
        unregisterNetworkCallback()
        adminDialog.dismiss()
        handler.removeCallbacksAndMessages(null)
        try {
            webView.stopLoading()
            webView.webChromeClient = null
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) KioskManager.applyImmersiveMode(window)
    }

    // ------------------------------------------------------------------
    // Configuração de janela e kiosk
    // ------------------------------------------------------------------

    private fun setupWindow() {
        // The screen stays on for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KioskManager.applyImmersiveMode(window)
    }

    private fun ensureLockTask() {
        if (exitingKiosk || !prefs.kioskEnabled) return
        if (KioskManager.isInLockTaskMode(this)) return
        if (TotemDeviceAdminReceiver.isDeviceOwner(this) || !lockTaskRequested) {
            lockTaskRequested = true
            // Sem device-owner, suprime o watchdog por 15 s enquanto o prompt de fixar app aparece.
            if (!TotemDeviceAdminReceiver.isDeviceOwner(this)) {
                TotemApplication.suppressWatchdog(15_000L)
            }
            KioskManager.startLockTask(this)
        }
    }

    /**
     * Traz o totem de volta ao primeiro plano após um pequeno atraso,
     * se ele continuar fora de foco.
     */
    private fun scheduleRelaunchIfNeeded() {
        if (exitingKiosk || !prefs.kioskEnabled || isDialogVisible) return
        if (TotemApplication.isWatchdogSuppressed()) return
        if (fileChooserCallback != null) return
        handler.postDelayed({
            if (!TotemApplication.isActivityResumed() && !exitingKiosk &&
                prefs.kioskEnabled && !TotemApplication.isWatchdogSuppressed() &&
                fileChooserCallback == null
            ) {
                Log.i(TAG, "Foco perdido — relançando o totem")
                KioskService.launchMainActivity(this)
            }
        }, RELAUNCH_DELAY_MS)
    }

    // ------------------------------------------------------------------
    // Fluxo de permissões: câmera → notificações → demais → finaliza
    // ------------------------------------------------------------------

    private fun startPermissionFlow() {
        // Resets the step counter, so each call restarts the flow from the camera check.
        permissionStep = 0
        permissionFlowDone = false
        continuePermissionFlow()
    }

    private var permissionStep = 0

    /**
     * Walks the steps in order and returns whenever a system prompt is launched; the launcher's
     * result callback calls back in and resumes at the next step. Example on Android 13 with
     * nothing granted: step 0 launches the camera prompt (counter now 1); its result runs step 1,
     * which launches the notification prompt (counter 2); that result falls through steps 2 and 3
     * and finishes at step 4.
     */
    private fun continuePermissionFlow() {
        while (true) {
            // The post-increment advances the counter before the step runs, so a return mid-step
            // resumes at the following step rather than repeating it.
            when (permissionStep++) {
                0 -> { // Câmera — crítica
                    if (!hasCameraPermission()) {
                        TotemApplication.suppressWatchdog(60_000L)
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        return
                    }
                }
                1 -> { // Notificações — Android 13+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val hasNotification = ContextCompat.checkSelfPermission(
                            this, Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                        // The notification prompt is shown at most once per install. After the
                        // flow has finished, permissionsPrompted is true and a denied notification
                        // permission is not asked for again.
                        if (!hasNotification && !prefs.permissionsPrompted) {
                            TotemApplication.suppressWatchdog(60_000L)
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            return
                        }
                    }
                }
                2, 3 -> {
                }
                else -> { // Finaliza
                    // Any later call, for example from a camera prompt raised by the web page,
                    // lands here again because the counter is already past 3, and it simply marks
                    // the flow finished once more.
                    prefs.permissionsPrompted = true
                    permissionFlowDone = true
                    onPermissionFlowFinished()
                    return
                }
            }
        }
    }

    private fun onPermissionFlowFinished() {
        KioskManager.applyImmersiveMode(window)
    }

    /**
     * Mostra dialog pedindo pra abrir configurações do sistema pra conceder
     * uma permissão. Ao voltar deles, continua o fluxo.
     */
    private fun showExternalPermissionDialog(messageRes: Int, intentFactory: () -> Intent) {
        isDialogVisible = true
        MaterialAlertDialogBuilder(this, R.style.Theme_PrivoRiaTotem_Dialog)
            .setTitle(R.string.app_name)
            .setMessage(messageRes)
            .setCancelable(false)
            .setPositiveButton(R.string.permission_ok) { _, _ ->
                isDialogVisible = false
                TotemApplication.suppressWatchdog(120_000L)
                try { externalSettingsLauncher.launch(intentFactory()) }
                catch (e: Exception) {
                    Log.w(TAG, "Tela de permissão indisponível: ${e.message}")
                    TotemApplication.setSuppressWatchdogUntil(0L)
                    continuePermissionFlow()
                }
            }
            .setNegativeButton(R.string.permission_later) { _, _ ->
                isDialogVisible = false
                continuePermissionFlow()
            }
            .show()
    }

    /**
     * Shared by the permission flow and web camera requests. The result first answers any WebView
     * request that was waiting on the OS permission, then advances the flow.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Log.i(TAG, "Permissão de câmera: $granted")
            // Restores watchdog after user responds to camera prompt.
            TotemApplication.setSuppressWatchdogUntil(0L)
            // The web request gets all the resources it asked for only if the OS camera permission
            // was granted; otherwise it is denied. The slot is then emptied.
            pendingWebPermission?.let { req ->
                if (granted) req.grant(req.resources) else req.deny()
                pendingWebPermission = null
            }
            continuePermissionFlow()
        }

    /**
     * The grant result is ignored; the flow moves on whether or not notifications were allowed.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            TotemApplication.setSuppressWatchdogUntil(0L)
            continuePermissionFlow()
        }

    private val externalSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            TotemApplication.setSuppressWatchdogUntil(0L)
            continuePermissionFlow()
        }

    private fun hasCameraPermission(): Boolean = ContextCompat.checkSelfPermission(
        this, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    // ------------------------------------------------------------------
    // WebView
    // ------------------------------------------------------------------

    private fun setupWebView() {
        // Remote DevTools inspection of this WebView is turned off.
        WebView.setWebContentsDebuggingEnabled(false)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Lets the page start camera or media playback without a user tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        // With window opening and multiple windows off, new-window requests stay in the single
        // WebView, where shouldOverrideUrlLoading still filters them.
        settings.setSupportMultipleWindows(false)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.loadsImagesAutomatically = true
        settings.setGeolocationEnabled(false)
        // The suffix is appended to the WebView's default user agent rather than replacing it.
        settings.userAgentString = settings.userAgentString + USER_AGENT_SUFFIX

        // Force-dark is checked through WebViewFeature because support depends on the installed
        // WebView version; pages always render in their own colours.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF)
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is a per-WebView setting, which is why it takes the view
        // as an argument.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Ajustes do Service Worker.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) {
            // Service worker requests get the same cache mode and file/content access as the page.
            // Each setting sits behind its own feature check because the WebView may support only
            // some of them.
            val swSettings = ServiceWorkerControllerCompat.getInstance().serviceWorkerWebSettings
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_CACHE_MODE)) {
                swSettings.cacheMode = WebSettings.LOAD_DEFAULT
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_CONTENT_ACCESS)) {
                swSettings.allowContentAccess = true
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_FILE_ACCESS)) {
                swSettings.allowFileAccess = true
            }
        }

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        webView.webViewClient = TotemWebViewClient()
        webView.webChromeClient = TotemWebChromeClient()
    }

    private inner class TotemWebViewClient : WebViewClient() {
        /**
         * Returning true cancels the navigation, and returning false lets the WebView load it. Any
         * scheme other than http/https is dropped, as is a URL with no host, so schemes such as
         * mailto: or intent: never leave the app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            val scheme = url.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") {
                Log.i(TAG, "Bloqueado esquema externo: $url")
                return true
            }
            val host = url.host?.lowercase()
            if (host == null) return true
            // The dot in the suffix check means that, with ALLOWED_HOST written as H, "api.H"
            // passes while "xH" fails, so a host that merely ends in the same letters is not
            // accepted.
            if (host != ALLOWED_HOST && !host.endsWith(".$ALLOWED_HOST")) {
                Log.i(TAG, "Bloqueada navegação para fora do domínio: $url")
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The camera hook is injected at both start and finish. Its window flag makes the
            // second run a no-op, so the hook is installed once per document.
            view.evaluateJavascript(CAMERA_HOOK_JS, null)
            mainFrameError = false
            // A new load hides the offline view. The splash only comes back if no page has loaded
            // yet; afterwards the WebView shows the load itself.
            if (offlineView.visibility == View.VISIBLE) {
                offlineView.visibility = View.GONE
                if (!firstPageLoaded) splashView.visibility = View.VISIBLE
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            view.evaluateJavascript(CAMERA_HOOK_JS, null)
            // onPageFinished also fires for a failed load, so this check keeps the offline screen
            // up instead of revealing an error page.
            if (mainFrameError) return
            if (clearHistoryOnLoad) {
                clearHistoryOnLoad = false
                view.clearHistory()
            }
            firstPageLoaded = true
            // A successful load means the network is back, so the automatic retry listener is no
            // longer needed.
            unregisterNetworkCallback()
            showWebContent()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures switch to the offline screen. A failed image or script is
            // left to the page, and only the error codes accepted by isNetworkError count.
            if (!request.isForMainFrame) return
            Log.w(TAG, "Erro de rede no frame principal: ${error.errorCode} ${error.description} (${request.url})")
            if (isNetworkError(error.errorCode)) {
                mainFrameError = true
                showOfflineScreen()
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (!request.isForMainFrame) return
            // Only 5xx responses count as a failure; a 4xx page is shown as the server sent it.
            if (errorResponse.statusCode >= 500) {
                Log.w(TAG, "HTTP ${errorResponse.statusCode} no frame principal")
                mainFrameError = true
                showOfflineScreen()
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Log.e(TAG, "Erro SSL: $error")
            // The load is always cancelled on a certificate error. Proceeding is never offered.
            handler.cancel()
            // Only an error on the page's own URL means the page failed. A sub-resource with a bad
            // certificate is just not loaded.
            if (error.url != view.url) return
            mainFrameError = true
            showOfflineScreen()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.e(TAG, "Renderer do WebView encerrado (crash=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail.didCrash() else false}) — recriando")
            // The recreate is posted rather than called inside the callback, so the dead WebView's
            // callback returns first.
            handler.post { recreate() }
            // Returning true tells the WebView the renderer loss was handled; returning false
            // would let the app process be killed.
            return true
        }
    }

    private inner class TotemWebChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            val originHost = request.origin?.host?.lowercase()
            // Uses the same host rule as navigation, so only the allowed host or one of its
            // subdomains can get camera or microphone access.
            val allowed = originHost == ALLOWED_HOST ||
                (originHost?.endsWith(".$ALLOWED_HOST") == true)
            if (!allowed) {
                request.deny()
                return
            }
            // If the page wants the camera before the OS permission exists, the request is parked
            // in the single pending slot and answered by cameraPermissionLauncher's result.
            if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && !hasCameraPermission()) {
                pendingWebPermission = request
                TotemApplication.suppressWatchdog(60_000L)
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                return
            }
            // Grants exactly the resources the page asked for, on the UI thread.
            runOnUiThread { request.grant(request.resources) }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            if (pendingWebPermission === request) pendingWebPermission = null
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // A chooser still waiting gets null first, because each WebView file callback must be
            // answered exactly once.
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = filePathCallback
            return try {
                TotemApplication.suppressWatchdog(120_000L)
                // Returning true promises the WebView that fileChooserLauncher will answer the
                // callback later.
                fileChooserLauncher.launch(fileChooserParams.createIntent())
                true
            } catch (e: Exception) {
                Log.w(TAG, "File chooser indisponível: ${e.message}")
                fileChooserCallback = null
                TotemApplication.setSuppressWatchdogUntil(0L)
                // Returning false hands the request back to the WebView as unhandled, so the
                // stored callback is dropped rather than answered.
                false
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.d("WebConsole", "${consoleMessage.messageLevel()}: ${consoleMessage.message()} " +
                "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
            // Returning true stops the WebView's default console logging, so each page message is
            // logged only once, under the WebConsole tag.
            return true
        }
    }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            fileChooserCallback = null
            callback.onReceiveValue(
                if (result.resultCode == Activity.RESULT_OK) {
                    // A cancelled chooser answers null, which the page sees as no file selected.
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                } else null
            )
        }

    // ------------------------------------------------------------------
    // Exibição offline e retry
    // ------------------------------------------------------------------

    private fun isNetworkError(code: Int): Boolean = when (code) {
        // Codes in this list switch to the offline screen; any other main-frame error code is only
        // logged.
        WebViewClient.ERROR_TOO_MANY_REQUESTS,
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_UNKNOWN,
        WebViewClient.ERROR_BAD_URL,
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
        WebViewClient.ERROR_UNSUPPORTED_SCHEME,
        WebViewClient.ERROR_REDIRECT_LOOP,
        WebViewClient.ERROR_TIMEOUT,
        WebViewClient.ERROR_IO,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_PROXY_AUTHENTICATION -> true
        else -> false
    }

    private fun showWebContent() {
        offlineView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        if (splashView.visibility == View.VISIBLE) {
            // The splash fades out over 250 ms and is then set to GONE.
            splashView.animate().alpha(0f).setDuration(250).withEndAction {
                splashView.visibility = View.GONE
                // Alpha is reset after the fade so the next time the splash is shown it is not
                // left transparent.
                splashView.alpha = 1f
            }.start()
        }
    }

    private fun showOfflineScreen() {
        splashView.visibility = View.GONE
        // INVISIBLE keeps the WebView laid out and its page state intact behind the offline view.
        webView.visibility = View.INVISIBLE
        offlineView.visibility = View.VISIBLE
        registerNetworkCallback()
    }

    private fun retryLoad() {
        mainFrameError = false
        offlineView.visibility = View.GONE
        splashView.visibility = View.VISIBLE
        splashView.alpha = 1f
        val current = webView.url
        // A data: or about: URL is what the WebView holds after some failures; reloading it would
        // not reach the server, so the start page is loaded instead. The same happens when there
        // is no URL at all.
        if (current.isNullOrEmpty() || current.startsWith("data:") || current.startsWith("about:")) {
            webView.loadUrl(START_URL)
        } else {
            webView.reload()
        }
    }

    private fun registerNetworkCallback() {
        val cm = connectivityManager ?: return
        // At most one callback is registered at a time.
        if (networkCallback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable runs on a system thread, so the retry is posted to the main handler.
                // The 1.5 s delay gives the new network time to settle. The offline view is
                // checked again because a manual retry may already have succeeded.
                handler.postDelayed({
                    if (offlineView.visibility == View.VISIBLE) {
                        Log.i(TAG, "Rede disponível — tentando recarregar")
                        retryLoad()
                    }
                }, 1500L)
            }
        }
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                cb
            )
            // The field is set only after registration succeeds. If registration throws, the retry
            // button is the only way back.
            networkCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "registerNetworkCallback falhou", e)
        }
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        // The field is cleared before unregistering, so a failing unregister still leaves the
        // state marked as not registered.
        networkCallback = null
        try { connectivityManager?.unregisterNetworkCallback(cb) } catch (_: Exception) {}
    }

    // ------------------------------------------------------------------
    // Voltar físico
    // ------------------------------------------------------------------

    private fun setupBackHandling() {
        // The callback is always enabled, so back never finishes the activity. It only steps back
        // in the WebView's history while the page is visible.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.visibility == View.VISIBLE && webView.canGoBack()) {
                    webView.goBack()
                }
                // Caso contrário, o voltar é ignorado.
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // These keys are consumed here and never reach the default handling; volume keys are
            // swallowed as well, so volume cannot be changed from this screen.
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_SEARCH -> return true
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN -> return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ------------------------------------------------------------------
    // Toque secreto no canto superior direito → painel do administrador
    // ------------------------------------------------------------------

    private var adminTapCount = 0
    private var adminFirstTapAt = 0L

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The hotspot is a square of ADMIN_HOTSPOT_DP in the top-right corner. At density 2.0
            // that is 240 px, so on a 1080 px wide root a tap counts when rawX ≥ 840 and rawY ≤
            // 240.
            val density = resources.displayMetrics.density
            val hotspotPx = ADMIN_HOTSPOT_DP * density
            val inHotspot = ev.rawX >= rootView.width - hotspotPx && ev.rawY <= hotspotPx
            val now = SystemClock.elapsedRealtime()
            if (inHotspot) {
                // The 3 s window is measured from the first tap of a series, so five hotspot taps
                // must land within 3 s of it. A tap outside the hotspot resets the series.
                if (now - adminFirstTapAt > ADMIN_TAP_WINDOW_MS) {
                    adminTapCount = 0
                    adminFirstTapAt = now
                }
                adminTapCount++
                if (adminTapCount >= ADMIN_TAPS_REQUIRED) {
                    adminTapCount = 0
                    adminFirstTapAt = 0L
                    adminDialog.showPinPrompt()
                    return true
                }
            } else {
                // Any touch outside the hotspot resets the series to zero.
                adminTapCount = 0
                adminFirstTapAt = 0L
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // ------------------------------------------------------------------
    // Callbacks do AdminPinDialog
    // ------------------------------------------------------------------

    override fun onDialogVisibilityChanged(visible: Boolean) {
        isDialogVisible = visible
        // Closing the dialog can bring the system bars back, so immersive mode is reapplied when
        // it goes away.
        if (!visible) KioskManager.applyImmersiveMode(window)
    }

    override fun onExitKiosk() = exitKiosk(openSettings = false)

    override fun onOpenAndroidSettings() = exitKiosk(openSettings = true)

    private fun exitKiosk(openSettings: Boolean) {
        Log.i(TAG, "Administrador saiu do modo totem")
        // The exit flag and the disabled preference are set first, so nothing that runs during the
        // teardown sees kiosk mode as still active.
        exitingKiosk = true
        prefs.kioskEnabled = false
        // Drops any queued network retry or other delayed post before leaving.
        handler.removeCallbacksAndMessages(null)

        statusBarBlocker?.hide()
        // Lock task is stopped and device-owner policies are relaxed before the kiosk service
        // stops, so the user is not pinned or restricted once the activity is gone.
        KioskManager.stopLockTask(this)
        KioskManager.relaxDeviceOwnerPolicies(this)
        KioskService.stop(this)

        Toast.makeText(this, R.string.admin_exit_confirmed, Toast.LENGTH_SHORT).show()

        if (openSettings) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
        } else if (!KioskManager.isHomeAliasEnabled(this)) {
            try {
                startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {}
        }
        // Finishes this activity and any below it in the same task affinity.
        finishAffinity()
    }

    override fun onReload() = retryLoad()

    override fun onClearCache() {
        try {
            webView.clearCache(true)
            // clearHistory keeps the current entry, so it runs again once the start page has
            // loaded. firstPageLoaded is reset so the splash covers the next load, as it does on a
            // cold start.
            webView.clearHistory()
            clearHistoryOnLoad = true
        } catch (_: Exception) {}
        // The start page is loaded even if clearing the cache threw. The splash is restored at
        // full opacity before that load begins.
        webView.loadUrl(START_URL)
        splashView.visibility = View.VISIBLE
        splashView.alpha = 1f
        firstPageLoaded = false
    }

    override fun onHomeModeChanged(enabled: Boolean) {
        KioskManager.setHomeAliasEnabled(this, enabled)
        // Device-owner policies are reapplied only when the home alias is being enabled and the
        // app is device owner; disabling it leaves the policies as they are.
        if (enabled && TotemDeviceAdminReceiver.isDeviceOwner(this)) {
            KioskManager.applyDeviceOwnerPolicies(this)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * One host constant drives both the navigation filter and the web permission check.
         */
        private const val ALLOWED_HOST = "app.timeclock.example"
        private const val START_URL = "https://app.timeclock.example/totem/setup"
        private const val USER_AGENT_SUFFIX = " TimeClockTotem/2.2.1"
        private const val RELAUNCH_DELAY_MS = 700L
        private const val ADMIN_TAPS_REQUIRED = 5
        private const val ADMIN_TAP_WINDOW_MS = 3_000L
        private const val ADMIN_HOTSPOT_DP = 120
        const val EXTRA_FROM_WATCHDOG = "from_watchdog"

        // Intercepta getUserMedia para guardar as últimas constraints e o último stream da câmera.
        private const val CAMERA_HOOK_JS =
            "\n(function(){\n  if (window.__cpCamInstalled) return;\n  window.__cpCamInstalled = true;\n  var md = navigator.mediaDevices;\n  if (!md || !md.getUserMedia) return;\n  var orig = md.getUserMedia.bind(md);\n  window.__cpLastConstraints = null;\n  window.__cpLastStream = null;\n  md.getUserMedia = function(c){\n    window.__cpLastConstraints = c;\n    return orig(c).then(function(s){ window.__cpLastStream = s; return s; });\n  };\n})();\n"
    }
}
