/*
 * Public interstitial handle that forwards load, show, destroy and readiness to its
 * InterstitialAdController. The destroyed check and toString both read the controller's state
 * machine.
 */
package io.meltavan.sdk.models

import android.content.Context

import io.meltavan.sdk.fullscreen.AdStateMachine
import io.meltavan.sdk.listeners.VelocityInterstitialAdListener

import unnamed.InterstitialAdController

class VelocityInterstitialAd(
    val adRequest: VelocityInterstitialAdRequest
) : VelocityFullscreenAd {
    internal var controller = InterstitialAdController(this)

    fun load(listener: VelocityInterstitialAdListener) = controller.load(listener)
    fun show(context: Context) = controller.show(context)
    override fun destroy() = controller.destroy()
    override fun isReady(): Boolean = controller.isReady()

    /**
     * True only in the DESTROYED state; any other state, loaded or not, reads false.
     */
    internal val isDestroyed: Boolean
        get() = controller.state.currentState() == AdStateMachine.AdState.DESTROYED

    override fun toString(): String =
        "VelocityInterstitialAd(adUnitId=${adRequest.adUnitId}, state=${controller.state.currentState()})"
}
