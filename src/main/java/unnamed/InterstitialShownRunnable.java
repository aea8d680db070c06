package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.VelocityInterstitialAd;

/**
 * Delivers onAdShown to the publisher listener when run.
 */
public final class InterstitialShownRunnable implements Runnable
{
    public final VelocityInterstitialAd $callbackAd;
    public final VelocityInterstitialAd $this_safeDispatchShown;
    public final VelocityInterstitialAdListener $this_safeDispatchStringShown;
    
    public InterstitialShownRunnable(final VelocityInterstitialAd $this_safeDispatchShown, final VelocityInterstitialAdListener $this_safeDispatchStringShown, final VelocityInterstitialAd $callbackAd) {
        this.$this_safeDispatchShown = $this_safeDispatchShown;
        this.$this_safeDispatchStringShown = $this_safeDispatchStringShown;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // A shown event queued before destroy is dropped, because the check happens at run time.
        if (this.$this_safeDispatchShown.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable from publisher code is logged and not rethrown from run().
        try {
            this.$this_safeDispatchStringShown.onAdShown(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdShown' threw an exception", 56, t);
        }
    }
}
