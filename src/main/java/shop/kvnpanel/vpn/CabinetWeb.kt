/*
 * Shows the account cabinet web app in a Compose screen through one WebView held in
 * CabinetWebCache, so the view, its session and its failure flag outlive recomposition and screen
 * changes. CabinetWeb builds or reattaches that view, sets the session cookie from model.store and
 * loads the app URL with the chosen section in its fragment. WebViewClient callbacks drive the
 * loading and failed state, which show the spinner and the retry panel. Links off the cabinet host
 * go to open, support media URLs go to downloadPrivate, and finished pages hand the cookie back
 * through syncCookie. Lifecycle effects pause and resume the view with its host.
 */
package shop.kvnpanel.vpn

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import shop.kvnpanel.vpn.data.ControlRoute
import shop.kvnpanel.vpn.vpn.Diagnostics

/**
 * initialPage names a section, and any value outside the fixed list falls back to "home".
 * sectionChanged reports sections the user reaches inside the page, so the caller can feed them
 * back as initialPage.
 */
@Composable
fun CabinetWeb(
    model: AppModel,
    initialPage: String,
    open: (String) -> Unit,
    cache: CabinetWebCache,
    sectionChanged: (String) -> Unit = {},
) {
    // Set by the AndroidView factory and cleared on dispose; the effects keyed on it rerun once
    // the view exists.
    var web by remember { mutableStateOf<WebView?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Starts from cache.failed, so an error from an earlier composition keeps the retry panel up
    // when the cached view is reattached.
    var failed by remember { mutableStateOf(cache.failed) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A new port value reruns the proxy effect below.
    val port by ControlRoute.port.collectAsStateWithLifecycle()
    var canGoBack by remember { mutableStateOf(false) }
    var filePicker by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // The same list cleans initialPage and filters the fragments reported from history updates.
    val trustedPages = setOf("home", "tariffs", "profile", "devices", "setup", "support", "referrals", "admin")
    val safePage = if (initialPage in trustedPages) initialPage else "home"
    // The WebView callbacks are built once in the factory, so they read the latest section and
    // callback through these holders rather than the values caught at creation.
    val activePage by rememberUpdatedState(safePage)
    val currentSectionChanged by rememberUpdatedState(sectionChanged)
    // Hands the picked files to the pending WebView callback, then clears it so that callback is
    // answered only once.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        filePicker?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        filePicker = null
    }
    // Watchdog: each time loading turns true a 20 000 ms timer starts, and if no commit, finish or
    // error has cleared loading by then, the retry panel is shown. A change of loading to false
    // cancels this effect together with its delay.
    LaunchedEffect(loading) {
        if (loading) {
            delay(20_000)
            if (loading) { failed = true; loading = false }
        }
    }
    // Switches the section on the page already loaded, with no reload: it toggles the
    // kvn-native-support class on the root element and clicks the element whose data-view-target
    // matches. For example "support" adds the class, while "home" removes it and clicks the home
    // target.
    LaunchedEffect(initialPage, web) {
        val script = "document.documentElement.classList.toggle('kvn-native-support',${activePage == "support"});document.querySelector('[data-view-target=\"$activePage\"]')?.click()"
        web?.evaluateJavascript(script, null)
    }
    // Each new port or new view applies ProfileProxy again; if the page had failed, the flag is
    // cleared and the page reloads over the new route. Errors are recorded under "profile/proxy"
    // instead of reaching composition.
    LaunchedEffect(port, web) {
        try {
            ProfileProxy.apply(port)
            if (failed && web != null) {
                failed = false
                cache.failed = false
                web?.reload()
            }
        } catch (e: Exception) {
            Diagnostics.record(model.application, "profile/proxy", e)
        }
    }
    // Back walks the WebView history only while it has entries and the section is not support;
    // otherwise default back handling runs.
    BackHandler(enabled = canGoBack && safePage != "support") { web?.goBack() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory reuses the cached view and first detaches it from its old parent, because an
        // Android View can have only one parent.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                val cached = cache.view
                (cached?.parent as? ViewGroup)?.removeView(cached)
                (cached ?: WebView(context).also { cache.view = it }).apply {
                web = this
                // Multiple windows are on so that window.open reaches onCreateWindow below; file
                // URLs are off and mixed content is blocked.
                setBackgroundColor(android.graphics.Color.BLACK); settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = true; settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; settings.setSupportMultipleWindows(true)
                // A cached view keeps its changed user agent, so without this check every reattach
                // would append one more marker.
                if ("KVNAndroid/" !in settings.userAgentString) settings.userAgentString += " KVNAndroid/1.0"
                WebView.setWebContentsDebuggingEnabled(false); isHorizontalScrollBarEnabled = false
                CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webViewClient = object : WebViewClient() {
                        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                            val uri = Uri.parse(url)
                            val page = uri.fragment.orEmpty()
                            if (uri.scheme == "https" && uri.host == "cabinet.example" && page in trustedPages && page != activePage) {
                                currentSectionChanged(page)
                            }
                        }
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                            // Serve an empty Telegram WebApp script instead of loading it
                            if (request.url.host == "telegram.org" && request.url.path == "/js/telegram-web-app.js") {
                                return WebResourceResponse("application/javascript", "UTF-8", java.io.ByteArrayInputStream(ByteArray(0)))
                            }
                            return super.shouldInterceptRequest(view, request)
                        }
                        // Hides the spinner as soon as the first content is drawn, which comes
                        // before onPageFinished.
                        override fun onPageCommitVisible(view: WebView, url: String) { loading = false }
                        // Only main-frame HTTP errors mark the page failed; errors on subresources
                        // are ignored.
                        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                            if (request.isForMainFrame) { failed = true; cache.failed = true; loading = false }
                        }
                        // Returning true cancels the navigation in this view and false lets it
                        // load. Subframe requests always load in place.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            if (!request.isForMainFrame) return false
                            val url = request.url
                            if (url.scheme == "kvn-internal") {
                                if (url.host == "logout") {
                                    if (request.hasGesture() && Uri.parse(view.url.orEmpty()).host == "cabinet.example") {
                                        model.logout()
                                    }
                                    return true
                                }
                            }
                            // Support media is downloaded only on a gesture, but the in-view
                            // navigation is cancelled either way.
                            if (url.scheme == "https" && url.host == "cabinet.example" && url.path.orEmpty().startsWith("/api/mobile/support/media/")) {
                                if (request.hasGesture()) downloadPrivate(context, url.toString())
                                return true
                            }
                            if (url.scheme != "https" || url.host != "cabinet.example" || url.port !in listOf(-1, 443)) { open(url.toString()); return true }
                            return false
                        }
                        // Each main load hides the view until the styling script has run, clears
                        // failed so the retry panel goes away while retrying, and restarts the
                        // watchdog.
                        override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) { loading = true; failed = false; cache.failed = false; view.alpha = 0f }
                        override fun onPageFinished(view: WebView, url: String) {
                        loading = false
                        // Only this callback updates canGoBack, which gates BackHandler.
                        canGoBack = view.canGoBack()
                        val uri = Uri.parse(url)
                        if (uri.scheme == "https" && uri.host == "cabinet.example" && uri.port in listOf(-1, 443)) {
                            // Creates the style element kvn-native-notices once and afterwards
                            // only replaces its text, so repeated finishes don't stack styles;
                            // JSONObject.quote turns the CSS into a JavaScript string literal. fit
                            // sets --kvn-menu-height to 52% of the viewport height, clamped to
                            // 140–340 px: 600 gives 312px, and 800 gives 416, clamped to 340px. It
                            // also sets --kvn-chat-height to the full height. The
                            // window.kvnMenuSizeBound flag binds the resize listeners once per
                            // document. The callback shows the view again after the script runs.
                            view.evaluateJavascript("""(()=>{let s=document.getElementById('kvn-native-notices');if(!s){s=document.createElement('style');s.id='kvn-native-notices';document.head.appendChild(s)}s.textContent=${JSONObject.quote(".native-android .toast{background:rgba(28,28,30,.74);backdrop-filter:blur(18px) saturate(120%);-webkit-backdrop-filter:blur(18px) saturate(120%);border:1px solid rgba(255,255,255,.16);border-radius:18px;color:#f5f5f7;box-shadow:0 6px 20px rgba(0,0,0,.18)}.native-android .toast.error{color:#ffd277;border-color:rgba(255,210,119,.25)}.native-android form[action='/logout'] .button{background:rgba(28,28,30,.74);border:1px solid rgba(255,255,255,.12);color:#f5f5f7}.native-android .native-cabinet-nav,.native-android form[action='/logout']{display:none!important}.native-android .content{padding-bottom:24px}.native-android .admin-navigation{position:relative;top:auto;margin:0 0 12px;padding:0;border:0;background:transparent}.native-android .admin-mobile-menu-panel{position:static;max-height:var(--kvn-menu-height,300px);margin-top:8px;transform:none!important;opacity:1!important;transition:none}.native-android .admin-mobile-selector[open]{padding-bottom:4px}")};const fit=()=>{const h=window.visualViewport?.height||window.innerHeight||600;document.documentElement.style.setProperty('--kvn-menu-height',Math.max(140,Math.min(340,h*.52))+'px');document.documentElement.style.setProperty('--kvn-chat-height',h+'px')};fit();if(!window.kvnMenuSizeBound){window.kvnMenuSizeBound=true;window.addEventListener('resize',fit);window.visualViewport?.addEventListener('resize',fit)};document.documentElement.classList.toggle('kvn-native-support',${activePage == "support"});document.querySelector('[data-view-target="$activePage"]')?.click()})()""") { view.alpha = 1f }
                            // Copies the cabinet cookie back into the model after each load of the
                            // cabinet origin.
                            syncCookie(model)
                            // A load of the root path also refreshes the model.
                            if (uri.path == "/") model.refresh()
                        }
                    }
                        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) { if (request.isForMainFrame) { failed = true; cache.failed = true; loading = false } }
                        // Certificate errors are never bypassed: cancel aborts the load and the
                        // retry panel is shown.
                        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) { handler.cancel(); failed = true; cache.failed = true; loading = false }
                    }
                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                        // Page console errors are stored under "profile/javascript"; returning
                        // true marks every message as handled.
                        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Diagnostics.record(context, "profile/javascript", IllegalStateException(message.message()))
                        return true
                    }
                    override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>, parameters: FileChooserParams): Boolean {
                        // Pages off the cabinet host get a null answer at once, which ends their
                        // file request.
                        if (Uri.parse(webView.url.orEmpty()).host != "cabinet.example") { callback.onReceiveValue(null); return true }
                        // A chooser still pending is answered with null before it is replaced, so
                        // each callback gets exactly one answer.
                        filePicker?.onReceiveValue(null); filePicker = callback
                        // If no activity can take the intent, the callback is answered, cleared
                        // and reported as not shown.
                        return try { picker.launch(parameters.createIntent()); true } catch (_: Throwable) { filePicker?.onReceiveValue(null); filePicker = null; false }
                    }
                    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                        // Returning false refuses popups from pages on other hosts.
                        if (Uri.parse(view.url.orEmpty()).host != "cabinet.example") return false
                        // Popups are never shown; their target is downloaded or handed to open()
                        val temporary = WebView(context)
                        temporary.webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(popup: WebView, request: WebResourceRequest): Boolean {
                                // The popup's first navigation decides where its URL goes, and
                                // then the popup is destroyed.
                                if (request.url.host == "cabinet.example" && request.url.path.orEmpty().startsWith("/api/mobile/support/media/")) downloadPrivate(context, request.url.toString()) else open(request.url.toString())
                                popup.destroy()
                                return true
                            }
                            // Handles popups that start loading without passing through
                            // shouldOverrideUrlLoading. downloadPrivate still drops any URL that
                            // is not https on the cabinet host.
                            override fun onPageStarted(popup: WebView, url: String, icon: Bitmap?) {
                                if (url != "about:blank") {
                                    popup.stopLoading()
                                    if (Uri.parse(url).path.orEmpty().startsWith("/api/mobile/support/media/")) { downloadPrivate(context, url) } else open(url)
                                    popup.destroy()
                                }
                            }
                        }
                        (resultMsg.obj as WebView.WebViewTransport).webView = temporary
                        resultMsg.sendToTarget()
                        return true
                    }
                }
                // Downloads started by the page follow the same split between DownloadManager and
                // open.
                setDownloadListener { url, _, _, _, _ ->
                    if (Uri.parse(url).path.orEmpty().startsWith("/api/mobile/support/media/")) downloadPrivate(context, url) else open(url)
                }
                val session = model.store.read("cookie")
                // A cached view that already shows a page for the same session is reused as is
                if (cached != null && cache.session == session && !url.isNullOrBlank()) {
                    // A cached view still loading keeps the spinner, since progress is below 100;
                    // return@apply skips the cookie setup and the reload.
                    loading = progress < 100
                    return@apply
                }
                // loadUrl waits for the setCookie callback, so the first request already carries
                // the session; the proxy is set to the current port first. The fragment picks the
                // first section, for example #devices.
                CookieManager.getInstance().setCookie("https://cabinet.example", "cabinet_sess=$session; Path=/; Secure; HttpOnly; SameSite=Lax") {
                    cache.session = session
                    CookieManager.getInstance().flush()
                    scope.launch {
                        ProfileProxy.apply(ControlRoute.port.value)
                        loadUrl("https://cabinet.example/app?client=android#$activePage")
                    }
                }
            }
            }
        )
        if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp), color = ActionBlue, strokeWidth = 2.dp)
        // Covers the view; Retry reloads, and onPageStarted then clears failed.
        if (failed) {
            Column(Modifier.fillMaxSize().background(Color.Black).padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                Text("Профиль не загрузился. Повторите попытку или откройте сайт.")
                TextButton(onClick = { web?.reload() }) { Text("Повторить") }
                TextButton(onClick = { open("https://cabinet.example/app") }) { Text("Открыть в браузере") }
            }
        }
    }
    // Pauses or resumes the view to match the lifecycle state at once, follows later start and
    // stop events, and on dispose pauses the view it managed.
    DisposableEffect(web, lifecycle) {
        val activeWeb = web
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> resumeWebView(activeWeb)
                Lifecycle.Event.ON_STOP -> pauseWebView(activeWeb)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) resumeWebView(activeWeb) else pauseWebView(activeWeb)
        onDispose { lifecycle.removeObserver(observer); pauseWebView(activeWeb) }
    }
    // On leaving composition a pending file callback gets null and web is cleared; the WebView
    // itself stays in cache.view to be reused.
    DisposableEffect(Unit) { onDispose { filePicker?.onReceiveValue(null); web = null } }
}

