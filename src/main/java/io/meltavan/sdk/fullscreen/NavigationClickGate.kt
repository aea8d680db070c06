package io.meltavan.sdk.fullscreen

import android.os.Handler
import android.os.SystemClock
import org.json.JSONObject
import unnamed.RateLimiter
import unnamed.VelocityLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the click-window state of one ad: the tap generation and its counted flag, the
 * per-generation click owner, and the navigations still waiting for a decision.
 */
internal class NavigationClickGate(
    private val handler: Handler,
    private val sendCommand: (String, Map<String, Any>) -> Unit,
    private val execute: (String, NavigationClickPolicy.Decision) -> Boolean,
    private val eventLogger: RateLimiter? = null,
    private val clock: () -> Long = SystemClock::uptimeMillis,
    private val timeoutMillis: Long = 1_000L,
    val tapWindowMillis: Long = 5_000L,
    private val gestureCountsAsTap: () -> Boolean = { false },
) {
    private data class Generation(val time: Long, val generation: Int)

    @Volatile
    private var generation = Generation(0, 0)

    /** generation key → spend token of the navigation that spent that click window */
    private val ownerByFrame = HashMap<Int, String>()

    val retainedUrls = HashMap<Int, String>()

    private val activeFrames = ConcurrentHashMap<Int, Int>()

    val deniedFrames = HashSet<Int>()

    @Volatile
    private var tapCounted: Boolean = false

    /** When set, non-local navigations are reported and wait for a decision before resolving. */
    var jsAvailable: Boolean = false

    private var flushed: Boolean = false

    fun noteGesture(now: Long) {
        if (gestureCountsAsTap()) {
            if (!NavigationClickPolicy.withinWindow(msSinceTap(now), tapWindowMillis)) {
                advanceGeneration(now)
            }
        }
    }

    /** A touch on the ad view: it opens a new click window with its own one-click allowance. */
    fun noteTap(now: Long) {
        advanceGeneration(now)
    }

    fun currentGeneration(): Int = generation.generation

    fun msSinceTap(now: Long): Long? =
        generation.time.takeIf { it != 0L }?.let { now - it }

    private fun advanceGeneration(now: Long) {
        generation = Generation(now, generation.generation + 1)
        // Generations still referenced by pending, retained or active navigations survive.
        val live = pending.values.mapTo(HashSet()) { it.generation } +
            retainedUrls.keys + activeFrames.keys
        ownerByFrame.keys.retainAll(live)
        deniedFrames.retainAll(live)
        refreshTapState()
    }

    fun decideNavigation(
        input: NavigationClickPolicy.NavigationSignal,
        generation: Int,
    ): NavigationClickPolicy.Decision {
        // Click-through targets outside sub-frames are reported.
        if (input.frame != NavigationClickPolicy.Frame.SUB) {
            NavigationClickPolicy.clickTarget(input.url)?.let { match ->
                if (input.frame != NavigationClickPolicy.Frame.NEW_WINDOW || input.url.trim() != "about:blank") {
                    val kind = when (input.frame) {
                        NavigationClickPolicy.Frame.NEW_WINDOW -> ClickReporter.ReportKind.NEW_WINDOW
                        NavigationClickPolicy.Frame.MAIN -> ClickReporter.ReportKind.MAIN
                        NavigationClickPolicy.Frame.SUB -> ClickReporter.ReportKind.FRAME
                    }
                    ClickReporter.report(
                        match,
                        kind,
                        NavigationClickPolicy.withinWindow(input.msSinceTouch, tapWindowMillis),
                        eventLogger,
                    )
                }
            }
        }
        val signal = input.copy(allowanceSpent = ownerByFrame.containsKey(generation))
        val local = NavigationClickPolicy.decide(signal, tapWindowMillis)
        if (local.open == NavigationClickPolicy.OpenMode.IN_PLACE) {
            return local
        }
        val token = "${nextId++}"
        // Count now; the final resolution may still release the click.
        if (local.counted) {
            ownerByFrame[generation] = token
            refreshTapState()
        }
        if (jsAvailable && !flushed) {
            val timeout = Runnable { resolveTimeout(token) }
            pending[token] = PendingNavigation(
                input.url, input.frame, local, input.msSinceTouch, generation, timeout,
            )
            handler.postDelayed(timeout, timeoutMillis)
            sendCommand(
                "navigationReport",
                mapOf(
                    "id" to token,
                    "frame" to signal.frame.label,
                    "firstLoad" to signal.firstLoad,
                    "url" to signal.url,
                    "linkActivated" to signal.linkActivated,
                    "msSinceTouch" to (signal.msSinceTouch ?: JSONObject.NULL),
                    "allowanceSpent" to signal.allowanceSpent,
                ),
            )
        } else {
            resolve(
                token = token, url = input.url, frame = input.frame, local = local,
                elapsed = input.msSinceTouch, generation = generation,
            )
        }
        return local
    }

    /**
     * Whether a click-through the player reports counts as the click of the current tap: it opens
     * outside either way, but counts only within the click window and when neither the player
     * ([tapConsumed]) nor an earlier navigation spent the tap's allowance.
     */
    fun decideClick(tapConsumed: Boolean, now: Long = clock()): NavigationClickPolicy.Decision {
        val current = generation.generation
        val decision = when {
            !NavigationClickPolicy.withinWindow(msSinceTap(now), tapWindowMillis) ->
                NavigationClickPolicy.Decision(NavigationClickPolicy.OpenMode.EXTERNAL, false, "noTap")
            tapConsumed || ownerByFrame.containsKey(current) || current in deniedFrames ->
                NavigationClickPolicy.Decision(NavigationClickPolicy.OpenMode.EXTERNAL, false, "allowanceSpent")
            else -> NavigationClickPolicy.Decision(NavigationClickPolicy.OpenMode.EXTERNAL, true, "")
        }
        if (decision.counted) {
            ownerByFrame[current] = "${nextId++}"
            refreshTapState()
        }
        return decision
    }

    /** The player's answer to a `navigationReport`: resolves that navigation with [decision]. */
    fun onDecision(token: String, decision: NavigationClickPolicy.Decision) {
        val p = pending.remove(token) ?: return
        handler.removeCallbacks(p.timeout)
        resolve(
            token = token, url = p.url, frame = p.frame, local = decision,
            elapsed = p.elapsed, generation = p.generation,
        )
    }

    private data class PendingNavigation(
        val url: String,
        val frame: NavigationClickPolicy.Frame,
        val local: NavigationClickPolicy.Decision,
        val elapsed: Long?,
        val generation: Int,
        val timeout: Runnable,
    )

    private val pending = LinkedHashMap<String, PendingNavigation>()
    private var nextId = 1

    /** Resolves every pending navigation with its local decision; later ones no longer wait. */
    fun flushPending() {
        if (!flushed) {
            flushed = true
            val snapshot = pending.entries.toList()
            pending.clear()
            for ((token, p) in snapshot) {
                handler.removeCallbacks(p.timeout)
                resolve(
                    token = token, url = p.url, frame = p.frame, local = p.local,
                    elapsed = p.elapsed, generation = p.generation,
                )
            }
        }
    }

    /** Counted iff ownerByFrame[CURRENT generation] exists. */
    private fun refreshTapState() {
        tapCounted = ownerByFrame.containsKey(generation.generation)
    }

    data class ClickWindow(val msSinceTap: Long?, val generation: Int)

    /**
     * Registers an active navigation for the current generation; null when the generation
     * moved on in the meantime.
     */
    fun startWindow(now: Long): ClickWindow? {
        val window = generation
        activeFrames.merge(window.generation, 1, Int::plus)
        // A generation advanced meanwhile → this window is dead.
        return if (generation.generation != window.generation) {
            dropCount(window.generation)
            null
        } else {
            ClickWindow(window.time.takeIf { it != 0L }?.let { now - it }, window.generation)
        }
    }

    fun dropCount(generation: Int) {
        activeFrames.computeIfPresent(generation) { _, n -> (n - 1).takeIf { it > 0 } }
    }

    fun cancelWithoutTap(frame: NavigationClickPolicy.Frame) {
        val message = "${frame.label} navigation without a tap " +
            "cancelled — not opened, not counted"
        if (eventLogger?.tryAcquire(171) != false) {
            VelocityLogger.log("NavigationClickGate", message, code = 171)
        } else {
            VelocityLogger.info("NavigationClickGate", "$message (warning rate-limited)")
        }
    }

    private fun resolve(
        token: String,
        url: String,
        frame: NavigationClickPolicy.Frame,
        local: NavigationClickPolicy.Decision,
        elapsed: Long?,
        generation: Int,
    ) {
        val owner = ownerByFrame[generation]
        var decision = local
        var bound = owner
        // An external open refused only for a spent allowance counts after all when the
        // generation has no owner or its owner is still pending.
        if (!decision.counted &&
            decision.reason == "allowanceSpent" &&
            decision.open == NavigationClickPolicy.OpenMode.EXTERNAL &&
            owner != token &&
            (owner == null || pending.containsKey(owner))
        ) {
            decision = decision.copy(counted = true, reason = "")
        }
        // Window + denied-generation checks, for pending decisions too.
        if (decision.counted) {
            if (!NavigationClickPolicy.withinWindow(elapsed, tapWindowMillis) || generation in deniedFrames) {
                decision = decision.copy(counted = false, reason = "")
            }
        }
        // Matching against the generation's owner:
        //   • no owner       → this navigation starts the click
        //   • own navigation → owner already is us
        //   • owner pending  → this navigation takes over the same click
        //   • anything else  → the generation's one allowance is spent
        if (decision.counted && bound != token) {
            if (bound == null) {
                ownerByFrame[generation] = token
                refreshTapState()
            } else if (pending.containsKey(bound)) {
                ownerByFrame[generation] = token
                refreshTapState()
            } else {
                decision = decision.copy(counted = false, reason = "allowanceSpent")
                bound = null
            }
        } else {
            bound = null
        }

        var opened = false
        if (decision.open == NavigationClickPolicy.OpenMode.EXTERNAL) {
            opened = execute(url, decision)
        } else if (decision.open == NavigationClickPolicy.OpenMode.CANCEL && decision.reason == "") {
            cancelWithoutTap(frame)
        } else {
            VelocityLogger.info(
                "NavigationClickGate",
                "navigation $token not opened (${decision.open.label}, " +
                    "${decision.reason})",
            )
        }
        // Keep the click only for a counted navigation that opened; otherwise hand it back
        // to a still pending owner or release it.
        if (ownerByFrame[generation] == token && (!decision.counted || !opened)) {
            if (bound != null && pending.containsKey(bound)) {
                ownerByFrame[generation] = bound
            } else {
                ownerByFrame.remove(generation)
            }
            refreshTapState()
        }
    }

    /** Judge against the click owned by the CAPTURING generation, not the latest one. */
    fun newNavigationState(
        frame: NavigationClickPolicy.Frame,
        firstLoad: Boolean,
        url: String,
        linkActivated: Boolean,
        now: Long = clock(),
        window: ClickWindow? = null,
    ): NavigationClickPolicy.NavigationSignal {
        val elapsed = window?.msSinceTap ?: msSinceTap(now)
        val frameAllowed = if (window == null) {
            tapCounted
        } else {
            ownerByFrame.containsKey(window.generation)
        }

        return NavigationClickPolicy.NavigationSignal(
            frame = frame,
            firstLoad = firstLoad,
            url = url,
            linkActivated = linkActivated,
            msSinceTouch = elapsed,
            allowanceSpent = frameAllowed,
        )
    }

    private fun resolveTimeout(token: String) {
        val p = pending.remove(token) ?: return
        VelocityLogger.info(
            "NavigationClickGate",
            "navigationDecision timed out for $token — local decision ${p.local.reason}",
        )
        resolve(
            token = token, url = p.url, frame = p.frame, local = p.local,
            elapsed = p.elapsed, generation = p.generation,
        )
    }

    companion object {
        private val allowedSlots: Set<String> = setOf("banner", "endCard")

        /** Click-through sources of the player that come from a tap and wait for a click decision. */
        val tapSources: Set<String> = setOf("tap", "cta")
    }
}
