/*
 * Implements MAX's banner, interstitial and rewarded adapter interfaces on top of the MeltaVan
 * SDK. MAX calls initialize first, which starts the SDK with the app key from the server
 * parameters. Each interstitial or rewarded load then goes through the shared
 * FormatAdapterContext, which re-checks initialization and forwards privacy flags before its
 * callback creates the ad. The ad and its handler are kept in fields that the matching show call
 * reads and onDestroy clears. Banners are passed on to the banner format adapter. The context's
 * destroyed flag, set in onDestroy, makes init callbacks that arrive afterwards do nothing.
 */
package com.applovin.mediation.adapters

import android.app.Activity

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk

import io.meltavan.sdk.MeltaVan
import io.meltavan.sdk.MeltaVanMediationBridge
import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanInitRequest
import io.meltavan.sdk.models.VelocityInterstitialAd
import io.meltavan.sdk.models.VelocityInterstitialAdRequest
import io.meltavan.sdk.models.VelocityRewardedAd
import io.meltavan.sdk.models.VelocityRewardedAdRequest

/**
 * The MeltaVan adapter that MAX creates by class name: banners (through [VelocityBannerFormatAdapter]),
 * interstitials and rewarded ads (through [VelocityInterstitialAdHandler] and [VelocityRewardedAdHandler]).
 */
class MeltaVanMediationAdapter(sdk: AppLovinSdk) :
    MediationAdapterBase(sdk), MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {

    /**
     * Lazy, so applicationContext is read only after MAX has built the adapter. The banner adapter
     * gets this same context and so sees the same destroyed flag.
     */
    private val formatContext by lazy { FormatAdapterContext(applicationContext) }
    private val bannerAdapter by lazy { VelocityBannerFormatAdapter(formatContext) }

    /**
     * The latest interstitial and its handler. A new load replaces both, and show needs both to be
     * set.
     */
    private var interstitialAd: VelocityInterstitialAd? = null
    private var interstitialHandler: VelocityInterstitialAdHandler? = null
    private var rewardedAd: VelocityRewardedAd? = null
    private var rewardedHandler: VelocityRewardedAdHandler? = null

    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener,
    ) {
        // Mediation info is set before the init check, so it is passed even when the SDK is
        // already initialized.
        MeltaVanMediationBridge.setMediationInfo("MAX", ADAPTER_VERSION, AppLovinSdk.VERSION)
        if (MeltaVan.isInitialized) {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }
        val appKey = parameters.serverParameters?.getString(FormatAdapterContext.APP_KEY_PARAMETER)
        if (appKey.isNullOrBlank()) {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "Missing app key")
            return
        }
        // Uses the activity when MAX supplies one, and the application context otherwise.
        MeltaVan.initSDK(
            activity ?: applicationContext,
            MeltaVanInitRequest.Builder(appKey).build(),
            object : MeltaVanInitListener {
                override fun onInitSuccess() =
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)

                override fun onInitFailure(error: MeltaVanError) =
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error.message)
            },
        )
    }

    override fun getSdkVersion(): String = MeltaVan.sdkVersion

    override fun getAdapterVersion(): String = ADAPTER_VERSION

    /**
     * The whole banner load is delegated, with no placement check here.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity?,
        listener: MaxAdViewAdapterListener,
    ) = bannerAdapter.load(parameters, adFormat, activity, listener)

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener,
    ) {
        // A missing or blank placement id fails at once, before any init is attempted.
        val placementId = parameters.thirdPartyAdPlacementId
        if (placementId.isNullOrBlank()) {
            listener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        // This callback may run only once an init completes, so it first checks whether the
        // adapter was destroyed in the meantime, and if so it drops the result without telling
        // MAX.
        formatContext.ensureInitialized(parameters) { isInitialized ->
            if (formatContext.isDestroyed) return@ensureInitialized
            if (!isInitialized) {
                listener.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
                return@ensureInitialized
            }
            // The previous interstitial is destroyed before it is replaced. The handler is stored
            // before load starts, so a later show uses the handler this ad reports to.
            interstitialAd?.destroy()
            val handler = VelocityInterstitialAdHandler(listener)
            interstitialHandler = handler
            interstitialAd = VelocityInterstitialAd(VelocityInterstitialAdRequest.Builder(placementId).build())
                .also { it.load(handler) }
        }
    }

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener,
    ) {
        val ad = interstitialAd
        val handler = interstitialHandler
        // Fails with AD_NOT_READY when no load has created an ad yet or the ad is not ready. A
        // missing activity is checked only after that.
        if (ad == null || handler == null || !ad.isReady()) {
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            return
        }
        if (activity == null) {
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }
        // The listener from this show call goes to the same handler that received the load
        // callbacks.
        handler.attachShowListener(listener)
        ad.show(activity)
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener,
    ) {
        val placementId = parameters.thirdPartyAdPlacementId
        if (placementId.isNullOrBlank()) {
            listener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        // The rewardSupplier lambda below reads reward each time it is called, so it sees the
        // value current at that moment, not a copy taken at load.
        configureReward(parameters)
        formatContext.ensureInitialized(parameters) { isInitialized ->
            if (formatContext.isDestroyed) return@ensureInitialized
            if (!isInitialized) {
                listener.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
                return@ensureInitialized
            }
            // Mirrors the interstitial path: the old rewarded ad is destroyed, and the handler and
            // ad fields are replaced together.
            rewardedAd?.destroy()
            val handler = VelocityRewardedAdHandler(listener, rewardSupplier = { reward })
            rewardedHandler = handler
            rewardedAd = VelocityRewardedAd(VelocityRewardedAdRequest.Builder(placementId).build())
                .also { it.load(handler) }
        }
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener,
    ) {
        val ad = rewardedAd
        val handler = rewardedHandler
        // Runs the same readiness and activity checks as showInterstitialAd, reported through the
        // rewarded listener.
        if (ad == null || handler == null || !ad.isReady()) {
            listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            return
        }
        if (activity == null) {
            listener.onRewardedAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }
        handler.attachShowListener(listener)
        ad.show(activity)
    }

    /**
     * The flag is set first, so load callbacks still waiting on init return without creating ads
     * after the fields below are cleared.
     */
    override fun onDestroy() {
        formatContext.isDestroyed = true
        bannerAdapter.destroy()
        interstitialAd?.destroy()
        interstitialAd = null
        interstitialHandler = null
        rewardedAd?.destroy()
        rewardedAd = null
        rewardedHandler = null
    }

    companion object {
        /** The MeltaVan SDK version this adapter is built for, with the adapter's own revision. */
        const val ADAPTER_VERSION = "0.13.0.0"
    }
}
