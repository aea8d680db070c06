/*
 * Loads one banner ad and wires the result into the banner view. run builds a request, loads it
 * through the controller's loader factory, turns any non-cancellation exception into a Failure,
 * and then posts handleLoadResult to the main handler. On success, handleLoadResult builds a
 * BannerSurfaceContent whose shown, error and click callbacks lead to startImpressionMonitor,
 * handleSurfaceError and postAdClick. These callbacks share state through controller fields such
 * as activeLoadConfig, loadStartTime, impressionMonitor, surfaceContent, lifecycleListener and
 * bannerViewRef. Listener callbacks are either posted to the main handler or passed to the
 * controller's callback dispatcher.
 */
package unnamed

import android.content.Context
import android.os.SystemClock
import io.meltavan.sdk.fullscreen.PlayerBoot
import io.meltavan.sdk.listeners.VelocityBannerAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import unnamed.AdResponse.HtmlResponse
import unnamed.AdResponse.StaticResponse
import unnamed.AdResponse.VideoResponse
import unnamed.AdLifecycle.AdLifecycleState
import unnamed.FullscreenAdLoader.AdLoadResult

/**
 * Holds what one banner load needs. startTimeMillis must come from System.currentTimeMillis,
 * because handleLoadResult subtracts it from that clock to get the load time.
 */
