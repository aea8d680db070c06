/*
 * Keeps the ad, listener and callback ad given at construction. run reads the destroyed flag only
 * at execution, so a load result posted before destroy never reaches the listener.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.VelocityBannerAd;

/**
 * Runnable that delivers onAdLoaded to the listener unless the ad is destroyed when it runs.
 */
public final class AdLoadedNotifier implements Runnable {
    public final VelocityBannerAd ad;
    public final VelocityBannerAdListener listener;
    /**
     * This is the object the listener receives. Delivery depends solely on ad's state.
     */
    public final VelocityBannerAd callbackAd;

    public AdLoadedNotifier(VelocityBannerAd ad, VelocityBannerAdListener listener, VelocityBannerAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }

    @Override
    public final void run() {
        if (!this.ad.isDestroyed$velocityadssdk_release()) {
            try {
                this.listener.onAdLoaded(this.callbackAd);
            } catch (Throwable th) {
                // A Throwable from onAdLoaded is logged instead of propagating out of run.
                VelocityLogger.log(null, "Publisher callback 'onAdLoaded' threw an exception", 56, th);
            }
        }
    }
}
