/*
 * Reports a failed interstitial load from a deferred task by passing callbackAd and the captured
 * error to onAdFailedToLoad.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityInterstitialAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityInterstitialAd;

public final class InterstitialLoadFailRunnable implements Runnable
{
    public final VelocityInterstitialAd callbackAd;
    public final MeltaVanError error;
    public final VelocityInterstitialAd ad;
    public final VelocityInterstitialAdListener listener;
    
    /**
     * The error is captured when the runnable is built, so the listener sees the error as it was
     * then.
     */
    public InterstitialLoadFailRunnable(final VelocityInterstitialAd ad, final VelocityInterstitialAdListener listener, final VelocityInterstitialAd callbackAd, final MeltaVanError error) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
        this.error = error;
    }
    
    @Override
    public final void run() {
        // Destruction is checked when the task runs, so an ad destroyed after queuing gets no
        // failure callback.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable from publisher code, including an Error, is caught and logged instead of
        // reaching the thread that runs this task.
        try {
            // The check above uses ad, while the callback gets callbackAd; they are separate
            // fields.
            this.listener.onAdFailedToLoad(this.callbackAd, this.error);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdFailedToLoad' threw an exception", 56, t);
        }
    }
}
