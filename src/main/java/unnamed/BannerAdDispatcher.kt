/*
 * Reports a banner ad load failure by handing the ad, listener and error to an
 * AdFailedToLoadNotifier.
 */
package unnamed

import io.meltavan.sdk.listeners.VelocityBannerAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityBannerAd

object BannerAdDispatcher {
    fun dispatchBannerAdEvent(
        listener: VelocityBannerAdListener,
        ad: VelocityBannerAd,
        error: MeltaVanError
    ) {
        // Posted, not run inline: this call returns before the listener is called on the handler's
        // thread.
        MainThreadHolder.mainHandler.post(
            AdFailedToLoadNotifier(
                ad,
                listener,
                ad,
                error
            )
        )
    }
}
