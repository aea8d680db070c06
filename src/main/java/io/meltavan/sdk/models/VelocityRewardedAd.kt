package io.meltavan.sdk.models

import android.content.Context
import io.meltavan.sdk.fullscreen.AdStateMachine
import io.meltavan.sdk.listeners.VelocityRewardedAdListener
import unnamed.RewardedAdController

/**
 * Represents a rewarded ad.
 */
class VelocityRewardedAd(
    val adRequest: VelocityRewardedAdRequest
) : VelocityFullscreenAd {

    /**
     * Loading, showing, readiness and destruction are all delegated to this controller, which
     * receives this ad.
     */
    internal var controller: RewardedAdController = RewardedAdController(this)

    /**
     * Starts loading the rewarded ad.
     */
    fun load(listener: VelocityRewardedAdListener) {
        controller.load(listener)
    }

    /** Shows the rewarded ad if it is ready. */
    fun show(context: Context) {
        controller.show(context)
    }

    /** Returns true when the ad is ready to show. */
    override fun isReady(): Boolean = controller.isReady()

    /** Destroys this ad instance. */
    override fun destroy() {
        controller.destroy()
    }

    /** Returns true when this ad instance has been destroyed. */
    internal fun isDestroyed(): Boolean = controller.state.currentState() == AdStateMachine.AdState.DESTROYED

    /**
     * Reads the controller's current state at call time, so the output changes as the ad loads,
     * shows or is destroyed.
     */
    override fun toString(): String {
        return "VelocityRewardedAd(adUnitId=${adRequest.adUnitId}, state=${controller.state.currentState()})"
    }
}
