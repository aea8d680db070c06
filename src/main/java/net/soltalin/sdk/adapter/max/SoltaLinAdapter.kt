/*
 * Acts as a MAX mediation adapter that serves banner/MREC, interstitial, rewarded and native
 * requests from Google Mobile Ads. Each load builds a fresh per-format wrapper and returns at
 * once, and results reach MAX later through the listener given to that wrapper. Showing an
 * interstitial or rewarded ad is a separate MAX call. It finds the ad by the same placement id in
 * a companion map, so it only succeeds after a load for that placement has stored an ad there.
 * Debug logging is one process-wide flag in the companion.
 */
package net.soltalin.sdk.adapter.max

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.MobileAds
import kotlin.jvm.JvmStatic

public class SoltaLinAdapter : MediationAdapterBase, MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter {

    companion object {
        const val TAG = "SoltaLinAdapter"
        const val ERROR_DOMAIN = "net.soltalin.sdk.adapter.max"
        const val ERROR_CODE_NO_CONFIG = 101
        const val ERROR_CODE_AD_LOAD_FAILED = 102
        const val ADAPTER_VERSION = "1.0.1"
        @JvmField var debugEnabled: Boolean = false
        @JvmStatic fun isDebugEnabled(): Boolean { return debugEnabled }
        /**
         * Only enabling prints the version banner; disabling is silent.
         */
        @JvmStatic fun setDebug(enabled: Boolean) {
            debugEnabled = enabled
            if (enabled) android.util.Log.d(TAG, "Debug mode enabled | SoltaLin MAX Adapter v$ADAPTER_VERSION")
        }
        internal fun logDebug(message: String) {
            if (debugEnabled) android.util.Log.d(TAG, message)
        }
    }

    constructor(sdk: AppLovinSdk) : super(sdk)

    override fun getAdapterVersion(): String {
        return ADAPTER_VERSION
    }

    override fun getSdkVersion(): String {
        // Reports the Google Mobile Ads SDK version, not ADAPTER_VERSION.
        return MobileAds.getVersion().toString()
    }
    /**
     * The parameters are not read. Google is initialized with the activity when one is given,
     * otherwise with the application context. The status Google passes to its callback is not
     * inspected, so MAX always receives INITIALIZED_SUCCESS once that callback runs.
     */
    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        SoltaLinAdapter.logDebug("Initializing SoltaLin MAX Adapter v$ADAPTER_VERSION")
        MobileAds.initialize(activity ?: applicationContext) {
            SoltaLinAdapter.logDebug("Google Mobile Ads SDK initialized")
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
        }
    }

    /**
     * thirdPartyAdPlacementId is handed to the loader unchanged. adFormat travels with the
     * wrapper, so one path serves every ad-view format.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity?,
        listener: MaxAdViewAdapterListener
    ) {
        val context = activity ?: applicationContext
        val placementId = parameters.thirdPartyAdPlacementId
        SoltaLinAdapter.logDebug("[AdView] Loading ad for placement: $placementId, format: ${adFormat.label}")
        // The wrapper is not kept here; its only way back to MAX is the listener it carries.
        SoltaLinBannerAd(context, adFormat, listener).load(placementId)
    }

    /**
     * Loading only starts the loader. showInterstitialAd later looks the ad up in
     * SoltaLinInterstitialAd.currentAds under this same placement id.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        val context = activity ?: applicationContext
        val placementId = parameters.thirdPartyAdPlacementId
        SoltaLinAdapter.logDebug("[Interstitial] Loading ad for placement: $placementId")
        SoltaLinInterstitialAd(context, listener).load(placementId)
    }

    override fun loadNativeAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxNativeAdAdapterListener
    ) {
        val context = activity ?: applicationContext
        val placementId = parameters.thirdPartyAdPlacementId
        SoltaLinAdapter.logDebug("[Native] Loading ad for placement: $placementId")
        SoltaLinNativeAd(context, listener).load(placementId)
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        val context = activity ?: applicationContext
        val placementId = parameters.thirdPartyAdPlacementId
        SoltaLinAdapter.logDebug("[Rewarded] Loading ad for placement: $placementId")
        SoltaLinRewardedAd(context, listener).load(placementId)
    }

    /**
     * Only logs; the companion ad maps are not cleared here.
     */
    override fun onDestroy() {
        SoltaLinAdapter.logDebug("Adapter destroyed")
    }

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        SoltaLinAdapter.logDebug("[Interstitial] Show requested")
        // Shows the interstitial held in the shared companion slot of this placement.
        val placementId = parameters.thirdPartyAdPlacementId
        // This is null when nothing is stored for the placement. In that case, or when there is no
        // activity, the display fails.
        val ad = SoltaLinInterstitialAd.currentAds[placementId]
        if (ad != null && activity != null) {
            // The callback is set before show so that Google's full-screen events for this display
            // reach this call's listener, which may differ from the one given at load.
            ad.fullScreenContentCallback = InterstitialAdCallback(listener, placementId)
            ad.show(activity)
        } else {
            SoltaLinAdapter.logDebug("[Interstitial] No ad to show or no activity")
            // A display failure reuses ERROR_CODE_AD_LOAD_FAILED.
            listener.onInterstitialAdDisplayFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, "No ad available or activity is null"))
        }
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        SoltaLinAdapter.logDebug("[Rewarded] Show requested")
        // Lookup and display are left to RewardedAdShower, and a null activity is passed on as is.
        RewardedAdShower.showRewardedAd(parameters.thirdPartyAdPlacementId, activity, listener)
    }
}
