package io.meltavan.sdk.listeners

import io.meltavan.sdk.models.VelocityFullscreenAd

/**
 * Listener for rewarded ad lifecycle events.
 *
 * Extends [VelocityFullscreenAdListener] with a reward-specific callback.
 */
interface VelocityRewardedAdListener : VelocityFullscreenAdListener {

    /**
     * Called when the user has earned the reward.
     *
     * @param ad The [VelocityFullscreenAd] for which the reward was earned.
     */
    fun onUserRewarded(ad: VelocityFullscreenAd)
}
