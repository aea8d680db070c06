package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

/**
 * Delivers onAdClicked to the rewarded ad's publisher listener when run.
 */
public final class RewardedClickRunnable implements Runnable
{
    public final VelocityRewardedAd $callbackAd;
    public final VelocityRewardedAd $this_safeDispatchClick;
    public final VelocityRewardedAdListener $this_safeDispatchStringClick;
    
    public RewardedClickRunnable(final VelocityRewardedAd $this_safeDispatchClick, final VelocityRewardedAdListener $this_safeDispatchStringClick, final VelocityRewardedAd $callbackAd) {
        this.$this_safeDispatchClick = $this_safeDispatchClick;
        this.$this_safeDispatchStringClick = $this_safeDispatchStringClick;
        this.$callbackAd = $callbackAd;
    }
    
    @Override
    public final void run() {
        // Checked at run time, so a click queued before destroy is dropped.
        if (this.$this_safeDispatchClick.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Publisher exceptions are logged and kept from escaping run().
        try {
            this.$this_safeDispatchStringClick.onAdClicked(this.$callbackAd);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdClicked' threw an exception", 56, t);
        }
    }
}
