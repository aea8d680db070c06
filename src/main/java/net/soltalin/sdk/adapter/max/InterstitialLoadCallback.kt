package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class InterstitialLoadCallback(
    private val interstitialAd: SoltaLinInterstitialAd,
    private val placementId: String
) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Interstitial] Ad failed to load: ${error.message}")
        interstitialAd.listener.onInterstitialAdLoadFailed(
            MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, error.message)
        )
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        SoltaLinAdapter.logDebug("[Interstitial] Ad loaded successfully")
        // This is the placement's static slot shared by every instance, so a later load of the
        // placement replaces an ad not yet shown. It is set before notifying MAX so a show started
        // from the loaded callback finds it.
        SoltaLinInterstitialAd.currentAds[placementId] = ad
        interstitialAd.listener.onInterstitialAdLoaded()
    }
}
