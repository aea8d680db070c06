/*
 * Hosts one banner ad creative (HTML, static image or video) inside an AdPlayerWebView placed in a
 * VelocityBannerAdView. It turns the player's callbacks into tracking pings, OMID notifications
 * and the onShown, onError and onClicked listeners. attachPlayer wires the handlers and loads the
 * page. The handshake then sends a "bannerInit" payload built from the creative, and later
 * semantic events drive visibility, release and reporting. A fatal player error either rebuilds
 * the player once or fails and destroys the surface. Work that needs a visible banner is parked in
 * pendingAction and resumed through scheduleCheck and checkInstalled on the main-thread handler.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.meltavan.sdk.SdkVersion
import io.meltavan.sdk.ads.banner.VelocityBannerAdView
import io.meltavan.sdk.fullscreen.AdPlayerWebView
import io.meltavan.sdk.fullscreen.BridgeMessage
import io.meltavan.sdk.fullscreen.OmidSessionState
import io.meltavan.sdk.fullscreen.NavigationClickGate
import io.meltavan.sdk.fullscreen.NavigationClickPolicy
import io.meltavan.sdk.fullscreen.NavigationOpener
import io.meltavan.sdk.fullscreen.PlayerBoot
import io.meltavan.sdk.fullscreen.VideoSurfaceContent
import io.meltavan.sdk.fullscreen.playerHtml
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.VelocityBannerAdSize
import java.lang.ref.WeakReference

/**
 * omidSession defaults to a tracker built from the context and SDK version. releaseOnDrop is
 * copied onto every player this surface creates, including rebuilt ones.
 */
