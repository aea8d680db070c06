/*
 * Delivers a rewarded-ad click as a deferred task. When run, it calls onAdClicked with callbackAd
 * unless ad has been destroyed by then.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class RewardedClickRunnable implements Runnable
{
    public final VelocityRewardedAd callbackAd;
    public final VelocityRewardedAd ad;
    public final VelocityRewardedAdListener listener;
    
    public RewardedClickRunnable(final VelocityRewardedAd ad, final VelocityRewardedAdListener listener, final VelocityRewardedAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        // Tested when the task runs, so a click queued before destroy is dropped.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Listener exceptions, even Errors, are logged and kept from reaching the running thread.
        try {
            this.listener.onAdClicked(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdClicked' threw an exception", 56, t);
        }
    }
}
