/*
 * Delivers an interstitial click to the publisher's listener as a deferred task. When run, it does
 * nothing if ad is destroyed by then; otherwise it calls onAdClicked with callbackAd.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

public final class InterstitialClickRunnable implements Runnable
{
    public final VelocityInterstitialAd callbackAd;
    public final VelocityInterstitialAd ad;
    public final VelocityInterstitialAdListener listener;
    
    public InterstitialClickRunnable(final VelocityInterstitialAd ad, final VelocityInterstitialAdListener listener, final VelocityInterstitialAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable from the listener is caught and logged, so it cannot reach the thread
        // running this task.
        try {
            this.listener.onAdClicked(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdClicked' threw an exception", 56, t);
        }
    }
}
