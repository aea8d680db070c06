package io.meltavan.sdk.listeners

/**
 * Listener for interstitial ad lifecycle events.
 *
 * Inherits all callbacks from [VelocityFullscreenAdListener].
 * See that interface for detailed callback documentation.
 *
 * @see VelocityFullscreenAdListener
 */
interface VelocityInterstitialAdListener : VelocityFullscreenAdListener
