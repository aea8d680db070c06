/*
 * Loads a Google native ad for a MAX native request and hands MAX a MaxNativeAdWrapper built from
 * its assets. load() suspends on the config lookup and reports a null config as a load failure.
 * Otherwise AdLoader sends a loaded ad to populateNativeAd and a failure to NativeAdListener.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import config.ConfigFetcher

internal class NativeAdLoader(
    private val adUnitId: String,
    private val nativeAd: SoltaLinNativeAd
) {

    suspend fun load() {
        val config = ConfigFetcher.fetch(adUnitId, nativeAd.context)
        if (config == null) {
            SoltaLinAdapter.logDebug("[Native] No config found for adunit: $adUnitId")
            nativeAd.listener.onNativeAdLoadFailed(
                MaxAdapterError(SoltaLinAdapter.ERROR_CODE_NO_CONFIG, "Failed to fetch config for adunit: $adUnitId")
            )
        } else {
            SoltaLinAdapter.logDebug("[Native] Loading Google ad with unit: ${config.adUnitId}")
            val adLoader = AdLoader.Builder(nativeAd.context, config.adUnitId)
                .forNativeAd { googleNativeAd ->
                    populateNativeAd(nativeAd, googleNativeAd)
                }
                .withAdListener(NativeAdListener(nativeAd))
                .withNativeAdOptions(NativeAdOptions.Builder().setRequestMultipleImages(false).build())
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        }
    }

    companion object {
        /**
         * Kept in the companion so it runs without a loader instance. It stores the Google ad on
         * nativeAd before notifying MAX, so the wrapper's prepareForInteraction finds it.
         */
        fun populateNativeAd(nativeAd: SoltaLinNativeAd, googleNativeAd: NativeAd) {
            SoltaLinAdapter.logDebug("[Native] Ad loaded successfully")
            nativeAd.googleNativeAd = googleNativeAd

            val maxNativeAdBuilder = MaxNativeAd.Builder()
                .setTitle(googleNativeAd.headline)
                .setBody(googleNativeAd.body)
                .setCallToAction(googleNativeAd.callToAction)
                .setIcon(googleNativeAd.icon?.drawable?.let { MaxNativeAd.MaxNativeAdImage(it) })
                .setMediaView(googleNativeAd.mediaContent?.let { content ->
                    MediaView(nativeAd.context).apply {
                        mediaContent = content
                        // A MediaView exists only when the ad has media content, and it is saved
                        // so prepareForInteraction can register it as the Google view's mediaView.
                        nativeAd.googleMediaView = this
                    }
                })
                .setAdvertiser(googleNativeAd.advertiser)
                .setStarRating(googleNativeAd.starRating)

            nativeAd.listener.onNativeAdLoaded(MaxNativeAdWrapper(nativeAd, maxNativeAdBuilder), null)
        }
    }
}
