package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

/**
 * Delivers onAdClicked to the publisher listener when run.
 */
public final class InterstitialClickRunnable implements Runnable
{
    public final VelocityInterstitialAd $callbackAd;
    public final VelocityInterstitialAd $this_safeDispatchClick;
    public final VelocityInterstitialAdListener $this_safeDispatchStringClick;
    
    public InterstitialClickRunnable(final VelocityInterstitialAd $this_safeDispatchClick, final VelocityInterstitialAdListener $this_safeDispatchStringClick, final VelocityInterstitialAd $callbackAd) {
        this.$this_safeDispatchClick = $this_safeDispatchClick;
        this.$this_safeDispatchStringClick = $this_safeDispatchStringClick;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // Destruction is checked at run time, not at posting, so a click queued before destroy is
        // dropped.
        if (this.$this_safeDispatchClick.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable from publisher code is logged here instead of escaping run().
        try {
            this.$this_safeDispatchStringClick.onAdClicked(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdClicked' threw an exception", 56, t);
        }
    }
}
