/*
 * Launches the fullscreen sponsored-agent Activity for an HTTP(S) URL and allows only one
 * presentation at a time. present checks the URL and the context, then claims
 * TimingCounters.fullscreenSlot with a new flow id by compare-and-set. It stores that id in
 * activeToken and keys both callback maps by it, then starts the Activity with the URL, the token
 * and the cache and surface extras. A 5-second watchdog on the main handler runs
 * releaseUnconfirmedStart, which frees the slot if it still holds the token. A failed launch
 * undoes the same state inside present.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.meltavan.sdk.sponsoredagent.SponsoredAgentActivity
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal object FullscreenPresenter {
    val mainHandler = Handler(Looper.getMainLooper())

    val sessionRef = AtomicReference<WeakReference<SponsoredAgentActivity>?>(null)

    /**
     * Holds the pending watchdog so the failure path in present can remove it from mainHandler
     * before it fires.
     */
    val timeoutTaskRef = AtomicReference<Runnable?>(null)

    /**
     * Token of the current flow, 0 when none; it is only reset by compare-and-set against a
     * specific token, so an old flow cannot clear a newer one.
     */
    val activeToken = AtomicLong(0L)

    val clickToken = AtomicLong(0L)

    /**
     * Both callback maps are keyed by flow token, and each entry is removed by that key on a
     * failed launch or an unconfirmed start.
     */
    val emergencyCloseCallbacks = ConcurrentHashMap<Long, () -> Unit>()

    val loadTimingCallbacks = ConcurrentHashMap<Long, (SponsoredAgentExtraData) -> Unit>()

    fun present(
        context: Context,
        url: String,
        cacheEnabled: Boolean,
        surface: Surfaces.Surface,
        onEmergencyCloseShown: () -> Unit,
        onLoadTiming: (SponsoredAgentExtraData) -> Unit,
        onPresented: (Long) -> Unit,
    ): Boolean {
        // Taken before any validation with the monotonic elapsedRealtime clock, which wall-clock
        // changes do not affect, and passed to the Activity as the click time.
        val clickElapsedMs = SystemClock.elapsedRealtime()
        val normalizedUrl = normalizeHttpUrl(url) ?: run {
            VelocityLogger.sdkWarn(
                message = "Sponsored-agent URL rejected: expected a valid HTTP(S) URL",
                code = 142,
            )
            return false
        }
        // Both rejections happen before the slot is claimed, so no shared state needs undoing.
        val hostActivity = context.findActivity() ?: run {
            VelocityLogger.sdkWarn(
                message = "Sponsored-agent launch rejected: an Activity context is required",
                code = 143,
            )
            return false
        }

        // Single-fullscreen guard: claim the presenting slot with a fresh token.
        val flowId = TimingCounters.requestCounter.incrementAndGet()
        // fullscreenSlot 0 means no fullscreen is presenting; CAS 0 -> flowId claims the slot and
        // fails while any other flow holds it.
        val flowSequence: Long? = flowId.takeIf { TimingCounters.fullscreenSlot.compareAndSet(0L, flowId) }
        // The counter still advances on a rejected launch, so flow ids can skip values.
        if (flowSequence == null) {
            VelocityLogger.sdkWarn(
                message = "Sponsored-agent launch rejected: another fullscreen is already presenting",
                code = 145,
            )
            return false
        }

        activeToken.set(flowSequence)
        emergencyCloseCallbacks[flowSequence] = onEmergencyCloseShown
        loadTimingCallbacks[flowSequence] = onLoadTiming

        // Warmup cache metadata: whether the clicked page was warmed, and how long ago
        // its path was warmed (null when never).
        val cacheWarmed = cacheEnabled &&
            PageWarmer.extractPageUrl(normalizedUrl)?.let { it in PageWarmer.warmedPages } == true
        // Example: path warmed at clock 1000 and clicked at 4000 gives 3000; a negative difference
        // is clamped to 0, and null is sent to the Activity as -1.
        val clickPathWarmAgeMs: Long? = if (!cacheEnabled) {
            null
        } else {
            PageWarmer.extractPageUrl(normalizedUrl)
                ?.let { PageWarmer.lastPathWarmTimes[it] }
                ?.let { (PageWarmer.clock() - it).coerceAtLeast(0L) }
        }

        // Close any warmup session left over from a previous presentation.
        runCatching {
            // Errors are swallowed so a failing cleanup or profile clear never blocks the launch.
            PageWarmer.currentSession?.let { PageWarmer.finish(it, "cancelled") }
        }

        // A dirty WebView profile is cleared before presenting: DIRTY -> CLEARING.
        runCatching {
            if (SponsoredAgentSession.isMultiProfileAvailable()) {
                val clearGate = SponsoredAgentSession.clearGate
                if (clearGate.state == ClearGate.ClearState.DIRTY) {
                    // Marked CLEARING before the starter runs, so another present reading the
                    // state does not start a second clear.
                    clearGate.state = ClearGate.ClearState.CLEARING
                    clearGate.starter(OnClearedRef(clearGate))
                }
            }
        }

        return try {
            val intent = Intent(hostActivity, SponsoredAgentActivity::class.java)
                .putExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_URL", normalizedUrl)
                .putExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_SESSION_TOKEN", flowSequence)
                .putExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CLICK_ELAPSED_MS", clickElapsedMs)
                .putExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CACHE_ENABLED", cacheEnabled)
                .putExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CACHE_WARMED", cacheWarmed)
                .putExtra(
                    "io.meltavan.sdk.extra.SPONSORED_AGENT_CLICK_PATH_WARM_AGE_MS",
                    clickPathWarmAgeMs ?: -1L,
                )
                .putExtra(
                    "io.meltavan.sdk.extra.SPONSORED_AGENT_EMERGENCY_CLOSE_DELAY_MS",
                    surface.emergencyCloseDelayMs,
                )
                .putExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_READY_GRACE_MS", surface.readyGraceMs)
                .putExtra(
                    "io.meltavan.sdk.extra.SPONSORED_AGENT_ALWAYS_SHOW_CLOSE_BUTTON",
                    surface.alwaysShowCloseButton,
                )
            hostActivity.startActivity(intent)
            // Watchdog: releases the guard if the Activity never confirms its start.
            val watchdog = Runnable { releaseUnconfirmedStart(flowSequence) }
            timeoutTaskRef.set(watchdog)
            mainHandler.postDelayed(watchdog, 5_000L)
            // Reached only after startActivity returns and the watchdog is queued, so onPresented
            // is called only for a launch that did not throw.
            onPresented(flowSequence)
            true
        } catch (e: Exception) {
            // Undoes everything present set up, each step keyed to this flow's token.
            timeoutTaskRef.getAndSet(null)?.let { mainHandler.removeCallbacks(it) }
            activeToken.compareAndSet(flowSequence, 0L)
            clickToken.compareAndSet(flowSequence, 0L)
            emergencyCloseCallbacks.remove(flowSequence)
            loadTimingCallbacks.remove(flowSequence)
            val fullscreenSlot = TimingCounters.fullscreenSlot
            // Frees the slot whether it holds the token or its negation; any other value belongs
            // to another flow and is left as it is.
            if (!fullscreenSlot.compareAndSet(-flowSequence, 0L)) {
                fullscreenSlot.compareAndSet(flowSequence, 0L)
            }
            VelocityLogger.sdkError(
                message = "Could not present sponsored-agent fullscreen",
                code = 143,
                throwable = e,
            )
            false
        }
    }

    /**
     * Each step compares against token, so a newer flow's token in activeToken, clickToken or the
     * slot is not cleared; the warning is logged only when the slot still held this exact positive
     * token.
     */
    fun releaseUnconfirmedStart(token: Long) {
        activeToken.compareAndSet(token, 0L)
        clickToken.compareAndSet(token, 0L)
        emergencyCloseCallbacks.remove(token)
        loadTimingCallbacks.remove(token)
        if (TimingCounters.fullscreenSlot.compareAndSet(token, 0L)) {
            VelocityLogger.sdkWarn(
                message = "Sponsored-agent Activity never confirmed start; guard released",
                code = 144,
            )
        }
        timeoutTaskRef.set(null)
    }

    fun normalizeHttpUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        return trimmed.takeIf {
            scheme in setOf("http", "https") && !uri.host.isNullOrBlank()
        }
    }
}
