package io.meltavan.sdk.listeners

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityNativeAd

/**
 * Callback interface for native ad lifecycle events.
 *
 * Unlike fullscreen ads (interstitial, rewarded), native ad listeners do not have
 * `onAdShown` or `onAdDismissed` callbacks.
 */
interface VelocityNativeAdListener {

    /**
     * Callback triggered when the native ad has successfully loaded.
     *
     * @param nativeAd The [VelocityNativeAd] wrapper containing the loaded ad content.
     */
    fun onAdLoaded(nativeAd: VelocityNativeAd)

    /**
     * Callback triggered when the native ad fails to load.
     *
     * @param nativeAd The [VelocityNativeAd] instance that encountered an error.
     * @param error    The [MeltaVanError] containing the error code and description.
     */
    fun onAdFailedToLoad(nativeAd: VelocityNativeAd, error: MeltaVanError)

    /**
     * Callback triggered when the user clicks the native ad.
     *
     * @param nativeAd The [VelocityNativeAd] that was clicked.
     */
    fun onAdClicked(nativeAd: VelocityNativeAd) {}

    /**
     * Callback triggered when an impression is recorded.
     *
     * @param nativeAd The [VelocityNativeAd] that received the impression.
     */
    fun onAdImpression(nativeAd: VelocityNativeAd) {}
}
