/*
 * Maps the MAX banner format to a Velocity size, creates a view on the given activity and loads
 * one ad into it. The ad is kept so that destroy can release it. MAX receives the loaded view
 * through onAdViewAdLoaded, and every MeltaVan failure passes through MeltaVanErrorMapper.
 */
package com.applovin.mediation.adapters

import android.app.Activity

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

import io.meltavan.sdk.ads.banner.VelocityBannerAdView
import io.meltavan.sdk.listeners.VelocityBannerAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityBannerAd
import io.meltavan.sdk.models.VelocityBannerAdRequest
import io.meltavan.sdk.models.VelocityBannerAdSize

/**
 * Loads one Velocity banner for MAX and forwards its callbacks to a [MaxAdViewAdapterListener].
 */
class VelocityBannerAdHandler {
    private var bannerAd: VelocityBannerAd? = null

    fun load(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener,
    ) {
        // MREC and LEADER get their own sizes. Every other format, BANNER included, gets the
        // standard banner size.
        val adSize = when (adFormat) {
            MaxAdFormat.MREC -> VelocityBannerAdSize.MREC
            MaxAdFormat.LEADER -> VelocityBannerAdSize.LEADERBOARD
            else -> VelocityBannerAdSize.BANNER
        }
        // The view passed to load here is the same object later handed to MAX in onAdLoaded.
        val adView = VelocityBannerAdView(activity)
        val ad = VelocityBannerAd(
            VelocityBannerAdRequest.Builder(parameters.thirdPartyAdPlacementId, adSize).build(),
        )
        // The ad is stored before load starts, so destroy can release it even while its load is
        // still pending.
        bannerAd = ad
        ad.load(adView, object : VelocityBannerAdListener {
            override fun onAdLoaded(ad: VelocityBannerAd) = listener.onAdViewAdLoaded(adView)

            override fun onAdFailedToLoad(ad: VelocityBannerAd, error: MeltaVanError) {
                listener.onAdViewAdLoadFailed(MeltaVanErrorMapper.toMaxAdapterError(error))
            }

            override fun onAdFailedToShow(ad: VelocityBannerAd, error: MeltaVanError) {
                listener.onAdViewAdDisplayFailed(MeltaVanErrorMapper.toMaxAdapterError(error))
            }

            override fun onAdClicked(ad: VelocityBannerAd) = listener.onAdViewAdClicked()

            // MAX counts a banner as displayed when its impression is recorded.
            override fun onAdImpression(ad: VelocityBannerAd) = listener.onAdViewAdDisplayed()
        })
    }

    /** Destroys the banner, if any, and drops it. */
    fun destroy() {
        bannerAd?.destroy()
        bannerAd = null
    }
}
