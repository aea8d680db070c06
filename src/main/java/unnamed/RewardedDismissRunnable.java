/*
 * Queued report of a rewarded-ad dismissal. When run, it passes callbackAd to onAdDismissed only
 * if ad is not destroyed.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class RewardedDismissRunnable implements Runnable
{
    public final VelocityRewardedAd callbackAd;
    public final VelocityRewardedAd ad;
    public final VelocityRewardedAdListener listener;
    
    public RewardedDismissRunnable(final VelocityRewardedAd ad, final VelocityRewardedAdListener listener, final VelocityRewardedAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        // Checked at run time, so destroying the ad after queuing suppresses the callback.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable from publisher code is caught and logged here instead of propagating.
        try {
            this.listener.onAdDismissed(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdDismissed' threw an exception", 56, t);
        }
    }
}
