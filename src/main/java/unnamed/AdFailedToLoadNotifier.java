/*
 * Captures an ad, listener, callback ad and error at construction. run checks the destroyed flag
 * when it executes, not at creation, so a destroy in between drops the failure report.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityBannerAd;

/**
 * Runnable that passes the stored error to onAdFailedToLoad unless the ad has been destroyed by
 * the time it runs.
 */
public final class AdFailedToLoadNotifier implements Runnable {
    public final VelocityBannerAd ad;
    public final MeltaVanError error;
    public final VelocityBannerAdListener listener;
    public final VelocityBannerAd callbackAd;

    /**
     * The parameters put error last while the fields declare it second, so callers must pass it in
     * the fourth position.
     */
    public AdFailedToLoadNotifier(VelocityBannerAd ad, VelocityBannerAdListener listener, VelocityBannerAd callbackAd, MeltaVanError error) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
        this.error = error;
    }

    @Override
    public final void run() {
        if (!this.ad.isDestroyed$velocityadssdk_release()) {
            try {
                this.listener.onAdFailedToLoad(this.callbackAd, this.error);
            } catch (Throwable th) {
                // A Throwable from the publisher is logged rather than rethrown, so run returns
                // normally.
                VelocityLogger.log(null, "Publisher callback 'onAdFailedToLoad' threw an exception", 56, th);
            }
        }
    }
}
