package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

import kotlin.Unit;

public final class UserRewardedNotifier implements Runnable {
    public final VelocityRewardedAdListener ad;
    public final VelocityRewardedAd rewardedAd;
    public final VelocityRewardedAd volume;

    /**
     * The first ad is checked for destruction; the third is what the listener receives.
     */
    public UserRewardedNotifier(VelocityRewardedAd velocityRewardedAd, VelocityRewardedAdListener velocityRewardedAdListener, VelocityRewardedAd velocityRewardedAd2) {
        this.volume = velocityRewardedAd;
        this.ad = velocityRewardedAdListener;
        this.rewardedAd = velocityRewardedAd2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Drops the callback if the ad was destroyed before this runnable ran.
        if (this.volume.isDestroyed$velocityadssdk_release()) {
            return;
        }
        try {
            this.ad.onUserRewarded(this.rewardedAd);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th) {
            VelocityLogger.log(null, "Publisher callback 'onUserRewarded' threw an exception", 56, th);
        }
    }
}
