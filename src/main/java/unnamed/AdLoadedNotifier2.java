package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

import kotlin.Unit;

public final class AdLoadedNotifier2 implements Runnable {
    public final VelocityRewardedAdListener ad;
    public final VelocityRewardedAd loadedAd;
    public final VelocityRewardedAd volume;

    /**
     * The first ad is checked for destruction; the third is what the listener receives.
     */
    public AdLoadedNotifier2(VelocityRewardedAd velocityRewardedAd, VelocityRewardedAdListener velocityRewardedAdListener, VelocityRewardedAd velocityRewardedAd2) {
        this.volume = velocityRewardedAd;
        this.ad = velocityRewardedAdListener;
        this.loadedAd = velocityRewardedAd2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Drops the callback if the ad was destroyed before this runnable ran.
        if (this.volume.isDestroyed$velocityadssdk_release()) {
            return;
        }
        try {
            this.ad.onAdLoaded(this.loadedAd);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th) {
            VelocityLogger.log(null, "Publisher callback 'onAdLoaded' threw an exception", 56, th);
        }
    }
}
