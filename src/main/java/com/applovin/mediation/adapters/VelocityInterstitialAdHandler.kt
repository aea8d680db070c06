package com.applovin.mediation.adapters

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityFullscreenAd

/**
 * Forwards Velocity interstitial callbacks to a [MaxInterstitialAdapterListener].
 *
 * The listener passed to the constructor receives callbacks until
 * [attachShowListener] replaces it.
 */
class VelocityInterstitialAdHandler(
    private var listener: MaxInterstitialAdapterListener,
    private val onDismissed: () -> Unit = {},
) : VelocityInterstitialAdListener {
    /**
     * Replaces the listener that receives all subsequent callbacks.
     */
    fun attachShowListener(showListener: MaxInterstitialAdapterListener) {
        // From here on, every callback goes only to showListener. The listener given at
        // construction receives nothing more.
        listener = showListener
    }

    override fun onAdLoaded(ad: VelocityFullscreenAd) = listener.onInterstitialAdLoaded()

    override fun onAdFailedToLoad(ad: VelocityFullscreenAd, error: MeltaVanError) {
        // Velocity errors are mapped to MAX errors before being forwarded.
        listener.onInterstitialAdLoadFailed(MeltaVanErrorMapper.toMaxAdapterError(error))
    }

    override fun onAdShown(ad: VelocityFullscreenAd) = listener.onInterstitialAdDisplayed()

    override fun onAdFailedToShow(ad: VelocityFullscreenAd, error: MeltaVanError) {
        listener.onInterstitialAdDisplayFailed(MeltaVanErrorMapper.toMaxAdapterError(error))
    }

    override fun onAdClicked(ad: VelocityFullscreenAd) = listener.onInterstitialAdClicked()

    override fun onAdDismissed(ad: VelocityFullscreenAd) {
        // MAX is told the ad is hidden before onDismissed runs.
        listener.onInterstitialAdHidden()
        onDismissed()
    }

    // Impressions are not forwarded to MAX.
    override fun onAdImpression(ad: VelocityFullscreenAd) {
    }
}
