/*
 * Maps Google native ad events to the MAX native listener: an impression becomes a display with no
 * extra info, clicks pass through, and load failures carry Google's message. Successful loads
 * arrive through NativeAdLoader's forNativeAd callback instead.
 */
package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

internal class NativeAdListener(
    private val nativeAd: SoltaLinNativeAd
) : AdListener() {

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Native] Impression recorded")
        nativeAd.listener.onNativeAdDisplayed(null)
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Native] Click recorded")
        nativeAd.listener.onNativeAdClicked()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Native] Ad failed to load: ${error.message}")
        nativeAd.listener.onNativeAdLoadFailed(
            MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, error.message)
        )
    }
}
