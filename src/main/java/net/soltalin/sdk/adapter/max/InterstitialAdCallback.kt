/*
 * Forwards Google full-screen events of one shown interstitial to the MAX listener it was created
 * with. It is keyed by the placement whose shared SoltaLinInterstitialAd.currentAds slot it clears
 * when the ad ends. Clicks, display, dismissal and show failure each map to one MAX call.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAdCallback(
    private val listener: MaxInterstitialAdapterListener,
    private val placementId: String
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Interstitial] Click recorded")
        listener.onInterstitialAdClicked()
    }

    /**
     * Both dismissal and show failure clear the placement's shared currentAds slot. A shown ad
     * is never offered twice, and the next show needs a fresh load.
     */
    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Interstitial] Ad hidden")
        SoltaLinInterstitialAd.currentAds.remove(placementId)
        listener.onInterstitialAdHidden()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        SoltaLinAdapter.logDebug("[Interstitial] Failed to show: ${error.message}")
        SoltaLinInterstitialAd.currentAds.remove(placementId)
        // A show failure is reported with the same error code constant that load failures use, and
        // it carries Google's message.
        listener.onInterstitialAdDisplayFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, error.message))
    }

    /**
     * Impressions are only logged; MAX learns of the display through onAdShowedFullScreenContent
     * instead.
     */
    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Interstitial] Impression recorded")
    }

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Interstitial] Ad displayed")
        listener.onInterstitialAdDisplayed()
    }
}
