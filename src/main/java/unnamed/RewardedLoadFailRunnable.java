package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityRewardedAd;

/**
 * Delivers onAdFailedToLoad, with the load error, to the rewarded ad's publisher listener when
 * run.
 */
public final class RewardedLoadFailRunnable implements Runnable
{
    public final VelocityRewardedAd $callbackAd;
    public final MeltaVanError $error;
    public final VelocityRewardedAd $this_safeDispatchFailedToLoad;
    public final VelocityRewardedAdListener $this_safeDispatchStringFailedToLoad;
    
    /**
     * $error is captured at construction, so the reported error is the one from when it was
     * queued.
     */
    public RewardedLoadFailRunnable(final VelocityRewardedAd $this_safeDispatchFailedToLoad, final VelocityRewardedAdListener $this_safeDispatchStringFailedToLoad, final VelocityRewardedAd $callbackAd, final MeltaVanError $error) {
        this.$this_safeDispatchFailedToLoad = $this_safeDispatchFailedToLoad;
        this.$this_safeDispatchStringFailedToLoad = $this_safeDispatchStringFailedToLoad;
        this.$callbackAd = $callbackAd;
        this.$error = $error;
    }
    
    @Override
    public final void run() {
        // A failure queued before destroy is dropped, because destruction is checked at run time.
        if (this.$this_safeDispatchFailedToLoad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        // Publisher exceptions are logged and do not escape run().
        try {
            this.$this_safeDispatchStringFailedToLoad.onAdFailedToLoad(this.$callbackAd, this.$error);
        }
        catch (final Throwable t) {
            VelocityLogger.log(null, "Publisher callback 'onAdFailedToLoad' threw an exception", 56, t);
        }
    }
}
