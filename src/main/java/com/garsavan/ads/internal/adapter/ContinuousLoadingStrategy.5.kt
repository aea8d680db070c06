package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.FloorDecision
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.HighCpmSlot
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val strategyResolver: LoadStrategyResolver,
    private val floorDecider: FloorDecider,
    /** Ceiling on awaiting [FloorDecider.decide]. */
    private val decideTimeout: Duration,
    private val cooldownTracker: CooldownTracker,
) : LoadingStrategy {

    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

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

}
