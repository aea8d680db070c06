package unnamed;

import io.meltavan.sdk.listeners.VelocityBannerAdListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.VelocityBannerAd;

import kotlin.Unit;

/**
 * Runnable that passes the stored error to onAdFailedToShow unless adView has been destroyed by
 * the time it runs.
 */
public final class AdFailedToShowNotifier implements Runnable {
    public final VelocityBannerAd adView;
    public final MeltaVanError error;
    public final VelocityBannerAdListener listener;
    public final VelocityBannerAd velocityBannerAd;

    public AdFailedToShowNotifier(VelocityBannerAd velocityBannerAd, VelocityBannerAdListener listener, VelocityBannerAd velocityBannerAdVar, MeltaVanError meltaVanError) {
        this.adView = velocityBannerAd;
        this.listener = listener;
        this.velocityBannerAd = velocityBannerAdVar;
        this.error = meltaVanError;
    }

    @Override
    public final void run() {
        boolean destroyed$velocityadssdk_release = this.adView.isDestroyed$velocityadssdk_release();
        // The destroyed check happens at run time, so a destroy after posting suppresses this
        // failure.
        if (!destroyed$velocityadssdk_release) {
            // Any Throwable from listener code is logged and swallowed, never rethrown.
            try {
                AdFailedToShowNotifier.this.listener.onAdFailedToShow(AdFailedToShowNotifier.this.velocityBannerAd, AdFailedToShowNotifier.this.error);
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                VelocityLogger.log(null, "Publisher callback 'onAdFailedToShow' threw an exception", 56, th);
            }
        }
    }
}
