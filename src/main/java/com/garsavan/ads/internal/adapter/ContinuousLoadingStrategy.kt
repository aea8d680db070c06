package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.ondevice.strategy.UnavailableFloorDecider
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loading strategy that keeps a fallback loop and a high-CPM loop running per ad format,
 * and reports whether an ad is ready.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver = LoadStrategyResolver.InSessionOnly,
    private val floorDecider: FloorDecider = UnavailableFloorDecider,
    private val decideTimeout: Duration = DECIDE_TIMEOUT,
) : LoadingStrategy {

    private val cooldownTracker = CooldownTracker()

    // Per-format state used by multiple parts of this strategy.
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    // Format -> signal flow. Emits Unit each time a loop reports a loaded ad.
    //
    // This is a signal, not a result stream: `awaitLoadedAd` mirrors the
    // non-blocking `hasLoadedAd` semantics by RECHECKING the loaded ad
    // on every emission rather than assuming the emitted value is still
    // current. The buffer has replay=1 so signals aren't lost between
    // emit and collect.
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()

    // Format -> publisher ad-unit id captured at startLoading.
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    // Format -> the fallback AdUnit last used for that format.
    private val lastFallbackUnits = ConcurrentHashMap<GarsavanAdFormatType, AdUnit>()

    // Counter bumped when the first publisher ad-unit id of a format is captured.
    // Folded into the wakeup sum.
    private val publisherIdUpdates = MutableStateFlow(0)

    // Counter bumped through each format state's callback.
    // Folded into the wakeup sum.
    private val loadedSetUpdates = MutableStateFlow(0)

    /** Reactive signal: combines config strategy updates + publisher ID updates + strategy resolver changes +
     *  loaded-set updates. */
    internal val wakeupUpdates: Flow<Int> = combine(
        configRepository.strategyUpdates,
        publisherIdUpdates,
        strategyResolver.changes,
        loadedSetUpdates,
    ) { strategy, publisherId, resolver, loadedSet -> strategy + publisherId + resolver + loadedSet } // sum all values as a counter

    // Current value of the counter sum that wakeupUpdates emits.
    private fun wakeupCount(): Int =
        configRepository.strategyUpdates.value +
            publisherIdUpdates.value +
            strategyResolver.changes.value +
            loadedSetUpdates.value

    /**
     * Begin continuous loading for the given format.
     *
     * @param[adFormatType] The format to load.
     * @param[publisherAdUnitId] Publisher ad-unit id this format targets. A null or
     * blank id leaves any previously captured id in place.
     *
     *  @param[trackAdSequentialCall] Callback passed to both load loops.
     *  @param[trackCooldownSkip] Callback passed to the high-CPM loop.
     */
    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String, Int) -> Unit,
        trackCooldownSkip: (
            garsavanFormat: String,
            adFormatType: String,
            adSessionId: String,
            cpm: Double,
            waterfallNodeAdPlacementKeyList: List<String>,
            requestId: String,
            Int,
        ) -> Unit,
    ) {
        // A blank id counts as absent, the same as null.
        val adUnitId = publisherAdUnitId?.takeIf { it.isNotBlank() }
        var idChanged = false
        synchronized(formatStates) {
            // Wake the loops only when this call captures the format's first
            // publisher ad-unit id.
            val isFirstCapture = publisherAdUnitIds[adFormatType] == null
            adUnitId?.let { publisherAdUnitIds[adFormatType] = it }
            // Only a format's first non-blank id wakes the loops. A later, different id still
            // replaces the stored one at the line above but leaves idChanged false.
            idChanged = isFirstCapture && adUnitId != null
            // The id above is captured even when loading is already running, so a repeat call can
            // still supply a missing id.
            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
                return@synchronized
            }

            GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")

            // With replay 1, an awaitLoadedAd that subscribes after a load still receives the last
            // signal. A stale replayed signal does no harm, because the waiter rechecks
            // getLoadedAd on each signal.
            val adLoadedSignal = MutableSharedFlow<Unit>(
                replay = 1,
            )
            adLoadedSignals[adFormatType] = adLoadedSignal

            // tryEmit never suspends, so loops can report a load from non-suspending code.
            val onLoaded: () -> Unit = { adLoadedSignal.tryEmit(Unit) }

            // Per-format ad load id, shared by both loops. It is regenerated on onAdShown.
            val adLoadIdRef = AtomicReference(adInstanceManager.newAdLoadId())

            // Both loops start lazily, so neither body runs until the FormatState holding these
            // jobs is in formatStates.
            val fallbackJob = scope.launch(start = CoroutineStart.LAZY) {
                runFallbackLoop(adFormatType, adLoadIdRef, trackAdSequentialCall, onLoaded)
            }

            val highCpmJob = scope.launch(start = CoroutineStart.LAZY) {
                runHighCpmLoop(adFormatType, adLoadIdRef, trackAdSequentialCall, trackCooldownSkip, onLoaded)
            }

            // The callback bumps loadedSetUpdates, which feeds the wakeupUpdates sum.
            formatStates[adFormatType] = FormatState(adLoadIdRef, fallbackJob, highCpmJob) {
                loadedSetUpdates.update { it + 1 }
            }

            // Started last, inside the lock, after the state is registered; a concurrent
            // startLoading for the same format sees the key and skips.
            fallbackJob.start()
            highCpmJob.start()
        }
        // Bumped only after the lock is released, using the flag computed inside it, so wakeup
        // collectors react to the new id outside the formatStates lock.
        if (idChanged) publisherIdUpdates.update { it + 1 }
    }

    /**
     * Whether an ad is ready for the given format.
     *
     * @param[adFormatType] The format to check.
     * @return True if a loaded ad is available.
     */
    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean =
        getLoadedAd(adFormatType) != null

    /**
     * Return a loaded ad that is ready to show.
     *
     * Returns the first READY held ad from high-CPM slots, or the
     * loaded fallback ad if ready. Returns null if no ready ad exists.
     *
     * @param[adFormatType] The format to look up.
     * @return The ready ad, or null.
     */
    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        // Null when loading was never started or has been stopped.
        val state = formatStates[adFormatType] ?: return null

        // Scan holding states for first READY ad
        state.highCpmSlots.firstOrNull { it.ad.isReady() }?.let { return it.ad }

        // Fallback slot
        val fallbackAd = state.loadedFallbackAd
        // High-CPM slots take priority; the fallback ad is used only when no held high-CPM ad is
        // ready.
        if (fallbackAd != null && fallbackAd.isReady()) {
            return fallbackAd
        }
        return null
    }

    /**
     * Suspend until a loaded ad is available.
     *
     * Returns immediately if an ad is already loaded; otherwise suspends until the
     * next available-ad signal.
     *
     * @param[adFormatType] The format to await.
     * @return The ready ad.
     * @throws[IllegalStateException] If loading was not started for the format, or is stopped
     * while this waits.
     */
    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        // Fast path: already have a ready ad
        getLoadedAd(adFormatType)?.let { return it }
        // Checked after the fast path. Because getLoadedAd returns null without a state, an
        // unstarted format always reaches this throw.
        val signal = adLoadedSignals[adFormatType]
            ?: throw IllegalStateException("Loading not started for $adFormatType")

        // Slow path: suspend until a signal. On each signal, re-check
        // `getLoadedAd` — signals are a notification that an ad was loaded,
        // but the ad's readiness or identity may have changed. Without this
        // re-check we'd return a stale ad (already shown or destroyed).
        return signal
            .map {
                // stopLoading removes the signal and wakes its waiters, which then fail here.
                check(adLoadedSignals[adFormatType] === signal) { "Loading stopped for $adFormatType" }
                getLoadedAd(adFormatType)
            }
            .filterNotNull()
            .first()
    }

    /**
     * Notify the strategy that an ad was shown.
     *
     * Rotates the format's ad load id, signals the fallback loop and bumps the
     * format's slot events so both loops may load the next ad.
     *
     * @param[adFormatType] The format whose ad was just shown.
     */
    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        // No-op for a format that is not loading.
        val state = formatStates[adFormatType]

        if (state != null) {
            // Rotate the ad load id the loops will use for their next loads.
            state.adLoadIdRef.set(adInstanceManager.newAdLoadId())

            GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")
            state.fallbackShowSignal.signal()
            state.slotEvents.update { it + 1 }
        }
    }

    /**
     * Tear down all loading for the given format.
     *
     * Idempotent. Removes the format's state, cancels its loops and removes its
     * loaded-ad signal, waking its waiters. The strategy does NOT call destroy() on held ads.
     *
     * @param[adFormatType] The format to stop.
     */
    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        // remove returns null when the format was never started or is already stopped, which makes
        // repeat calls a no-op. Removing first means getLoadedAd and onAdShown stop seeing the
        // state before the jobs are cancelled. The captured publisher id is kept, so a later
        // restart with a null id reuses it and does not bump publisherIdUpdates.
        val state = formatStates.remove(adFormatType) ?: return
        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")

        // Cancel both loop jobs
        state.fallbackJob.cancel()
        state.highCpmJob.cancel()

        // Remove signal and wake any awaitLoadedAd caller
        adLoadedSignals.remove(adFormatType)?.tryEmit(Unit)
    }

    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        // Keys are copied first, because stopLoading removes entries from formatStates while this
        // iterates.
        val formats = formatStates.keys.toList()
        formats.forEach { stopLoading(it) }
    }

    companion object {
        private const val FALLBACK_SLOT = 0
        private const val TAG = "ContinuousLoadingStrategy"
        private val DECIDE_TIMEOUT = 1.toDuration(DurationUnit.SECONDS)
        private val FALLBACK_ANSWER_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
    }
}
