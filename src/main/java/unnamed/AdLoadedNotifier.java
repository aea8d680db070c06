package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.VelocityBannerAd;

import kotlin.Unit;

/**
 * Runnable that delivers onAdLoaded to the listener unless adView is destroyed when it runs.
 */
public final class AdLoadedNotifier implements Runnable {
    public final VelocityBannerAd adView;
    public final VelocityBannerAdListener listener;
    public final VelocityBannerAd velocityBannerAd;

    public AdLoadedNotifier(VelocityBannerAd velocityBannerAd, VelocityBannerAdListener listener, VelocityBannerAd velocityBannerAdVar) {
        this.adView = velocityBannerAd;
        this.listener = listener;
        this.velocityBannerAd = velocityBannerAdVar;
    }

    @Override
    public final void run() {
        boolean destroyed$velocityadssdk_release = this.adView.isDestroyed$velocityadssdk_release();
        // Checked at run time, so a destroy after posting drops the load callback.
        if (!destroyed$velocityadssdk_release) {
            // Any Throwable from listener code is logged and swallowed.
            try {
                AdLoadedNotifier.this.listener.onAdLoaded(AdLoadedNotifier.this.velocityBannerAd);
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                VelocityLogger.log(null, "Publisher callback 'onAdLoaded' threw an exception", 56, th);
            }
        }
    }
}
