/*
 * Reports a failed rewarded-ad load from a deferred task by passing callbackAd and the captured
 * error to onAdFailedToLoad.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class RewardedLoadFailRunnable implements Runnable
{
    public final VelocityRewardedAd callbackAd;
    public final MeltaVanError error;
    public final VelocityRewardedAd ad;
    public final VelocityRewardedAdListener listener;
    
    /**
     * The error is captured at construction, so the reported error is the one from when it was
     * queued.
     */
    public RewardedLoadFailRunnable(final VelocityRewardedAd ad, final VelocityRewardedAdListener listener, final VelocityRewardedAd callbackAd, final MeltaVanError error) {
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
        // Publisher exceptions, Errors included, are logged and not passed to the thread running
        // the task.
        try {
            // The check above reads ad, while the listener gets callbackAd.
            this.listener.onAdFailedToLoad(this.callbackAd, this.error);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdFailedToLoad' threw an exception", 56, t);
        }
    }
}
