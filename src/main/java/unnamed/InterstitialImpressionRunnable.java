/*
 * Deferred delivery of an interstitial impression. When run, it calls onAdImpression with
 * callbackAd unless ad is destroyed by then.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

public final class InterstitialImpressionRunnable implements Runnable
{
    public final VelocityInterstitialAd callbackAd;
    public final VelocityInterstitialAd ad;
    public final VelocityInterstitialAdListener listener;
    
    public InterstitialImpressionRunnable(final VelocityInterstitialAd ad, final VelocityInterstitialAdListener listener, final VelocityInterstitialAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        // The destroyed check uses ad, while the listener receives callbackAd. The two are
        // separate fields.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Publisher exceptions of any kind are caught and logged, so the thread running this task
        // is never interrupted by them.
        try {
            this.listener.onAdImpression(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdImpression' threw an exception", 56, t);
        }
    }
}
