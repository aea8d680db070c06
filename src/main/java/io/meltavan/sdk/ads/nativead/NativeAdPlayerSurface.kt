package io.meltavan.sdk.ads.nativead

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import io.meltavan.sdk.SdkVersion
import io.meltavan.sdk.fullscreen.AdPlayerWebView
import io.meltavan.sdk.fullscreen.BridgeMessage
import io.meltavan.sdk.fullscreen.OmidSessionState
import io.meltavan.sdk.fullscreen.NavigationClickGate
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.VelocityNativeAd
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import unnamed.AdEventFactory
import unnamed.BitrateDefaults
import unnamed.VideoProgressTracker
import unnamed.EventReporter
import unnamed.EventType
import unnamed.NativeEffectiveRender
import unnamed.NativeRenderModel
import unnamed.OmidVideoSessionTracker
import unnamed.PlayerRenditionResolver
import unnamed.ThemeConfig
import unnamed.VelocityLogger
import unnamed.WebOpener

/**
 * Hosts the native player of a [VelocityNativeAdView]: the player page renders the ad's template
 * from its render model, reports the effective render (template, height, media) and "shown", and
 * sends the user's click-throughs back.
 *
 * The surface binds a model once the page has sent its capabilities; a page without the "native"
 * capability fails the render. It can be detached from one view and adopted by another without
 * reloading the page.
 */
internal class NativeAdPlayerSurface(context: Context) : FrameLayout(context) {

    /** The ad whose model is bound; held weakly so the surface never keeps the ad alive. */
    var adRef: WeakReference<VelocityNativeAd>? = null

    /** The render model bound (or waiting to be bound) to the page. */
    var model: NativeRenderModel? = null

    /** The resolved host theme sent with the model. */
    var theme: ThemeConfig? = null

    /** The heights the page may choose from. */
    var requestedHeights: List<VelocityNativeAdViewHeight> = VelocityNativeAdViewHeight.entries

    /** The effective render the page reported for the current model, or null before it. */
    var effectiveRender: NativeEffectiveRender? = null

    /** Set once the page reported "shown" for the current model. */
    var shownSent = false

    /** Set once the current model failed to render. */
    var renderFailed = false

    /** The width in pixels last measured for the page; -1 forces the next layout to measure again. */
    var lastWidth = -1

    var destroyed = false
        private set

    /** Set by the page's handshake: it listed its capabilities. */
    var capabilitiesReceived = false

    /** Whether the page can render native templates. */
    var nativeCapable = false

    /** Set when the page must be reloaded before the next bind (after a failed render). */
    var needsReload = false

    var onRender: ((NativeEffectiveRender) -> Unit)? = null
    var onShown: (() -> Unit)? = null
    var onRenderFailed: ((MeltaVanError) -> Unit)? = null

    /** Called when the page made the surface visible or hid it. */
    var onVisibilityChangedByPlayer: (() -> Unit)? = null

    /** The OMID session of a native video, opened when the video is shown. */
    var omidSession: OmidVideoSessionTracker? = null

    /** Builds [omidSession] from an application context and the SDK version. */
    var omidVideoSessionFactory: (Context, String) -> OmidVideoSessionTracker =
        { appContext, sdkVersion -> OmidVideoSessionTracker(appContext, sdkVersion) }

    /** Fires the VAST trackers of a native video. */
    var videoTracker: VideoProgressTracker? = null

    /** Id of the latest bind; the page echoes it in its effective render. */
    private var bindId: String? = null
    private var bindCount = 0

    val player = Player()

    init {
        // Hidden until the page reports its effective render; the view shows its placeholder.
        visibility = View.INVISIBLE
        player.load()
    }

    /**
     * The player page and its bridge state. A reset replaces the web view, so the next bind loads
     * a fresh page.
     */
    inner class Player {
        var webView: AdPlayerWebView = createWebView()
            private set

        /** The page's handshake arrived and the page was not reset since. */
        var ready = false

        /** The page load was started and the page was not reset since. */
        var loaded = false

        /** The player was torn down with the surface; it takes no more messages. */
        val released: Boolean get() = destroyed

        /** The bind message not yet delivered to the page. */
        var pendingScript: Pair<String, Map<String, Any?>>? = null

        /** Whether the bind message of the current model reached this page. */
        var initSent = false

        val bridge = Bridge()

        fun load() {
            loaded = true
            webView.load()
        }

        /** Drops the current page; the next [bindAd] loads a new one. */
        fun reset() {
            val old = webView
            old.onHandshake = null
            old.onSemanticEvent = null
            old.onOpenClickThrough = null
            old.onFatalFailure = null
            old.onDroppedWithoutTeardown = null
            old.detach()
            removeView(old)
            webView = createWebView()
            ready = false
            loaded = false
            initSent = false
            pendingScript = null
        }

        /**
         * Delivery of the bind message. While the surface is moved between views the bridge is
         * detached and the message waits.
         */
        inner class Bridge {
            var attached = true
                internal set

            /** Delivers the pending bind message now. */
            fun runScriptNow() {
                attached = true
                if (released || !ready) return
                val (name, payload) = pendingScript ?: return
                pendingScript = null
                webView.sendEvent(name, payload)
                initSent = true
            }

            fun detach() {
                attached = false
            }
        }
    }

