/*
 * Loads a Google banner or medium-rectangle ad for a MAX banner request. load() suspends while
 * ConfigFetcher maps the MAX ad unit to a config, and a null config is reported to MAX as a load
 * failure. Otherwise it builds an AdView with the config's Google unit, stores it on bannerAd,
 * gives it a BannerAdListener and starts the request.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import config.ConfigFetcher

internal class BannerAdLoader(
    private val adUnitId: String,
    private val bannerAd: SoltaLinBannerAd
) {

    suspend fun load() {
        val config = ConfigFetcher.fetch(adUnitId, bannerAd.context)
        if (config == null) {
            SoltaLinAdapter.logDebug("[Banner] No config found for adunit: $adUnitId")
            bannerAd.listener.onAdViewAdLoadFailed(
                MaxAdapterError(SoltaLinAdapter.ERROR_CODE_NO_CONFIG, "Failed to fetch config for adunit: $adUnitId")
            )
        } else {
            SoltaLinAdapter.logDebug("[Banner] Loading Google ad with unit: ${config.adUnitId}")
            // Only the MREC format gets the medium rectangle; any other format falls back to the
            // standard banner size.
            val adSize = if (bannerAd.adFormat == MaxAdFormat.MREC) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER
            val adView = AdView(bannerAd.context).apply {
                setAdSize(adSize)
                setAdUnitId(config.adUnitId)
            }
            bannerAd.adView = adView
            adView.adListener = BannerAdListener(bannerAd, adView)
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}
