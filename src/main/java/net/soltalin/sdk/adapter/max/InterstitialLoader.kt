/*
 * Starts a Google interstitial load for a MAX ad unit after a suspending config lookup, and
 * reports a missing config to MAX as a load failure. The result arrives later through
 * InterstitialLoadCallback, which fills the shared slot.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import config.ConfigFetcher

internal class InterstitialLoader(
    private val adUnitId: String,
    private val interstitialAd: SoltaLinInterstitialAd
) {

    suspend fun load() {
        val config = ConfigFetcher.fetch(adUnitId, interstitialAd.context)
        if (config == null) {
            SoltaLinAdapter.logDebug("[Interstitial] No config found for adunit: $adUnitId")
            interstitialAd.listener.onInterstitialAdLoadFailed(
                MaxAdapterError(SoltaLinAdapter.ERROR_CODE_NO_CONFIG, "Failed to fetch config for adunit: $adUnitId")
            )
        } else {
            SoltaLinAdapter.logDebug("[Interstitial] Loading Google ad with unit: ${config.adUnitId}")
            // The callback is keyed by the MAX adUnitId, not the Google unit from the config, so
            // the shared slot uses that id.
            InterstitialAd.load(interstitialAd.context, config.adUnitId, AdRequest.Builder().build(), InterstitialLoadCallback(interstitialAd, adUnitId))
        }
    }
}
