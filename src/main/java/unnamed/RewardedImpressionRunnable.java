package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

/**
 * Delivers onAdImpression to the rewarded ad's publisher listener when run.
 */
public final class RewardedImpressionRunnable implements Runnable
{
    public final VelocityRewardedAd $callbackAd;
    public final VelocityRewardedAd $this_safeDispatchImpression;
    public final VelocityRewardedAdListener $this_safeDispatchStringImpression;
    
    public RewardedImpressionRunnable(final VelocityRewardedAd $this_safeDispatchImpression, final VelocityRewardedAdListener $this_safeDispatchStringImpression, final VelocityRewardedAd $callbackAd) {
        this.$this_safeDispatchImpression = $this_safeDispatchImpression;
        this.$this_safeDispatchStringImpression = $this_safeDispatchStringImpression;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // Destruction is checked at run time, so an impression queued before destroy is never
        // reported.
        if (this.$this_safeDispatchImpression.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Any Throwable from publisher code is logged and does not escape run().
        try {
            this.$this_safeDispatchStringImpression.onAdImpression(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdImpression' threw an exception", 56, t);
        }
    }
}
