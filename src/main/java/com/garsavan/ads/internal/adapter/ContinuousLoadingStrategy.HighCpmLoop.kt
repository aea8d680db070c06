/*
 * Keeps the high CPM slots of one ad format filled for as long as the scope is active, loading the
 * next ad whenever fewer ads are held than the strategy allows. Each pass waits for connectivity,
 * then takes one snapshot of slot events, held ads, config and wakeup count. It resolves the load
 * strategy, idles or waits where no load may start yet, and then tries either an on-device slot or
 * the in-session waterfall. A loaded ad is appended to the format's shared FormatState and resets
 * backoff and cooldown. An empty result backs off until a slot event or the timeout.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

// This file holds a piece of the ContinuousLoadingStrategy class: the
// fields used by the high CPM loop and the loop itself, which waits for load
// strategy decisions, waits for slots and tries on-device loading and the
// waterfall while the scope is active.
//
// Members used here but declared in other parts:
//   private fun wakeupCount(): Int
//   fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?
//   private fun inSessionSlotCount(inSessionFormat: InSessionFormat?): Int
//   private fun pruneHighCpmSlots(state: FormatState, observedSlotEvents: Int, adFormatType: GarsavanAdFormatType): List<HeldAd>
//   private fun slotEvent(state: FormatState, observedSlotEvents: Int, held: List<HeldAd>): Flow<Unit>
//   private suspend fun waitWhileSlotsHeld(adFormatType: GarsavanAdFormatType, heldCount: Int, slotEvents: Flow<Unit>, observedWakeups: Int): Unit
//   companion object
//   class FormatState
//   class HeldAd
//   inner class IdleBackoff
//   class LoadedAd
//   private interface OnDeviceAttempt
//   private interface WaterfallPass
//   loadOnDeviceSlot, runWaterfall
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver,
    private val cooldownTracker: CooldownTracker,
    internal val wakeupUpdates: Flow<Int>
) : LoadingStrategy {
    /**
     * Per-format state shared with the loop; the loop returns, ending for good, as soon as its
     * format has no entry here.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()
    /**
     * Publisher ad unit for each format, passed to slotsFor next to the in-session config; a
     * format without an entry passes null.
     */
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    // Loading loops

    // High CPM loop: load next ad as soon as a slot is free.
    private suspend fun runHighCpmLoop(adFormatType: GarsavanAdFormatType, adLoadIdRef: AtomicReference<String>, trackAdSequentialCall: (ad: GarsavanAdInternal, format: GarsavanAdFormatType, callSuccess: Boolean, adUnit: String, lastAdUnitId: Int) -> Unit, trackCooldownSkip: (adFormat: String, callReason: String, geo: String, ecpm: Double?, previousCalls: List<String>, fallbackId: String, lastAdUnitId: Int) -> Unit, onAdLoaded: () -> Unit) {

        // Created per loop run, so backoff progress is never shared between formats; it is reset
        // only after a successful load.
        val backoffManager = BackoffManager()
        val backoff = IdleBackoff(backoffManager)
        // Set once any on-device or waterfall attempt starts; after that the wait for the first
        // fallback response is never entered again in this run.
        var waterfallFilled = false
        // Logs the wait for the first fallback response only once.
        var fallbackWaitLogged = false

        // Every branch that cannot load uses continue, so the whole snapshot below is rebuilt on
        // the next pass.
        while (scope.isActive) {
            try {
                // Suspends until the network is connected, so no slot pruning or loading happens
                // while offline.
                connectivityMonitor.awaitConnected()
                val state = formatStates[adFormatType] ?: return

                // One slot event count is shared by pruning, the slot event flow and the HeldAd
                // stored on success, so all three agree on the same moment.
                val observedSlotEvents = state.slotEvents.value
                val held = pruneHighCpmSlots(state = state, observedSlotEvents = observedSlotEvents, adFormatType = adFormatType)
                val slotFlow = slotEvent(state = state, observedSlotEvents = observedSlotEvents, held = held)
                // Taken before any waiting, so a wakeup that arrives during the checks below
                // already differs from this value and ends the wait.
                val observedWakeup = wakeupCount()

                val initData = configRepository.getStrategy()
                // With no strategy config the request id is empty and the cooldown below falls
                // back to 20 seconds.
                val requestId = initData?.requestId ?: ""
                val inSession = initData?.inSession?.get(adFormatType)
                val (highCpmAdUnit, adUnits) = slotsFor(inSession, publisherAdUnitIds[adFormatType])
                val cooldownSeconds = initData?.settings?.cooldownSeconds(adFormatType) ?: 20

                val strategy = strategyResolver.resolve(adFormatType)
                // Unlike the FallbackOnly case, no slot flow is passed here.
                if (strategy == FormatStrategy.Undecided) {
                    backoff.idle("High CPM loading for $adFormatType waits for the load strategy decision", observedWakeup)
                    continue
                }
                if (strategy == FormatStrategy.FallbackOnly) {
                    backoff.idle(
                        "High CPM loading for $adFormatType is off: no strategy block fits the ad units already created",
                        observedWakeup,
                        slotFlow
                    )
                    continue
                }
                val onDevice = strategy as? FormatStrategy.OnDevice
                // The on-device format's flag wins, then the in-session flag, else no wait.
                val waitForFallback = onDevice?.format?.waitForFallback ?: inSession?.waitForFallback ?: false
                val hasHighCpmSource = onDevice != null || highCpmAdUnit != null

                // Before the first high CPM attempt, wait until the first fallback response arrives or a wakeup happens.
                if (!waterfallFilled && waitForFallback && hasHighCpmSource && !state.fallbackAnswered.value) {
                    // Keeps the log to one line even though this branch can run on many passes.
                    if (!fallbackWaitLogged) {
                        GarsavanLogger.info("ContinuousLoadingStrategy", "High CPM loading for $adFormatType waits for the first fallback response")
                        fallbackWaitLogged = true
                    }
                    // Resumes on whichever comes first: fallbackAnswered turning true, or a wakeup
                    // count other than the one observed. For example, with observedWakeup 3 an
                    // emitted 3 is ignored and a 4 resumes the loop.
                    merge(
                        state.fallbackAnswered.filter { it }.map { },
                        wakeupUpdates.filter { it != observedWakeup }.map { }
                    ).first()
                    continue
                }

                // The on-device format's high CPM unit list sets the slot limit; e.g. two units
                // and two held ads means no load, only a wait for a slot to free.
                val slotCount = onDevice?.format?.highCpmAdUnits?.size ?: inSessionSlotCount(inSession)
                if (held.size >= slotCount) {
                    waitWhileSlotsHeld(adFormatType, held.size, slotFlow, observedWakeup)
                    continue
                }

                val attempt = if (onDevice != null) {
                    // Marked before the call, so even an attempt that falls back ends the fallback
                    // wait.
                    waterfallFilled = true
                    loadOnDeviceSlot(onDevice, cooldownSeconds, adFormatType, adLoadIdRef.get(), requestId, trackAdSequentialCall, trackCooldownSkip)
                } else {
                    null
                }

                val loaded = when (attempt) {
                    is OnDeviceAttempt.Attempted -> {
                        // An actual on-device attempt leaves idle mode whether or not it yielded
                        // an ad; a null ad goes to the backoff branch below.
                        backoff.exitIdle()
                        attempt.loadedAd
                    }
                    OnDeviceAttempt.NoCandidate -> {
                        backoff.idle("No candidate on-device ad unit for $adFormatType, waiting", observedWakeup, slotFlow)
                        continue
                    }
                    // Restarts at once without idling or backoff.
                    OnDeviceAttempt.FellBack -> continue
                    // Reached only when the strategy is not on-device, so the in-session slot
                    // count and ad units decide.
                    null -> {
                        if (held.size >= inSessionSlotCount(inSession)) {
                            waitWhileSlotsHeld(adFormatType, held.size, slotFlow, observedWakeup)
                            continue
                        }
                        if (adUnits.isEmpty()) {
                            backoff.idle("No high CPM ad units for $adFormatType, waiting", observedWakeup, slotFlow)
                            continue
                        }
                        waterfallFilled = true
                        val pass = runWaterfall(adUnits, state, inSession, initData?.settings, cooldownSeconds, adFormatType, adLoadIdRef, requestId, trackAdSequentialCall, trackCooldownSkip)
                        // Any result other than NoCandidate exits idle; only Filled yields an ad,
                        // every other result becomes null and backs off below.
                        if (pass is WaterfallPass.NoCandidate) {
                            backoff.idle("No candidate high CPM ad unit for $adFormatType, waiting", observedWakeup, slotFlow)
                            continue
                        }
                        backoff.exitIdle()
                        (pass as? WaterfallPass.Filled)?.loadedAd
                    }
                }

                if (loaded != null) {
                    // A new list is built and assigned rather than changed in place; the stored
                    // slot event count marks when this ad was taken.
                    val slots = state.highCpmSlots + HeldAd(loaded, observedSlotEvents)
                    state.highCpmSlots = slots
                    backoffManager.reset()
                    cooldownTracker.reset(adFormatType)
                    onAdLoaded()
                    // Logs the override bid floor when present, else the plain bid floor.
                    val floor = loaded.ad.overrideBidFloor?.let { "overrideBidFloor=$it" }
                        ?: "bidFloor=${loaded.ad.bidFloor}"
                    GarsavanLogger.info(
                        "ContinuousLoadingStrategy",
                        "High CPM ad loaded for $adFormatType: ${loaded.ad.adUnitId} ($floor), ${slots.size} slot(s) held"
                    )
                } else {
                    // Only reached when an attempt ran but loaded nothing.
                    val nextBackoffMillis = backoffManager.getNextBackoffMillis()
                    GarsavanLogger.info("ContinuousLoadingStrategy", "Waterfall exhausted for $adFormatType, backing off ${nextBackoffMillis}ms")
                    // A zero backoff loops again immediately; otherwise the wait ends at the
                    // timeout or at the first slot event, whichever is first.
                    if (nextBackoffMillis > 0L) {
                        // Back off, but wake up early when a slot event arrives.
                        withTimeoutOrNull(nextBackoffMillis) { slotFlow.first() }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancelling the scope stops the loop instead of being
                // logged and retried.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error("ContinuousLoadingStrategy", "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                // Advances the same backoff used after empty passes, then the loop retries with a
                // fresh snapshot.
                delay(backoffManager.getNextBackoffMillis())
            }
        }
    }
}
