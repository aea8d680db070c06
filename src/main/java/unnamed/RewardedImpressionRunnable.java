/*
 * Deferred delivery of a rewarded-ad impression: onAdImpression receives callbackAd unless ad is
 * destroyed when the task runs.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class RewardedImpressionRunnable implements Runnable
{
    public final VelocityRewardedAd callbackAd;
    public final VelocityRewardedAd ad;
    public final VelocityRewardedAdListener listener;
    
    public RewardedImpressionRunnable(final VelocityRewardedAd ad, final VelocityRewardedAdListener listener, final VelocityRewardedAd callbackAd) {
        this.ad = ad;
        this.listener = listener;
        this.callbackAd = callbackAd;
    }
    
    @Override
    public final void run() {
        // The destroyed test reads ad, while the listener is given callbackAd; they are separate
        // fields.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // A throwing listener is caught and logged, so the failure stays inside this task.
        try {
            this.listener.onAdImpression(this.callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdImpression' threw an exception", 56, t);
        }
    }
}