internal class BannerLoadCoroutine(
    private val context: Context,
    private val controller: BannerAdController,
    private val sdkConfig: SdkConfig,
    private val userId: String?,
    private val sessionId: String,
    private val loadConfig: LoadConfig,
    private val startTimeMillis: Long,
    private val adListener: VelocityBannerAdListener
) {
    /**
     * Suspends while the loader works and returns once the result handling has been queued, not
     * after it has run.
     */
    suspend fun run() {
        // A failing load pipeline becomes a Failure result, which is still
        // delivered on the main thread below.
        var loadResult = try {
            // Device tokens are passed in as sorted JSON together with the user and session ids.
            val request = AdRequestBuilder.buildBannerRequest(
                context, controller.ad.adRequest, sdkConfig,
                userId, sessionId, DeviceTokenManager.toSortedJson()
            )

            // The loader is chosen by the request's VAST tag URL and ad unit id, and this call is
            // the suspension point of the load.
            controller.loaderFactory(
                controller.ad.adRequest.vastTagUrl,
                controller.ad.adRequest.adUnitId
            ).loadFullscreenAd(context, request, loadConfig)

        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate.
            throw e
        } catch (e: Exception) {
            SdkLog.logError("BannerAdController", "load pipeline threw: ${e.message}", 112, e)
            // The error text starts with "Ad loading failed: " followed by what
            // appendExceptionMessage adds from the exception.
            AdLoadResult.Failure(MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, ExceptionMessages.appendExceptionMessage(e, StringBuilder("Ad loading failed: "))))
        }

        // Posting moves result handling onto the main thread whatever dispatcher run was called
        // on, so every controller and view change below happens there.
        MainThreadHolder.mainHandler.post {
            handleLoadResult(startTimeMillis, loadResult, controller, adListener, context, loadConfig)
        }
    }

    companion object {
        /**
         * Does nothing if the banner view has already been collected. Otherwise it replaces any
         * earlier monitor, stopping it first by clearing its tracking flag and removing its
         * pending poll so two monitors cannot both report.
         */
        fun startImpressionMonitor(
            controller: BannerAdController,
            adResponse: AdResponse,
            adNetworkName: String,
            surface: BannerSurfaceContent,
            adListener: VelocityBannerAdListener
        ) {
            controller.bannerViewRef?.get()?.also { view ->
                val onImpression: () -> Unit = {
                    reportImpression(controller, adResponse, adNetworkName, surface, adListener)
                }
                controller.onImpression = onImpression
                controller.impressionMonitor?.let {
                    it.tracking.set(false)
                    it.handler.removeCallbacks(it.pollRunnable)
                }
                val monitor = controller.impressionMonitorFactory(view, onImpression)
                controller.impressionMonitor = monitor
                // When the view is not visible, the new monitor is stored but not started here.
                if (view.isBannerVisible()) monitor.startTracking()
            }
        }

        fun reportImpression(
            controller: BannerAdController,
            bannerResponse: AdResponse,
            adNetworkName: String,
            surface: BannerSurfaceContent,
            adListener: VelocityBannerAdListener
        ) {
            // Marks the impression. handleSurfaceError uses this field being non-null to report a
            // loss after impression instead of a load failure. It uses the same elapsedRealtime
            // clock for its duration.
            controller.loadStartTime = SystemClock.elapsedRealtime()
            // The when covers all three response kinds, and video responses use their VAST
            // impression URLs as trackers.
            val trackers = when (bannerResponse) {
                is HtmlResponse -> bannerResponse.impressionTrackers
                is StaticResponse -> bannerResponse.impressionTrackers
                is VideoResponse -> bannerResponse.vastTrackers.impressionUrls
            }
            // Each tracker is sent on its own, and an empty list sends none.
            trackers.forEach { ImpressionReporter.trackImpression(it) }
            // activeLoadConfig is set by a successful load; until then the controller's own
            // loadConfig is used.
            val loadCfg = controller.activeLoadConfig ?: controller.loadConfig
            EventReporter.report(AdEventFactory.createLoadEvent(
                eventType        = EventType.Impression,
                loadConfig       = loadCfg,
                networkName      = adNetworkName,
                omidSessionState = surface.omidSessionState,
                extraData        = AdEventFactory.buildExtras()
            ))
            (controller.activeLoadConfig ?: controller.loadConfig).adUnitId?.also { AdUnitCounter.increment(it) }
            val ad = controller.ad
            // The ad is read now and the listener is called later on the main thread.
            MainThreadHolder.mainHandler.post { adListener.onAdImpression(ad) }
        }

        /**
         * Reports a Clicked event with no elapsed time or extras, then posts onAdClicked to the
         * main thread.
         */
        fun postAdClick(
            controller: BannerAdController,
            networkName: String,
            adListener: VelocityBannerAdListener
        ) {
            val loadCfg = controller.activeLoadConfig ?: controller.loadConfig
            EventReporter.report(AdEventFactory.createLoadEvent(
                eventType   = EventType.Clicked,
                loadConfig  = loadCfg,
                networkName = networkName
            ))
            val ad = controller.ad
            MainThreadHolder.mainHandler.post { adListener.onAdClicked(ad) }
        }

        /**
         * Tears down a banner whose surface failed, and picks load failure or post-impression loss
         * from whether reportImpression has set loadStartTime.
         */
        fun handleSurfaceError(
            controller: BannerAdController,
            adListener: VelocityBannerAdListener,
            networkName: String,
            surface: BannerSurfaceContent?,
            error: MeltaVanError,
            playerBoot: PlayerBoot?
        ) {
            controller.released = true
            // The monitor is stopped the same way startImpressionMonitor stops one before
            // replacing it.
            controller.impressionMonitor?.let {
                it.tracking.set(false)
                it.handler.removeCallbacks(it.pollRunnable)
            }
            controller.impressionMonitor = null
            // Before any impression the listener gets onAdFailedToLoad; after one, only the
            // PlayerLostAfterImpression event is reported and no listener callback fires.
            if (controller.loadStartTime == null) {
                val loadCfg = controller.activeLoadConfig ?: controller.loadConfig
                EventReporter.report(AdEventFactory.createLoadFailedEvent(
                    loadConfig       = loadCfg,
                    errorCode        = error.code,
                    errorReason      = error.message,
                    playerBoot       = playerBoot
                ))
                val ad = controller.ad
                MainThreadHolder.mainHandler.post { adListener.onAdFailedToLoad(ad, error) }
            } else {
                val loadCfg = controller.activeLoadConfig ?: controller.loadConfig
                // Measured on elapsedRealtime. For example, an impression at 10_000 ms and an
                // error at 13_500 ms give 3_500.
                EventReporter.report(AdEventFactory.createLoadEvent(
                    eventType    = EventType.PlayerLostAfterImpression,
                    loadConfig   = loadCfg,
                    networkName  = networkName,
                    elapsedMs    = SystemClock.elapsedRealtime() - controller.loadStartTime!!,
                    errorCode    = error.code,
                    errorReason  = error.message,
                    extraData    = AdEventFactory.buildExtras(playerBoot = playerBoot)
                ))
            }
            // The surface may be null, in which case there is nothing to destroy.
            surface?.destroy()
            controller.surfaceContent = null
            controller.onImpression = null
            // The view is unbound only while its listener is the very object this controller
            // installed, so a view already bound to another load's listener is left alone.
            controller.bannerViewRef?.get()?.also { view ->
                if (controller.lifecycleListener != null && view.lifecycleListener === controller.lifecycleListener) {
                    view.lifecycleListener = null
                    view.boundAdSize = null
                    // Collapsing the view and requesting layout make it re-measure with no bound
                    // ad size.
                    view.collapsed = true
                    view.requestLayout()
                }
            }
            // The controller's references are cleared even when the view was already collected.
            controller.lifecycleListener = null
            controller.bannerViewRef = null
        }

        /**
         * Runs on the main thread when posted from run. It maps the load outcome to view wiring,
         * events and listener callbacks.
         */
        fun handleLoadResult(
            startTimeMillis: Long,
            result: AdLoadResult,
            controller: BannerAdController,
            adListener: VelocityBannerAdListener,
            context: android.content.Context,
            fallbackLoadConfig: LoadConfig
        ) {
            // Wall-clock load time. For example, a start of 1_000 and a current time of 1_850 give
            // 850 ms.
            val loadTime = System.currentTimeMillis() - startTimeMillis
            when (result) {
                is AdLoadResult.Success -> {
                    // Each early return in this branch clears the bidder's fullscreenAd and
                    // videoCache before leaving.
                    val bidder = result.adapter as VlcFullscreenBidder
                    // Destroyed while loading: release the returned payload and
                    // return without touching listeners or the player.
                    if (controller.stateMachine.state == AdLifecycleState.DESTROYED) {
                        bidder.fullscreenAd = null
                        bidder.videoCache = null
                        return
                    }
                    val payload = bidder.fullscreenAd
                    // With no payload, the banner reports an INVALID_AD_RESPONSE failure event
                    // carrying the load time and dispatches the error.
                    if (payload == null) {
                        bidder.fullscreenAd = null
                        bidder.videoCache = null
                        controller.stateMachine.reset()
                        val err = MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "Banner creative type is not supported.")
                        EventReporter.report(AdEventFactory.loadCallbackFailedEvent(result.loadConfig, loadTime, err.code, err.message))
                        controller.callbackDispatcher.dispatchBannerAdEvent(adListener, controller.ad, err)
                        return
                    }
                    val banner = controller.bannerViewRef?.get()
                    // Unlike the missing-payload case, a collected view dispatches the error
                    // without reporting a failure event.
                    if (banner == null) {
                        bidder.fullscreenAd = null
                        bidder.videoCache = null
                        controller.stateMachine.reset()
                        val err = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Banner view was garbage collected before load completed.")
                        controller.callbackDispatcher.dispatchBannerAdEvent(adListener, controller.ad, err)
                        return
                    }
                    // Set before the state change, so the surface and events below use the
                    // result's config.
                    controller.activeLoadConfig = result.loadConfig
                    // Re-checking under the lock keeps a destroy that lands after the earlier
                    // check from being overwritten with LOADED.
                    synchronized(controller.stateMachine) {
                        if (controller.stateMachine.state != AdLifecycleState.DESTROYED) {
                            controller.stateMachine.state = AdLifecycleState.LOADED
                        }
                    }
                    if (!controller.stateMachine.isActive()) {
                        bidder.fullscreenAd = null
                        bidder.videoCache = null
                        return
                    }
                    // The bound size comes from the request, and handleSurfaceError clears it
                    // again.
                    banner.boundAdSize = controller.ad.adRequest.adSize
                    val networkName = bidder.bidderName
                    val surfaceLoadConfig = controller.activeLoadConfig ?: controller.loadConfig
                    // The last argument tells the surface whether SdkInitializer has an instance.
                    val surface = BannerSurfaceContent(context, payload, surfaceLoadConfig, networkName, controller.ad.adRequest.adSize, SdkInitializer.instance != null)
                    surface.onShown = { startImpressionMonitor(controller, payload, networkName, surface, adListener) }
                    // The failure action destroys this surface and unbinds it from the controller
                    // and the view.
                    surface.onError = { error, playerBoot -> handleSurfaceError(controller, adListener, networkName, surface, error, playerBoot) }
                    surface.onClicked = { postAdClick(controller, networkName, adListener) }
                    controller.surfaceContent = surface
                    surface.viewRef = WeakReference(banner)
                    // The view's earlier surface is read before it is replaced.
                    val previousSurface = (banner.installedSurface as? BannerSurfaceContent)
                    banner.installedSurface = surface
                    // scheduleCheck runs only on a different earlier surface, never on this one or
                    // when there was none.
                    if (previousSurface != null && previousSurface !== surface) {
                        previousSurface.scheduleCheck()
                    }
                    // The player is attached only after the surface is stored on both the
                    // controller and the view.
                    surface.attachPlayer(surface.player, banner)
                    // The same listener object goes to both controller and view;
                    // handleSurfaceError relies on this identity when it compares with === before
                    // unbinding.
                    val pauseListener = BackgroundPauseListener(controller)
                    controller.lifecycleListener = pauseListener
                    banner.lifecycleListener = pauseListener
                    EventReporter.report(AdEventFactory.createLoadEvent(
                        eventType  = EventType.LoadCallbackSuccess,
                        loadConfig = controller.activeLoadConfig ?: controller.loadConfig,
                        elapsedMs  = loadTime
                    ))
                    val ad = controller.ad
                    // Posted, so onAdLoaded runs after the success event has been reported and
                    // this handler message has finished.
                    MainThreadHolder.mainHandler.post { adListener.onAdLoaded(ad) }
                }
                is AdLoadResult.Failure -> {
                    // Destroyed while loading: suppress the stale callback.
                    if (controller.stateMachine.state == AdLifecycleState.DESTROYED) return
                    controller.stateMachine.reset()
                    // When the loader returned no enriched config, the event falls back to the
                    // config given to run.
                    val resolvedConfig = result.enrichedLoadConfig ?: fallbackLoadConfig
                    EventReporter.report(AdEventFactory.loadCallbackFailedEvent(resolvedConfig, loadTime, result.error.code, result.error.message))
                    controller.callbackDispatcher.dispatchBannerAdEvent(adListener, controller.ad, result.error)
                }

            }
        }

    }
}
