package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

/**
 * Delivers onAdDismissed to the publisher listener when run.
 */
public final class InterstitialDismissRunnable implements Runnable
{
    public final VelocityInterstitialAd $callbackAd;
    public final VelocityInterstitialAd $this_safeDispatchDismiss;
    public final VelocityInterstitialAdListener $this_safeDispatchStringDismiss;
    
    public InterstitialDismissRunnable(final VelocityInterstitialAd $this_safeDispatchDismiss, final VelocityInterstitialAdListener $this_safeDispatchStringDismiss, final VelocityInterstitialAd $callbackAd) {
        this.$this_safeDispatchDismiss = $this_safeDispatchDismiss;
        this.$this_safeDispatchStringDismiss = $this_safeDispatchStringDismiss;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // Checked at run time, so a dismiss queued before the ad was destroyed is dropped.
        if (this.$this_safeDispatchDismiss.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Throwables from publisher code, including Errors, are logged and not rethrown, so run()
        // always returns normally.
        try {
            this.$this_safeDispatchStringDismiss.onAdDismissed(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdDismissed' threw an exception", 56, t);
        }
    }
}
