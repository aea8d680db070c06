package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.VelocityBannerAd;

import kotlin.Unit;

/**
 * Runnable that delivers onAdClicked to the listener unless adView is destroyed by the time it
 * runs.
 */
public final class AdClickedNotifier implements Runnable {
    public final VelocityBannerAd adView;
    public final VelocityBannerAdListener listener;
    public final VelocityBannerAd velocityBannerAd;

    public AdClickedNotifier(VelocityBannerAd velocityBannerAd, VelocityBannerAdListener listener, VelocityBannerAd velocityBannerAdVar) {
        this.adView = velocityBannerAd;
        this.listener = listener;
        this.velocityBannerAd = velocityBannerAdVar;
    }

    @Override
    public final void run() {
        boolean destroyed$velocityadssdk_release = this.adView.isDestroyed$velocityadssdk_release();
        // Checked when run, not when built, so a destroy after posting drops the click.
        if (!destroyed$velocityadssdk_release) {
            // Any Throwable from listener code is logged and swallowed.
            try {
                AdClickedNotifier.this.listener.onAdClicked(AdClickedNotifier.this.velocityBannerAd);
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                VelocityLogger.log(null, "Publisher callback 'onAdClicked' threw an exception", 56, th);
            }
        }
    }
}
