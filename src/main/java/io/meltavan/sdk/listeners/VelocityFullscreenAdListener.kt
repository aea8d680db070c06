package io.meltavan.sdk.listeners

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityFullscreenAd

/**
 * Listener for fullscreen ad lifecycle events.
 */
interface VelocityFullscreenAdListener {

    /**
     * Called when the ad has been successfully loaded and is ready to show.
     *
     * @param ad The [VelocityFullscreenAd] that finished loading.
     */
    fun onAdLoaded(ad: VelocityFullscreenAd)

    /**
     * Called when the ad failed to load.
     *
     * @param ad    The [VelocityFullscreenAd] that failed.
     * @param error The [MeltaVanError] describing the failure.
     */
    fun onAdFailedToLoad(ad: VelocityFullscreenAd, error: MeltaVanError)

    /**
     * Called when the ad failed to show on screen.
     *
     * @param ad    The [VelocityFullscreenAd] that failed to show.
     * @param error The [MeltaVanError] describing the failure.
     */
    fun onAdFailedToShow(ad: VelocityFullscreenAd, error: MeltaVanError) {}

    /**
     * Called when the ad was shown on screen.
     *
     * @param ad The [VelocityFullscreenAd] that was shown.
     */
    fun onAdShown(ad: VelocityFullscreenAd) {}

    /**
     * Called when an impression is recorded for the ad.
     *
     * @param ad The [VelocityFullscreenAd] that received the impression.
     */
    fun onAdImpression(ad: VelocityFullscreenAd) {}

    /**
     * Called when the ad was clicked by the user.
     *
     * @param ad The [VelocityFullscreenAd] that was clicked.
     */
    fun onAdClicked(ad: VelocityFullscreenAd) {}

    /**
     * Called when the ad was dismissed/closed by the user.
     *
     * @param ad The [VelocityFullscreenAd] that was dismissed.
     */
    fun onAdDismissed(ad: VelocityFullscreenAd) {}
}
