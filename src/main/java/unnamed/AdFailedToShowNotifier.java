/*
 * Stores an ad, listener, callback ad and error. The destroyed check runs at execution time, so a
 * show failure queued before the ad was destroyed is silently discarded.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityBannerAd;

/**
 * Runnable that passes the stored error to onAdFailedToShow unless the ad has been destroyed by
 * the time it runs.
 */
public final class AdFailedToShowNotifier implements Runnable {
    public final VelocityBannerAd ad;
    public final MeltaVanError error;
    public final VelocityBannerAdListener listener;
    public final VelocityBannerAd callbackAd;

    /**
     * As with the load variant, error is the fourth argument even though it is the second field.
     */
    public AdFailedToShowNotifier(VelocityBannerAd ad, VelocityBannerAdListener listener, VelocityBannerAd callbackAd, MeltaVanError error) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
        this.error = error;
    }

    @Override
    public final void run() {
        if (!this.ad.isDestroyed$velocityadssdk_release()) {
            try {
                this.listener.onAdFailedToShow(this.callbackAd, this.error);
            } catch (Throwable th) {
                // A publisher exception is logged here instead of propagating out of run to the
                // thread executing it.
                VelocityLogger.log(null, "Publisher callback 'onAdFailedToShow' threw an exception", 56, th);
            }
        }
    }
}
