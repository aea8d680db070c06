/*
 * The three fields are fixed at construction. run re-checks the destroyed flag each time it
 * executes, so a destroy after posting suppresses the click.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.VelocityBannerAd;

/**
 * Runnable that delivers onAdClicked to the listener unless the ad is destroyed by the time it
 * runs.
 */
public final class AdClickedNotifier implements Runnable {
    public final VelocityBannerAd ad;
    public final VelocityBannerAdListener listener;
    /**
     * This is the object handed to the listener. It is kept apart from ad, because only ad gates
     * delivery.
     */
    public final VelocityBannerAd callbackAd;

    public AdClickedNotifier(VelocityBannerAd ad, VelocityBannerAdListener listener, VelocityBannerAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }

    @Override
    public final void run() {
        if (!this.ad.isDestroyed$velocityadssdk_release()) {
            try {
                this.listener.onAdClicked(this.callbackAd);
            } catch (Throwable th) {
                // Catching Throwable keeps a failing publisher callback from escaping run into the
                // executing thread.
                VelocityLogger.log(null, "Publisher callback 'onAdClicked' threw an exception", 56, th);
            }
        }
    }
}
