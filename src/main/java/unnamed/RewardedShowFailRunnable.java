/*
 * Reports a failed rewarded-ad show from a deferred task, calling onAdFailedToShow with callbackAd
 * and the stored error.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class RewardedShowFailRunnable implements Runnable
{
    public final VelocityRewardedAd callbackAd;
    public final MeltaVanError error;
    public final VelocityRewardedAd ad;
    public final VelocityRewardedAdListener listener;
    
    /**
     * The error is captured when built, so the listener gets that error unchanged.
     */
    public RewardedShowFailRunnable(final VelocityRewardedAd ad, final VelocityRewardedAdListener listener, final VelocityRewardedAd callbackAd, final MeltaVanError error) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
        this.error = error;
    }
    
    @Override
    public final void run() {
        // Evaluated at run time, so an ad destroyed before the task runs produces no callback.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable thrown by the publisher is caught and logged rather than propagated.
        try {
            // callbackAd is what the listener sees; the destroyed test above uses ad.
            this.listener.onAdFailedToShow(this.callbackAd, this.error);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdFailedToShow' threw an exception", 56, t);
        }
    }
}
