/*
 * Forwards Google full-screen events of one shown rewarded ad to the MAX rewarded listener, in the
 * same way as the interstitial callback. RewardedAdShower attaches it just before showing. The
 * reward itself comes through the show call's reward listener, not through this callback.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class RewardedAdCallback(
    private val listener: MaxRewardedAdapterListener,
    private val placementId: String
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Rewarded] Click recorded")
        listener.onRewardedAdClicked()
    }

    /**
     * Both dismissal and show failure clear the placement's shared currentAds slot. A shown ad
     * is never reused, and the next show needs a new load.
     */
    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Rewarded] Ad hidden")
        SoltaLinRewardedAd.currentAds.remove(placementId)
        listener.onRewardedAdHidden()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        SoltaLinAdapter.logDebug("[Rewarded] Failed to show: ${error.message}")
        SoltaLinRewardedAd.currentAds.remove(placementId)
        // Show failures reuse the error code constant used for load failures, with Google's
        // message.
        listener.onRewardedAdDisplayFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, error.message))
    }

    /**
     * Impressions are only logged; MAX learns of the display from onAdShowedFullScreenContent.
     */
    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Rewarded] Impression recorded")
    }

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Rewarded] Ad displayed")
        listener.onRewardedAdDisplayed()
    }
}
