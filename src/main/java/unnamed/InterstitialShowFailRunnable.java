/*
 * Reports a failed interstitial show from a deferred task by passing callbackAd and the stored
 * error to onAdFailedToShow.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityInterstitialAd;

public final class InterstitialShowFailRunnable implements Runnable
{
    public final VelocityInterstitialAd callbackAd;
    public final MeltaVanError error;
    public final VelocityInterstitialAd ad;
    public final VelocityInterstitialAdListener listener;
    
    /**
     * The error is fixed at construction. Later changes to the ad do not alter what is reported.
     */
    public InterstitialShowFailRunnable(final VelocityInterstitialAd ad, final VelocityInterstitialAdListener listener, final VelocityInterstitialAd callbackAd, final MeltaVanError error) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
        this.error = error;
    }
    
    @Override
    public final void run() {
        // Evaluated when the task runs, so an ad destroyed between queuing and running produces no
        // callback.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable thrown by the publisher, Errors included, is logged here rather than
        // propagated to the running thread.
        try {
            // The listener receives callbackAd, while the destroyed test above reads ad.
            this.listener.onAdFailedToShow(this.callbackAd, this.error);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdFailedToShow' threw an exception", 56, t);
        }
    }
}
