/*
 * Public banner ad handle: load, destroy, the destroyed check and toString all go through a
 * BannerAdController that holds the ad's state. updateView moves a loaded ad to another banner
 * view without reloading. It unhooks the old view's listener, binds the ad size, re-points the
 * controller's weak view reference, moves the player into the new view, and installs a fresh
 * background-pause listener on both sides. Finally it re-checks the surface and restarts any
 * impression tracking that has not fired yet against the new view.
 */
package io.meltavan.sdk.models

import android.view.ViewGroup
import android.widget.FrameLayout
import io.meltavan.sdk.ads.banner.VelocityBannerAdView
import io.meltavan.sdk.listeners.VelocityBannerAdListener

import java.lang.ref.WeakReference

import unnamed.AdLifecycle
import unnamed.BackgroundPauseListener
import unnamed.BannerAdController
import unnamed.BannerSurfaceContent

class VelocityBannerAd(
    val adRequest: VelocityBannerAdRequest
) {
    /**
     * updateView reads and rewrites this controller's view reference, surface, listener and
     * impression monitor directly.
     */
    internal var controller = BannerAdController(this)

    internal val isDestroyed: Boolean
        get() = controller.stateMachine.currentState == AdLifecycle.AdLifecycleState.DESTROYED

    fun destroy() = controller.destroy()

    fun load(
        bannerView: VelocityBannerAdView,
        listener: VelocityBannerAdListener
    ) = controller.load(bannerView, listener)

    /** Attaches this ad to a different [VelocityBannerAdView] without reloading. */
    fun updateView(newBannerView: VelocityBannerAdView) {
        // A destroyed ad ignores the call entirely.
        if (controller.stateMachine.currentState == AdLifecycle.AdLifecycleState.DESTROYED) return

        if (controller.released) {
            // After release, a view that already has a listener or a bound size is left untouched;
            // otherwise it is only marked collapsed.
            if (newBannerView.lifecycleListener != null || newBannerView.boundAdSize != null) return
            newBannerView.collapsed = true
            return
        }

        val oldView = controller.bannerViewRef?.get()
        val previousLifecycle = controller.lifecycleListener
        // The old view's listener is cleared only if it is still the one this controller
        // installed, so a listener that another ad has since placed there is kept.
        if (previousLifecycle != null && oldView != null &&
            oldView.lifecycleListener === previousLifecycle
        ) {
            oldView.lifecycleListener = null
        }

        newBannerView.boundAdSize = controller.ad.adRequest.adSize
        controller.bannerViewRef = WeakReference(newBannerView)

        controller.surfaceContent?.let { surface ->
            surface.viewRef = WeakReference(newBannerView)
            // The player itself moves into the new view, as it is, without reloading.
            (surface.player.parent as? ViewGroup)?.removeView(surface.player)
            newBannerView.addView(surface.player, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val old = newBannerView.installedSurface as? BannerSurfaceContent
            newBannerView.installedSurface = surface
            // If the new view held a different surface, that surface is scheduled to check again
            // because it is no longer the installed one.
            if (old != null && old !== surface) old.scheduleCheck()
        }

        // One fresh listener is shared by the controller and the new view, so the identity check
        // above works on the next move.
        BackgroundPauseListener(controller).also { listener ->
            controller.lifecycleListener = listener
            newBannerView.lifecycleListener = listener
        }

        controller.surfaceContent?.checkInstalled()

        // Restart impression tracking that has not fired yet against the new view.
        val onImpression = controller.onImpression
        val tracker = controller.impressionMonitor
        // Only an impression not yet counted is restarted; once impressed, the old monitor is left
        // as it is.
        if (tracker != null && !tracker.impressed.get() && onImpression != null) {
            // Stops the old monitor and cancels its pending poll before replacing it, so two
            // monitors never poll at once.
            tracker.tracking.set(false)
            tracker.handler.removeCallbacks(tracker.pollRunnable)
            val newTracker = controller.impressionMonitorFactory.invoke(newBannerView, onImpression)
            controller.impressionMonitor = newTracker
            // Tracking starts right away only if the new view is visible.
            if (newBannerView.isBannerVisible()) newTracker.startTracking()
        }
    }

    override fun toString(): String {
        return "VelocityBannerAd(adUnitId=${adRequest.adUnitId}, state=${controller.stateMachine.currentState.name})"
    }
}
