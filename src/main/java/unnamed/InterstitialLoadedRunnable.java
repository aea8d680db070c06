/*
 * Tells the publisher's listener that an interstitial loaded, from a deferred task. When run, it
 * calls onAdLoaded with callbackAd only if ad is not destroyed.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

public final class InterstitialLoadedRunnable implements Runnable
{
    public final VelocityInterstitialAd callbackAd;
    public final VelocityInterstitialAd ad;
    public final VelocityInterstitialAdListener listener;
    
    public InterstitialLoadedRunnable(final VelocityInterstitialAd ad, final VelocityInterstitialAdListener listener, final VelocityInterstitialAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        // Tested at run time, so a load notice queued before destruction is dropped.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Listener failures are logged and swallowed so they never escape the task.
        try {
            this.listener.onAdLoaded(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdLoaded' threw an exception", 56, t);
        }
    }
}
