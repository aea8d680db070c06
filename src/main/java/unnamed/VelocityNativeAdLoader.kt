/*
 * Checks a native ad load request and then starts the load in the background. load() first
 * rejects, in order, a destroyed ad, a second concurrent load, a blank ad unit ID and an ad that
 * has already loaded, reporting each through reportAdFailedToLoad. It then checks SDK readiness,
 * the context, the bidder service and the SDK config, and sends those failures through
 * notifyFailure instead. When every check passes, it reports a LoadApi event and launches
 * runAdLoading on the IO dispatcher. That run's outcome comes back through the same notifySuccess
 * or notifyFailure paths, which post through the callback dispatcher.
 */
package unnamed

import io.meltavan.sdk.listeners.VelocityNativeAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.VelocityNativeAd
import io.meltavan.sdk.models.VelocityNativeAdViewRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads ads for [VelocityNativeAd].
 */
class VelocityNativeAdLoader(
    private val callbackDispatcher: NativeAdCallbackDispatcher = NativeAdCallbackDispatcher()
) {

    internal fun load(
        ad: VelocityNativeAd,
        listener: VelocityNativeAdListener,
        adFormat: AdFormat
    ) {
        val request = ad.adRequest
        // A VelocityNativeAdViewRequest maps to NativeAdView, and every other request maps to
        // NativeAd.
        val adType = when (request) {
            is VelocityNativeAdViewRequest -> AdType.NativeAdView
            else -> AdType.NativeAd
        }

        // 1. Destroyed instance.
        if (ad.isDestroyed) {
            // This check runs before beginLoad, so a destroyed ad fails without taking the load
            // claim and needs no endLoad.
            val error = MeltaVanError(
                MeltaVanErrorCode.AD_DESTROYED,
                "This ad instance has been destroyed. Create a new VelocityNativeAd for each load."
            )
            VelocityLogger.log(
                message = "load() called on a destroyed VelocityNativeAd — failing with AD_DESTROYED: $error",
                level = 60
            )
            callbackDispatcher.reportAdFailedToLoad(ad, listener, error)
            return
        }

        // 2. A load is already in progress on this instance.
        if (!ad.beginLoad()) {
            // This is reached when beginLoad returns false. endLoad is not called here, so the
            // load already in progress keeps its claim.
            val error = MeltaVanError(
                MeltaVanErrorCode.LOAD_ALREADY_IN_PROGRESS,
                "A load is already in progress for this ad instance."
            )
            VelocityLogger.log(
                message = "load() called while a previous load on the same VelocityNativeAd is still in progress — failing this call with LOAD_ALREADY_IN_PROGRESS: $error",
                level = 4
            )
            callbackDispatcher.reportAdFailedToLoad(ad, listener, error)
            return
        }

        // 3. Blank ad unit ID.
        if (request.adUnitId.isBlank()) {
            val error = MeltaVanError(
                MeltaVanErrorCode.INVALID_AD_UNIT_ID,
                "adUnitId must not be empty or blank."
            )
            VelocityLogger.log(
                message = "load() called with a blank adUnitId — failing this call with INVALID_AD_UNIT_ID: $error",
                level = 57
            )
            // Releases the claim taken by beginLoad above, so a failed validation does not leave
            // the instance marked as loading.
            ad.endLoad()
            callbackDispatcher.reportAdFailedToLoad(ad, listener, error)
            return
        }

        // 4. Ad already successfully loaded.
        if (ad.isDataInitialized) {
            // An instance loads at most once. After its data is initialized, every later load()
            // call ends here.
            val error = MeltaVanError(
                MeltaVanErrorCode.AD_ALREADY_LOADED,
                "This ad instance has already been loaded successfully."
            )
            VelocityLogger.log(
                message = "load() called on a VelocityNativeAd that has already loaded successfully — failing this call with AD_ALREADY_LOADED. Create a new VelocityNativeAd for each load.: $error",
                level = 5
            )
            ad.endLoad()
            callbackDispatcher.reportAdFailedToLoad(ad, listener, error)
            return
        }

        // All checks passed — proceed with load.
        val onAdLoaded: (NativeAdExtended, AdsConfig) -> Unit = { nativeAd, adsConfig ->
            notifySuccess(ad, listener, nativeAd, adsConfig)
        }
        // From here on, failures go through notifyFailure and the dispatcher's post path rather
        // than through reportAdFailedToLoad.
        val onAdError: (MeltaVanError) -> Unit = { error ->
            notifyFailure(ad, listener, error)
        }

        // SDK state check
        val initState = SdkInitializer.currentState()
        if (!initState.isReady) {
            // IN_PROGRESS gets its own message and code. Any other state that is not ready is
            // treated as not initialized.
            val message = if (initState == SdkInitializer.InitState.IN_PROGRESS)
                "Wait for the initialization to complete before loading ads."
            else
                "SDK not initialized. Call initSDK() first."
            val errorCode = if (initState == SdkInitializer.InitState.IN_PROGRESS)
                MeltaVanErrorCode.SDK_INITIALIZATION_IN_PROGRESS
            else
                MeltaVanErrorCode.SDK_NOT_INITIALIZED
            onAdError(MeltaVanError(errorCode, message))
            return
        }

        // Get context
        val context = SdkInitializer.context
        if (context == null) {
            onAdError(MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Context not available."))
            return
        }

        // Get bidder service
        val currentBidder = SdkInitializer.bidderService
        if (currentBidder == null) {
            onAdError(MeltaVanError(MeltaVanErrorCode.LOAD_SERVICE_UNAVAILABLE, "Bidder service not available."))
            return
        }

        val config = SdkConfig.instance
        if (config == null) {
            onAdError(MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "SDK configuration not available."))
            return
        }

        // Load ad
        val loadStartTime = System.currentTimeMillis()
        // adViewHeights is set only for a VelocityNativeAdViewRequest, and any other request gives
        // null.
        val loadConfig = LoadConfig(
            adType = adType,
            adFormat = adFormat,
            adUnitId = request.adUnitId,
            adUnitDepth = ad.adUnitDepth,
            adViewHeights = (request as? VelocityNativeAdViewRequest)?.adViewHeights
        )
        // The LoadApi event is reported only after every check has passed, and before the
        // background load starts.
        val loadEvent = AdEventFactory.createLoadEvent(EventType.LoadApi, loadConfig)
        EventReporter.report(loadEvent)

        val prompt = request.prompt
        val aiResponse = request.aiResponse

        VelocityLogger.info("", "Loading native ad for prompt: $prompt, aiResponse: $aiResponse")

        // Log plugin tracking if present
        val pluginType = SdkInitializer.pluginType
        val pluginVersion = SdkInitializer.pluginVersion
        // Both the type and the version must be present. If only one is set, the request is logged
        // as direct SDK usage.
        if (pluginType != null && pluginVersion != null) {
            VelocityLogger.info("", "Load request will include plugin tracking: $pluginType v$pluginVersion")
        } else {
            VelocityLogger.info("", "Load request: No plugin tracking (direct SDK usage)")
        }

        // Each load gets a new scope on the IO dispatcher, and runAdLoading reports its result
        // through the onAdLoaded or onAdError lambdas built above.
        val job = CoroutineScope(Dispatchers.IO).launch {
            runAdLoading(
                context = context,
                ad = ad,
                sdkConfig = config,
                adType = adType,
                loadConfig = loadConfig,
                auctioneer = currentBidder,
                startTime = loadStartTime,
                onAdLoaded = onAdLoaded,
                onAdError = onAdError
            )
        }
        // This is assigned after launch returns, so the coroutine may already be running, or even
        // finished, when loadJob is set.
        ad.loadJob = job
    }

    /**
     * Backs the onAdLoaded lambda and passes the loaded ad together with its config to
     * postAdLoaded.
     */
    private fun notifySuccess(
        ad: VelocityNativeAd,
        listener: VelocityNativeAdListener,
        nativeAd: NativeAdExtended,
        adsConfig: AdsConfig
    ) {
        callbackDispatcher.postAdLoaded(ad, listener, nativeAd, adsConfig)
    }

    /**
     * Serves both the checks in load() that run before launch and, through onAdError, the failures
     * from runAdLoading.
     */
    private fun notifyFailure(
        ad: VelocityNativeAd,
        listener: VelocityNativeAdListener,
        error: MeltaVanError
    ) {
        callbackDispatcher.postAdFailedToLoad(ad, listener, error)
    }
}
