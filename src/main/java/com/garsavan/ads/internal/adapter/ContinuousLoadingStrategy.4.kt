package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.ads.internal.strategy.CandidateRules
import com.garsavan.ads.internal.strategy.InSessionFormat
import com.garsavan.ads.internal.strategy.Settings
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class ContinuousLoadingStrategy(
    private val strategyResolver: LoadStrategyResolver,
    private val cooldownTracker: CooldownTracker,
    /** Wake-up counts. */
    private val wakeupUpdates: Flow<Int>,
) : LoadingStrategy {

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
}