    private fun createWebView(): AdPlayerWebView = AdPlayerWebView(context).apply {
        mediaAutoplayPolicy = AdPlayerWebView.MediaAutoplayPolicy.MUTED_AUTOPLAY_ONLY
        // The surface moves between views without a teardown; only destroy() tears it down.
        releaseOnDroppedWithoutTeardown = false
        bootFormatHint = "native"
        webViewBackgroundColor = Color.TRANSPARENT
        onHandshake = { payload -> onHandshake(this, payload) }
        onSemanticEvent = { event, payload -> onSemanticEvent(this, event, payload) }
        onOpenClickThrough = { destination, source, _, _, tapConsumed ->
            onClickThrough(this, destination, source, tapConsumed)
        }
        onFatalFailure = { message -> if (this === player.webView) failRender(message, notifyAdapter = true) }
        onDroppedWithoutTeardown = { if (!destroyed) omidSession?.endSession() }
    }.also { webView ->
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Sends the model to the page. With [force], or when [needsReload] is set, a page that already
     * held a model is replaced first.
     */
    fun bindAd(force: Boolean) {
        if (destroyed) return
        val model = model ?: return
        if (force || needsReload) {
            if (player.loaded) player.reset()
            needsReload = false
        }
        if (!player.loaded) player.load()
        val id = "${model.instanceId}-${++bindCount}"
        bindId = id
        player.pendingScript = "nativeInit" to buildInit(model, id)
        if (player.ready && player.bridge.attached) player.bridge.runScriptNow()
    }

    /** Sends the container width and the requested heights to the page. */
    fun sendMeasurement() {
        if (destroyed) return
        lastWidth = width
        if (!player.ready || !player.bridge.attached) return
        val density = resources.displayMetrics.density
        player.webView.sendEvent(
            "nativeMeasure",
            mapOf(
                "containerWidth" to (width / density).roundToInt(),
                "requestedHeights" to requestedHeights.map { it.wireValue },
            ),
        )
    }

    /**
     * Re-attaches the bridge after a move and brings the page up to date: measurement, visibility
     * and any pending bind.
     */
    fun updateState() {
        if (destroyed) return
        player.bridge.attached = true
        if (!player.ready) return
        sendMeasurement()
        player.webView.sendEvent("setVisible", mapOf("visible" to (isAttachedToWindow && windowVisibility == View.VISIBLE)))
        if (player.pendingScript != null) player.bridge.runScriptNow()
    }

    /**
     * Fails the current render with 2015. With [notifyAdapter] a ShowFailed event is reported for
     * the ad's network. The owner's failure callback collapses the view.
     */
    fun failRender(message: String, notifyAdapter: Boolean) {
        if (destroyed || renderFailed) return
        renderFailed = true
        needsReload = true
        VelocityLogger.log(TAG, "native render failed: $message", 169)
        if (notifyAdapter) {
            adRef?.get()?.adNetworkHandler?.takeIf { it.adapterName != "mock" }?.let { handler ->
                EventReporter.report(
                    AdEventFactory.showFailedEvent(
                        handler.loadConfig,
                        handler.adapterName,
                        MeltaVanErrorCode.NATIVE_RENDER_FAILED,
                        message,
                        player.webView.playerBoot,
                    ),
                )
            }
        }
        onRenderFailed?.invoke(MeltaVanError(MeltaVanErrorCode.NATIVE_RENDER_FAILED, "Native ad render failed: $message"))
    }

    /** Tears the player down; the surface can not be used again. */
    fun destroy() {
        if (destroyed) return
        // Queued messages go out before the teardown; no callback fires after it.
        player.webView.messageQueue.flush()
        destroyed = true
        onRender = null
        onShown = null
        onRenderFailed = null
        onVisibilityChangedByPlayer = null
        omidSession?.endSession()
        omidSession = null
        videoTracker = null
        player.pendingScript = null
        player.bridge.detach()
        player.webView.detach()
        removeView(player.webView)
        adRef = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != lastWidth) sendMeasurement()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Tells the page to pause or resume with the host window.
        updateState()
    }

