/*
 * Presents a fullscreen VAST video in the player web view, then its companion end card when there
 * is one. buildInitParams hands the player the video, its renditions, theme and end card. The
 * player's events come back through onPlayerEvent, which pings the matching VAST tracker URLs and
 * passes the same step to the OMID session tracker. The progress trackers fire once per ad through
 * the FirerState bit mask, and the end-card impression fires once through endCardImpressionFired.
 * Both latches, with videoCompleted, are taken from the constructor, so a recreated presenter does
 * not fire them again. buildInitParams sends the companion only while adView.markup is non-null,
 * which prepare sets from valid companion markup.
 */
package io.meltavan.sdk.fullscreen

import android.content.Context
import io.meltavan.sdk.SdkVersion
import unnamed.AdEventFactory
import unnamed.AdResponse
import unnamed.AdSessionState
import unnamed.EventReporter
import unnamed.EventType
import unnamed.LoadConfig
import unnamed.OmidVideoSessionTracker
import unnamed.Orientation
import unnamed.Pinger
import unnamed.PlayerRenditionResolver

/**
 * Fullscreen video presenter: the video with its VAST trackers and OMID session, then the companion
 * end card. [firerMask], [videoCompleted] and [endCardImpressionFired] are the latches a recreated
 * activity carries over.
 *
 * Render type: `"VideoSurfaceContent"`.
 */
