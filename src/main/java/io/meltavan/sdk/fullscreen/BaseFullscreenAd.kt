/*
 * Presents one fullscreen creative. attach() puts a player WebView, a loading overlay and an
 * emergency close button into the activity's root, then loads the player. When the page finishes
 * its handshake, the presenter sends `init` and the visibility state. The page's messages then
 * become the shown, impression, click, reward and error callbacks, and a display timer that
 * follows resume and pause grants completion. After a renderer loss, a RendererLossHandler lets
 * the presenter rebuild the player once; otherwise it fails or closes. Every player callback
 * checks `view === adView`, so messages from a replaced player are ignored.
 */
package io.meltavan.sdk.fullscreen

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat
import io.meltavan.sdk.SdkVersion
import unnamed.AdEventFactory
import unnamed.AdFormat
import unnamed.AdSessionState
import unnamed.EventReporter
import unnamed.EventType
import unnamed.LoadConfig
import unnamed.LoadingOverlay
import unnamed.Pinger
import unnamed.ThemeStyles
import unnamed.VelocityLogger

/**
 * A fullscreen creative presenter: owns the player ([adView]) with its loading overlay, the
 * emergency close button and the inset tracking, drives the player from the activity's lifecycle and
 * turns the player's messages into the callbacks the activity sets.
 *
 * [shownReported], [impressionReported] and [displayCompleted] carry the latches of a recreated
 * activity, so nothing is reported twice.
 */
