package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

/**
 * Delivers onAdLoaded to the publisher listener when run.
 */
public final class InterstitialLoadedRunnable implements Runnable
{
    public final VelocityInterstitialAd $callbackAd;
    public final VelocityInterstitialAd $this_safeDispatchLoaded;
    public final VelocityInterstitialAdListener $this_safeDispatchStringLoaded;
    
    public InterstitialLoadedRunnable(final VelocityInterstitialAd $this_safeDispatchLoaded, final VelocityInterstitialAdListener $this_safeDispatchStringLoaded, final VelocityInterstitialAd $callbackAd) {
        this.$this_safeDispatchLoaded = $this_safeDispatchLoaded;
        this.$this_safeDispatchStringLoaded = $this_safeDispatchStringLoaded;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // Destruction is checked when the runnable runs, not when it is built, so a stale load is
        // dropped.
        if (this.$this_safeDispatchLoaded.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Publisher exceptions are logged and not rethrown from run().
        try {
            this.$this_safeDispatchStringLoaded.onAdLoaded(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdLoaded' threw an exception", 56, t);
        }
    }
}
