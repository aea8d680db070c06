package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

/**
 * Delivers onAdImpression to the publisher listener when run.
 */
public final class InterstitialImpressionRunnable implements Runnable
{
    public final VelocityInterstitialAd $callbackAd;
    public final VelocityInterstitialAd $this_safeDispatchImpression;
    public final VelocityInterstitialAdListener $this_safeDispatchStringImpression;
    
    public InterstitialImpressionRunnable(final VelocityInterstitialAd $this_safeDispatchImpression, final VelocityInterstitialAdListener $this_safeDispatchStringImpression, final VelocityInterstitialAd $callbackAd) {
        this.$this_safeDispatchImpression = $this_safeDispatchImpression;
        this.$this_safeDispatchStringImpression = $this_safeDispatchStringImpression;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // Checked at run time, so an impression queued before the ad was destroyed is never
        // reported.
        if (this.$this_safeDispatchImpression.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable from publisher code is logged here and does not escape run().
        try {
            this.$this_safeDispatchStringImpression.onAdImpression(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdImpression' threw an exception", 56, t);
        }
    }
}