internal class BannerSurfaceContent(
    private val context: Context,
    private val creative: AdResponse,
    private val loadConfig: LoadConfig,
    private val networkName: String,
    private val adSize: VelocityBannerAdSize,
    private val releaseOnDrop: Boolean = true,
    @JvmField internal val omidSession: OmidVideoSessionTracker = OmidVideoSessionTracker(context, SdkVersion.VERSION),
) {
    /**
     * Replaced by rebuildPlayer. Callbacks compare their own player against this field, so events
     * from a discarded player are ignored.
     */
    @JvmField
    internal var player: AdPlayerWebView = AdPlayerWebView(context).apply {
        mediaAutoplayPolicy = AdPlayerWebView.MediaAutoplayPolicy.MUTED_AUTOPLAY_ONLY
        releaseOnDroppedWithoutTeardown = releaseOnDrop
    }

    /**
     * Set by the first handshake so a repeated handshake is skipped. Reset only when a replacement
     * player is attached.
     */
    private var booted = false
    @JvmField
    internal var destroyed = false
    /**
     * Never reset, not even by a rebuild, so "shown" is acted on at most once per surface.
     */
    private var shownReported = false
    /**
     * Set when a rebuild is scheduled and never cleared, so a surface gets at most one rebuild
     * attempt. A second fatal error goes straight to failPlayer.
     */
    private var recovering = false
    /**
     * Reason label and stage of the rebuild. Every later error report merges it into the
     * PlayerBoot it passes on.
     */
    private var rebuildState: PlayerBoot.RebuiltAfter? = null
    /**
     * Holds a single deferred action. Storing a new one overwrites any earlier one.
     */
    private var pendingAction: PendingRun? = null

    var onShown: (() -> Unit)? = null
    var onError: ((MeltaVanError, PlayerBoot?) -> Unit)? = null
    var onClicked: (() -> Unit)? = null

    @JvmField
    internal var closed = false

    /** State resolved when the banner is shown; null until then. */
    var omidSessionState: OmidSessionState? = null
        private set

    /**
     * Keeps the failure message and boot info so the action can still be reported as a failure if
     * the banner view disappears first.
     */
    private class PendingRun(val run: () -> Unit, val message: String, val playerBoot: PlayerBoot?)

    /**
     * Weak, so the surface does not keep the view alive. Each use also checks that the view's
     * installedSurface is still this object.
     */
    var viewRef: WeakReference<VelocityBannerAdView>? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Built only for video creatives. For other creatives it is null and every progressTracker?.
     * call does nothing.
     */
    @JvmField
    val progressTracker = (creative as? AdResponse.VideoResponse)?.let {
        VideoProgressTracker(it.vastTrackers, loadConfig, networkName)
    }
    @JvmField
    internal var videoStarted = false
    /**
     * Starts true only for video, and is cleared by "videoComplete" or "endCardShown".
     */
    @JvmField
    internal var hasVideo = creative is AdResponse.VideoResponse
    @JvmField
    internal var videoRunning = false

    /**
     * Every handler is set before load(), so callbacks fired early in loading reach this surface.
     * Each lambda captures the player parameter rather than the field, so after a rebuild, errors
     * from the old instance fail the identity check in onPlayerError.
     */
    fun attachPlayer(player: AdPlayerWebView, container: VelocityBannerAdView) {
        player.bootFormatHint = "banner"
        player.webViewBackgroundColor = Color.TRANSPARENT

        player.onHandshake = { payload ->
            onHandshake(this, player, payload)
        }
        player.onSemanticEvent = { event, payload ->
            onSemanticEvent(this, event, payload)
        }
        player.onOpenClickThrough = { dest, source, extra1, extra2, tapConsumed ->
            onOpenClickThrough(this, player, dest, source, extra1, extra2, tapConsumed)
        }
        player.onCompanionExternalNavigation = { url, decision ->
            handleUrlNavigation(this, player, url, decision)
        }
        player.onFatalFailure = { message ->
            onFatalFailure(this, player, message)
        }
        player.onDroppedWithoutTeardown = {
            onDroppedWithoutTeardown(this)
        }

        // Markup the player cannot use is cleared before loading.
        val content = creative
        // Markup is assigned only for HTML creatives. Static and video content reaches the player
        // later, through the handshake payload.
        if (content is AdResponse.HtmlResponse) {
            if (!VideoSurfaceContent.isValidMarkup(content.markup)) {
                player.markup = ""
            } else {
                player.markup = content.markup
            }
        }

        // Non-video creatives stay hidden until the player reports "shown".
        if (content !is AdResponse.VideoResponse) {
            player.visibility = View.INVISIBLE
        }
        // Fills the container in both directions.
        container.addView(
            player,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Loading is started last, after handlers, markup, visibility and layout are in place.
        player.load()
    }

    /**
     * Posted rather than run inline, so the check happens after the current main-thread work. It
     * does nothing when no action is pending.
     */
    fun scheduleCheck() {
        if (destroyed || pendingAction == null) return
        handler.post { checkInstalled() }
    }

    /**
     * Three outcomes. If the view is gone or now hosts another surface, the pending action is
     * dropped and turned into a failure. If the banner is visible, the action is posted to run.
     * Otherwise it stays pending for a later check.
     */
    fun checkInstalled() {
        if (destroyed) return
        val action = pendingAction ?: return
        val view = viewRef?.get()
        if (view == null || view.installedSurface !== this) {
            pendingAction = null
            failPlayer(action.message, action.playerBoot)
            return
        }
        if (view.isBannerVisible()) {
            pendingAction = null
            handler.post(action.run)
        }
    }

    /**
     * The message queue is flushed while destroyed is still false. The listeners are nulled before
     * teardown, so no event after this point reaches the host.
     */
    fun destroy() {
        if (destroyed) return
        player.messageQueue.flush()
        destroyed = true
        pendingAction = null
        onShown = null
        onError = null
        onClicked = null
        omidSession.endSession()
        player.detach()
        (player.parent as? ViewGroup)?.removeView(player)
        // Clears the view's link only if it still points here, so a newer surface installed in the
        // same view is left alone.
        viewRef?.get()?.takeIf { it.installedSurface === this }?.installedSurface = null
    }

    /**
     * Picks the click-tracking list for the creative's type, pings it, then notifies onClicked.
     * The when covers the three response subclasses.
     */
    fun billClick() {
        val urls = when (val content = creative) {
            is AdResponse.HtmlResponse -> content.clickTrackers
            is AdResponse.StaticResponse -> content.clickTrackers
            is AdResponse.VideoResponse -> content.vastTrackers.clickTrackingUrls
        }
        Pinger.pingUrls(urls, loadConfig, networkName)
        onClicked?.invoke()
    }

    /**
     * Calls rebuildPlayer on the given surface directly. Any deferral comes from the caller
     * posting this or storing it in pendingAction.
     */
    private fun rebuildLater(
        surface: BannerSurfaceContent,
        reason: RebuildDecider.Reason,
        stage: String,
        message: String,
        playerBoot: PlayerBoot?,
    ) {
        surface.rebuildPlayer(reason, stage, message, playerBoot)
    }

    /**
     * Rechecks the view when it runs, since time may have passed since it was scheduled. If the
     * banner is not visible, it re-parks itself as pendingAction and waits for checkInstalled.
     */
    private fun rebuildPlayer(
        reason: RebuildDecider.Reason,
        stage: String,
        message: String,
        playerBoot: PlayerBoot?,
    ) {
        if (destroyed) return
        val view = viewRef?.get()
        if (view == null || view.installedSurface !== this) {
            failPlayer(message, playerBoot)
            return
        }
        if (!view.isBannerVisible()) {
            pendingAction = PendingRun(
                run = {
                    rebuildPlayer(reason, stage, message, playerBoot)
                },
                message = message,
                playerBoot = playerBoot,
            )
            return
        }

        VelocityLogger.log(
            "BannerSurfaceContent",
            "rebuilding banner player after ${reason.label} (stage=$stage)",
            166,
        )
        // Recorded before the new player is attached, so failures of the replacement report which
        // rebuild produced it.
        rebuildState = PlayerBoot.RebuiltAfter(reason.label, stage)
        val replacement = AdPlayerWebView(context).apply {
            mediaAutoplayPolicy = AdPlayerWebView.MediaAutoplayPolicy.MUTED_AUTOPLAY_ONLY
            releaseOnDroppedWithoutTeardown = releaseOnDrop
        }
        // Swapped in before attachPlayer so the identity checks accept the new player. booted is
        // cleared so its handshake is processed.
        player = replacement
        booted = false
        attachPlayer(replacement, view)
    }

    /**
     * A rebuild is tried only if none has happened yet, boot info exists and the stage is not
     * "handshake". Example: stage "load" with a rendererProcess gives RENDERER_PROCESS_GONE. Stage
     * "handshake" always fails directly.
     */
    private fun onPlayerError(player: AdPlayerWebView, message: String) {
        if (destroyed || player !== this.player) return
        val playerBoot = player.playerBoot
        val reason = if (!recovering && playerBoot != null && playerBoot.stage != "handshake") {
            when {
                playerBoot.rendererProcess != null -> RebuildDecider.Reason.RENDERER_PROCESS_GONE
                message == "Ad player page never started" -> {
                    RebuildDecider.Reason.PAGE_NEVER_STARTED
                }
                else -> null
            }
        } else {
            null
        }

        // Recovery also needs a live view. Without one the error falls through to failPlayer.
        if (reason != null && viewRef?.get() != null) {
            recovering = true
            val stage = playerBoot?.stage ?: "load"
            // The broken player is detached and removed at once, even when the rebuild itself is
            // deferred.
            player.detach()
            (player.parent as? ViewGroup)?.removeView(player)
            val rebuild: () -> Unit = {
                rebuildLater(this, reason, stage, message, playerBoot)
            }
            val view = viewRef?.get()
            // When the banner is visible, the rebuild is posted to run soon. Otherwise it waits in
            // pendingAction until checkInstalled finds the banner visible.
            if (view?.isBannerVisible() == true) {
                handler.post(rebuild)
            } else {
                pendingAction = PendingRun(
                    run = rebuild,
                    message = message,
                    playerBoot = playerBoot,
                )
            }
            return
        }

        failPlayer(message, playerBoot)
    }

    /**
     * Reports through onError before destroy, because destroy nulls that listener. When a rebuild
     * happened, the boot info is a copy carrying rebuiltAfter.
     */
    private fun failPlayer(message: String, playerBoot: PlayerBoot?) {
        VelocityLogger.log(
            "BannerSurfaceContent",
            "fatal player failure: $message",
            113,
        )
        val error = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Banner player failed: $message")
        onError?.let { callback ->
            val boot = rebuildState?.let { recovered ->
                playerBoot?.copy(rebuiltAfter = recovered)
            } ?: playerBoot
            callback(error, boot)
        }
        destroy()
    }

    /**
     * A player dropped without teardown only ends the OMID session. The surface itself stays
     * alive.
     */
    private fun onDroppedWithoutTeardown(surface: BannerSurfaceContent) {
        if (surface.destroyed) return
        surface.omidSession.endSession()
    }

    private fun onFatalFailure(surface: BannerSurfaceContent, player: AdPlayerWebView, message: String) {
        surface.onPlayerError(player, message)
    }

    /**
     * Runs once per player instance, guarded by booted. Renditions are resolved against the
     * current player before the init payload is built.
     */
    private fun onHandshake(
        surface: BannerSurfaceContent,
        player: AdPlayerWebView,
        payload: Map<String, Any?>,
    ) {
        if (surface.booted || surface.destroyed) return
        surface.booted = true

        val creative = surface.creative
        val resolvedRenditions = when (creative) {
            is AdResponse.VideoResponse -> PlayerRenditionResolver.resolveRenditions(
                renditions = creative.renditions,
                playerView = surface.player,
            )
            else -> null
        }

        // Static and HTML payloads share bannerConfig(). Video uses videoConfig with the
        // creative's device signals. All three carry the container size in dp from adSize.
        val init = when (creative) {
            is AdResponse.StaticResponse -> mapOf(
                "creative" to mapOf(
                    "type" to "image",
                    "image" to creative.playerImageJson,
                ),
                "config" to bannerConfig(),
                "containerWidth" to surface.adSize.widthDp,
                "containerHeight" to surface.adSize.heightDp,
            )

            is AdResponse.HtmlResponse -> mapOf(
                "creative" to mapOf("type" to "html", "html" to AdResponse.HtmlResponse.playerHtml(creative, creative.markup)),
                "config" to bannerConfig(),
                "containerWidth" to surface.adSize.widthDp,
                "containerHeight" to surface.adSize.heightDp,
            )

            is AdResponse.VideoResponse -> {
                // Copied into a mutable map so the renditions entry can be set without altering
                // playerVideoJson.
                val video = creative.playerVideoJson.toMutableMap()
                // If the resolver returns null, each rendition becomes a map holding only its
                // non-null fields. A rendition with just a URL and width yields {url, width}.
                video["renditions"] = (resolvedRenditions ?: creative.renditions.map { r ->
                    buildMap {
                        put("url", r.url)
                        r.bitrateKbps?.let { put("bitrateKbps", it) }
                        r.width?.let { put("width", it) }
                        r.height?.let { put("height", it) }
                        r.fps?.let { put("fps", it) }
                        r.codec?.let { put("codec", it) }
                    }
                })
                mapOf(
                    "creative" to mapOf("type" to "video", "video" to video),
                    "config" to videoConfig(creative.deviceSignals),
                    "containerWidth" to surface.adSize.widthDp,
                    "containerHeight" to surface.adSize.heightDp,
                )
            }

            else -> null
        }

        if (init != null) {
            surface.player.sendEvent("bannerInit", init)
        } else {
            // When no payload is built, the error is reported through onError, but the surface is
            // not destroyed.
            VelocityLogger.warn(
                "BannerSurfaceContent",
                "Unsupported banner creative type: ${creative::class.simpleName}",
                114,
            )
            surface.onError?.invoke(
                MeltaVanError(
                    MeltaVanErrorCode.INTERNAL_ERROR,
                    "Unsupported banner creative type: ${creative::class.simpleName}",
                ),
                surface.rebuildState?.let { recovered -> surface.player.playerBoot?.copy(rebuiltAfter = recovered) }
                    ?: surface.player.playerBoot,
            )
        }
        // Sent whether or not a bannerInit payload was built.
        player.sendEvent("setVisible", mapOf("visible" to true))
    }

    private fun onSemanticEvent(
        surface: BannerSurfaceContent,
        event: String,
        payload: Map<String, Any?>,
    ) {
        when (event) {
            "shown" -> {
                // The player is made visible only here, matching the INVISIBLE set in attachPlayer
                // for non-video creatives.
                if (surface.destroyed || surface.shownReported) return
                surface.shownReported = true
                surface.player.visibility = View.VISIBLE
                // A non-video creative has nothing left to play once shown, so the player is asked
                // to release.
                if (surface.creative !is AdResponse.VideoResponse) {
                    surface.player.releaseRequested = true
                    surface.player.tryRelease()
                }
                // Start OMID when the creative carries ad verifications.
                val videoCreative = surface.creative as? AdResponse.VideoResponse
                if (videoCreative != null && videoCreative.adVerifications.isNotEmpty()) {
                    // The OMID session is created before omidSessionState is computed, because the
                    // STARTED/FAILED choice reads adSession.
                    surface.omidSession.createSession(
                        surface.player,
                        videoCreative.adVerifications,
                        null,
                    )
                }
                // Non-video creatives take the state from the event payload. Video with no
                // verifications is NONE. Otherwise it is STARTED if an adSession exists and FAILED
                // if not.
                surface.omidSessionState = when {
                    videoCreative == null -> OmidSessionState.Parser.parse(payload)
                    videoCreative.adVerifications.isEmpty() -> OmidSessionState.NONE
                    surface.omidSession.adSession != null -> OmidSessionState.STARTED
                    else -> OmidSessionState.FAILED
                }
                surface.onShown?.invoke()
            }
            "videoStart" -> {
                if (surface.destroyed) return
                // The start URLs fire once, guarded by startSent. OMID start is reported with the
                // creative's duration and as not audible.
                surface.videoStarted = true
                surface.progressTracker?.takeIf { !it.startSent }?.let {
                    it.startSent = true
                    VideoProgressTracker.fireUrls(it.trackers.startUrls)
                }
                val video = surface.creative as? AdResponse.VideoResponse
                video?.let {
                    surface.omidSession.notifyStart(
                        videoDuration = it.durationSeconds,
                        audible = false,
                    )
                }
            }
            "firstQuartile" -> {
                if (surface.destroyed) return
                // The sent flag keeps the first-quartile URLs from firing twice. The OMID
                // notification still runs each time the event arrives, as it does for midpoint and
                // third quartile.
                surface.progressTracker?.takeIf { !it.firstQuartileSent }?.let {
                    it.firstQuartileSent = true
                    VideoProgressTracker.fireUrls(it.trackers.firstQuartileUrls)
                }
                surface.omidSession.notifyFirstQuartile()
            }
            "midpoint" -> {
                if (surface.destroyed) return
                surface.progressTracker?.takeIf { !it.midpointSent }?.let {
                    it.midpointSent = true
                    VideoProgressTracker.fireUrls(it.trackers.midpointUrls)
                }
                surface.omidSession.notifyMidpoint()
            }
            "thirdQuartile" -> {
                if (surface.destroyed) return
                surface.progressTracker?.takeIf { !it.thirdQuartileSent }?.let {
                    it.thirdQuartileSent = true
                    VideoProgressTracker.fireUrls(it.trackers.thirdQuartileUrls)
                }
                surface.omidSession.notifyThirdQuartile()
            }
            "videoComplete" -> {
                if (surface.destroyed) return
                // Pending progress pings are flushed at completion. The player is released only
                // when no companion exists, since an end card may still follow.
                surface.hasVideo = false
                surface.videoRunning = false
                surface.progressTracker?.flushPending()
                surface.omidSession.notifyComplete()
                val video = surface.creative as? AdResponse.VideoResponse
                if (video?.companion == null) {
                    surface.player.releaseRequested = true
                    surface.player.tryRelease()
                }
            }
            "endCardShown" -> {
                // Showing the end card ends video playback and releases the player. Impressions
                // are then recorded for each companion tracker URL.
                if (surface.destroyed) return
                surface.hasVideo = false
                surface.videoRunning = false
                surface.player.releaseRequested = true
                surface.player.tryRelease()
                val video = surface.creative as? AdResponse.VideoResponse ?: return
                val companion = video.companion ?: return
                companion.impressionTrackers.forEach { url ->
                    ImpressionReporter.trackImpression(url)
                }
            }
            "muted" -> {
                if (surface.destroyed) return
                // Mute and unmute have no once-only guard. Each event fires the URLs and a volume
                // change.
                surface.progressTracker?.let { VideoProgressTracker.fireUrls(it.trackers.muteUrls) }
                surface.omidSession.notifyVolumeChange(false)
            }
            "unmuted" -> {
                if (surface.destroyed) return
                surface.progressTracker?.let { VideoProgressTracker.fireUrls(it.trackers.unmuteUrls) }
                surface.omidSession.notifyVolumeChange(true)
            }
            "buffering" -> {
                if (surface.destroyed) return
                surface.omidSession.notifyBufferStart()
            }
            "error" -> {
                if (surface.destroyed) return
                // A missing code is logged as "unknown". Only "blankFrame" produces a reported
                // BlankFrame load event.
                val code = payload["code"]?.toString() ?: "unknown"
                VelocityLogger.log(
                    "BannerSurfaceContent",
                    "player reported error [$code]",
                    87,
                )
                if (code == "blankFrame") {
                    val event = AdEventFactory.createLoadEvent(EventType.BlankFrame, surface.loadConfig, surface.networkName)
                    EventReporter.report(event)
                }
            }
            else -> Unit
        }
    }

    /**
     * Uses the banner view's context when available, otherwise the constructor context. The
     * privacy source opens its URL and reports an info press, with no billing.
     */
    private fun onOpenClickThrough(
        surface: BannerSurfaceContent,
        player: AdPlayerWebView,
        destination: BridgeMessage.ClickDestination,
        source: String,
        extra1: String?,
        extra2: String?,
        tapConsumed: Boolean,
    ) {
        if (surface.destroyed) return
        val activity = surface.viewRef?.get()?.context ?: surface.context
        when {
            source == "privacy" -> {
                val event = AdEventFactory.infoPressedEvent(surface.loadConfig, surface.networkName)
                EventReporter.report(event)
                WebOpener.openUrl(activity, destination.url)
            }
            // Taps from the gate's sources go through the player's navigation decision and are
            // billed through BillClickReference.
            source in NavigationClickGate.tapSources -> {
                player.requestNavigationDecision(tapConsumed) { decision ->
                    handleNavigation(activity, destination, player, surface, decision)
                }
            }
            else -> {
                // Any other source is opened with the default config's resolved intent. In this
                // path the click is billed only when opening succeeds.
                val intent = AdSourceResolver.resolve(AdsConfig.DEFAULT)
                val opened = WebOpener.openUrl(activity, destination.url, intent)
                // billClick runs only when the URL was actually opened.
                if (opened) {
                    surface.billClick()
                }
            }
        }
    }

    /**
     * Delegates opening and billing to NavigationOpener, with the player's navigation warnings as
     * the event logger.
     */
    private fun handleNavigation(
        activity: Context,
        destination: BridgeMessage.ClickDestination,
        player: AdPlayerWebView,
        surface: BannerSurfaceContent,
        decision: NavigationClickPolicy.Decision,
    ) = NavigationOpener.openExternal(
        context = activity,
        url = destination.url,
        decision = decision,
        eventLogger = player.navigationWarnings,
        bill = BillClickReference(surface),
    )

    /**
     * Used for companion navigation. It returns false once destroyed, otherwise whatever
     * openExternal reports.
     */
    private fun handleUrlNavigation(
        surface: BannerSurfaceContent,
        player: AdPlayerWebView,
        url: String,
        decision: NavigationClickPolicy.Decision,
    ): Boolean {
        if (surface.destroyed) return false
        val activity = surface.viewRef?.get()?.context ?: surface.context
        return NavigationOpener.openExternal(
            context = activity,
            url = url,
            decision = decision,
            eventLogger = player.navigationWarnings,
            bill = BillClickReference(surface),
        )
    }

    /**
     * Config for static and HTML creatives. It enables top-navigation clicks and navigation
     * reports.
     */
    private fun bannerConfig(): Map<String, Any?> = mapOf(
        "format" to "banner",
        "platform" to "android",
        "sdkVersion" to SdkVersion.VERSION,
        "creativeBaseUrl" to "https://creative.androidplatform.net/",
        "topNavigationClicks" to true,
        "navigationReports" to true,
    )

    /**
     * Same base fields as bannerConfig plus network, device and rendition settings. isConstrained
     * is true when the connection is metered or the device is low on RAM.
     */
    private fun videoConfig(signals: DeviceSignals): Map<String, Any?> = mapOf(
        "format" to "banner",
        "platform" to "android",
        "sdkVersion" to SdkVersion.VERSION,
        "network" to mapOf("isConstrained" to (signals.isMetered || signals.isLowRam)),
        "device" to mapOf("viewportHeight" to signals.viewportHeightPx),
        "renditionSelection" to BitrateDefaults.defaultBitrateConfig(),
        "creativeBaseUrl" to "https://creative.androidplatform.net/",
        "topNavigationClicks" to true,
        "navigationReports" to true,
    )
}
