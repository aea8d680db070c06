package io.meltavan.sdk.listeners

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityBannerAd

/**
 * Listener for banner ad lifecycle events.
 */
interface VelocityBannerAdListener {

    /**
     * Called when the banner ad has been successfully loaded.
     *
     * Note: There is no `onAdDismissed` callback for banners.
     *
     * @param ad The loaded [VelocityBannerAd].
     */
    fun onAdLoaded(ad: VelocityBannerAd)

    /**
     * Called when the banner ad failed to load.
     *
     * @param ad    The [VelocityBannerAd] that failed.
     * @param error The [MeltaVanError] describing the failure.
     */
    fun onAdFailedToLoad(ad: VelocityBannerAd, error: MeltaVanError)

    /**
     * Called when the banner ad failed to show on screen.
     *
     * @param ad    The [VelocityBannerAd] that failed to show.
     * @param error The [MeltaVanError] describing the failure.
     */
    fun onAdFailedToShow(ad: VelocityBannerAd, error: MeltaVanError) {}

    /**
     * Called when the banner ad was clicked by the user.
     *
     * @param ad The [VelocityBannerAd] that was clicked.
     */
    fun onAdClicked(ad: VelocityBannerAd) {}

    /**
     * Called when an impression is recorded for the banner ad.
     *
     * @param ad The [VelocityBannerAd] that received the impression.
     */
    fun onAdImpression(ad: VelocityBannerAd) {}
}