    private fun onHandshake(webView: AdPlayerWebView, payload: Map<String, Any?>) {
        if (destroyed || webView !== player.webView) return
        val capabilities = (payload["capabilities"] as? List<*>)?.map { it.toString() }.orEmpty()
        capabilitiesReceived = true
        nativeCapable = "native" in capabilities
        player.ready = true
        updateState()
        // Without a model nothing is bound yet; the renderer binds once it sets one.
        if (model == null) return
        if (!nativeCapable) {
            failRender("Player lacks the native capability", notifyAdapter = true)
            return
        }
        if (player.pendingScript == null && !player.initSent) bindAd(false)
    }

    private fun onSemanticEvent(webView: AdPlayerWebView, event: String, payload: Map<String, Any?>) {
        if (destroyed || webView !== player.webView) return
        when (event) {
            "effectiveRender" -> onEffectiveRender(payload)
            "shown" -> onPlayerShown()
            "renderFailed" -> failRender(payload["reason"]?.toString() ?: "renderFailed", notifyAdapter = true)
            "videoStart" -> {
                videoTracker?.takeIf { !it.startSent }?.let {
                    it.startSent = true
                    VideoProgressTracker.fireUrls(it.trackers.startUrls)
                }
                // The video autoplays muted; the second argument is true only when the page reports
                // it playing with sound (as the banner passes it).
                nativeVideo()?.let { video ->
                    omidSession?.notifyStart(video.durationSeconds, payload["muted"] == false)
                }
                saveVastMask()
            }
            "firstQuartile" -> {
                videoTracker?.takeIf { !it.firstQuartileSent }?.let {
                    it.firstQuartileSent = true
                    VideoProgressTracker.fireUrls(it.trackers.firstQuartileUrls)
                }
                omidSession?.notifyFirstQuartile()
                saveVastMask()
            }
            "midpoint" -> {
                videoTracker?.takeIf { !it.midpointSent }?.let {
                    it.midpointSent = true
                    VideoProgressTracker.fireUrls(it.trackers.midpointUrls)
                }
                omidSession?.notifyMidpoint()
                saveVastMask()
            }
            "thirdQuartile" -> {
                videoTracker?.takeIf { !it.thirdQuartileSent }?.let {
                    it.thirdQuartileSent = true
                    VideoProgressTracker.fireUrls(it.trackers.thirdQuartileUrls)
                }
                omidSession?.notifyThirdQuartile()
                saveVastMask()
            }
            "videoComplete" -> {
                videoTracker?.flushPending()
                omidSession?.notifyComplete()
                saveVastMask()
            }
            "muted" -> {
                videoTracker?.let { VideoProgressTracker.fireUrls(it.trackers.muteUrls) }
                omidSession?.notifyVolumeChange(false)
            }
            "unmuted" -> {
                videoTracker?.let { VideoProgressTracker.fireUrls(it.trackers.unmuteUrls) }
                omidSession?.notifyVolumeChange(true)
            }
            "buffering" -> omidSession?.notifyBufferStart()
            "error" -> {
                val code = payload["code"]?.toString() ?: "unknown"
                VelocityLogger.log(TAG, "player reported error [$code]", 170)
                if (code == "blankFrame") {
                    adRef?.get()?.adNetworkHandler?.let { handler ->
                        EventReporter.report(
                            AdEventFactory.createLoadEvent(EventType.BlankFrame, handler.loadConfig, handler.adapterName),
                        )
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Records the page's effective render: the surface becomes visible, the ad keeps the render for
     * its telemetry and view type, and the owner resizes the view. A report for an earlier bind is
     * ignored.
     */
    private fun onEffectiveRender(payload: Map<String, Any?>) {
        val model = model ?: return
        val reportedBind = payload["bindId"]?.toString()
        if (reportedBind != null && reportedBind != bindId) return
        val height = VelocityNativeAdViewHeight.fromWire(payload["height"])
        if (height == null || height !in requestedHeights) {
            failRender("Player rendered an unrequested height: ${payload["height"]}", notifyAdapter = true)
            return
        }
        val serverTemplateId = model.adTemplateId.orEmpty()
        val effectiveTemplateId = (payload["templateId"] as? String)?.takeIf { it.isNotBlank() } ?: serverTemplateId
        val render = NativeEffectiveRender(
            bindId = bindId.orEmpty(),
            serverTemplateId = serverTemplateId,
            effectiveTemplateId = effectiveTemplateId,
            height = height,
            heightDp = height.heightDp,
            fallback = payload["fallback"] == true || effectiveTemplateId != serverTemplateId,
            fallbackReasons = (payload["fallbackReasons"] as? List<*>)?.map { it.toString() }.orEmpty(),
            unsupportedTemplate = payload["unsupportedTemplate"] == true,
            media = (payload["media"] as? String)?.takeIf { it.isNotBlank() } ?: "none",
        )
        effectiveRender = render
        adRef?.get()?.recordEffectiveRender(render)
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
            onVisibilityChangedByPlayer?.invoke()
        }
        onRender?.invoke(render)
    }

    /**
     * The page painted the ad. A shown video opens its OMID session when the ad carries
     * verifications; the owner then starts impression tracking.
     */
    private fun onPlayerShown() {
        if (shownSent || renderFailed) return
        shownSent = true
        val ad = adRef?.get()
        val video = nativeVideo()
        if (ad != null && video != null && effectiveRender?.media == "video" &&
            ad.nativeVideoOmidSessionState == OmidSessionState.NONE
        ) {
            val session = omidSession
            ad.nativeVideoOmidSessionState = when {
                video.adVerifications.isEmpty() -> OmidSessionState.NONE
                session != null && session.createSession(this, video.adVerifications, video.skipOffsetSeconds) ->
                    OmidSessionState.STARTED
                else -> OmidSessionState.FAILED
            }
        }
        onShown?.invoke()
    }

    /**
     * A click-through of the page. Privacy opens the privacy page; any other goes through the ad's
     * click handling, and a tap-originated one only when the gate counts it as the tap's click.
     */
    private fun onClickThrough(
        webView: AdPlayerWebView,
        destination: BridgeMessage.ClickDestination,
        source: String,
        tapConsumed: Boolean,
    ) {
        if (destroyed || webView !== player.webView) return
        val ad = adRef?.get()?.takeIf { it.isDataInitialized } ?: return
        val hostContext = context
        when {
            source == "privacy" -> {
                ad.adNetworkHandler?.let { handler ->
                    EventReporter.report(AdEventFactory.infoPressedEvent(handler.loadConfig, handler.adapterName))
                }
                WebOpener.openUrl(hostContext, destination.url)
            }
            source in NavigationClickGate.tapSources -> webView.requestNavigationDecision(tapConsumed) { decision ->
                if (!destroyed && decision.counted) ad.getOrCreateTracker()?.handleClick(hostContext)
            }
            else -> ad.getOrCreateTracker()?.handleClick(hostContext)
        }
    }

    private fun nativeVideo() = adRef?.get()?.takeIf { it.isDataInitialized }?.nativeAdExtended?.video

    private fun saveVastMask() {
        val tracker = videoTracker ?: return
        adRef?.get()?.nativeVideoVastFiredMask = tracker.flagsBitmask()
    }

    /** The nativeInit message: the render model, the theme and the player config. */
    private fun buildInit(model: NativeRenderModel, bindId: String): Map<String, Any?> {
        val assets = model.assets
        val native = linkedMapOf<String, Any?>(
            "instanceId" to model.instanceId,
            "adTemplateId" to model.adTemplateId,
            "direction" to model.direction,
            "assets" to buildMap<String, Any?> {
                assets.title?.let { put("title", it) }
                assets.description?.let { put("description", it) }
                assets.cta?.let { put("cta", it) }
                assets.advertiserName?.let { put("advertiserName", it) }
                assets.badgeLabel?.let { put("badgeLabel", it) }
                assets.logoUrl?.let { put("logoUrl", it) }
                put("images", assets.images)
                assets.video?.let { video ->
                    put(
                        "video",
                        buildMap<String, Any?> {
                            video.posterUrl?.let { put("posterUrl", it) }
                            put("canPause", video.canPause)
                            put("canReplay", video.canReplay)
                            put("canUnmute", video.canUnmute)
                            put("durationSeconds", video.durationSeconds)
                            nativeVideo()?.let { response ->
                                put("renditions", PlayerRenditionResolver.resolveRenditions(response.renditions, player.webView))
                            }
                        },
                    )
                }
            },
            "clickDestination" to mapOf("kind" to model.clickDestination.kind, "url" to model.clickDestination.url),
        )
        val theme = theme
        val config = linkedMapOf<String, Any?>(
            "format" to "native",
            "platform" to "android",
            "sdkVersion" to SdkVersion.VERSION,
            "appearance" to theme?.appearance,
            "theme" to theme?.configuration,
            "requestedHeights" to requestedHeights.map { it.wireValue },
            "creativeBaseUrl" to "https://creative.androidplatform.net/",
            "topNavigationClicks" to true,
            "navigationReports" to true,
        )
        nativeVideo()?.let { response ->
            val signals = response.deviceSignals
            config["network"] = mapOf("isConstrained" to (signals.isMetered || signals.isLowRam))
            config["device"] = mapOf("viewportHeight" to signals.viewportHeightPx)
            config["renditionSelection"] = BitrateDefaults.defaultBitrateConfig()
        }
        return mapOf(
            "bindId" to bindId,
            "creative" to mapOf("type" to "native", "native" to native),
            "config" to config,
        )
    }

    private companion object {
        const val TAG = "NativeAdPlayerSurface"
    }
}
