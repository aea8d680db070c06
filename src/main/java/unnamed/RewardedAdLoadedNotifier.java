/*
 * A posted task that forwards the load result to the publisher's rewarded-ad listener, unless the
 * owning ad has been destroyed by then; any Throwable from the listener is logged and not
 * rethrown.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class RewardedAdLoadedNotifier implements Runnable {
    public final VelocityRewardedAdListener listener;
    public final VelocityRewardedAd loadedAd;
    public final VelocityRewardedAd ad;

    public RewardedAdLoadedNotifier(VelocityRewardedAd ad, VelocityRewardedAdListener listener, VelocityRewardedAd loadedAd) {
        this.ad = ad;
        this.listener = listener;
        this.loadedAd = loadedAd;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The check runs when the task executes, not when it is posted, so a callback queued
        // before destroy is dropped.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        try {
            // The listener receives loadedAd, while ad is only used for the destroyed check.
            this.listener.onAdLoaded(this.loadedAd);
        } catch (Throwable th) {
            VelocityLogger.log(null, "Publisher callback 'onAdLoaded' threw an exception", 56, th);
        }
    }
}
