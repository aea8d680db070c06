package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityBannerAd;

import kotlin.Unit;

/**
 * Runnable that passes the stored error to onAdFailedToLoad unless adView has been destroyed by
 * the time it runs.
 */
public final class AdFailedToLoadNotifier implements Runnable {
    public final VelocityBannerAd adView;
    public final MeltaVanError error;
    public final VelocityBannerAdListener listener;
    public final VelocityBannerAd velocityBannerAd;

    public AdFailedToLoadNotifier(VelocityBannerAd velocityBannerAd, VelocityBannerAdListener listener, VelocityBannerAd velocityBannerAdVar, MeltaVanError meltaVanError) {
        this.adView = velocityBannerAd;
        this.listener = listener;
        this.velocityBannerAd = velocityBannerAdVar;
        this.error = meltaVanError;
    }

    @Override
    public final void run() {
        boolean destroyed$velocityadssdk_release = this.adView.isDestroyed$velocityadssdk_release();
        // A destroyed ad gets no callback at all; nothing is kept for later delivery.
        if (!destroyed$velocityadssdk_release) {
            // Listener exceptions are logged and swallowed so they cannot escape the running
            // thread.
            try {
                AdFailedToLoadNotifier.this.listener.onAdFailedToLoad(AdFailedToLoadNotifier.this.velocityBannerAd, AdFailedToLoadNotifier.this.error);
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                VelocityLogger.log(null, "Publisher callback 'onAdFailedToLoad' threw an exception", 56, th);
            }
        }
    }
}
