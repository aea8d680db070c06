/*
 * Forwards Google Mobile Ads banner events for one AdView to the MAX listener of its
 * SoltaLinBannerAd, logging each one when debug is on. Opened maps to expanded, closed to
 * collapsed and impression to displayed.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal class BannerAdListener(
    val ad: SoltaLinBannerAd,
    val adView: AdView
) : AdListener() {
    override fun onAdLoaded() {
        SoltaLinAdapter.logDebug("[Banner] Ad loaded successfully")
        // MAX receives the AdView passed at construction, so this listener must be attached to
        // that same view.
        ad.listener.onAdViewAdLoaded(adView)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Banner] Ad failed to load: ${error.message}")
        // The Google error code is dropped; MAX gets ERROR_CODE_AD_LOAD_FAILED together with
        // Google's message.
        ad.listener.onAdViewAdLoadFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, error.message))
    }

    override fun onAdOpened() {
        SoltaLinAdapter.logDebug("[Banner] Ad expanded")
        ad.listener.onAdViewAdExpanded()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Banner] Click recorded")
        ad.listener.onAdViewAdClicked()
    }

    override fun onAdClosed() {
        SoltaLinAdapter.logDebug("[Banner] Ad collapsed")
        ad.listener.onAdViewAdCollapsed()
    }

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Banner] Impression recorded")
        ad.listener.onAdViewAdDisplayed()
    }

}