internal class VideoSurfaceContent(
    context: Context,
    val creative: AdResponse.VideoResponse,
    loadConfig: LoadConfig,
    networkName: String,
    shownReported: Boolean,
    impressionReported: Boolean,
    firerMask: Int,
    videoCompleted: Boolean,
    endCardImpressionFired: Boolean,
    rendererLossHandler: RendererLossHandler? = null,
    private val omidSession: OmidVideoSessionTracker = OmidVideoSessionTracker(context, SdkVersion.VERSION),
) : BaseFullscreenAd(
    context, loadConfig, networkName,
    renderTypeId = "VideoSurfaceContent",
    shownReported = shownReported,
    impressionReported = impressionReported,
    displayCompleted = videoCompleted,
    rendererLossHandler = rendererLossHandler,
) {
    /** Once-only VAST progress trackers already fired, as a bit mask. */
    val firerState = FirerState(firerMask)

    /**
     * Set by the videoComplete event; once true and a companion exists, restoreFrame resumes on
     * the end card.
     */
    var videoCompleted: Boolean = videoCompleted
        private set

    var endCardImpressionFired: Boolean = endCardImpressionFired
        private set

    /**
     * Gates the pause and resume trackers. It is false before videoStart and after videoComplete,
     * and it is not carried over a recreation, so pausing outside playback pings nothing.
     */
    private var videoStarted = false

    /**
     * Invoked at most once per ad, together with the end-card impression; never invoked when the
     * presenter was built with endCardImpressionFired true.
     */
    var onEndCardShown: (() -> Unit)? = null

    /** Runs after a billed end-card click; by default the ad's click callback. */
    var onCompanionClick: (() -> Unit)? = { onClick?.invoke() }

    /** The bits of the VAST trackers that fire once per ad. */
    class FirerState(private var bits: Int) {
        /**
         * Current bits, to be handed back as firerMask when the presenter is rebuilt.
         */
        fun mask(): Int = bits

        /** Sets [bit]; true when it was not set before. */
        fun fireOnce(bit: Int): Boolean {
            // For example, with bits 3 (START and FIRST_QUARTILE), fireOnce(MIDPOINT) finds 3 and
            // 4 equal to 0, so it stores 7 and returns true. A second call returns false.
            if (bits and bit != 0) return false
            bits = bits or bit
            return true
        }

        companion object {
            /**
             * Each constant is a distinct power of two, so a mask of 31 means all five trackers
             * have fired.
             */
            const val START = 1
            const val FIRST_QUARTILE = 2
            const val MIDPOINT = 4
            const val THIRD_QUARTILE = 8
            const val COMPLETE = 16
        }
    }

    override fun preferredOrientation(): Orientation = creative.orientation

    /**
     * Rounded up to whole seconds, so a 15.2 s creative reports 16.
     */
    override fun getDuration(): Long = kotlin.math.ceil(creative.durationSeconds).toLong()

    override fun getClickTrackers(): List<String> = creative.vastTrackers.clickTrackingUrls

    override fun getImpressionUrls(): List<String> = creative.vastTrackers.impressionUrls

    override fun shouldCloseOnShowLoss(): Boolean = false

    override fun clearActiveContent() {
        // An empty string marks that no fullscreen content is showing.
        AdSessionState.activeContent = ""
    }

    override fun usesDisplayTimer(): Boolean = false

    override fun prepare(view: AdPlayerWebView) {
        // The end card is served at the creative origin when its markup is usable.
        view.markup = creative.companion?.markup?.takeIf { isValidMarkup(it) }
    }

    /**
     * Branches are tried in order. A finished video without a companion falls through to its last
     * position, for example "video@12000" when positionMs is 12000, or to "start" when no position
     * is known.
     */
    override fun restoreFrame(): String = when {
        videoCompleted && creative.companion != null -> "endCard"
        positionMs != null -> "video@$positionMs"
        else -> "start"
    }

    /**
     * Only the "endCard" slot bills the companion click; any other slot, null included, bills the
     * ordinary click.
     */
    override fun billFor(slot: String?): () -> Unit =
        if (slot == "endCard") BillCompanionClickReference(this) else BillClickReference(this)

    override fun resolveOmidSessionState(payload: Map<String, Any?>): OmidSessionState {
        // Without verification resources no OMID session is created, and every later omidSession
        // call runs without one.
        if (creative.adVerifications.isEmpty()) return OmidSessionState.NONE
        val started = omidSession.createSession(adView, creative.adVerifications, creative.skipOffsetSeconds)
        return if (started) OmidSessionState.STARTED else OmidSessionState.FAILED
    }

    override fun onPlayerEvent(name: String, payload: Map<String, Any?>) {
        val trackers = creative.vastTrackers
        when (name) {
            "videoStart" -> {
                videoStarted = true
                // The ping is latched by the mask but the OMID notification below is not, so a
                // repeated videoStart reaches OMID each time. A missing or non-true "muted"
                // payload counts as audible.
                if (firerState.fireOnce(FirerState.START)) ping(trackers.startUrls)
                // The tracker takes the audible state: true gives volume 1.
                omidSession.notifyStart(creative.durationSeconds, payload["muted"] != true)
            }
            "firstQuartile" -> {
                if (firerState.fireOnce(FirerState.FIRST_QUARTILE)) ping(trackers.firstQuartileUrls)
                omidSession.notifyFirstQuartile()
            }
            "midpoint" -> {
                if (firerState.fireOnce(FirerState.MIDPOINT)) ping(trackers.midpointUrls)
                omidSession.notifyMidpoint()
            }
            "thirdQuartile" -> {
                if (firerState.fireOnce(FirerState.THIRD_QUARTILE)) ping(trackers.thirdQuartileUrls)
                omidSession.notifyThirdQuartile()
            }
            "videoComplete" -> {
                if (firerState.fireOnce(FirerState.COMPLETE)) ping(trackers.completeUrls)
                omidSession.notifyComplete()
                // Cleared so that a pause or resume after the end no longer pings pause or resume
                // trackers.
                videoStarted = false
                videoCompleted = true
                completeDisplay()
                // Without an end card the player no longer needs its media.
                if (creative.companion == null) {
                    adView.releaseRequested = true
                    adView.tryRelease()
                }
            }
            "endCardShown" -> {
                // The player media is released on every endCardShown event. The impression ping
                // and the callback are latched by endCardImpressionFired.
                adView.releaseRequested = true
                adView.tryRelease()
                if (!endCardImpressionFired) {
                    endCardImpressionFired = true
                    creative.companion?.let { ping(it.impressionTrackers) }
                    onEndCardShown?.invoke()
                }
            }
            "skip" -> {
                // Skip, mute and unmute have no latch, so each event pings its URLs again.
                ping(trackers.skipUrls)
                EventReporter.report(AdEventFactory.createLoadEvent(EventType.SkipPressed, loadConfig, networkName))
            }
            "muted" -> {
                ping(trackers.muteUrls)
                omidSession.notifyVolumeChange(false)
            }
            "unmuted" -> {
                ping(trackers.unmuteUrls)
                omidSession.notifyVolumeChange(true)
            }
            "buffering" -> omidSession.notifyBufferStart()
        }
    }

    override fun onPaused() {
        // Pause and resume pings happen only between videoStart and videoComplete.
        if (!videoStarted) return
        ping(creative.vastTrackers.pauseUrls)
        omidSession.notifyPause()
    }

    override fun onResumed() {
        if (!videoStarted) return
        ping(creative.vastTrackers.resumeUrls)
        omidSession.notifyResume()
    }

    override fun onDestroyed() {
        omidSession.endSession()
    }

    private fun ping(urls: List<String>) {
        // Empty tracker lists skip the Pinger call entirely.
        if (urls.isNotEmpty()) Pinger.pingUrls(urls, loadConfig, networkName)
    }

    override fun buildInitParams(
        format: String,
        appearance: String,
        topSafeInset: Int,
        rightSafeInset: Int,
        bottomSafeInset: Int,
        leftSafeInset: Int,
        restoreState: String?,
    ): Map<String, Any?> {
        val config = playerConfig(format, appearance, topSafeInset, rightSafeInset, bottomSafeInset, leftSafeInset, restoreState)
        // Inline theme data wins. themeUrl is sent only when there is no theme data and the URL is
        // not blank.
        creative.themeData?.let { config["theme"] = it } ?: creative.themeUrl?.takeIf { it.isNotBlank() }?.let {
            config["themeUrl"] = it
        }

        // Keys already in the creative's player JSON win over the defaults added below with
        // putIfAbsent. Only "renditions" is always overwritten.
        val video = creative.playerVideoJson.toMutableMap()
        // Cached renditions are served by the player from the media cache; the rest stream.
        video["renditions"] = if (creative.renditions.isNotEmpty()) {
            PlayerRenditionResolver.resolveRenditions(creative.renditions, adView)
        } else {
            // With no renditions the player gets a single entry that streams mediaUrl.
            listOf(mapOf("url" to creative.mediaUrl))
        }
        video.putIfAbsent("durationSeconds", creative.durationSeconds)
        creative.skipOffsetSeconds?.let { video.putIfAbsent("skipOffsetSeconds", it) }
        creative.privacyUrl?.let { video.putIfAbsent("privacyUrl", it) }
        creative.vastTrackers.clickThroughUrl?.let { url ->
            video.putIfAbsent("clickDestination", mapOf("kind" to "web", "url" to url))
        }
        // The end card is sent only when prepare accepted the companion markup, so invalid markup
        // leaves the video without one.
        creative.companion?.takeIf { adView.markup != null }?.let { companion ->
            val endCard = mutableMapOf<String, Any?>("markup" to companion.markup)
            companion.clickDestinationUrl?.let { endCard["clickDestination"] = mapOf("kind" to "web", "url" to it) }
            video.putIfAbsent("companion", endCard)
        }
        return mapOf(
            "creative" to mapOf("type" to "video", "video" to video),
            "config" to config,
        )
    }

    companion object {
        /**
         * 1024 × 1024 characters; longer markup is rejected along with blank markup and text
         * containing no '<'.
         */
        private const val MAX_MARKUP_CHARS = 1_048_576

        /** Markup the player can render: non-blank html of at most 1 MiB characters. */
        fun isValidMarkup(markup: String?): Boolean =
            markup != null && markup.isNotBlank() && markup.contains('<') && markup.length <= MAX_MARKUP_CHARS
    }
}
