/*
 * Drives an Open Measurement native video session for one ad view. createSession builds and starts
 * the session, and the notify methods forward playback events to it. Every notify method returns
 * early without a session, so createSession must succeed first. Flags keep events in a valid
 * order: start sets started, each quartile fires at most once, buffering and pausing are tracked
 * as pairs, and complete clears started. Library exceptions are logged and swallowed, and
 * endSession drops its references before finishing.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.iab.omid.library.velocity.adsession.AdEvents
import com.iab.omid.library.velocity.adsession.AdSession
import com.iab.omid.library.velocity.adsession.AdSessionConfiguration
import com.iab.omid.library.velocity.adsession.AdSessionContext
import com.iab.omid.library.velocity.adsession.CreativeType
import com.iab.omid.library.velocity.adsession.ImpressionType
import com.iab.omid.library.velocity.adsession.Owner
import com.iab.omid.library.velocity.adsession.media.MediaEvents
import com.iab.omid.library.velocity.adsession.media.Position
import com.iab.omid.library.velocity.adsession.media.VastProperties

internal class OmidVideoSessionTracker(private val context: Context, private val sdkVersion: String) {
    /**
     * Non-null only between a successful createSession and the next endSession.
     */
    internal var adSession: AdSession? = null
        private set
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null
    /**
     * None of these flags is reset by endSession or complete, so one tracker reports impression,
     * start and each quartile at most once.
     */
    private var impressionSent = false
    private var bufferingActive = false
    private var startSent = false
    private var firstQuartileSent = false
    private var midpointSent = false
    private var thirdQuartileSent = false
    private var started = false
    private var paused = false
    /**
     * Bound to the main looper, so the callback endSession posts runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun createSession(adView: View, verificationScripts: List<AdVerification>, skipOffset: Int?): Boolean {
        // A repeat call with a live session succeeds without building a second one.
        if (adSession != null) return true
        val resources = OmidHelper.buildVerificationResources("OmidVideoSession", verificationScripts)
        // With no verification resources there is nothing to measure, so it fails before
        // activating the partner or loading the script.
        if (resources.isEmpty()) return false
        val partner = OmidHelper.activatePartner(context, sdkVersion, "OmidVideoSession") ?: return false
        val script = OmidScriptLoader.loadOmidScript(context) ?: run {
            VelocityLogger.log("OmidVideoSession", "omid.js unavailable — native OMID session skipped", 125)
            return false
        }
        // Results stay in locals and are copied to the fields only after loaded succeeds, so any
        // failure leaves the fields null.
        var error: Exception? = null
        var candidate: AdSession? = null
        var events: AdEvents? = null
        var media: MediaEvents? = null
        try {
            // Video creative with impression at begin-to-render, where the native side owns both
            // impression and media events, which is why this class sends them itself.
            val config = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false,
            )
            val sessionContext = AdSessionContext.createNativeAdSessionContext(partner, script, resources, null, null)
            candidate = AdSession.createAdSession(config, sessionContext)
            events = AdEvents.createAdEvents(candidate)
            media = MediaEvents.createMediaEvents(candidate)
            candidate.registerAdView(adView)
            candidate.start()
        } catch (e: Exception) {
            error = e
            candidate = null
        }
        if (error == null) {
            try {
                // Skippable media gets its skip offset as a float (5 becomes 5.0f). Both variants
                // mark the video as autoplay in a standalone position.
                events!!.loaded(
                    if (skipOffset != null) VastProperties.createVastPropertiesForSkippableMedia(skipOffset.toFloat(), true, Position.STANDALONE)
                    else VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE),
                )
                adSession = candidate
                adEvents = events
                mediaEvents = media
                return true
            } catch (e: Exception) {
                error = e
            }
        }
        // error is set here in both failure paths: either session setup threw or loaded threw.
        VelocityLogger.log(
            "OmidVideoSession",
            ExceptionMessages.appendExceptionMessage(
                error!!,
                StringBuilder("OMID video session create failed — measurement unavailable: "),
            ),
            116,
        )
        // runCatching keeps a failing finish from escaping the failure path.
        runCatching { candidate?.finish() }
        adSession = null
        adEvents = null
        mediaEvents = null
        return false
    }

    fun endSession() {
        // Fields are cleared before finish, so even if finish throws the tracker is ended and
        // later notify calls return early.
        val session = adSession ?: return
        adSession = null
        adEvents = null
        mediaEvents = null
        try {
            session.finish()
        } catch (e: Exception) {
            VelocityLogger.log(
                "OmidVideoSession",
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID video session finish failed: ")),
                117,
            )
        }
        // Posted after the catch, so it is scheduled whether or not finish succeeded.
        handler.postDelayed({ retry(this) }, 1000L)
    }

    fun notifyBufferStart() {
        // Buffering is reported only after start and never twice before a matching bufferFinish.
        if (bufferingActive || !started) return
        if (adSession == null) return
        try {
            mediaEvents?.bufferStart()
            bufferingActive = true
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'bufferStart' failed: ")), 117)
        }
    }

    /**
     * Closes any open buffer before complete. Clearing started then blocks every later playback
     * event, and because startSent stays true, start cannot be sent again.
     */
    fun notifyComplete() {
        if (!started || adSession == null) return
        try {
            notifyBufferFinish()
            mediaEvents?.complete()
            started = false
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'complete' failed: ")), 117)
        }
    }

    fun notifyFirstQuartile() {
        if (firstQuartileSent || !started) return
        if (adSession == null) return
        try {
            mediaEvents?.firstQuartile()
            firstQuartileSent = true
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'firstQuartile' failed: ")), 117)
        }
    }

    fun notifyMidpoint() {
        if (midpointSent || !started) return
        if (adSession == null) return
        try {
            mediaEvents?.midpoint()
            midpointSent = true
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'midpoint' failed: ")), 117)
        }
    }

    fun notifyPause() {
        // Any open buffer is closed before pausing, and that happens even when the session is
        // gone.
        if (!started || paused) return
        notifyBufferFinish()
        if (adSession == null) return
        try {
            mediaEvents?.pause()
            paused = true
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'pause' failed: ")), 117)
        }
    }

    fun notifyResume() {
        if (!started) return
        notifyBufferFinish()
        // Resume is sent only after a recorded pause; the buffer close above still runs when
        // nothing is paused.
        if (!paused || adSession == null) return
        try {
            mediaEvents?.resume()
            paused = false
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'resume' failed: ")), 117)
        }
    }

    fun notifyThirdQuartile() {
        if (thirdQuartileSent || !started) return
        if (adSession == null) return
        try {
            mediaEvents?.thirdQuartile()
            thirdQuartileSent = true
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'thirdQuartile' failed: ")), 117)
        }
    }

    /**
     * The impression is sent with the first start. Audible maps to player volume 1f, silent to 0f.
     */
    fun notifyStart(videoDuration: Double, audible: Boolean) {
        if (startSent || adSession == null) return
        try {
            if (!impressionSent) {
                adEvents?.impressionOccurred()
                impressionSent = true
            }
            mediaEvents?.start(videoDuration.toFloat(), if (audible) 1f else 0f)
            started = true
            startSent = true
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'start' failed: ")), 117)
        }
    }

    fun notifyBufferFinish() {
        // The flag is cleared before the session check, so buffering state resets even with no
        // session.
        if (!bufferingActive) return
        bufferingActive = false
        if (adSession == null) return
        try {
            mediaEvents?.bufferFinish()
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'bufferFinish' failed: ")), 117)
        }
    }

    /**
     * Volume is reported as only full (1f) or muted (0f).
     */
    fun notifyVolumeChange(audible: Boolean) {
        if (!started || adSession == null) return
        try {
            mediaEvents?.volumeChange(if (audible) 1f else 0f)
        } catch (e: Exception) {
            VelocityLogger.log("OmidVideoSession", ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID media event 'volumeChange' failed: ")), 117)
        }
    }

    companion object {
        fun retry(tracker: OmidVideoSessionTracker) {}
    }
}
