package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

import kotlin.Unit;

public final class AdShownNotifier implements Runnable {
    public final VelocityRewardedAdListener ad;
    public final VelocityRewardedAd shownAd;
    public final VelocityRewardedAd volume;

    /**
     * The first ad is checked for destruction; the third is what the listener receives.
     */
    public AdShownNotifier(VelocityRewardedAd velocityRewardedAd, VelocityRewardedAdListener velocityRewardedAdListener, VelocityRewardedAd velocityRewardedAd2) {
        this.volume = velocityRewardedAd;
        this.ad = velocityRewardedAdListener;
        this.shownAd = velocityRewardedAd2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Drops the callback if the ad was destroyed before this runnable ran.
        if (this.volume.isDestroyed$velocityadssdk_release()) {
            return;
        }
        try {
            this.ad.onAdShown(this.shownAd);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th) {
            VelocityLogger.log(null, "Publisher callback 'onAdShown' threw an exception", 56, th);
        }
    }
}