/**
 * Checks the URL again and returns silently for anything but https support media on the cabinet
 * host. The cabinet cookies are copied into the Cookie header, so the download carries the same
 * session as the view.
 */
private fun downloadPrivate(context: Context, url: String) {
    val uri = Uri.parse(url)
    if (uri.scheme != "https" || uri.host != "cabinet.example" || !uri.path.orEmpty().startsWith("/api/mobile/support/media/")) return
    val request = DownloadManager.Request(uri).setTitle("Вложение из поддержки").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie("https://cabinet.example").orEmpty())
    (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
}

/**
 * Sends the cabinet_sess value, or "" when it is missing. For example "theme=dark;
 * cabinet_sess=ab=c" gives "ab=c", since only the first '=' splits.
 */
private fun syncCookie(model: AppModel) {
    val cookie = CookieManager.getInstance().getCookie("https://cabinet.example").orEmpty()
    model.syncCabinetSession(cookie.split(';').map(String::trim).firstOrNull { it.startsWith("cabinet_sess=") }?.substringAfter('=').orEmpty())
}

/**
 * pauseTimers stops JavaScript timers for all WebViews in the process, not only this one.
 */
private fun pauseWebView(webView: WebView?) {
    webView?.onPause()
    webView?.pauseTimers()
}

/**
 * The reverse order of pauseWebView: timers restart first, then the view resumes.
 */
private fun resumeWebView(webView: WebView?) {
    webView?.resumeTimers()
    webView?.onResume()
}
