package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

/**
 * Delivers onAdDismissed to the rewarded ad's publisher listener when run.
 */
public final class RewardedDismissRunnable implements Runnable
{
    public final VelocityRewardedAd $callbackAd;
    public final VelocityRewardedAd $this_safeDispatchDismiss;
    public final VelocityRewardedAdListener $this_safeDispatchStringDismiss;
    
    public RewardedDismissRunnable(final VelocityRewardedAd $this_safeDispatchDismiss, final VelocityRewardedAdListener $this_safeDispatchStringDismiss, final VelocityRewardedAd $callbackAd) {
        this.$this_safeDispatchDismiss = $this_safeDispatchDismiss;
        this.$this_safeDispatchStringDismiss = $this_safeDispatchStringDismiss;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // Destruction is checked at run time, so a dismiss queued before destroy is dropped.
        if (this.$this_safeDispatchDismiss.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Throwables from publisher code are logged and not rethrown from run().
        try {
            this.$this_safeDispatchStringDismiss.onAdDismissed(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdDismissed' threw an exception", 56, t);
        }
    }
}
