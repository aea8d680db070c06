/*
 * A task that tells the publisher's rewarded-ad listener an ad was shown, skipping the call if the
 * ad is destroyed and logging, not propagating, anything the listener throws.
 */
package unnamed;

import io.meltavan.sdk.listeners.VelocityRewardedAdListener;
import io.meltavan.sdk.models.VelocityRewardedAd;

public final class RewardedAdShownNotifier implements Runnable {
    public final VelocityRewardedAdListener listener;
    public final VelocityRewardedAd shownAd;
    public final VelocityRewardedAd ad;

    public RewardedAdShownNotifier(VelocityRewardedAd ad, VelocityRewardedAdListener listener, VelocityRewardedAd shownAd) {
        this.ad = ad;
        this.listener = listener;
        this.shownAd = shownAd;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The destroyed state is read at run time, so a callback already queued before destroy
        // does nothing.
        if (this.ad.isDestroyed$velocityadssdk_release()) {
            return;
        }
        try {
            // shownAd is what the listener gets; ad only decides whether the call happens.
            this.listener.onAdShown(this.shownAd);
        } catch (Throwable th) {
            VelocityLogger.log(null, "Publisher callback 'onAdShown' threw an exception", 56, th);
        }
    }
}
