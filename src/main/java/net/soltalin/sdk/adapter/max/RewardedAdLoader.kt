/*
 * Looks up a config for the ad unit and, when one is found, asks the Google rewarded API to load
 * the unit that config names. A missing config is reported to the ad's listener as a load failure,
 * and the load stops there.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import config.ConfigFetcher

internal class RewardedAdLoader(
    private val adUnitId: String,
    private val ad: SoltaLinRewardedAd
) {
    suspend fun load() {
        val config = ConfigFetcher.fetch(adUnitId, ad.context)
        if (config == null) {
            SoltaLinAdapter.logDebug("[Rewarded] No config found for adunit: $adUnitId")
            ad.listener.onRewardedAdLoadFailed(
                MaxAdapterError(SoltaLinAdapter.ERROR_CODE_NO_CONFIG, "Failed to fetch config for adunit: $adUnitId")
            )
            return
        }
        SoltaLinAdapter.logDebug("[Rewarded] Loading Google ad with unit: ${config.adUnitId}")
        // The Google request uses the config's unit ID, while RewardedLoadCallback receives the
        // caller's adUnitId.
        RewardedAd.load(ad.context, config.adUnitId, AdRequest.Builder().build(), RewardedLoadCallback(ad, adUnitId))
    }
}
