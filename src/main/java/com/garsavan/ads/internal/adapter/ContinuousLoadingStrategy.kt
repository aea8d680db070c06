package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.ads.internal.strategy.CandidateRules
import com.garsavan.ads.internal.strategy.InSessionFormat
import com.garsavan.ads.internal.strategy.Settings
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.FloorDecision
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.HighCpmSlot
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason
import com.garsavan.internal.ondevice.strategy.UnavailableFloorDecider
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
    /** Ceiling on awaiting [FloorDecider.decide]. */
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

    /**
     * How many high CPM slots this format may hold: 2 when the in-session format enables the extra slot,
     * else 1.
     */
    private fun inSessionSlotCount(inSessionFormat: InSessionFormat?): Int =
        when {
            // A null format or a false or null flag gives 1.
            inSessionFormat?.enableExtraSlot == true -> 2
            else -> 1
        }

    /**
     * Bookkeeping for [FormatState.highCpmSlots]: invalidated slots are freed, and a slot that has not yet
     * observed the latest show keeps its ad with the current count while the ad is still loaded, else it is
     * freed. Stores and returns the surviving slots.
     */
    private fun pruneHighCpmSlots(
        state: FormatState,
        observedSlotEvents: Int,
        adFormatType: GarsavanAdFormatType,
    ): List<HeldAd> {
        val slots = state.highCpmSlots
        val pruned =
            slots
                .mapNotNull { ad ->
                    when {
                        ad.invalidated -> {
                            // An invalidated ad frees its slot immediately
                            GarsavanLogger.warn("ContinuousLoadingStrategy", "Held ${ad.ad.adUnitId} invalidated by the mediation SDK, freeing its $adFormatType slot")
                            null
                        }
                        // No unobserved show since this slot was last checked
                        ad.showsSeen == observedSlotEvents -> ad
                        // Still loaded: mark it seen and keep the background ad
                        ad.ad.isReady() -> {
                            GarsavanLogger.info("ContinuousLoadingStrategy", "${ad.ad.adUnitId} still loaded after another ad's show, keeping its slot")
                            // Storing the current count means the next prune at the same count
                            // keeps this ad without asking isReady again.
                            ad.copy(showsSeen = observedSlotEvents)
                        }
                        else -> {
                            GarsavanLogger.info("ContinuousLoadingStrategy", "${ad.ad.adUnitId} shown, freeing its $adFormatType slot")
                            null
                        }
                    }
                }
        // The pruned list replaces the stored one, so copies with an updated showsSeen are what
        // the next check compares against.
        state.highCpmSlots = pruned
        return pruned
    }

    /**
     * Emits when a held slot may have been freed: a show not yet observed, or an invalidation of one of the
     * held ads.
     */
    private fun slotEvent(
        state: FormatState,
        observedSlotEvents: Int,
        held: List<HeldAd>,
    ): Flow<Unit> =
        merge(
            state.slotEvents.filter { it != observedSlotEvents },
            *held.map { heldAd -> heldAd.ad.invalidationCount.filter { heldAd.invalidated } }.toTypedArray(),
        ).map { }

    /**
     * Suspends until a slot event fires or the wake-up count changes from [observedWakeups].
     */
    private suspend fun waitWhileSlotsHeld(
        adFormatType: GarsavanAdFormatType,
        heldCount: Int,
        slotEvents: Flow<Unit>,
        observedWakeups: Int,
    ) {
        GarsavanLogger.info("ContinuousLoadingStrategy", "All $heldCount high CPM slot(s) of $adFormatType held, waiting for a show or loss")
        // Whichever source fires first ends the wait, so a changed wake-up count releases it even
        // when no slot changed.
        merge(slotEvents, wakeupUpdates.filter { it != observedWakeups }.map { }).first()
    }

    /**
     * One pass over the waterfall. At most one ad is loaded.
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        state: FormatState,
        inSessionFormat: InSessionFormat?,
        settings: Settings,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        requestId: String,
        trackAdSequentialCall: (
            GarsavanAdInternal,
            GarsavanAdFormatType,
            Boolean,
            String,
            Int,
        ) -> Unit,
        trackCooldownSkip: (String, String, String, Double?, List<String>, String, Int) -> Unit,
    ): WaterfallPass {
        // True once a unit passed the candidate rules; picks NoFill over NoCandidate
        var eligibleCandidate = false
        // Waterfall: try each ad unit in turn until one loads
        for ((index, target) in adUnits.withIndex()) {
            // FallbackOnly ends the pass without loading
            val currentStrategy = strategyResolver.resolve(adFormatType)
            // The strategy is resolved again at every step, so a switch to FallbackOnly stops the
            // pass before the next unit. It returns NoFill even if no unit was tried.
            if (currentStrategy == FormatStrategy.FallbackOnly) {
                return WaterfallPass.NoFill
            }

            // When an override floor is set, only it appears in the log.
            val bidFloor =
                target.overrideBidFloor
                    ?.let { "overrideBidFloor=$it" }
                    ?: "bidFloor=${target.bidFloor}"
            GarsavanLogger.info("ContinuousLoadingStrategy", "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: ${target.adUnitId} ($bidFloor)")
            // Drop slots freed by shows or invalidations before deciding whether another load fits
            val held = pruneHighCpmSlots(state, state.slotEvents.value, adFormatType)
            val fullscreenAdLoadId = adLoadIdRef.get()
            // Read after pruning, so ads whose slots were just freed do not count against the
            // candidate rules.
            val loaded = state.loadedAds()
            val skipReason = CandidateRules.exclusion(target, loaded, inSessionFormat, settings)
            if (skipReason != null) {
                GarsavanLogger.info("ContinuousLoadingStrategy", "Skipping ${target.adUnitId}: not a candidate ($skipReason)")
            } else if (target.inCooldownGroup && cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                // The format's cooldown group was attempted too recently
                GarsavanLogger.info("ContinuousLoadingStrategy", "Skipping ${target.adUnitId} due to cooldown")
                // The reported slot is the one this load would have taken. With one held ad, it is
                // slot 2.
                trackCooldownSkip(
                    target.adUnitId,
                    adFormatType.name,
                    requestId,
                    target.overrideBidFloor,
                    loadedIds(loaded, target.adUnitId),
                    fullscreenAdLoadId!!,
                    held.size + 1,
                )
                // A cooldown skip still counts as a candidate
                eligibleCandidate = true
            } else {
                // Record the attempt only when actually loading
                if (target.inCooldownGroup) {
                    // Recorded before loading, so an attempt that fails to fill still starts the
                    // group's cooldown.
                    cooldownTracker.recordCooldownAttempt(adFormatType)
                }
                // Slot number after the held ones
                val slot = held.size + 1
                eligibleCandidate = true
                val ad = loadAdUnit(target, slot, adFormatType, fullscreenAdLoadId!!, requestId, trackAdSequentialCall)
                // A null result means this unit did not fill, and the loop moves on to the next
                // one.
                if (ad != null) {
                    return WaterfallPass.Filled(ad)
                }
            }
        }

        // NoFill once any unit passed the rules, even if only a cooldown skip followed.
        // NoCandidate when every unit was excluded or the list was empty.
        return if (eligibleCandidate) WaterfallPass.NoFill else WaterfallPass.NoCandidate
    }

    private suspend fun loadOnDeviceSlot(
        plan: FormatStrategy.OnDevice,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String, Int) -> Unit,
        trackCooldownSkip: (String, String, String, Double?, List<String>, String, Int) -> Unit,
    ): OnDeviceAttempt {
        // No state for the format yet means nothing is loaded, so the first high-CPM unit is
        // chosen.
        val loaded = formatStates[adFormatType]?.loadedAds().orEmpty()
        val loadedUnitIds = loaded.map { it.adUnitId }.toSet()
        // First high-CPM unit that has no loaded ad yet
        val slotIndex = plan.format.highCpmAdUnits.indexOfFirst { it.adUnitId !in loadedUnitIds }
        // Every high-CPM unit already has a loaded ad.
        if (slotIndex < 0) return OnDeviceAttempt.NoCandidate

        val adUnit = plan.format.highCpmAdUnits[slotIndex]
        // Index 0 is slot ONE; any later index is slot TWO.
        val slot = if (slotIndex == 0) HighCpmSlot.ONE else HighCpmSlot.TWO

        if (adUnit.inCooldownGroup &&
            cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
            GarsavanLogger.info("ContinuousLoadingStrategy", "Skipping on-device ${adUnit.adUnitId} due to cooldown")
            trackCooldownSkip(
                adUnit.adUnitId, adFormatType.name, requestId, null,
                loadedIds(loaded, adUnit.adUnitId),
                adLoadId, slot.number,
            )
            // A cooldown skip counts as an attempt with no ad, not as NoCandidate or a fallback.
            return OnDeviceAttempt.Attempted(null)
        }
        val ad = instanceFor(adUnit, adFormatType) ?: return OnDeviceAttempt.Attempted(null)
        // Taken before the ready check and load, so the result carries the count seen when this
        // attempt began.
        val invalidationId = ad.invalidationCount.value
        if (ad.isReady) return OnDeviceAttempt.Attempted(LoadedAd(ad, invalidationId))

        val request = FloorRequest(
            plan.model,
            adFormatType,
            slot,
            adUnit,
            adLoadId,
            plan.config,
        )
        val deferred = scope.async {
            try {
                floorDecider.decide(request)
            } catch (e: CancellationException) {
                // A cancellation thrown by the decider itself becomes an INFERENCE_ERROR fallback,
                // but if this async coroutine was cancelled, ensureActive rethrows so the
                // cancellation is not masked.
                coroutineContext.ensureActive()
                FloorDecision.Fallback(
                    OnDeviceFallbackReason.INFERENCE_ERROR, null, "decider threw: $e",
                )
            } catch (e: Exception) {
                FloorDecision.Fallback(
                    OnDeviceFallbackReason.INFERENCE_ERROR, null, "decider threw: $e",
                )
            }
        }
        val decision = try {
            val atTimeout = withTimeoutOrNull(decideTimeout) { deferred.await() }
            // On timeout, keep waiting for the decider unless the request gives up.
            atTimeout ?: if (request.wait.giveUp()) null else deferred.await()
        } finally {
            // Runs on every exit, including timeout, give-up and cancellation of the caller, so
            // the decider never outlives this attempt.
            deferred.cancel()
        }
        // Null only when the request gave up after the timeout; the fallback carries the tensors
        // gathered so far.
        val finalDecision = decision
            ?: FloorDecision.Fallback(
                OnDeviceFallbackReason.TIMEOUT,
                request.wait.tensors,
                "no floor decision within $decideTimeout",
            )
        if (finalDecision is FloorDecision.Fallback) {
            strategyResolver.reportFallback(finalDecision, plan.model)
            return OnDeviceAttempt.FellBack
        }
        // Only Load remains after the Fallback return above.
        val load = (finalDecision as FloorDecision.Load)
        // Re-read: the plan can change while the decide await is in flight.
        if (strategyResolver.resolve(adFormatType) == FormatStrategy.FallbackOnly) {
            // Forwards no load and reports no ad.
            return OnDeviceAttempt.Attempted(null)
        }
        // Cooldown starts only after a Load decision and the plan re-check, so fallbacks, timeouts
        // and plan changes don't start it.
        if (adUnit.inCooldownGroup) cooldownTracker.recordCooldownAttempt(adFormatType)
        val slotNumber = slot.number
        GarsavanLogger.info("ContinuousLoadingStrategy", "On-device slot $slotNumber for $adFormatType: ${adUnit.adUnitId} (overrideBidFloor=${load.overrideFloor})")
        return OnDeviceAttempt.Attempted(
            forwardLoad(
                ad, invalidationId, adUnit.bidFloor, load.overrideFloor, load.stamp,
                slotNumber, adFormatType, adLoadId, requestId, trackAdSequentialCall,
            )
        )
    }

    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        requestSlot: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String, Int) -> Unit,
    ): LoadedAd? {
        val ad = instanceFor(adUnit, adFormatType) ?: return null
        val invalidationId = ad.invalidationCount.value
        // A ready instance is returned without forwarding a new load.
        if (ad.isReady) return LoadedAd(ad, invalidationId)
        return forwardLoad(
            ad, invalidationId, adUnit.bidFloor, adUnit.overrideBidFloor, null,
            requestSlot, adFormatType, adLoadId, requestId, trackAdSequentialCall,
        )
    }

    /**
     * One unit per call, so the first element is that unit's instance; null when the manager
     * returns none.
     */
    private fun instanceFor(adUnit: AdUnit, adFormatType: GarsavanAdFormatType): FullscreenAd? =
        adInstanceManager.createOrGetAdInstance(
            listOf(adUnit), adFormatType, adFormatType, "continuous",
        )?.first()

    private data class LoadedAd(val ad: FullscreenAd, val invalidationBaseline: Int)

    /** Hands a wake-up to a single parked continuation, or remembers it as pending. */
    private class ShowSignal {
        private var pending = false
        private var waiter: CancellableContinuation<Unit>? = null

        fun signal() {
            val parked: CancellableContinuation<Unit>?
            synchronized(this) {
                parked = waiter
                // Clearing the waiter inside the lock means takeWaiter or cancel cannot also claim
                // it, so a continuation is resumed at most once.
                waiter = null
                // With nobody parked, the signal is kept, so the next await returns false instead
                // of parking and missing it.
                if (parked == null) pending = true
            }
            // Resume outside the lock.
            parked?.resume(Unit)
        }

        /**
         * Register [continuation] to be resumed on the next [signal], or return false if a
         * signal was already pending (consuming it) so the caller re-checks instead of blocking.
         */
        fun await(continuation: CancellableContinuation<Unit>): Boolean =
            synchronized(this) {
                // A pending signal is consumed by exactly one await.
                if (pending) false.also { pending = false }
                else true.also { waiter = continuation }
            }

        /** Take the parked waiter, if any. */
        fun takeWaiter(): CancellableContinuation<Unit>? =
            synchronized(this) {
                val parked = waiter
                waiter = null
                parked
            }

        /** Drop [continuation] if it is still the parked waiter. */
        fun cancel(continuation: CancellableContinuation<Unit>) {
            // Identity check, so a late cancel of an old continuation cannot drop a newer waiter
            // registered after it.
            synchronized(this) { if (waiter === continuation) waiter = null }
        }
    }

    private inner class IdleBackoff(private val backoff: BackoffManager) {

        private var isIdle = false

        /**
         * Log the transition to "idle" once, then wait for the next backoff interval
         * or a wake-up from [flow], whichever comes first. Returns normally either way.
         */
        suspend fun idle(
            logMessage: String,
            observedWakeupCount: Int,
            flow: Flow<Unit>? = null,
        ) {
            // Only the first idle call after exitIdle logs.
            if (!isIdle) {
                GarsavanLogger.info(TAG, logMessage)
                isIdle = true
            }

            // The null from a timeout is discarded, so an expired interval and a wake-up both
            // return normally.
            withTimeoutOrNull(backoff.nextBackoffMillis) { waitAdDisplay(flow, observedWakeupCount) }
        }

        /** Reset backoff and clear idle state when ads resume. */
        fun exitIdle() {
            // Backoff is reset only on a real idle-to-active transition, not on every call.
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    /** Outcome of the on-device attempt. */
    private sealed interface OnDeviceAttempt {
        /** Carries the loaded ad, if any. */
        data class Attempted(val loadedAd: LoadedAd?) : OnDeviceAttempt

        /** No on-device candidate. */
        data object NoCandidate : OnDeviceAttempt

        /** The on-device attempt fell back. */
        data object FellBack : OnDeviceAttempt
    }

    /** Result of the waterfall pass. */
    private sealed interface WaterfallPass {
        data class Filled(val loadedAd: LoadedAd) : WaterfallPass
        data object NoFill : WaterfallPass
        data object NoCandidate : WaterfallPass
    }

    companion object {
        private const val FALLBACK_SLOT = 0
        private const val TAG = "ContinuousLoadingStrategy"
        private val DECIDE_TIMEOUT = 1.toDuration(DurationUnit.SECONDS)
        private val FALLBACK_ANSWER_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
    }
}
