package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver
) : LoadingStrategy {

    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    /**
     * The fallback ad unit last resolved for each format.
     */
    private val lastFallbackUnits = ConcurrentHashMap<GarsavanAdFormatType, AdUnit>()

    /**
     * Keeps one fallback ad loaded for the format. It retries with backoff and runs until the
     * scope is inactive or the format's state is removed.
     */
    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String?>,
        trackAdSequentialCall: (
            GarsavanAdInternal,
            GarsavanAdFormatType,
            Boolean,
            String,
            Int?
        ) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        // This backoff is shared by the idle path, no-fill retries and error retries.
        val fallbackBackoff = BackoffManager()

        // Backs off while no fallback ad unit can be resolved.
        val idleBackoff = IdleBackoff(fallbackBackoff)
        // The answer timeout is started only once per loop.
        var answerTimeoutStarted = false

        while (scope.isActive) {
            // Removing the format's state ends this loop at the next cycle.
            val fallbackState = formatStates[adFormatType] ?: break
            var loadAttempted = false
            try {
                // Offline: don't attempt a doomed load.
                connectivityMonitor.awaitConnected()

                val id = adLoadIdRef.get()
                // Snapshot before the resolve-and-load.
                val wakeupsBeforeWork = wakeupCount()
                val strategy = configRepository.getStrategy()
                // Without a strategy, the load is sent an empty request id.
                val requestId = strategy?.requestId ?: ""
                val decision = strategyResolver.resolve(adFormatType)
                val fallbackUnit = when (decision) {
                    is FormatStrategy.OnDevice -> decision.format.fallback.copy(isFallback = true)
                    FormatStrategy.InSession -> {
                        Companion.slotsFor(strategy?.inSession?.get(adFormatType), publisherAdUnitIds[adFormatType]).fallback
                    }
                    FormatStrategy.Undecided -> {
                        // Prefer the on-device fallback, else the in-session slots.
                        strategy?.onDevice?.formats?.get(adFormatType)?.fallback?.copy(isFallback = true)
                            ?: Companion.slotsFor(strategy?.inSession?.get(adFormatType), publisherAdUnitIds[adFormatType]).fallback
                    }
                    FormatStrategy.FallbackOnly -> {
                        // Reuse the last resolved fallback unit, else pick the first compatible one.
                        lastFallbackUnits[adFormatType] ?: firstCompatibleFallback(strategy, adFormatType)
                    }
                }

                if (fallbackUnit != null) {
                    // Remembered so a later FallbackOnly decision reuses the same unit.
                    lastFallbackUnits[adFormatType] = fallbackUnit
                }

                if (fallbackUnit == null) {
                    idleBackoff.idle("No fallback ad unit for $adFormatType (no strategy ad units, no publisher id), waiting", wakeupsBeforeWork)
                    continue
                }
                idleBackoff.exitIdle()

                if (!answerTimeoutStarted) {
                    answerTimeoutStarted = true
                    // Open the gate anyway if no fallback answer arrives in time.
                    CoroutineScope(coroutineContext).launch {
                        delay(FALLBACK_ANSWER_TIMEOUT)
                        openFallbackGate(fallbackState, adFormatType, "no answer within $FALLBACK_ANSWER_TIMEOUT")
                    }
                }

                // This is set just before the load. An exception from the load, including a null
                // load id at the `!!`, then counts as a fallback answer, while errors from
                // resolving do not.
                loadAttempted = true
                val loaded = loadAdUnit(fallbackUnit, FALLBACK_SLOT, adFormatType, id!!, requestId, trackAdSequentialCall)

                if (loaded != null) {
                    // Expose the loaded fallback ad and open the gate for high CPM loading.
                    fallbackState.setLoadedFallbackAd(loaded.ad)
                    openFallbackGate(fallbackState, adFormatType, "filled")
                    // After a fill, the next failure backs off from the start again.
                    fallbackBackoff.reset()
                    onAdLoaded()
                    GarsavanLogger.info("ContinuousLoadingStrategy", "Fallback ad loaded for $adFormatType, waiting for show")

                    // Wait for show to be called or ad to be invalidated, then restart loading.
                    parkWhileLoaded(loaded, fallbackState.fallbackShowSignal)
                    // Cleared once the ad is shown or invalidated, so it is no longer exposed as
                    // loaded.
                    fallbackState.setLoadedFallbackAd(null)
                    GarsavanLogger.info("ContinuousLoadingStrategy", "Fallback ad shown or invalidated for $adFormatType, restarting cycle")
                } else {
                    // No fill: a fallback response, so open the gate once.
                    openFallbackGate(fallbackState, adFormatType, "no fill")
                    val delayMs = fallbackBackoff.getNextBackoffMillis()
                    GarsavanLogger.info("ContinuousLoadingStrategy", "Fallback load failed for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation arrives as this exception type, so it is rethrown.
                // Otherwise the generic catch below would swallow it, log it as an error and keep
                // looping after the scope was cancelled.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error("ContinuousLoadingStrategy", "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                if (loadAttempted) {
                    // A load was attempted this cycle, so the error counts as its answer.
                    openFallbackGate(fallbackState, adFormatType, "error")
                }
                // kotlinx delay returns at once for zero or negative values, so no guard is needed
                // here.
                delay(fallbackBackoff.getNextBackoffMillis())
            }
        }
    }

    /**
     * First fallback unit, across every candidate source, whose ad unit config doesn't conflict.
     * Conflicting units are skipped.
     */
    private fun firstCompatibleFallback(strategy: Strategy?, adFormatType: GarsavanAdFormatType): AdUnit? {
        // Candidates in priority order: on-device fallback, in-session fallback, then the
        // publisher ad unit id.
        val candidates = listOfNotNull(
            strategy?.onDevice?.formats?.get(adFormatType)?.fallback,
            strategy?.inSession?.get(adFormatType)?.fallback,
            publisherAdUnitIds[adFormatType]?.let { AdUnit(it) }
        ).map { it.copy(isFallback = true) }

        // Returns null when there are no candidates or every candidate conflicts. The loop then
        // idles.
        return candidates.firstOrNull { candidate ->
            // Checks only this format's config for conflicts.
            adInstanceManager.adUnitConfigConflicts(mapOf(adFormatType to listOf(candidate))).isEmpty()
        }
    }

    /**
     * Open the once-per-format fallback gate. Idempotent — only the first fallback response opens
     * anything.
     */
    private fun openFallbackGate(state: FormatState, adFormatType: GarsavanAdFormatType, reason: String) {
        // compareAndSet lets only one caller open the gate and log, even when the timeout
        // coroutine races the loop.
        if (state.fallbackAnswered.compareAndSet(false, true)) {
            GarsavanLogger.info("ContinuousLoadingStrategy", "First fallback response for $adFormatType ($reason), high CPM loading may start")
        }
    }
}
