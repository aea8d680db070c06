/*
 * Deferred notice that an interstitial was shown. When run, it calls onAdShown with callbackAd
 * unless ad is destroyed by then.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

public final class InterstitialShownRunnable implements Runnable
{
    public final VelocityInterstitialAd callbackAd;
    public final VelocityInterstitialAd ad;
    public final VelocityInterstitialAdListener listener;
    
    public InterstitialShownRunnable(final VelocityInterstitialAd ad, final VelocityInterstitialAdListener listener, final VelocityInterstitialAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        // Checked at run time, not at construction, so a notice queued before destroy is skipped.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // A throwing listener is caught and logged, so the failure stays inside this task.
        try {
            this.listener.onAdShown(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdShown' threw an exception", 56, t);
        }
    }
}
