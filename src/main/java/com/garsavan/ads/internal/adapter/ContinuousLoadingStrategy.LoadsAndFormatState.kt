package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.InSessionFormat
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver,
    private val floorDecider: FloorDecider,
    private val decideTimeout: Duration,
) : LoadingStrategy {

    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    companion object {

        /** How long to wait for an in-session strategy before conceding. */
        val DECIDE_TIMEOUT: Duration = 7.seconds

        /** How long a show waits for the fallback slot to answer. */
        val FALLBACK_ANSWER_TIMEOUT: Duration = 30.seconds

        data class AdUnitSlots(
            val fallback: AdUnit?,
            val highCpm: List<AdUnit>,
        )

        fun slotsFor(
            format: InSessionFormat?,
            publisherAdUnitId: String?,
        ): AdUnitSlots {
            /**
             * A fallback from the format is copied with isFallback set. Otherwise the publisher id
             * becomes the fallback. With neither, fallback is null.
             */
            val fallback = format?.fallback?.copy(isFallback = true)
                ?: publisherAdUnitId?.let { AdUnit(adUnitId = it, isFallback = true) }
            return AdUnitSlots(
                fallback = fallback,
                highCpm = format?.highCpmAdUnits ?: emptyList(),
            )
        }
    }

    /**
     * distinct() runs first because minus() drops only the first match. For example, ids [A, B, A]
     * with A requested become [B].
     */
    private fun loadedIds(loaded: List<FullscreenAd>, requestedAdUnitId: String): List<String> =
        loaded
            .map { it.adUnitId }
            .distinct()
            .minus(requestedAdUnitId)

    /**
     * Loads [ad] with the given bid floor. Returns it together with [invalidationBaseline] when it
     * fills, or null on no fill or when the load is ignored.
     */
    private suspend fun forwardLoad(
        ad: FullscreenAd,
        invalidationBaseline: Int,
        bidFloor: Double,
        overrideBidFloor: Double?,
        inferenceStamp: InferenceStamp?,
        requestSlot: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit,
    ): LoadedAd? {
        ad.updateBidFloor(bidFloor, overrideBidFloor)
        ad.inferenceStamp = inferenceStamp

        // Tell the ad which other ad units of this format are already loaded.
        val loaded = formatStates[adFormatType]?.loadedAds().orEmpty()
        // This is taken from the format's current state before the load starts, so ads that load
        // concurrently may not appear in it.
        ad.loadedAdUnitIds = loadedIds(loaded, ad.adUnitId)
        ad.requestSlot = requestSlot

        val outcome = adInstanceManager.startLoadingAd(
            adFormat = adFormatType,
            adFormatType = adFormatType,
            ad = ad,
            isFallback = false,
            adLoadId = adLoadId,
            requestId = requestId,
            trackAdSequentialCall = { metricsAd, format, isFallback, adUnitId ->
                trackAdSequentialCall(metricsAd, format, isFallback, adUnitId, requestSlot)
            },
        )
        return when (outcome) {
            // The baseline travels with the ad so later checks can tell whether it was invalidated
            // after this load.
            LoadOutcome.Filled -> LoadedAd(ad, invalidationBaseline)
            LoadOutcome.Ignored,
            LoadOutcome.NoFill -> null
        }
    }

    /**
     * Suspends until [loadedAd] is shown or invalidated. A wake-up from another ad's show keeps
     * waiting as long as this ad is still valid and ready.
     */
    private suspend fun parkWhileLoaded(loadedAd: LoadedAd, showSignal: ShowSignal) {
        awaitAdShownOrInvalidated(loadedAd, showSignal)

        // Another ad's show also wakes this wait, so the slot is released only once the ad's
        // invalidation count has moved past the baseline taken at load time, or the ad is no
        // longer ready.
        while (loadedAd.ad.invalidationCount.value == loadedAd.invalidationBaseline && loadedAd.ad.isReady) {
            GarsavanLogger.info(
                "ContinuousLoadingStrategy",
                "${loadedAd.ad.adUnitId} still loaded after another ad's show, keeping its slot",
            )
            awaitAdShownOrInvalidated(loadedAd, showSignal)
        }
    }

    private suspend fun awaitAdShownOrInvalidated(loadedAd: LoadedAd, showSignal: ShowSignal) {
        // Children started by the wait are tied to this call and are cancelled along with it.
        coroutineScope {
            awaitShowOrInvalidation(showSignal, loadedAd)
        }
    }

    /** The retained loading state of one ad format. */
    private class FormatState(
        val adLoadIdRef: AtomicReference<String?>,
        val fallbackJob: Job,
        val highCpmJob: Job,
        /** Called whenever the set of loaded ads changes. */
        private val onLoadedSetChanged: () -> Unit,
    ) {
        /** The loaded ad in the fallback slot, if any. */
        @Volatile
        var loadedFallbackAd: FullscreenAd? = null
            set(value) {
                // Assigning the instance already held does not count as a change to the loaded
                // set.
                if (field === value) return
                field = value
                onLoadedSetChanged()
            }

        @Volatile
        var highCpmSlots: List<HeldAd> = emptyList()
            set(value) {
                // Entries are compared by identity, slot by slot. A change to showsSeen alone does
                // not notify the listener.
                val changed = value.size != field.size ||
                    value.indices.any { value[it].ad !== field[it].ad }
                field = value
                if (changed) onLoadedSetChanged()
            }

        val slotEvents = MutableStateFlow(0)
        val fallbackAnswered = MutableStateFlow(false)
        val fallbackShowSignal = ShowSignal()

        fun loadedAds(): List<FullscreenAd> = buildList {
            for (ad in listOfNotNull(loadedFallbackAd) + highCpmSlots.map { it.ad }) {
                // The same instance can sit in the fallback and a high CPM slot, so duplicates are
                // dropped by identity and the fallback keeps first place.
                if (none { it === ad }) add(ad)
            }
        }
    }

    /** One loaded ad held in a high CPM slot, with the number of shows it has seen. */
    private data class HeldAd(val loadedAd: LoadedAd, val showsSeen: Int) {
        val ad: FullscreenAd get() = loadedAd.ad

        /** True once the ad has been invalidated since it was loaded. */
        val invalidated: Boolean get() =
            ad.invalidationCount.value != loadedAd.invalidationBaseline
    }
}
