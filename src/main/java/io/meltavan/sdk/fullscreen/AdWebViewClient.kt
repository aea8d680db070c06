package io.meltavan.sdk.fullscreen

import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.CachedReadRetry
import unnamed.MraidShimExtractor
import unnamed.NavigationAction
import unnamed.PlayerDownloader
import unnamed.PlayerBundleManager
import unnamed.PlayerResolutionSnapshot
import unnamed.VelocityLogger

/**
 * `WebViewClient` for an [AdPlayerWebView].
 *
 * It serves the SDK's own resources (MRAID and OMID scripts, the player document,
 * cached media), and decides for each navigation whether it is allowed, blocked or
 * handed to the owner's click dispatcher to be opened externally.
 */
internal class AdWebViewClient(
    val webView: AdPlayerWebView,
) : WebViewClient() {

    // ================================================================
    // Main frame loaded
    // ================================================================

    /**
     * Main-frame ready signal: only a start of the web view's own base URL (ignoring
     * the fragment) arms it, and only once.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val runUrl = webView.baseUrl
        // The fragment is ignored, so "base#t=1" still counts as the base URL.
        if (runUrl == null || url == null || url.substringBefore('#') != runUrl) return
        // A nonzero pageStartedMs means the signal already fired; this check keeps it from firing
        // twice.
        if (webView.finishing || webView.failed || webView.pageStartedMs != 0L || webView.destroyed) {
            return
        }
        webView.pageStartedMs = SystemClock.uptimeMillis()
        webView.pageReady = true
        // The load timeout is cancelled before the page is reported loaded, so it cannot fire
        // afterwards.
        webView.pendingTimeout?.let { webView.mainHandler.removeCallbacks(it) }
        webView.pendingTimeout = null
        webView.onPageLoaded()
        webView.startPlayback()
    }

    // ================================================================
    // Renderer process gone
    // ================================================================

    /**
     * The renderer process died. Without this the ad silently freezes on whatever
     * frame it last produced. The loss is recorded in the boot diagnostics and then
     * handed to [AdPlayerWebView.onRendererLost], or else reported to the load-error
     * handler.
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        val didCrash = detail.didCrash()
        // Capture the diagnostic before any recovery can clear state; the elapsed time is measured
        // from the last bridge message.
        val nowUp = SystemClock.uptimeMillis()
        // Null when no bridge message was ever received. A negative difference is clamped to 0.
        val lastMessageMs = webView.lastBridgeMessageMs
        val sinceLastMessageMs = if (lastMessageMs == 0L) null else (nowUp - lastMessageMs).coerceAtLeast(0L)
        // The diagnostic is dropped when there is no boot state to copy.
        webView.playerBoot = webView.playerBoot?.copy(
            rendererProcess = PlayerBoot.RendererProcessDiagnostic(
                didCrash = didCrash,
                foreground = !webView.backgrounded,
                lastBridgeMessage = webView.lastBridgeMessage,
                elapsedSinceLastMessageMs = sinceLastMessageMs,
            )
        )
        VelocityLogger.log(
            "AdPlayerWebView",
            "WebView render process gone (crash=$didCrash)",
            90,
        )
        val released = webView.released
        val onRendererLost = webView.onRendererLost
        // Both callbacks are copied into locals as takeErrorHandler runs, and only those locals are
        // used below.
        val errorHandler = webView.takeErrorHandler()
        if (!released && onRendererLost != null) {
            onRendererLost(didCrash)
        } else {
            errorHandler?.invoke("WebView render process gone (crash=$didCrash)")
        }
        // Returning true reports the loss as handled, so WebView does not end the app process
        // along with the renderer.
        return true
    }

    // ================================================================
    // resource interception
    // ================================================================

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url ?: return null
        val calledForMainFrame = request.isForMainFrame

        // A sub-frame POST stamps `lastPostMs`; a redirect shortly after it is trusted in
        // [shouldOverrideUrlLoading].
        val now = SystemClock.uptimeMillis()
        val isPost = request.method.equals("POST", ignoreCase = true)
        // The POST is stamped before any resolver can return, so POSTs the web view serves itself
        // still open the redirect window.
        if (!calledForMainFrame && isPost) webView.lastPostMs = now

        // Requests the web view resolves itself come first.
        webView.resolveRequest(url, calledForMainFrame, request.method)?.let { return it }

        // ---- MRAID bridge -- `mraid.js` intercepted ----
        if (url.lastPathSegment == "mraid.js") {
            val context = webView.context
            val playerFile = PlayerBundleManager.stateHolder.state.get().cachedPlayerFile

            val playerKey = playerFile?.absolutePath ?: "bundled"

            // The extracted shim is kept per player file; another file extracts it again.
            var shimBytes: ByteArray? = null
            val restorePending = PlayerBundleManager.cachedMraidShim
            // The shim is keyed by the player file's absolute path, or "bundled" when no cached
            // file exists. A shim pulled from the bundled asset after the cached file failed is
            // stored under the cached file's key, so later requests skip both reads.
            if (restorePending != null && restorePending.first == playerKey) {
                shimBytes = restorePending.second
            }

            if (shimBytes == null && playerFile != null) {
                // An unreadable file becomes null and gets the same handling as a file with no
                // shim block.
                val cachedHtml = try {
                    playerFile.readText()
                } catch (e: Exception) {
                    null
                }

                val block = MraidShimExtractor.extractMraidShim(cachedHtml)
                if (block != null) {
                    shimBytes = block.toByteArray(Charsets.UTF_8)
                    PlayerBundleManager.cachedMraidShim = Pair(playerKey, shimBytes)
                } else {
                    VelocityLogger.warn(
                        "PlayerBundleManager",
                        "mraid shim block missing from cached player — extracting from bundled asset",
                        94,
                    )
                }
            }

            if (shimBytes == null) {
                val bundledHtml = try {
                    context.assets.open("velocity_player.html")
                        .bufferedReader()
                        .use { it.readText() }
                } catch (e: Exception) {
                    null
                }

                val block = MraidShimExtractor.extractMraidShim(bundledHtml)
                if (block != null) {
                    shimBytes = block.toByteArray(Charsets.UTF_8)
                    PlayerBundleManager.cachedMraidShim = Pair(playerKey, shimBytes)
                } else {
                    VelocityLogger.log(
                        "PlayerBundleManager",
                        "mraid shim block missing from bundled player — companion MRAID will not work",
                        94,
                    )
                }
            }

            if (shimBytes == null) {
                VelocityLogger.log(
                    "AdPlayerWebView",
                    "mraid shim unavailable — companion MRAID will not work",
                    83,
                )
                // Null lets the request go on to WebView's default loading.
                return null
            }

            val headers = mapOf(
                "Content-Type" to "text/javascript; charset=UTF-8",
                "Cache-Control" to "no-cache",
            )
            // A new stream for every response, because each response consumes its body.
            val inputStream = ByteArrayInputStream(shimBytes)
            return WebResourceResponse(
                "text/javascript",
                "UTF-8",
                200,
                "OK",
                headers,
                inputStream,
            )
        }

        // ---- OMID `omid.js` ----
        if (url.lastPathSegment == "omid.js") {
            val context = webView.context
            return try {
                val stream = context.assets.open("omid.js")
                val headers = mapOf(
                    "Content-Type" to "text/javascript; charset=UTF-8",
                    "Cache-Control" to "no-cache",
                )
                WebResourceResponse("text/javascript", "UTF-8", 200, "OK", headers, stream)
            } catch (e: Exception) {
                VelocityLogger.warn("AdPlayerWebView", "omid.js asset not found — companion OMID service unavailable", 83)
                null
            }
        }

        if (url.lastPathSegment == "omid_probe.js") {
            val context = webView.context
            return try {
                val stream = context.assets.open("omid_probe.js")
                val headers =
                    mapOf(
                        "Content-Type" to "text/javascript; charset=UTF-8",
                        "Cache-Control" to "no-cache",
                    )
                WebResourceResponse("text/javascript", "UTF-8", 200, "OK", headers, stream)
            } catch (_: Exception) {
                null
            }
        }

        // ---- Player document at `appassets.androidplatform.net/player/*` ----
        // Serves the cached player file, falling back to the bundled asset.
        if (url.host == "appassets.androidplatform.net" && url.path?.startsWith("/player/") == true) {
            val context = webView.context
            val resolution = PlayerBundleManager.stateHolder.state.get()
            val playerFile = resolution.cachedPlayerFile
            var htmlBytes: ByteArray? = null

            if (playerFile != null) {
                try {
                    htmlBytes = playerFile.readBytes()
                } catch (e: Exception) {
                    // Log the throwable and the file's exists()/path so a permission failure
                    // and a corruption failure are distinguishable. Then drop the broken file
                    // from the state and clear the cached shim.
                    VelocityLogger.warn(
                        "PlayerBundleManager",
                        "failed to read cached player bytes — falling back to bundled " +
                            "asset (${e.javaClass.simpleName}: ${e.message}; exists=${playerFile.exists()}; ${playerFile.path})",
                        131,
                        e,
                    )
                    run {
                        val holder = PlayerBundleManager.stateHolder
                        while (true) {
                            val current = holder.state.get()
                            if (current.cachedPlayerFile != playerFile) break
                            // Only a state that still points at the unreadable file is replaced;
                            // generation and config carry over. If another thread has already
                            // swapped the file, the loop stops so the newer file is not dropped.
                            // The cached shim is cleared only when this thread's swap succeeds.
                            if (holder.state.compareAndSet(current, PlayerResolutionSnapshot(current.generation, current.config, null))) {
                                PlayerBundleManager.cachedMraidShim = null
                                break
                            }
                        }
                    }
                    // Drop the entries that point at the broken file so the player cache cannot serve it back.
                    PlayerDownloader.evictEntriesFor(playerFile)

                    // Fetch the player again on the IO dispatcher from the current state's config.
                    val snapshot = PlayerBundleManager.stateHolder.state.get()
                    val canonicalConfig = snapshot.config
                    val canonicalAppContext = PlayerBundleManager.appContext
                    if (canonicalConfig != null && canonicalAppContext != null) {
                        // The retry runs off the request thread. This response still gets the
                        // bundled asset, because htmlBytes stays null.
                        CoroutineScope(Dispatchers.IO).launch {
                            CachedReadRetry(canonicalConfig, canonicalAppContext, snapshot)()
                        }
                    }
                }
            }

            return if (htmlBytes != null) {
                val headers = mapOf(
                    "Content-Type" to "text/html; charset=UTF-8",
                    "Cache-Control" to "no-store",
                )
                val stream = ByteArrayInputStream(htmlBytes)
                WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    headers,
                    stream,
                )
            } else {
                // No cached bytes: serve the bundled asset, or 404 if it is missing.
                try {
                    val stream = context.assets.open("velocity_player.html")
                    val headers = mapOf(
                        "Content-Type" to "text/html; charset=UTF-8",
                        "Cache-Control" to "no-store",
                    )
                    WebResourceResponse("text/html", "UTF-8", 200, "OK", headers, stream)
                } catch (e: Exception) {
                    VelocityLogger.log(
                        "AdPlayerWebView",
                        "velocity_player.html missing from assets",
                        83,
                        e,
                    )
                    // A 404 with no body, so the page gets an error response instead of falling
                    // through to the network.
                    WebResourceResponse("text/html", null, 404, "Not Found", emptyMap(), null)
                }
            }
        }

        // ---- The creative iframe ----
        if (url.host == "creative.androidplatform.net") return webView.resolveCreativeRequest(url)

        // ---- The player's SDK channel ----
        webView.resolveSdkRequest(
            url,
            calledForMainFrame,
            request.method,
            hasUserGesture = request.hasGesture(),
            acceptHeader = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Accept", ignoreCase = true) }?.value,
            nowUptime = SystemClock.uptimeMillis(),
        )?.let { return it }

        // ---- cached-media intercept: byte-range parsing ----
        // Media-cache intercept -- anything else passes through to the network.
        if (url.host != "appassets.androidplatform.net") return null
        if (url.path?.startsWith("/media/") != true) return null

        val rangeHeader = request.requestHeaders?.get("Range")
        // Only the last path segment selects the cached file, so directory parts of the request
        // path never take part in the lookup.
        val segment = url.lastPathSegment ?: ""
        val cached = webView.localFiles[segment]
        if (cached == null || !cached.isFile) {
            return webView.mediaFallback(segment, url.path, rangeHeader, "no cached file")
        }
        // A request path with `..` must never resolve to a file outside our cache dir
        // (`{cacheDir}/io.meltavan.sdk/media/`); compare canonical paths so a crafted `..` is caught.
        val mediaRoot = File(File(webView.context.cacheDir, "io.meltavan.sdk"), "media").canonicalPath
        // The trailing "/" keeps a sibling directory such as "media2" from passing the prefix
        // test, and comparing canonical paths means symlinks and ".." segments are resolved before
        // the check.
        if (!cached.canonicalPath.startsWith("$mediaRoot/")) {
            VelocityLogger.log("AdPlayerWebView", "media intercept: path escapes cache dir — rejecting", 83)
            return WebResourceResponse("video/mp4", null, 403, "Forbidden", emptyMap(), null)
        }

        // Open once and serve that handle as the body; the length comes from the open
        // channel, not `cached.length()`, so it matches the bytes served.
        val fis = try { FileInputStream(cached) } catch (e: Exception) { return webView.mediaFallback(segment, url.path, rangeHeader, "file disappeared between check and open") }
        // The stream is already open, so it is closed before falling back to the network path.
        val length = try { fis.channel.size() } catch (e: Exception) { runCatching { fis.close() }; return webView.mediaFallback(segment, url.path, rangeHeader, "cached file size unavailable after open") }

        // Examples for a 1000-byte file: "bytes=100-" gives 100..999, "bytes=100-5000" is clamped
        // to 100..999, "bytes=-200" gives 800..999, "bytes=-5000" gives 0..999. "bytes=1000-",
        // "bytes=500-100", "bytes=-0", an unparsable header or an oversized number give null,
        // which becomes a 416 below.
        val range: LongRange? = when {
            rangeHeader == null -> null
            length <= 0 -> null // unsatisfiable on an empty body -- the 416 branch handles it
            else -> {
                val m = AdPlayerWebView.rangeRegex.matchEntire(rangeHeader.trim())
                if (m == null) null
                else {
                    val startStr = m.groupValues[1]
                    val endStr = m.groupValues[2]
                    if (startStr.isNotEmpty()) {
                        // toLongOrNull returns null for digits that overflow a Long, so such a
                        // header is treated as unsatisfiable instead of throwing.
                        val s = startStr.toLongOrNull()
                        when {
                            s == null -> null
                            s >= length -> null // unsatisfiable
                            else -> {
                                val e = endStr.toLongOrNull() ?: (length - 1)
                                if (e < s) null else s..e.coerceAtMost(length - 1)
                            }
                        }
                    } else {
                        // Suffix form "bytes=-N" (last N bytes).
                        val n = endStr.toLongOrNull()
                        if (n == null || n <= 0) null
                        else (length - n.coerceAtMost(length))..(length - 1)
                    }
                }
            }
        }

        // Unsatisfiable range -> 416.
        if (rangeHeader != null && range == null) {
            // No response takes ownership of the stream on this path, so it is closed here.
            runCatching { fis.close() }
            val headers = mapOf(
                "Content-Range" to "bytes */$length",
                "Accept-Ranges" to "bytes",
            )
            return WebResourceResponse("video/mp4", null, 416, "Range Not Satisfiable", headers, null)
        }

        return if (range != null) {
            val start = range.first
            val end = range.last
            // The range is inclusive: 100..999 is 900 bytes.
            val contentLength = end - start + 1
            VelocityLogger.info("AdPlayerWebView", "media intercept: serving ${cached.name} bytes $start-$end/$length")
            val headers = mapOf(
                "Content-Type" to "video/mp4",
                "Content-Length" to contentLength.toString(),
                "Content-Range" to "bytes $start-$end/$length",
                "Accept-Ranges" to "bytes",
            )
            // WebView reads the body from the stream as given, so it has to start at the range start.
            fis.channel.position(start)
            // The open stream becomes the response body, and WebView reads it from there; it is
            // not closed here. Content-Length limits the body to the range even though the stream
            // runs to end of file.
            WebResourceResponse("video/mp4", null, 206, "Partial Content", headers, fis)
        } else {
            VelocityLogger.info("AdPlayerWebView", "media intercept: serving ${cached.name} (${length}B) as 200 OK")
            val headers = mapOf(
                "Content-Type" to "video/mp4",
                "Content-Length" to length.toString(),
                "Accept-Ranges" to "bytes",
            )
            WebResourceResponse("video/mp4", null, 200, "OK", headers, fis)
        }
    }

    // ================================================================
    // navigation policy
    // ================================================================

    /**
     * Classify a navigation and decide an action. Sub-frame navigations are allowed,
     * blocked or handed to the click dispatcher to open externally; main-frame
     * navigations are never loaded in place once the page has started.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url ?: return false
        if (!request.isForMainFrame) {
            // A sub-frame POST, or a redirect that follows one within 15 s, is trusted.
            val trustedPost = if (!request.method.equals("POST", ignoreCase = true)) {
                val now = SystemClock.uptimeMillis()
                if (!request.isRedirect) {
                    // A plain sub-frame navigation clears the POST stamp, so a later redirect
                    // cannot rely on an older POST.
                    webView.lastPostMs = 0L
                    false
                } else {
                    val lastPost = webView.lastPostMs
                    // The window is 15000 ms from the last sub-frame POST; a zero stamp never
                    // counts.
                    lastPost != 0L && now - lastPost < 15000L
                }
            } else {
                true
            }
            val urlString = url.toString()
            val hasGesture = request.hasGesture()
            val nowUptime = SystemClock.uptimeMillis()
            val scheme = NavigationClickPolicy.schemeOf(urlString) ?: ""
            val isHttp = scheme == "http" || scheme == "https"
            val host = if (isHttp) Uri.parse(urlString).host?.lowercase(Locale.ROOT) else null

            val decision = if (host == "creative.androidplatform.net") {
                SubframeResolution(NavigationAction.ALLOW)
            } else if (trustedPost && host != null) {
                SubframeResolution(NavigationAction.ALLOW)
            } else {
                // The first sub-frame host seen becomes the frame's own host.
                val firstHost = host != null && webView.firstFrameHost == null
                if (firstHost) webView.firstFrameHost = host
                val knownHost = webView.firstFrameHost
                if (!firstHost && host != null && !knownHost.isNullOrEmpty() && host == knownHost) {
                    SubframeResolution(NavigationAction.ALLOW)
                } else {
                    // Gestures are noted only for a non-first navigation whose target is not a
                    // blocked click scheme.
                    if (hasGesture && !firstHost) {
                        if (NavigationClickPolicy.clickTarget(urlString) == null) {
                            webView.clickGate.noteGesture(nowUptime)
                        }
                    }
                    val navRequest = webView.clickGate.newNavigationState(
                        NavigationClickPolicy.Frame.SUB,
                        firstHost,
                        urlString,
                        hasGesture,
                        nowUptime,
                    )
                    // 5000 ms is the gesture window; the fallback launch below uses the same
                    // window.
                    val verdict = NavigationClickPolicy.decide(navRequest, 5000L)
                    val action = when (verdict.open) {
                        NavigationClickPolicy.OpenMode.EXTERNAL -> NavigationAction.OPEN_EXTERNALLY
                        NavigationClickPolicy.OpenMode.CANCEL -> {
                            val fallback = NavigationClickPolicy.fallbackUrl(urlString)
                            if (fallback != null) {
                                FallbackLauncher.launch(
                                    fallback,
                                    FallbackLauncher.Source.FRAME,
                                    NavigationClickPolicy.withinWindow(navRequest.msSinceTouch, 5000L),
                                    webView.externalOpener,
                                )
                            }
                            NavigationAction.BLOCK
                        }
                        NavigationClickPolicy.OpenMode.IN_PLACE ->
                            if (!isHttp && NavigationClickPolicy.schemeOf(urlString) !in NavigationClickPolicy.IN_PLACE_SCHEMES) {
                                NavigationAction.BLOCK
                            } else {
                                NavigationAction.ALLOW
                            }
                    }
                    if (verdict.reason == "firstLoad") {
                        webView.recordFirstLoad(nowUptime, urlString)
                    }
                    SubframeResolution(action, verdict, navRequest)
                }
            }

            // False lets WebView load the URL; true cancels it.
            return when (decision.action) {
                NavigationAction.ALLOW -> false
                NavigationAction.BLOCK -> true
                NavigationAction.OPEN_EXTERNALLY -> {
                    val navRequest = decision.input
                    if (navRequest != null) {
                        val gate = webView.clickGate
                        gate.decideNavigation(navRequest, gate.currentGeneration())
                    }
                    // The navigation is cancelled even when no request is available to dispatch.
                    true
                }
            }
        }

        // The main frame: before the page has started only `about:blank` loads. Navigation
        // into the SDK's own origins is cancelled; everything else goes to the click
        // dispatcher and is never loaded in place.
        val urlString = url.toString()
        val hasGesture = request.hasGesture()
        val nowUptime = SystemClock.uptimeMillis()
        if (webView.pageStartedMs == 0L) {
            // Until the page has started, every main-frame navigation except about:blank is
            // cancelled without being dispatched.
            return urlString != "about:blank"
        }
        val scheme = NavigationClickPolicy.schemeOf(urlString)
        if (scheme == "http" || scheme == "https") {
            // Leading or trailing whitespace is trimmed so the host still parses.
            val host = Uri.parse(urlString.trim()).host?.lowercase(Locale.ROOT)
            if (host == "creative.androidplatform.net" || host == "appassets.androidplatform.net") {
                VelocityLogger.info("AdPlayerWebView", "main-frame navigation to the SDK's own origin cancelled")
                return true
            }
        }
        // While finishing, the navigation is cancelled and nothing is dispatched.
        if (!webView.finishing) {
            if (hasGesture) {
                webView.clickGate.noteGesture(nowUptime)
            }
            val gate = webView.clickGate
            gate.decideNavigation(
                gate.newNavigationState(NavigationClickPolicy.Frame.MAIN, false, urlString, hasGesture, nowUptime),
                gate.currentGeneration(),
            )
        }
        // A main-frame navigation is never loaded in place once the page has started.
        return true
    }
}