internal abstract class BaseFullscreenAd(
    val context: Context,
    val loadConfig: LoadConfig,
    val networkName: String,
    val renderTypeId: String,
    private var shownReported: Boolean,
    private var impressionReported: Boolean,
    displayCompleted: Boolean,
    val rendererLossHandler: RendererLossHandler?,
) : FullscreenAdHost {

    /** The player; replaced when it is rebuilt after a renderer loss. */
    var adView: AdPlayerWebView = AdPlayerWebView(context)
        /**
         * Closures installed by wire() capture the view they were made for; compare against this
         * field to drop events from a player already replaced.
         */
        private set

    /** OMID state of the show, sent with the shown and impression reports. */
    var omidSessionState: OmidSessionState = OmidSessionState.NONE
        protected set

    /** The player's fit verdict from `shown`. */
    var fitVerdict: FitVerdict? = null
        private set

    /** The player's render diagnostic from `shown`. */
    var auxInfo: RenderDiagnostic? = null
        private set

    /** The creative was displayed for its whole duration (static and html). */
    var displayCompleted: Boolean = displayCompleted
        private set

    var onShown: (() -> Unit)? = null
    var onImpression: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
    var onReward: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    /** Hands a file input of the page to the activity's chooser; false when it can't take it. */
    var fileChooserHandler: ((ValueCallback<Array<Uri>>) -> Boolean)? = null

    /** Cancels a chooser still open for the page. */
    var fileChooserCancel: (() -> Unit)? = null

    /**
     * Carries only the display timer; destroy() clears every callback and message on it at once.
     */
    protected val handler = Handler(Looper.getMainLooper())
    private val overlay = LoadingOverlay(context)
    private val emergencyClose = EmergencyCloseController(context, loadConfig, networkName, renderTypeId)
    private val insetTracker = InsetTracker()
    /**
     * Set by attach() and cleared by destroy(); a null root makes a renderer loss give up instead
     * of rebuilding.
     */
    private var root: ViewGroup? = null
    private var closeCallback: (() -> Unit)? = null
    /**
     * Set only before shown, and first cause wins because each site uses `origin ?: ...`.
     */
    private var origin: DismissOrigin? = null

    /** Safe area in dp: top, right, bottom, left. */
    private val safeArea = IntArray(4)
    /**
     * Null until a rebuild; then passed to buildInitParams so the new player's `init` carries
     * restoreFrame.
     */
    private var restoreState: String? = null
    private var started = false
    /**
     * Starts true, so the first resume() always runs and nothing counts down before the activity
     * resumes.
     */
    private var paused = true
    /**
     * Written by onFocusChanged and read only by the playerBoot() diagnostics.
     */
    private var focused = true
    private var closed = false
    private var destroyed = false

    /** Last playback position the player reported. */
    protected var positionMs: Long? = null

    private var displayTimer: Runnable? = null
    /**
     * Milliseconds left before completion: null before shown and after completion. For example, a
     * 15 s creative starts at 15000; if it is paused 6000 ms after resuming, 9000 remain.
     */
    private var displayRemainingMs: Long? = null
    private var displayResumedAt = 0L

    abstract fun getDuration(): Long

    /** The creative's click trackers, pinged when a click is billed. */
    abstract fun getClickTrackers(): List<String>

    abstract fun getImpressionUrls(): List<String>

    /** Whether a renderer loss after shown closes the ad instead of rebuilding the player. */
    abstract fun shouldCloseOnShowLoss(): Boolean

    abstract fun clearActiveContent()

    /** The player's `init` message: creative and config, with the safe area in dp. */
    abstract fun buildInitParams(
        format: String,
        appearance: String,
        topSafeInset: Int,
        rightSafeInset: Int,
        bottomSafeInset: Int,
        leftSafeInset: Int,
        restoreState: String?,
    ): Map<String, Any?>

    /** The `config` part of [buildInitParams] that every surface sends alike; restoreFrame only when set. */
    protected fun playerConfig(
        format: String,
        appearance: String,
        topSafeInset: Int,
        rightSafeInset: Int,
        bottomSafeInset: Int,
        leftSafeInset: Int,
        restoreState: String?,
    ): MutableMap<String, Any?> {
        // Uses the same creative origin that AdPlayerWebView serves [markup] at, so the page's
        // creative frame loads the presenter's html.
        val config = mutableMapOf<String, Any?>(
            "format" to format,
            "platform" to "android",
            "sdkVersion" to SdkVersion.VERSION,
            "appearance" to appearance,
            "safeArea" to mapOf(
                "top" to topSafeInset,
                "right" to rightSafeInset,
                "bottom" to bottomSafeInset,
                "left" to leftSafeInset,
            ),
            "creativeBaseUrl" to "https://creative.androidplatform.net/",
            "topNavigationClicks" to true,
            "navigationReports" to true,
        )
        // Only a rebuilt player gets this key, because restoreState stays null until
        // onRendererLost sets it.
        if (restoreState != null) config["restoreFrame"] = restoreState
        return config
    }

    /** Sets up a new player before it loads (served markup, media). */
    protected open fun prepare(view: AdPlayerWebView) {}

    /** Player messages this presenter handles beyond the common ones. */
    protected open fun onPlayerEvent(name: String, payload: Map<String, Any?>) {}

    /** OMID state once the player is shown. */
    protected open fun resolveOmidSessionState(payload: Map<String, Any?>): OmidSessionState =
        OmidSessionState.Parser.parse(payload)

    protected open fun onShownPayload(payload: Map<String, Any?>) {}

    protected open fun onImpressionFired() {}

    /** Whether the display timer grants completion (static and html). */
    protected open fun usesDisplayTimer(): Boolean = true

    /** Where a rebuilt player resumes. */
    protected open fun restoreFrame(): String = "reload"

    /** The click a click-through of [slot] bills. */
    protected open fun billFor(slot: String?): () -> Unit = BillClickReference(this)

    protected open fun onPaused() {}

    protected open fun onResumed() {}

    protected open fun onDestroyed() {}

    protected open fun backgroundColor(): Int = Color.BLACK

    protected val format: String
        get() = if (loadConfig.adFormat == AdFormat.RewardedVideo) "rewarded" else "interstitial"

    /** Adds the player, the overlay and the close button to [root] and loads the player. */
    fun attach(root: ViewGroup, onClose: () -> Unit) {
        // Order matters: wire() installs callbacks before load(), and prepare() sets markup and
        // media on the view before its page can request them.
        this.root = root
        closeCallback = onClose
        wire(adView)
        root.addView(adView, matchParent())
        root.addView(overlay, matchParent())
        // A close before shown is attributed to the emergency button; after shown, origin stays as
        // it is.
        emergencyClose.attach(root) {
            if (!shownReported) origin = origin ?: DismissOrigin.emergencyClose
            requestClose()
        }
        AdSessionState.activeContent = renderTypeId
        prepare(adView)
        adView.load()
    }

    private fun matchParent() =
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    private fun wire(view: AdPlayerWebView) {
        view.bootFormatHint = format
        view.webViewBackgroundColor = backgroundColor()
        // Sent to the page as `autoplay=allow` in the player URL built by load().
        view.mediaAutoplayPolicy = AdPlayerWebView.MediaAutoplayPolicy.ALLOW_AUTOPLAY
        // The presenter tears the player down itself.
        view.releaseOnDroppedWithoutTeardown = false
        // onHandshake runs after handshakeDone is set but before the queue flush, so `init` from
        // onPlayerReady goes out directly and ahead of anything queued earlier, such as a safeArea
        // message.
        view.onHandshake = { onPlayerReady(view) }
        view.onSemanticEvent = { name, payload -> if (view === adView) handleEvent(name, payload) }
        view.onOpenClickThrough = { destination, source, slot, _, tapConsumed ->
            if (view === adView) openClickThrough(view, destination, source, slot, tapConsumed)
        }
        // Navigations of the page's own frames are billed with billFor(null), not with a
        // click-through slot.
        view.onCompanionExternalNavigation = { url, decision ->
            NavigationOpener.openExternal(
                context = context,
                url = url,
                decision = decision,
                eventLogger = view.navigationWarnings,
                bill = billFor(null),
            )
        }
        view.onFatalFailure = { message -> if (view === adView) fail(message) }
        view.onRendererLost = { didCrash -> onRendererLost(view, didCrash) }
        // Returns false when the activity has no chooser, letting the WebView handle the file
        // input itself.
        view.onShowFileChooser = { callback -> fileChooserHandler?.invoke(callback) ?: false }
    }

    private fun onPlayerReady(view: AdPlayerWebView) {
        if (destroyed || view !== adView) return
        view.sendEvent(
            "init",
            buildInitParams(format, ThemeStyles.resolveThemeName(context, null), safeArea[0], safeArea[1], safeArea[2], safeArea[3], restoreState),
        )
        // Visible only once start() has run and the activity is resumed, so a player that becomes
        // ready in the background stays hidden.
        view.sendEvent("setVisible", mapOf("visible" to (started && !paused)))
        // A rebuilt player that came back recovers the pending renderer loss.
        val lossHandler = rendererLossHandler
        // Cleared before reporting, so a second handshake of the same rebuilt player cannot report
        // the recovery twice.
        val loss = lossHandler?.pendingLoss
        if (lossHandler != null && loss != null) {
            lossHandler.pendingLoss = null
            lossHandler.reportLoss(loss, "recovered", impressionReported, "player rebuilt after renderer loss")
        }
    }

    private fun handleEvent(name: String, payload: Map<String, Any?>) {
        if (destroyed) return
        (payload["positionMs"] as? Number)?.let { positionMs = it.toLong() }
        when (name) {
            "shown" -> onPlayerShown(payload)
            "impression" -> fireImpression()
            "close" -> {
                // The player's own close before shown is recorded as a player dismissal unless
                // another origin came first.
                if (!shownReported) origin = origin ?: DismissOrigin(DismissOrigin.SOURCE_PLAYER)
                requestClose()
            }
            "reward" -> completeDisplay()
            "error" -> {
                // A missing code is logged as "unknown"; only "blankFrame" produces a load event,
                // and other errors do not end the ad.
                val code = payload["code"]?.toString() ?: "unknown"
                VelocityLogger.log(renderTypeId, "player reported error [$code]", 87)
                if (code == "blankFrame") {
                    EventReporter.report(AdEventFactory.createLoadEvent(EventType.BlankFrame, loadConfig, networkName))
                }
            }
            else -> onPlayerEvent(name, payload)
        }
    }

    /**
     * `shown` can arrive again from a rebuilt player: the latch keeps onShown to one call, and
     * shown also fires the impression if the page has not sent one yet.
     */
    private fun onPlayerShown(payload: Map<String, Any?>) {
        overlay.fadeOut {}
        omidSessionState = resolveOmidSessionState(payload)
        fitVerdict = FitVerdict.fromPayload(payload)
        auxInfo = RenderDiagnostic.parse(payload)
        onShownPayload(payload)
        if (!shownReported) {
            shownReported = true
            onShown?.invoke()
        }
        fireImpression()
        if (usesDisplayTimer() && !displayCompleted && displayTimer == null && displayRemainingMs == null) {
            // Duration is taken in seconds, so 15 becomes 15000 ms and a negative value becomes 0.
            // The four-part condition keeps a repeated shown from restarting a paused, running or
            // finished countdown.
            displayRemainingMs = getDuration().coerceAtLeast(0L) * 1_000L
            if (!paused) resumeDisplayTimer()
        }
    }

    private fun fireImpression() {
        // impressionReported can arrive true from the constructor, so a recreated activity pings
        // no impression URLs again.
        if (impressionReported || destroyed) return
        impressionReported = true
        Pinger.pingUrls(getImpressionUrls(), loadConfig, networkName)
        onImpression?.invoke()
        onImpressionFired()
    }

    /** The creative was displayed to its end: grants completion (the reward, when rewarded). */
    protected fun completeDisplay() {
        // Clearing both timer fields here keeps a later resume or shown from starting another
        // countdown, since displayCompleted now blocks the shown path.
        displayTimer?.let { handler.removeCallbacks(it) }
        displayTimer = null
        displayRemainingMs = null
        if (!displayCompleted) displayCompleted = true
        onReward?.invoke()
    }

    private fun resumeDisplayTimer() {
        // No-op before shown, after completion, or when already running.
        val remaining = displayRemainingMs ?: return
        if (displayTimer != null) return
        val timer = Runnable {
            displayTimer = null
            completeDisplay()
        }
        displayTimer = timer
        // Remembered so pauseDisplayTimer can subtract only the time actually run since this
        // resume.
        displayResumedAt = SystemClock.uptimeMillis()
        handler.postDelayed(timer, remaining)
    }

    private fun pauseDisplayTimer() {
        val timer = displayTimer ?: return
        handler.removeCallbacks(timer)
        displayTimer = null
        val remaining = displayRemainingMs ?: return
        // Example: 9000 ms remaining and a pause 4000 ms after resuming leaves 5000; a timer that
        // overran is clamped to 0.
        displayRemainingMs = (remaining - (SystemClock.uptimeMillis() - displayResumedAt)).coerceAtLeast(0L)
    }

    private fun openClickThrough(
        view: AdPlayerWebView,
        destination: BridgeMessage.ClickDestination,
        source: String,
        slot: String?,
        tapConsumed: Boolean,
    ) {
        // Click-throughs after onClose are dropped, even if the page still sends them.
        if (destroyed || closed) return
        // The privacy link reports an info event and opens directly, without a navigation decision
        // or billing.
        if (source == "privacy") {
            EventReporter.report(AdEventFactory.infoPressedEvent(loadConfig, networkName))
            NavigationOpener.openUrl(view.navigationWarnings, context, destination.url)
            return
        }
        // clickGate.decideClick answers synchronously, so the open happens inside this call with
        // the slot's billing.
        view.requestNavigationDecision(tapConsumed) { decision ->
            NavigationOpener.openExternal(
                context = context,
                url = destination.url,
                decision = decision,
                eventLogger = view.navigationWarnings,
                bill = billFor(slot),
            )
        }
    }

    private fun requestClose() {
        if (closed || destroyed) return
        // Only asks the activity to close; closed is set later, when the activity calls onClose().
        closeCallback?.invoke()
    }

    private fun fail(message: String) {
        if (destroyed) return
        // Before shown, a fatal failure becomes the dismissal origin unless one is already set.
        if (!shownReported) origin = origin ?: DismissOrigin.fatal
        onError?.invoke(message)
    }

    private fun onRendererLost(view: AdPlayerWebView, didCrash: Boolean) {
        if (destroyed || view !== adView) return
        val lossHandler = rendererLossHandler
        if (lossHandler == null) {
            fail("Ad player renderer process gone (crash=$didCrash)")
            return
        }
        // attempts is never reset, so with MAX_PLAYER_REBUILDS at 1 the first loss rebuilds and
        // the second (attempts 2 > 1) gives up.
        lossHandler.attempts++
        val restore = restoreFrame()
        val loss = RendererLossHandler.Loss(
            attempt = lossHandler.attempts,
            didCrash = didCrash,
            foreground = !view.backgrounded,
            restore = restore,
            positionMs = positionMs,
            playerBoot = view.playerBoot,
            lostAtUptimeMs = SystemClock.uptimeMillis(),
        )
        lossHandler.lastLoss = loss
        val container = root
        // Also gives up when the presenter was never attached, or when the subclass closes on a
        // loss after shown.
        if (container == null || lossHandler.attempts > MAX_PLAYER_REBUILDS || (shownReported && shouldCloseOnShowLoss())) {
            lossHandler.resolveLoss(impressionReported, "renderer process gone (crash=$didCrash)", loss)
            // After an impression the ad closes normally; before it, the loss is reported as an
            // error.
            if (impressionReported) requestClose() else fail("Ad player renderer process gone (crash=$didCrash)")
            return
        }
        VelocityLogger.log(renderTypeId, "renderer lost (crash=$didCrash) — rebuilding the player ($restore)", 169)
        // Left pending so onPlayerReady of the replacement reports it as recovered.
        lossHandler.pendingLoss = loss
        restoreState = restore
        // Keeps the player's z-order under the overlay and close button; -1 (view not found)
        // becomes 0.
        val index = container.indexOfChild(view).coerceAtLeast(0)
        container.removeView(view)
        // detach() destroys the old WebView and nulls its callbacks, so it can send nothing more.
        view.detach()
        val replacement = AdPlayerWebView(context)
        adView = replacement
        // Same order as attach(): callbacks, then prepare, then load.
        wire(replacement)
        prepare(replacement)
        container.addView(replacement, index, matchParent())
        replacement.load()
    }

    // ================================================================
    // FullscreenAdHost
    // ================================================================

    override fun applyInsets(insets: WindowInsetsCompat) {
        // A null change means the insets did not change, so nothing is resent.
        val change = insetTracker.update(insets, context.resources.displayMetrics.density) ?: return
        safeArea[0] = change.topDp
        safeArea[1] = change.rightDp
        safeArea[2] = change.bottomDp
        safeArea[3] = change.leftDp
        // The close button takes pixel margins; the page takes dp in safeArea.
        emergencyClose.applyMargins(change.topPx, change.rightPx)
        // Before the handshake, sendEvent queues this until the page is ready.
        relayout()
    }

    override fun reactivate() {
        emergencyClose.applyMargins(insetTracker.topPx, insetTracker.rightPx)
        // Re-sends visibility only while started and resumed; a paused presenter stays hidden.
        if (started && !paused) adView.sendEvent("setVisible", mapOf("visible" to true))
    }

    override fun relayout() {
        adView.sendEvent(
            "safeArea",
            mapOf("top" to safeArea[0], "right" to safeArea[1], "bottom" to safeArea[2], "left" to safeArea[3]),
        )
    }

    override fun resume() {
        if (!paused || destroyed) return
        paused = false
        // The WebView's timers resume even before start(); the page hears `resume` only once
        // started.
        adView.onResume()
        rendererLossHandler?.paused = false
        if (started) {
            emergencyClose.resume()
            resumeDisplayTimer()
            adView.sendEvent("resume")
            onResumed()
        }
    }

    override fun pause(finishing: Boolean) {
        if (paused || destroyed) return
        paused = true
        emergencyClose.pause()
        pauseDisplayTimer()
        rendererLossHandler?.paused = true
        if (started) {
            adView.sendEvent("pause")
            onPaused()
        }
        // When the activity is finishing, the WebView is not paused, leaving it running until
        // destroy() detaches it.
        if (!finishing) adView.onPause()
    }

    override fun onFocusChanged(hasFocus: Boolean) {
        focused = hasFocus
    }

    override fun start() {
        if (started || destroyed) return
        started = true
        // The emergency close appears at duration plus 10 s, e.g. 40 s for a 30 s creative, and
        // only if still open and not destroyed by then.
        emergencyClose.schedule(getDuration().coerceAtLeast(0L) + EMERGENCY_CLOSE_GRACE_S) { !closed && !destroyed }
        // The first visibility the player gets after start; a paused start stays hidden until
        // resume().
        adView.sendEvent("setVisible", mapOf("visible" to !paused))
        if (!paused) resumeDisplayTimer()
    }

    override fun onClose() {
        if (closed) return
        // Latches, so later click-throughs and requestClose() calls become no-ops.
        closed = true
        emergencyClose.hide()
        fileChooserCancel?.invoke()
        adView.sendEvent("setVisible", mapOf("visible" to false))
    }

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // This cancels the display timer as well; displayTimer is nulled to match.
        handler.removeCallbacksAndMessages(null)
        displayTimer = null
        emergencyClose.hide()
        overlay.cancelAndRemove()
        onDestroyed()
        clearActiveContent()
        (adView.parent as? ViewGroup)?.removeView(adView)
        adView.detach()
        onShown = null
        onImpression = null
        onClick = null
        onReward = null
        onError = null
        fileChooserHandler = null
        fileChooserCancel = null
        closeCallback = null
        root = null
    }

    override fun onBackPressed() {
        // The player decides: it closes through `close` when its close control is available.
        adView.sendEvent("back")
    }

    override fun isShownReported(): Boolean = shownReported

    override fun isImpressionReported(): Boolean = impressionReported

    override fun fitVerdict(): FitVerdict? = fitVerdict

    override fun auxInfo(): RenderDiagnostic? = auxInfo

    /** The player's boot diagnostics; before shown they carry a snapshot of the activity side. */
    override fun playerBoot(): PlayerBoot? {
        // After shown, the raw boot record is returned; before it, the activity-side snapshot is
        // added. elapsedSinceLastMessageMs is null when no bridge message ever arrived.
        val boot = adView.playerBoot ?: return null
        if (shownReported) return boot
        val lastMessageMs = adView.lastBridgeMessageMs
        return boot.copy(
            activityWatchdog = PlayerBoot.ActivityWatchdogDiagnostic(
                visibility = if (paused) "paused" else "resumed",
                focus = focused,
                foreground = !adView.backgrounded,
                lastBridgeMessage = adView.lastBridgeMessage,
                elapsedSinceLastMessageMs = if (lastMessageMs == 0L) null else SystemClock.uptimeMillis() - lastMessageMs,
            ),
        )
    }

    override fun dismissOrigin(): DismissOrigin? = origin

    /**
     * Both limits are counted per presenter instance.
     */
    companion object {
        /** Seconds after the creative's own duration before the emergency close shows. */
        const val EMERGENCY_CLOSE_GRACE_S = 10L

        /** Player rebuilds after renderer losses, per presenter. */
        const val MAX_PLAYER_REBUILDS = 1
    }
}
