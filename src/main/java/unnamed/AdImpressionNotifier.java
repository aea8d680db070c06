package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.VelocityBannerAd;

import kotlin.Unit;

/**
 * Runnable that delivers onAdImpression to the listener unless adView is destroyed when it runs.
 */
public final class AdImpressionNotifier implements Runnable {
    public final VelocityBannerAd adView;
    public final VelocityBannerAdListener listener;
    public final VelocityBannerAd velocityBannerAd;

    public AdImpressionNotifier(VelocityBannerAd velocityBannerAd, VelocityBannerAdListener listener, VelocityBannerAd velocityBannerAdVar) {
        this.adView = velocityBannerAd;
        this.listener = listener;
        this.velocityBannerAd = velocityBannerAdVar;
    }

    @Override
    public final void run() {
        boolean destroyed$velocityadssdk_release = this.adView.isDestroyed$velocityadssdk_release();
        // Checked at run time, so an ad destroyed after posting reports no impression.
        if (!destroyed$velocityadssdk_release) {
            // Any Throwable from listener code is logged and swallowed.
            try {
                AdImpressionNotifier.this.listener.onAdImpression(AdImpressionNotifier.this.velocityBannerAd);
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                VelocityLogger.log(null, "Publisher callback 'onAdImpression' threw an exception", 56, th);
            }
        }
    }
}
