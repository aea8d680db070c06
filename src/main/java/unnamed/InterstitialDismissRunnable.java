/*
 * Reports an interstitial dismissal from a queued task. When run, it skips the callback if ad is
 * destroyed and otherwise passes callbackAd to onAdDismissed.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

public final class InterstitialDismissRunnable implements Runnable
{
    public final VelocityInterstitialAd callbackAd;
    public final VelocityInterstitialAd ad;
    public final VelocityInterstitialAdListener listener;
    
    public InterstitialDismissRunnable(final VelocityInterstitialAd ad, final VelocityInterstitialAdListener listener, final VelocityInterstitialAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        // Checked when the task runs rather than when it is built, so a dismissal queued before
        // destroy is dropped.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Even an Error from publisher code is logged here instead of propagating.
        try {
            this.listener.onAdDismissed(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdDismissed' threw an exception", 56, t);
        }
    }
}
