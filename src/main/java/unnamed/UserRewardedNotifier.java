/*
 * A task that passes the reward event to the publisher's rewarded-ad listener, unless the owning
 * ad has been destroyed; a Throwable from the listener is logged rather than allowed to escape the
 * task.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class UserRewardedNotifier implements Runnable {
    public final VelocityRewardedAdListener listener;
    public final VelocityRewardedAd rewardedAd;
    public final VelocityRewardedAd ad;

    public UserRewardedNotifier(VelocityRewardedAd ad, VelocityRewardedAdListener listener, VelocityRewardedAd rewardedAd) {
        this.ad = ad;
        this.listener = listener;
        this.rewardedAd = rewardedAd;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The check happens when run, not when queued, so a reward callback posted before destroy
        // is silently dropped.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        try {
            // rewardedAd is what the listener receives; ad only gates whether the call happens.
            this.listener.onUserRewarded(this.rewardedAd);
        } catch (Throwable th) {
            VelocityLogger.log(null, "Publisher callback 'onUserRewarded' threw an exception", 56, th);
        }
    }
}
