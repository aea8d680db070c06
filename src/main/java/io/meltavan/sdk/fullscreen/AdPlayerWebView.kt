package io.meltavan.sdk.fullscreen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject
import unnamed.DetachWatcher
import unnamed.RateLimiter
import unnamed.VelocityLogger

/**
 * The ad player: a WebView that loads the SDK's player page (velocity_player.html, served by
 * [AdWebViewClient] at [baseUrl]) and talks to it over the bridge.
 *
 * Page → SDK: the page calls `VelocityBridge.postMessage(json)` with a [BridgeMessage] envelope; the
 * message reaches [receiveMessage] on the main thread. SDK → page: [sendEvent] evaluates
 * `window.velocityPlayer.receive(json)`, queued in [messageQueue] until the page's `ready` handshake.
 *
 * Banner, native and fullscreen surfaces own one each, set the callbacks, then call [load].
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class AdPlayerWebView(context: Context) : WebView(context) {

    /** How the page may start media. */
    enum class MediaAutoplayPolicy(val wire: String) {
        ALLOW_AUTOPLAY("allow"),
        MUTED_AUTOPLAY_ONLY("muted"),
    }

    // ---- settings, read by load() ----

    var mediaAutoplayPolicy: MediaAutoplayPolicy = MediaAutoplayPolicy.MUTED_AUTOPLAY_ONLY

    /** When the view leaves its window for good without [detach], detach it then. */
    var releaseOnDroppedWithoutTeardown: Boolean = true

    /** Format the page boots for before its init arrives ("banner", "interstitial", …). */
    var bootFormatHint: String? = null

    var webViewBackgroundColor: Int = Color.BLACK

    /** Html served to the creative frame at the creative origin (creativeBaseUrl); null: none. */
    @Volatile
    var markup: String? = null

    // ---- callbacks, on the main thread ----

    var onHandshake: ((Map<String, Any?>) -> Unit)? = null
    var onSemanticEvent: ((String, Map<String, Any?>) -> Unit)? = null

    /** destination, source, slot, message id, tapConsumed. */
    var onOpenClickThrough: ((BridgeMessage.ClickDestination, String, String?, String?, Boolean) -> Unit)? = null

    /** A navigation of the page's own frames that the gate opens outside; returns whether it opened. */
    var onCompanionExternalNavigation: ((String, NavigationClickPolicy.Decision) -> Boolean)? = null
    var onFatalFailure: ((String) -> Unit)? = null
    var onRendererLost: ((Boolean) -> Unit)? = null
    var onDroppedWithoutTeardown: (() -> Unit)? = null
    var onShowFileChooser: ((ValueCallback<Array<Uri>>) -> Boolean)? = null

    // ---- page and boot state ----

    /** The player page URL of this load; a page start of it (fragment ignored) arms the page. */
    var baseUrl: String? = null
        private set
    var pageStartedMs: Long = 0L
    var pageReady: Boolean = false
    var handshakeDone: Boolean = false
        private set
    private var loadStartedMs: Long = 0L
    var playerBoot: PlayerBoot? = null
    var lastBridgeMessage: String? = null
        private set
    var lastBridgeMessageMs: Long = 0L
        private set

    /** The page-start or handshake watchdog that is armed, if any. */
    var pendingTimeout: Runnable? = null
    var backgrounded: Boolean = false
        private set

    // ---- lifecycle flags ----

    var finishing: Boolean = false
    var failed: Boolean = false
        private set
    var destroyed: Boolean = false
        private set
    var releaseRequested: Boolean = false
    var released: Boolean = false
        private set
    val clickHandlingDisabled: Boolean
        get() = finishing || destroyed

    /** One-shot fatal handler of this load; taken by [takeErrorHandler]. */
    private var loadErrorHandler: ((String) -> Unit)? = null

    // ---- navigation ----

    val mainHandler = Handler(Looper.getMainLooper())
    val navigationWarnings = RateLimiter()
    val clickGate = NavigationClickGate(
        handler = mainHandler,
        sendCommand = { name, payload -> sendEvent(name, payload) },
        execute = { url, decision -> openOutside(url, decision) },
        eventLogger = navigationWarnings,
    )

    /** Popups opened by the page, in opening order, with the click window each was opened in. */
    val childWindows = LinkedHashMap<WebView, NavigationClickGate.ClickWindow>()

    /** Host of the first creative sub-frame navigation. */
    @Volatile
    var firstFrameHost: String? = null

    /** Uptime of the last sub-frame POST (shouldInterceptRequest runs off the main thread). */
    @Volatile
    var lastPostMs: Long = 0L
    var firstLoadMs: Long = 0L
        private set

    /** Opens a fallback URL outside, billed through the click decision of the current tap. */
    val externalOpener: (String) -> Boolean = { url -> openOutside(url, clickGate.decideClick(false)) }

    // ---- served media ----

    /** Cached media by file name, served at https://appassets.androidplatform.net/media/<name>. */
    val localFiles: MutableMap<String, File> = ConcurrentHashMap()

    /** Network URL of each cached file, streamed when the file is gone. */
    val originalUrls: MutableMap<String, String> = ConcurrentHashMap()

    val messageQueue = MessageQueue()

    private val detachWatcher = DetachWatcher(this, mainHandler) { onDropped() }

    /** SDK → page messages held until the handshake. */
    inner class MessageQueue {
        private val pending = ArrayList<String>()

        fun enqueue(envelope: String) {
            pending.add(envelope)
        }

        /** Delivers what is queued when the page can take it, and empties the queue either way. */
        fun flush() {
            val queued = pending.toList()
            pending.clear()
            if (!handshakeDone || destroyed) return
            queued.forEach { deliver(it) }
        }
    }

    /** Installs the clients and the bridge, then loads the player page. Once per view. */
    fun load() {
        if (destroyed || loadStartedMs != 0L) return
        setBackgroundColor(webViewBackgroundColor)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Muted autoplay must start without a gesture; the page keeps media muted under
            // MUTED_AUTOPLAY_ONLY.
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webViewClient = AdWebViewClient(this)
        webChromeClient = AdPlayerChromeClient(this)
        installBridge()
        val url = buildString {
            append(PLAYER_URL)
            append("?autoplay=").append(mediaAutoplayPolicy.wire)
            bootFormatHint?.takeIf { it.isNotBlank() }?.let { append("&format=").append(Uri.encode(it)) }
        }
        baseUrl = url
        loadStartedMs = SystemClock.uptimeMillis()
        playerBoot = PlayerBoot(stage = "load")
        loadErrorHandler = { message -> onFatalFailure?.invoke(message) }
        detachWatcher.start()
        arm(PAGE_START_TIMEOUT_MS, "Ad player page never started")
        loadUrl(url)
    }

    private fun installBridge() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Only the player page's main frame gets the bridge object.
            WebViewCompat.addWebMessageListener(this, BRIDGE_NAME, setOf(PLAYER_ORIGIN), PageMessageListener())
        } else {
            addJavascriptInterface(JsBridge(), BRIDGE_NAME)
        }
    }

    private inner class PageMessageListener : WebViewCompat.WebMessageListener {
        override fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy,
        ) {
            val data = message.data
            if (isMainFrame && data != null) receiveMessage(data)
        }
    }

    private inner class JsBridge {
        @JavascriptInterface
        fun postMessage(json: String) {
            mainHandler.post { receiveMessage(json) }
        }
    }

    private fun arm(delayMs: Long, message: String) {
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        val timeout = Runnable {
            pendingTimeout = null
            fail(message)
        }
        pendingTimeout = timeout
        mainHandler.postDelayed(timeout, delayMs)
    }

    /** The page started: records it in the boot diagnostics. */
    fun onPageLoaded() {
        val sinceLoad = (pageStartedMs - loadStartedMs).coerceAtLeast(0L)
        playerBoot = (playerBoot ?: PlayerBoot(stage = "load")).copy(stage = "handshake", pageStartedMs = sinceLoad)
    }

    /** Starts the player's boot after its page started: the `ready` handshake must follow in time. */
    fun startPlayback() {
        if (destroyed || handshakeDone) return
        arm(HANDSHAKE_TIMEOUT_MS, "Ad player handshake timed out")
    }

    /** Notes the first load of the creative frame. */
    fun recordFirstLoad(now: Long, url: String) {
        if (firstLoadMs != 0L) return
        firstLoadMs = now
        VelocityLogger.info(TAG, "creative frame first load after ${(now - loadStartedMs).coerceAtLeast(0L)}ms")
    }

    /** Takes the one-shot fatal handler, so a failure is reported once. */
    fun takeErrorHandler(): ((String) -> Unit)? {
        val handler = loadErrorHandler
        loadErrorHandler = null
        return handler
    }

    /** A fatal player failure: reported once through [onFatalFailure]. */
    fun fail(message: String) {
        if (failed || destroyed) return
        failed = true
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingTimeout = null
        VelocityLogger.log(TAG, "player failed: $message", 83)
        takeErrorHandler()?.invoke(message)
    }

    // ================================================================
    // Bridge: page → SDK
    // ================================================================

    /** Entry point of one page → SDK message (a JSON envelope); main thread. */
    fun receiveMessage(json: String) {
        if (destroyed) return
        val message = try {
            BridgeMessage.parse(JSONObject(json))
        } catch (e: JSONException) {
            null
        }
        if (message == null) {
            VelocityLogger.info(TAG, "bridge message without a name or not JSON — dropped")
            return
        }
        lastBridgeMessage = message.name
        lastBridgeMessageMs = SystemClock.uptimeMillis()
        val payload = message.payload
        when (message.name) {
            "ready" -> onReady(payload)
            "clickThrough" -> onClickThroughMessage(message)
            "log" -> {
                val scheme = message.findBlockedScheme()
                if (scheme != null) {
                    ClickReporter.report(scheme, ClickReporter.ReportKind.CLICK_THROUGH, null, navigationWarnings)
                } else {
                    VelocityLogger.info(TAG, "player log: ${payload["code"]} ${payload["message"] ?: ""}")
                }
            }
            "navigationDecision" -> {
                val id = payload["id"]?.toString() ?: return
                val open = NavigationClickPolicy.OpenMode.fromLabel(payload["open"] as? String) ?: return
                clickGate.onDecision(
                    id,
                    NavigationClickPolicy.Decision(open, payload["counted"] == true, payload["reason"] as? String ?: ""),
                )
            }
            else -> {
                if (message.name == "shown") {
                    playerBoot = playerBoot?.copy(stage = "shown")
                }
                onSemanticEvent?.invoke(message.name, payload)
            }
        }
    }

    private fun onReady(payload: Map<String, Any?>) {
        if (handshakeDone) return
        handshakeDone = true
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingTimeout = null
        val now = SystemClock.uptimeMillis()
        playerBoot = (playerBoot ?: PlayerBoot(stage = "load")).copy(
            stage = "ready",
            handshakeMs = (now - loadStartedMs).coerceAtLeast(0L),
            playerHandshakeMs = (payload["handshakeMs"] as? Number)?.toLong(),
            playerResponseEndMs = (payload["responseEndMs"] as? Number)?.toLong(),
        )
        // Navigation reports wait for the page's answer only when the page says it gives one.
        clickGate.jsAvailable = payload["navigationDecisions"] == true
        onHandshake?.invoke(payload)
        messageQueue.flush()
    }

    private fun onClickThroughMessage(message: BridgeMessage) {
        val payload = message.payload
        val destination = payload["destination"] as? Map<*, *>
        val url = (destination?.get("url") as? String)?.trim()
        if (destination == null || url.isNullOrEmpty()) {
            VelocityLogger.info(TAG, "clickThrough without a destination url — ignored")
            return
        }
        val clickDestination = BridgeMessage.ClickDestination(
            kind = destination["kind"] as? String ?: "url",
            url = url,
            appStoreTrackId = destination["appStoreTrackId"]?.let { if (it is Number) it.toLong().toString() else it.toString() },
            playStorePackageId = destination["playStorePackageId"] as? String,
        )
        onOpenClickThrough?.invoke(
            clickDestination,
            payload["source"] as? String ?: "",
            payload["slot"] as? String,
            message.id.takeIf { it.isNotEmpty() },
            payload["tapConsumed"] == true,
        )
    }

    // ================================================================
    // Bridge: SDK → page
    // ================================================================

    /** Sends one message to the page; before the handshake it waits in [messageQueue]. */
    fun sendEvent(name: String, payload: Map<String, Any?> = emptyMap()) {
        if (destroyed) return
        val envelope = JSONObject()
            .put("v", 1)
            .put("type", "command")
            .put("name", name)
            .put("payload", JSONObject(payload))
            .toString()
        if (!handshakeDone) {
            messageQueue.enqueue(envelope)
        } else {
            deliver(envelope)
        }
    }

    private fun deliver(envelope: String) {
        evaluateJavascript("window.velocityPlayer&&window.velocityPlayer.receive(${JSONObject.quote(envelope)});", null)
    }

    // ================================================================
    // Clicks
    // ================================================================

    /** Whether a click-through of the player counts as the click of the current tap. */
    fun requestNavigationDecision(tapConsumed: Boolean, onDecision: (NavigationClickPolicy.Decision) -> Unit) {
        onDecision(clickGate.decideClick(tapConsumed))
    }

    private fun openOutside(url: String, decision: NavigationClickPolicy.Decision): Boolean {
        if (destroyed) return false
        return onCompanionExternalNavigation?.invoke(url, decision) ?: false
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A finished tap on the player opens a new click window.
        if (event.actionMasked == MotionEvent.ACTION_UP) clickGate.noteTap(SystemClock.uptimeMillis())
        return super.dispatchTouchEvent(event)
    }

    fun closeChildWindow(child: WebView) {
        val window = childWindows.remove(child) ?: return
        clickGate.dropCount(window.generation)
        child.stopLoading()
        child.destroy()
    }

    // ================================================================
    // Serving
    // ================================================================

    /**
     * Requests answered before any other serving rule: a method other than GET/HEAD to one of the
     * SDK's own origins, which only serve reads.
     */
    fun resolveRequest(url: Uri, mainFrame: Boolean, method: String?): WebResourceResponse? {
        val host = url.host ?: return null
        if (host != PLAYER_HOST && host != CREATIVE_HOST) return null
        if (method == null || method.equals("GET", true) || method.equals("HEAD", true)) return null
        VelocityLogger.info(TAG, "$method to ${if (mainFrame) "main frame " else ""}$host refused")
        return WebResourceResponse("text/plain", "UTF-8", 405, "Method Not Allowed", emptyMap(), null)
    }

    /** The creative origin: its root document is [markup]; nothing else is served there. */
    fun resolveCreativeRequest(url: Uri): WebResourceResponse {
        val path = url.path ?: ""
        val html = markup
        if ((path.isEmpty() || path == "/" || path == "/index.html") && html != null) {
            return WebResourceResponse(
                "text/html",
                "UTF-8",
                200,
                "OK",
                mapOf("Content-Type" to "text/html; charset=UTF-8", "Cache-Control" to "no-store"),
                html.byteInputStream(Charsets.UTF_8),
            )
        }
        return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), null)
    }

    /**
     * The `/sdk/` path of the player origin is not a channel (the page talks over the bridge object):
     * such requests end here with 404 instead of reaching the network.
     */
    fun resolveSdkRequest(
        url: Uri,
        mainFrame: Boolean,
        method: String?,
        hasUserGesture: Boolean,
        acceptHeader: String?,
        nowUptime: Long,
    ): WebResourceResponse? {
        if (url.host != PLAYER_HOST || url.path?.startsWith("/sdk/") != true) return null
        VelocityLogger.info(
            TAG,
            "SDK path request refused (method=$method, mainFrame=$mainFrame, gesture=$hasUserGesture, " +
                "accept=$acceptHeader, t=$nowUptime)",
        )
        return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), null)
    }

    /**
     * A media request whose cached file can't be served: streamed from the file's network URL with the
     * same Range, or 404 when none is known.
     */
    fun mediaFallback(segment: String, path: String?, rangeHeader: String?, reason: String): WebResourceResponse {
        val original = originalUrls[segment]
        if (original == null) {
            VelocityLogger.log(TAG, "media intercept: $reason for $path and no network URL — 404", 139)
            return WebResourceResponse("video/mp4", null, 404, "Not Found", emptyMap(), null)
        }
        VelocityLogger.log(TAG, "media intercept: $reason — streaming $segment from network", 139)
        return try {
            val connection = URL(original).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            rangeHeader?.let { connection.setRequestProperty("Range", it) }
            val code = connection.responseCode
            if (code in 300..399) {
                connection.disconnect()
                return WebResourceResponse("video/mp4", null, 502, "Bad Gateway", emptyMap(), null)
            }
            val headers = LinkedHashMap<String, String>()
            for (name in listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges")) {
                connection.getHeaderField(name)?.let { headers[name] = it }
            }
            val type = connection.contentType?.substringBefore(';')?.trim() ?: "video/mp4"
            val body = if (code >= 400) connection.errorStream else connection.inputStream
            WebResourceResponse(type, null, code, connection.responseMessage ?: "OK", headers, body)
        } catch (e: Exception) {
            VelocityLogger.log(TAG, "media intercept: network fallback failed for $segment", 139, e)
            WebResourceResponse("video/mp4", null, 502, "Bad Gateway", emptyMap(), null)
        }
    }

    // ================================================================
    // Release and teardown
    // ================================================================

    /** Once asked ([releaseRequested]) and after the handshake, tells the page to drop its media. */
    fun tryRelease() {
        if (!releaseRequested || released || destroyed || !handshakeDone) return
        released = true
        sendEvent("release")
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        backgrounded = visibility != View.VISIBLE
    }

    private fun onDropped() {
        if (destroyed) return
        VelocityLogger.info(TAG, "player dropped from its window without teardown")
        val callback = onDroppedWithoutTeardown
        if (releaseOnDroppedWithoutTeardown) detach()
        callback?.invoke()
    }

    /** Tears the player down: timers, pending navigations, popups, callbacks, then the WebView. */
    fun detach() {
        if (destroyed) return
        finishing = true
        // Navigations still waiting for the page are resolved with their local decision first.
        clickGate.flushPending()
        destroyed = true
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingTimeout = null
        detachWatcher.stop()
        childWindows.keys.toList().forEach { closeChildWindow(it) }
        messageQueue.flush()
        loadErrorHandler = null
        onHandshake = null
        onSemanticEvent = null
        onOpenClickThrough = null
        onCompanionExternalNavigation = null
        onFatalFailure = null
        onRendererLost = null
        onDroppedWithoutTeardown = null
        onShowFileChooser = null
        stopLoading()
        destroy()
    }

    companion object {
        private const val TAG = "AdPlayerWebView"
        const val PLAYER_HOST = "appassets.androidplatform.net"
        const val CREATIVE_HOST = "creative.androidplatform.net"
        const val PLAYER_ORIGIN = "https://$PLAYER_HOST"
        const val PLAYER_URL = "$PLAYER_ORIGIN/player/velocity_player.html"
        const val BRIDGE_NAME = "VelocityBridge"
        const val PAGE_START_TIMEOUT_MS = 10_000L
        const val HANDSHAKE_TIMEOUT_MS = 10_000L

        /** `bytes=<start>-<end>` with either side possibly empty. */
        val rangeRegex = Regex("bytes=(\\d*)-(\\d*)")
    }
}
