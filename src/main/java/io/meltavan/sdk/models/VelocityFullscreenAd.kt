package io.meltavan.sdk.models

/**
 * A fullscreen ad: implemented by [VelocityInterstitialAd] and [VelocityRewardedAd], and passed to
 * their listeners.
 */
interface VelocityFullscreenAd {

    /** Returns true when the ad is loaded and can be shown. */
    fun isReady(): Boolean

    /** Destroys this ad instance. */
    fun destroy()
}
