/*
 * Runs the load and destroy lifecycle of one banner ad instance, guarded by an AdLifecycle state
 * machine that also serves as the lock. load() rejects bad calls with listener errors, claims
 * IDLE→LOADING under the lock, checks SDK readiness, reports a LoadApi event and starts a
 * BannerLoadCoroutine on an IO scope. destroy() moves to DESTROYED once, reports a DestroyApi
 * event, cancels that scope and posts releaseResources to the main thread. That teardown stops the
 * impression monitor, destroys the surface content and detaches this controller's listener from
 * the banner view.
 */
package unnamed

import android.view.View
import io.meltavan.sdk.ads.banner.VelocityBannerAdView
import io.meltavan.sdk.listeners.VelocityBannerAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.VelocityBannerAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.AdLifecycle.AdLifecycleState
import java.lang.ref.WeakReference

/**
 * Internal controller for the load/destroy lifecycle of a [VelocityBannerAd].
 *
 * State transitions are made under `synchronized(stateMachine)`; view teardown
 * is posted to the main thread via [MainThreadHolder.mainHandler].
 */
internal class BannerAdController(
    internal val ad: VelocityBannerAd,
    internal val callbackDispatcher: BannerAdDispatcher = BannerAdDispatcher,
    internal val loaderFactory: (vastOverrideUrl: String?, adUnitId: String) -> FullscreenAdLoader =
        AdLoaderFactory::createLoader,
    internal val impressionMonitorFactory: (view: View, onImpression: () -> Unit) -> BannerImpressionMonitor =
        { view, onImpression ->
            BannerImpressionMonitor(
                view = view,
                onImpression = onImpression,
            )
        },
) {
    // Holds the lifecycle state and is also the monitor for every check-and-set of that state in
    // load() and destroy().
    internal val stateMachine = AdLifecycle()
    // Assigned once in init from the ad request; used by the LoadApi event and passed to the load
    // coroutine.
    internal val loadConfig: LoadConfig

    /**
     * Load config of the active load; when set, the Destroy API event uses it
     * instead of [loadConfig].
     * @Volatile ensures visibility of writes across threads.
     */
    @Volatile
    internal var activeLoadConfig: LoadConfig? = null
    // The SupervisorJob keeps one failed child from cancelling the scope; destroy() cancels the
    // whole scope, which stops an in-flight load.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Written by load() on the caller's thread; @Volatile makes the write visible to other
    // threads.
    @Volatile private var listener: VelocityBannerAdListener? = null

    // Destroyed and cleared by releaseResources on the main thread.
    @JvmField
    internal var surfaceContent: BannerSurfaceContent? = null

    // Its polling is stopped (tracking off, pollRunnable removed) before release drops it.
    @JvmField
    internal var impressionMonitor: BannerImpressionMonitor? = null

    internal var onImpression: (() -> Unit)? = null

    /**
     * Weak reference to the publisher's [VelocityBannerAdView], set in [load]
     * and cleared when the controller's resources are released.
     */
    internal var bannerViewRef: WeakReference<VelocityBannerAdView>? = null

    /** Set once the controller's resources have been released. */
    internal var released: Boolean = false

    internal var loadStartTime: Long? = null

    /**
     * Lifecycle listener installed on the banner view; removed from the view on
     * release if it is still the view's current listener.
     */
    internal var lifecycleListener: BackgroundPauseListener? = null

    fun load(
        bannerView: VelocityBannerAdView,
        newListener: VelocityBannerAdListener,
    ) {
        // Checked before anything else, so a destroyed instance reports AD_DESTROYED even with a
        // blank ad unit id; this failure is posted to the main thread rather than sent through
        // callbackDispatcher.
        if (stateMachine.state == AdLifecycleState.DESTROYED) {
            VelocityLogger.instance.log("BannerAdController", "load() called after destroy()", 108)
            val error = MeltaVanError(MeltaVanErrorCode.AD_DESTROYED, "This ad instance has been destroyed.")
            MainThreadHolder.mainHandler.post { notifyAdFailedToLoad(newListener, this@BannerAdController, error) }
            return
        }
        // Rejected before the claim below, so the state stays unchanged and a later load() is
        // still judged from the current state.
        if (ad.adRequest.adUnitId.isBlank()) {
            VelocityLogger.instance.log("BannerAdController", "load() called with a blank adUnitId", 109)
            val error = MeltaVanError(MeltaVanErrorCode.INVALID_AD_UNIT_ID, "adUnitId must not be empty or blank.")
            callbackDispatcher.dispatchBannerAdEvent(newListener, ad, error)
            return
        }
        // The check and the move to LOADING happen under one lock, so with two racing load() calls
        // only one gets true.
        val claimed =
            synchronized(stateMachine) {
                if (stateMachine.state == AdLifecycleState.IDLE) {
                    stateMachine.state = AdLifecycleState.LOADING
                    true
                } else {
                    false
                }
            }
        // State is read again outside the lock to choose the error: LOADING gives
        // LOAD_ALREADY_IN_PROGRESS, DESTROYED gives AD_DESTROYED, and any other state gives
        // AD_ALREADY_LOADED.
        if (!claimed) {
            val current = stateMachine.state
            val error =
                when (current) {
                    AdLifecycleState.LOADING ->
                        MeltaVanError(MeltaVanErrorCode.LOAD_ALREADY_IN_PROGRESS, "A load is already in progress for this ad instance.")
                    AdLifecycleState.DESTROYED ->
                        MeltaVanError(MeltaVanErrorCode.AD_DESTROYED, "This ad instance has been destroyed.")
                    else ->
                        MeltaVanError(
                            MeltaVanErrorCode.AD_ALREADY_LOADED,
                            "This ad instance has already been loaded. Create a new instance for the next ad.",
                        )
                }
            // The log code picked here is 111 when the state is LOADED and 110 otherwise.
            VelocityLogger.instance.log("BannerAdController", "load() rejected (state=$current): $error", if (current == AdLifecycleState.LOADED) 111 else 110)
            callbackDispatcher.dispatchBannerAdEvent(newListener, ad, error)
            return
        }

        val sdkState = SdkInitializer.instance.state
        if (!sdkState.isReady) {
            // The state machine is reset before the error is dispatched, instead of staying in the
            // LOADING state this call just claimed.
            stateMachine.reset()
            val errorCode: Int
            val errorMessage: String
            // IN_PROGRESS gets its own code; every other not-ready state is reported as
            // SDK_NOT_INITIALIZED.
            if (sdkState == SdkInitializer.InitState.IN_PROGRESS) {
                errorCode = MeltaVanErrorCode.SDK_INITIALIZATION_IN_PROGRESS
                errorMessage = "Wait for the initialization to complete before loading ads."
            } else {
                errorCode = MeltaVanErrorCode.SDK_NOT_INITIALIZED
                errorMessage = "SDK not initialized. Call initSDK() first."
            }
            val error = MeltaVanError(errorCode, errorMessage)
            callbackDispatcher.dispatchBannerAdEvent(newListener, ad, error)
            return
        }

        // Either of these may be null even after the ready check; both are required by the load
        // coroutine.
        val appCtx = SdkInitializer.appContext?.applicationContext
        val cfg = SdkConfig.instance
        if (appCtx == null || cfg == null) {
            stateMachine.reset()
            val error = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "SDK context or configuration not available.")
            callbackDispatcher.dispatchBannerAdEvent(newListener, ad, error)
            return
        }

        // Listener and view are stored only after every check has passed, so a rejected call
        // changes neither.
        listener = newListener
        bannerViewRef = WeakReference(bannerView)
        val loadEvent = AdEventFactory.createLoadEvent(EventType.LoadApi, loadConfig)
        EventReporter.report(loadEvent)

        // Start time, session id and user id are read on the calling thread before launch and
        // passed to the coroutine as values.
        val loadStartTime = System.currentTimeMillis()
        val sessionId = SessionIdGenerator.getSessionId()
        val userId = SdkInitializer.publisherUserId

        scope.launch {
            BannerLoadCoroutine(
                context = appCtx,
                controller = this@BannerAdController,
                sdkConfig = cfg,
                userId = userId,
                sessionId = sessionId,
                loadConfig = loadConfig,
                startTimeMillis = loadStartTime,
                adListener = newListener,
            ).run()
        }
    }

    // Can be called from any state, including IDLE, and each first call reports a DestroyApi
    // event.
    fun destroy() {
        // Only the first call moves the state machine to DESTROYED and tears down.
        synchronized(stateMachine) {
            val previous = stateMachine.state
            if (previous == AdLifecycleState.DESTROYED) {
                // Already destroyed - idempotent no-op.
                return
            }
            stateMachine.state = AdLifecycleState.DESTROYED
        }
        // Prefers the config of the active load when one was set, falling back to the
        // construction-time config.
        val lc = activeLoadConfig ?: loadConfig
        val destroyEvent = AdEventFactory.createLoadEvent(EventType.DestroyApi, lc)
        EventReporter.report(destroyEvent)
        // Cancelling before the teardown is posted keeps the load coroutine from carrying on after
        // release.
        scope.cancel()
        // View teardown runs on the main thread.
        MainThreadHolder.mainHandler.post { releaseResources(this@BannerAdController) }
    }

    companion object {
        /**
         * Tear down all view state held by a controller. Posted once from [destroy],
         * after the controller's scope has been cancelled and the Destroy tracking
         * event has been reported.
         */
        private fun releaseResources(controller: BannerAdController) {
            // Stop the impression monitor.
            controller.impressionMonitor?.let {
                it.tracking.set(false)
                it.handler.removeCallbacks(it.pollRunnable)
            }
            controller.impressionMonitor = null

            controller.released = true

            controller.surfaceContent?.destroy()
            controller.surfaceContent = null
            controller.onImpression = null

            // Only clear the view's listener if it is still the one this controller installed.
            val capturedView = controller.bannerViewRef?.get()
            val capturedListener = controller.lifecycleListener
            // The identity check (===) leaves the view alone if another controller has since
            // installed its own listener; requestLayout makes the view measure again after its
            // bound size is cleared.
            if (capturedView != null && capturedListener != null && capturedView.lifecycleListener === capturedListener) {
                capturedView.lifecycleListener = null
                capturedView.boundAdSize = null
                capturedView.requestLayout()
            }
            controller.lifecycleListener = null
            controller.bannerViewRef = null
        }

        /**
         * Fire [VelocityBannerAdListener.onAdFailedToLoad], wrapped in try/catch so a
         * publisher callback that throws cannot crash the host app.
         */
        private fun notifyAdFailedToLoad(
            listener: VelocityBannerAdListener,
            controller: BannerAdController,
            error: MeltaVanError,
        ) {
            // Throwable is caught, so even an Error from the publisher callback is logged with
            // code 56 and not rethrown.
            @Suppress("TooGenericExceptionCaught")
            try {
                listener.onAdFailedToLoad(controller.ad, error)
            } catch (e: Throwable) {
                VelocityLogger.instance.logError(
                    message = "Publisher callback 'onAdFailedToLoad' threw an exception",
                    code = 56,
                    throwable = e,
                )
            }
        }
    }

    // Runs when the controller is constructed, before any load(), so the config exists even if
    // load() later rejects a blank ad unit id.
    init {
        loadConfig =
            LoadConfig(
                adType = ad.adRequest.adSize.adType,
                adFormat = AdFormat.Banner,
                adUnitId = ad.adRequest.adUnitId,
                adUnitDepth = AdUnitCounter.getCount(ad.adRequest.adUnitId),
            )
    }
}
