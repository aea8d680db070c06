package com.garsavan.ads.internal.strategy

import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.model.AdUnit

/**
 * Cross-format waterfall ordering, including the mixed pick used when rewarded and
 * interstitials compete for the same slot.
 */
internal object AdValue {

    // Per-impression revenue times 1000 gives CPM.
    private const val CPM_PER_IMPRESSION = 1000.0

    /** Ad with its ordering value and effective bid floor. */
    private class Scored(val ad: FullscreenAd, val value: Double, val floor: Double)

    /**
     * Waterfall ordering: higher ValueCpm first; within a ValueCpm tie the HIGHER bid
     * floor first; a final adUnitId tie-break so ordering is stable.
     */
    private val ORDER = compareByDescending<Scored> { it.value }
        .thenByDescending { it.floor }
        .thenBy { it.ad.adUnitId }

    /**
     * ValueCpm ordering value. With Facebook correction enabled, Facebook ads are valued
     * at floor * multiplier; otherwise every ad is valued at its revenue CPM.
     */
    fun of(ad: FullscreenAd, settings: Settings?): Double {
        // Correction applies only when settings exist and enable it; a Facebook ad is then valued
        // by floor, not revenue: multiplier 1.2, floor 5.0 gives 6.0.
        if (settings != null && settings.facebookCorrectionEnabled && isFacebook(ad.networkName)) {
            return settings.facebookCorrectionMultiplier * floor(ad)
        }
        // Without settings every ad, Facebook included, is valued at revenue CPM: revenue 0.004
        // gives 4.0.
        return revenueCpm(ad.revenue)
    }

    /** Effective bid floor ([FullscreenAd.overrideBidFloor] ?: [FullscreenAd.bidFloor]), non-positive -> 0. */
    fun floor(ad: FullscreenAd): Double = (ad.overrideBidFloor ?: ad.bidFloor).orZero()

    /** [AdUnit] mirror of [floor]. */
    fun floor(adUnit: AdUnit): Double = (adUnit.overrideBidFloor ?: adUnit.bidFloor).orZero()

    /** Highest ValueCpm across one format's ready ads (null if none). */
    fun bestValue(ads: List<FullscreenAd>, settings: Settings?): Double? =
        best(ads, settings)?.value

    /** Highest-ValueCpm ad, or null. */
    fun pick(ready: List<FullscreenAd>, settings: Settings?): FullscreenAd? =
        best(ready, settings)?.ad

    /**
     * Mixed-mode pick that compares the best candidate from EACH format and returns
     * the overall winner, so an interstitial can beat a weak rewarded and vice versa.
     */
    fun pickWithSwap(
        rewarded: List<FullscreenAd>,
        interstitials: List<FullscreenAd>,
        settings: Settings?,
    ): FullscreenAd? {
        // Each format's best comes from the full ORDER, so floor and adUnitId break ties before
        // formats are compared on value alone.
        val bestRv = best(rewarded, settings)
        val bestIn = best(interstitials, settings)
        // Strict > keeps the rewarded ad on a tie: with multiplier 1.5 and rewarded 4.0, an
        // interstitial needs more than 6.0.
        return when {
            // A format with no ready ads never wins; both empty yields null.
            bestIn == null -> bestRv?.ad
            bestRv == null -> bestIn.ad
            // The interstitial must beat the rewarded value scaled by the swap multiplier (1.0 without settings).
            bestIn.value > (settings?.rewarded?.swapRvInterMultiplier ?: 1.0) * bestRv.value -> bestIn.ad
            else -> bestRv.ad
        }
    }

    /** Best scored candidate = first element in ORDER. */
    private fun best(ads: List<FullscreenAd>, settings: Settings?): Scored? =
        ads.map { Scored(it, of(it, settings), floor(it)) }.minWithOrNull(ORDER)

    /** networkName contains "facebook" (case-insens) or starts with "meta" (case-insens). */
    fun isFacebook(networkName: String?): Boolean {
        // A null name is never Facebook; "meta" must be a prefix, "facebook" may appear anywhere.
        val name = networkName?.lowercase() ?: return false
        return "facebook" in name || name.startsWith("meta")
    }

    /** Per-impression revenue as CPM; null, NaN, infinite or non-positive -> 0. */
    private fun revenueCpm(revenue: Double?): Double =
        if (revenue != null && revenue.isFinite() && revenue > 0.0) revenue * CPM_PER_IMPRESSION else 0.0

    /** NaN/Inf/non-positive -> 0 so ordering can never be poisoned by a bad value. */
    private fun Double.orZero(): Double = if (isFinite() && this > 0) this else 0.0
}
