package io.meltavan.sdk.models

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.iab.omid.library.velocity.adsession.AdEvents
import com.iab.omid.library.velocity.adsession.AdSession
import com.iab.omid.library.velocity.adsession.AdSessionConfiguration
import com.iab.omid.library.velocity.adsession.AdSessionContext
import com.iab.omid.library.velocity.adsession.CreativeType
import com.iab.omid.library.velocity.adsession.ImpressionType
import com.iab.omid.library.velocity.adsession.Owner
import io.meltavan.sdk.SdkVersion
import io.meltavan.sdk.ads.nativead.NativeAdRenderer
import io.meltavan.sdk.ads.nativead.VelocityNativeAdView
import io.meltavan.sdk.ads.nativead.VelocityNativeAdViewHeight
import io.meltavan.sdk.fullscreen.OmidSessionState
import io.meltavan.sdk.listeners.VelocityNativeAdListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import unnamed.AdEventFactory
import unnamed.AdFormat
import unnamed.AdInteractionTracker
import unnamed.AdNetworkHandler
import unnamed.AdType
import unnamed.AdUnitCounter
import unnamed.AdsConfig
import unnamed.DefaultVisibilityRatioFunction
import unnamed.EventReporter
import unnamed.EventType
import unnamed.FullscreenPresenter
import unnamed.ImpressionVisibilityMonitor
import unnamed.MainThreadHolder
import unnamed.NativeAdExtended
import unnamed.NativeEffectiveRender
import unnamed.NativeRenderExtraData
import unnamed.OmidHelper
import unnamed.OmidNativeDisplaySession
import unnamed.OmidScriptLoader
import unnamed.SdkInitializer
import unnamed.VelocityLogger
import unnamed.ViewInteractionHandler

class VelocityNativeAd(val adRequest: VelocityNativeAdRequest) {

    internal lateinit var nativeAdExtended: NativeAdExtended

    val data: NativeAd
        get() = nativeAdExtended.data

    internal val isDataInitialized: Boolean
        get() = this::nativeAdExtended.isInitialized

    /**
     * Read once per instance at construction: the depth its ad unit has reached. The counter is
     * incremented by the impression alone.
     */
    internal val adUnitDepth: Int = AdUnitCounter.getCount(adRequest.adUnitId)
    internal var adsConfig: AdsConfig = AdsConfig.DEFAULT
    internal var effectiveRender: NativeEffectiveRender? = null
    internal var permanentRenderFailure: MeltaVanError? = null
    internal var listener: VelocityNativeAdListener? = null
    internal var tracker: AdInteractionTracker? = null
    private var omidSession: OmidNativeDisplaySession? = null
    private var omidAttempted = false
    private var omidState: OmidSessionState? = null

    // OMID session state and fired VAST event mask for native video ads, which are measured
    // outside the display session.
    internal var nativeVideoOmidSessionState: OmidSessionState = OmidSessionState.NONE
    internal var nativeVideoVastFiredMask: Int = 0

    // True once a video creative is rendered for this ad; the display OMID session is then skipped.
    // Cleared in [resetForNewLoad].
    internal var usesNativeVideoMeasurement: Boolean = false

    @Volatile internal var adNetworkHandler: AdNetworkHandler? = null

    @Volatile internal var isDestroyed = false

    /** Optional factory for the display OMID session; when it is null or returns null, a default
     *  [OmidNativeDisplaySession] is created in [attachOmidView]. */
    internal var omidSessionFactory: ((Context) -> OmidNativeDisplaySession)? = null

    internal var handler: ViewInteractionHandler? = null
    @Volatile private var currentAdViewRef: WeakReference<VelocityNativeAdView>? = null
    internal var effectiveAdType: AdType? = null
    internal var hasReportedViewCreated = false
    internal var hasPlayedEntryAnimation = false
    private var loadInProgress = false
    // Handle of this ad's load coroutine; cancelled by destroy().
    @Volatile internal var loadJob: Job? = null

    internal var currentAdView: VelocityNativeAdView?
        get() = currentAdViewRef?.get()
        set(value) {
            // A weak reference keeps the ad from holding a detached view alive, so currentAdView
            // may read null after GC.
            currentAdViewRef = if (value != null) WeakReference(value) else null
        }

    /**
     * Marks a load as in flight. Returns `true` if this call won the load; `false` if a load
     * was already in flight. Cleared by [endLoad].
     */
    @Synchronized
    internal fun beginLoad(): Boolean {
        // Synchronized check-and-set: of two concurrent callers only one gets true. The winner
        // must call endLoad, or every later load is refused.
        if (loadInProgress) return false
        loadInProgress = true
        return true
    }

    /**
     * Clears the in-flight load flag so the instance can be loaded again.
     */
    @Synchronized
    internal fun endLoad() {
        loadInProgress = false
    }

    /**
     * Attaches the display OMID session to the rendered native ad [view]. A session is created at most
     * once per load; later calls with another view re-register the existing session on that view.
     */
    internal fun attachOmidView(view: View) {
        if (isDestroyed) return
        if (!isDataInitialized) return
        // Native video is measured separately, so no display session is created for it.
        if (usesNativeVideoMeasurement) return
        val existingSession = omidSession
        if (existingSession != null) {
            // A kept session without an AdSession cannot be re-registered, and no new one is built
            // for it.
            val existingAdSession = existingSession.adSession ?: return
            // Identity comparison: binding the same view again does nothing. If registration
            // throws, viewRef keeps the old view, so the next call with this view tries again.
            if (existingSession.viewRef?.get() !== view) {
                try {
                    existingAdSession.registerAdView(view)
                    existingSession.viewRef = WeakReference(view)
                } catch (e: Exception) {
                    VelocityLogger.error("OmidNativeDisplaySession", "OMID native display registerAdView failed: ${e.message}", 122)
                }
            }
            return
        }
        if (omidAttempted) return
        // Nothing to measure: keep the single attempt for a later render.
        val verifications = nativeAdExtended.adVerifications
        if (verifications.isEmpty()) return
        // The single attempt is spent only once there are verifications, so a failed build is not
        // retried until resetTracker clears omidAttempted.
        omidAttempted = true
        val appContext = view.context.applicationContext
        val session = omidSessionFactory?.invoke(appContext) ?: OmidNativeDisplaySession(appContext, SdkVersion.VERSION)
        // A factory may hand back a session that already holds an AdSession; it is then adopted as
        // started and no new OMID session is built around it.
        val started = session.adSession != null || run {
            val resources = OmidHelper.buildVerificationResources("OmidNativeDisplaySession", verifications)
            if (resources.isEmpty()) return@run false
            val partner = OmidHelper.activatePartner(session.context, session.sdkVersion, "OmidNativeDisplaySession")
                ?: return@run false
            val omidJs = OmidScriptLoader.loadOmidScript(session.context)
            if (omidJs == null) {
                VelocityLogger.error("OmidNativeDisplaySession", "omid.js unavailable — native OMID session skipped", 125)
                return@run false
            }
            var adSession: AdSession? = null
            try {
                val createdSession = AdSession.createAdSession(
                    AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.NATIVE_DISPLAY,
                        ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NONE,
                        false,
                    ),
                    AdSessionContext.createNativeAdSessionContext(partner, omidJs, resources, null, null),
                )
                val adEvents = AdEvents.createAdEvents(createdSession)
                createdSession.registerAdView(view)
                createdSession.start()
                // adSession is assigned only after start() returns, so the catch block finishes a
                // session only once it has started.
                adSession = createdSession
                // The sequence is: create the events, register the view, start the session, then
                // send loaded on the started session.
                adEvents.loaded()
                session.adSession = createdSession
                session.adEvents = adEvents
                session.viewRef = WeakReference(view)
                true
            } catch (e: Exception) {
                VelocityLogger.error(
                    "OmidNativeDisplaySession",
                    "OMID native display session create failed — measurement unavailable: ${e.message}",
                    121,
                )
                // runCatching keeps a failing finish() from replacing the original exception,
                // which has already been logged.
                runCatching { adSession?.finish() }
                session.adSession = null
                session.adEvents = null
                false
            }
        }
        // The session is kept only when it started. After a failure omidSession stays null and
        // omidAttempted stays true, so later calls return at the omidAttempted check.
        if (started) {
            omidSession = session
            omidState = OmidSessionState.STARTED
        } else {
            omidState = OmidSessionState.FAILED
        }
    }

    /**
     * Fires the OMID impression of the display session once.
     */
    internal fun fireOmidImpression() {
        val session = omidSession ?: return
        if (session.adSession == null || session.impressionFired) return
        try {
            session.adEvents?.impressionOccurred()
            // The flag is set only after impressionOccurred returns, so an impression that throws
            // can be fired again on a later call.
            session.impressionFired = true
        } catch (e: Exception) {
            VelocityLogger.error("OmidNativeDisplaySession", "OMID native display impression failed: ${e.message}", 123)
        }
    }

    internal fun getOmidSessionState(): OmidSessionState {
        if (isDataInitialized && usesNativeVideoMeasurement) {
            return nativeVideoOmidSessionState
        }
        // When no attempt has been recorded but the ad carries verifications, the state reads as
        // FAILED, not NONE. An ad without verifications reads NONE.
        return omidState
            ?: if (isDataInitialized && nativeAdExtended.adVerifications.isNotEmpty()) {
                OmidSessionState.FAILED
            } else {
                OmidSessionState.NONE
            }
    }

    /**
     * Records [render] as the effective render and adds its data to the load config.
     */
    internal fun recordEffectiveRender(render: NativeEffectiveRender) {
        effectiveRender = render
        adNetworkHandler?.let { prev ->
            val newLoadConfig = prev.loadConfig.copy(
                nativeRender = NativeRenderExtraData(
                    render.serverTemplateId,
                    render.effectiveTemplateId,
                    render.heightDp,
                    render.fallback,
                    render.fallbackReasons,
                    render.unsupportedTemplate,
                )
            )
            // AdNetworkHandler is replaced, never mutated. With no handler, the render is kept
            // locally but carries no telemetry.
            adNetworkHandler = AdNetworkHandler(newLoadConfig, prev.adapterName)
        }
    }

    /**
     * Clears the render data from the load config. No-op before first render.
     */
    internal fun clearNativeRenderTelemetry() {
        adNetworkHandler?.let { prev ->
            if (prev.loadConfig.nativeRender != null) {
                adNetworkHandler = AdNetworkHandler(
                    loadConfig = prev.loadConfig.copy(nativeRender = null),
                    adapterName = prev.adapterName,
                )
            }
        }
    }

    /**
     * The view type for this ad, suitable for [VelocityNativeAdView.create]. Uses the height of the
     * [effectiveRender], else the height predicted from the requested heights.
     *
     * Returns [VIEW_TYPE_INVALID] if the ad has not loaded.
     */
    fun getViewType(): Int {
        if (!isDataInitialized) {
            VelocityLogger.warn(
                "VelocityNativeAd",
                "getViewType called before the ad has loaded. Call load and wait for onAdLoaded. Returning -1.",
                42,
            )
            return VIEW_TYPE_INVALID
        }
        // The rendered height wins once a render is recorded. Before that, the height is predicted
        // from the template and the requested heights.
        val height = effectiveRender?.height
            ?: VelocityNativeAdViewHeight.predictedFor(nativeAdExtended.adTemplateId, getRequestedHeights())
        return VelocityNativeAdView.viewTypeFor(height)
    }

    /**
     * A plain request has no height list, so every height is allowed.
     */
    internal fun getRequestedHeights(): List<VelocityNativeAdViewHeight> =
        (adRequest as? VelocityNativeAdViewRequest)?.adViewHeights
            ?: VelocityNativeAdViewHeight.entries

    /**
     * Creates and binds a native ad view for the loaded creative. Returns `null` if the ad has not loaded
     * or the request is not a [VelocityNativeAdViewRequest].
     *
     * @see bindAdView
     */
    fun createAdView(context: Context): VelocityNativeAdView? {
        if (!isDataInitialized) {
            VelocityLogger.error(
                "VelocityNativeAd",
                "createAdView called before the ad has loaded. Returning null — call load and wait for onAdLoaded before rendering.",
                41,
            )
            return null
        }
        if (adRequest !is VelocityNativeAdViewRequest) {
            VelocityLogger.warn(
                "VelocityNativeAd",
                "createAdView requires a VelocityNativeAdViewRequest. Use VelocityNativeAdViewRequest.Builder instead of VelocityNativeAdRequest.Builder. Returning null.",
                58,
            )
            return null
        }
        val adType = AdType.NativeAdView
        val previousType = effectiveAdType
        // Switching between the view and Compose paths re-arms ViewCreated so that it is reported
        // for the new type.
        if (previousType != null && previousType != adType) {
            hasReportedViewCreated = false
        }
        effectiveAdType = adType
        return VelocityNativeAdView.create(context, getViewType()).also { bindAdView(it) }
    }

    /** Releases all native view resources of this ad. Calls from other threads are posted to the main thread.
     *
     * After destroy, [bindAdView] and [registerViewForInteraction] are ignored.
     */
    fun destroy() {
        // Every teardown step touches views, so it runs on the main thread. A call from another
        // thread returns before anything is released.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadHolder.mainHandler.post { destroy() }
            return
        }
        if (isDestroyed) return
        isDestroyed = true

        // Stop a load that is still running.
        loadJob?.cancel()
        loadJob = null

        // Before load, no tracker, handler or OMID session can exist, because each requires loaded
        // data. Only the listener needs clearing.
        if (!isDataInitialized) {
            VelocityLogger.debug("", "VelocityNativeAd: destroyed before load completed")
            listener = null
            return
        }
        VelocityLogger.debug("", "VelocityNativeAd: destroyed adId=${data.adId}")

        handler?.unregister()
        handler = null

        currentAdView?.let { adView ->
            adView.stopImpressionMonitor()
            adView.removePlayerSurface()
            adView.clearEffectiveRender()
            adView.effectiveRenderListener = null
            adView.renderFailureListener = null
            adView.releaseBinding(this)
        }
        currentAdViewRef = null
        effectiveRender = null
        // This runs after effectiveRender is cleared so that the handler is left with no render
        // data.
        clearNativeRenderTelemetry()
        permanentRenderFailure = null
        effectiveAdType = null
        hasReportedViewCreated = false
        resetTracker()
        // With the listener cleared, getOrCreateTracker returns null. registerViewForInteraction
        // relies on that to detect destroy.
        listener = null
    }

    /**
     * Registers the native ad view and its clickable views for tracking.
     * Calls from other threads are posted to the main thread.
     *
     * Registration is skipped if the ad has not loaded or has been destroyed.
     *
     * @param adView          The main view that contains the entire native ad.
     * @param clickableViews  Views that should be treated as clickable.
     */
    fun registerViewForInteraction(
        adView: View,
        clickableViews: List<View>,
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadHolder.mainHandler.post { registerViewForInteraction(adView, clickableViews) }
            return
        }
        if (!isDataInitialized) {
            VelocityLogger.error(
                message = "registerViewForInteraction called before ad data was loaded — tracking will be skipped.",
                code = 37,
            )
            return
        }

        // A null tracker here means the listener is gone, which after load happens only through
        // destroy().
        val tracker = getOrCreateTracker() ?: run {
            VelocityLogger.error(
                message = "registerViewForInteraction called for adId=${data.adId} after destroy() — tracking will be skipped.",
                code = 38,
            )
            return
        }
        // The previous handler is unregistered first so only one set of views is tracked at a
        // time.
        handler?.unregister()
        handler = ViewInteractionHandler(adView, clickableViews, tracker)
        adNetworkHandler?.let { networkHandler ->
            EventReporter.report(
                AdEventFactory.createLoadEvent(
                    EventType.RegisterForInteraction,
                    networkHandler.loadConfig,
                    networkHandler.adapterName,
                )
            )
        }
        VelocityLogger.debug("", "VelocityNativeAd: registered handler for adId=${data.adId}")
    }

    /**
     * Removes the registered view handler from this ad.
     * Calls from other threads are posted to the main thread.
     *
     * This is a no-op if the ad has not loaded.
     */
    fun unregisterViewForInteraction() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadHolder.mainHandler.post { unregisterViewForInteraction() }
            return
        }
        if (!isDataInitialized) return
        // The unregister event is reported only when a handler was actually registered.
        if (handler != null) {
            adNetworkHandler?.let { networkHandler ->
                EventReporter.report(
                    AdEventFactory.createLoadEvent(
                        EventType.UnregisterForInteraction,
                        networkHandler.loadConfig,
                        networkHandler.adapterName,
                    )
                )
            }
        }
        handler?.unregister()
        handler = null
        VelocityLogger.debug("", "VelocityNativeAd: unregistered handler for adId=${data.adId}")
    }

    /**
     * Renders this native ad inside a Jetpack Compose layout.
     *
     * The view is created and bound once per [VelocityNativeAd] instance and survives recompositions.
     * Renders nothing if the ad has not loaded or the request is not a [VelocityNativeAdViewRequest].
     */
    @Composable
    fun createAdComposable() {
        if (!isDataInitialized) {
            VelocityLogger.warn(
                "VelocityNativeAd",
                "createAdComposable called before the ad has loaded. Call load and wait for onAdLoaded. Rendering nothing.",
                39,
            )
            return
        }

        if (adRequest !is VelocityNativeAdViewRequest) {
            VelocityLogger.warn(
                "VelocityNativeAd",
                "createAdComposable requires a VelocityNativeAdViewRequest. Use VelocityNativeAdViewRequest.Builder instead of VelocityNativeAdRequest.Builder. Rendering nothing.",
                40,
            )
            return
        }

        val context = LocalContext.current
        // Keyed on this instance, the view is created and bound once and then reused on
        // recomposition. AndroidView's factory returns that same view.
        val adView = remember<VelocityNativeAdView?>(this) {
            val adType = AdType.NativeAdCompose
            val previousType = effectiveAdType
            if (previousType != null && previousType != adType) {
                hasReportedViewCreated = false
            }
            effectiveAdType = adType
            VelocityNativeAdView.create(context, getViewType()).also { createdView ->
                bindAdView(createdView)
            }
        } ?: return
        AndroidView(factory = { adView })
    }

    /**
     * Binds this ad to [velocityNativeAdView]. Calls from other threads are posted to the main thread.
     *
     * Ignored if the ad has not loaded, has been destroyed, or the request is not a
     * [VelocityNativeAdViewRequest].
     */
    fun bindAdView(velocityNativeAdView: VelocityNativeAdView) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadHolder.mainHandler.post { bindAdView(velocityNativeAdView) }
            return
        }
        if (!isDataInitialized) {
            VelocityLogger.error("VelocityNativeAd", "bindAdView called before the ad has loaded — ignoring.", 34)
            return
        }
        if (isDestroyed) {
            VelocityLogger.error("VelocityNativeAd", "bindAdView called after destroy() — ignoring.", 164)
            return
        }
        // A plain (non-view) native ad has no view configuration to bind.
        val viewRequest = adRequest as? VelocityNativeAdViewRequest
        if (viewRequest == null) {
            VelocityLogger.error("VelocityNativeAd", "bindAdView: adRequest is not a VelocityNativeAdViewRequest — ignoring.", 33)
            return
        }

        // This may be null when no listener is set; the renderer is then bound without a tracker.
        val tracker = getOrCreateTracker()
        val adViewConfiguration = viewRequest.internalAdViewConfiguration

        VelocityLogger.debug("VelocityNativeAd", "bindAdView: binding player view for adId=${data.adId}")
        // When bindAdView is called directly, without createAdView or createAdComposable, the ad
        // is treated as a plain view ad.
        if (effectiveAdType == null) {
            effectiveAdType = AdType.NativeAdView
        }

        // ViewCreated is reported once per ad view type.
        if (!hasReportedViewCreated) {
            // The flag is set only when a network handler exists. Without one, ViewCreated is
            // still pending and is reported on a later bind.
            adNetworkHandler?.let { loadHandler ->
                hasReportedViewCreated = true
                val loadConfig = loadHandler.loadConfig.copy(
                    adType = effectiveAdType ?: AdType.NativeAdView
                )
                AdEventFactory.createLoadEvent(
                    EventType.ViewCreated,
                    loadConfig,
                    loadHandler.adapterName,
                )?.let { EventReporter.report(it) }
            }
        }

        // Release the previously bound view, taking over its player surface.
        val oldAdView = currentAdView
            ?.takeIf { it !== velocityNativeAdView }
        // The old view gives up its monitor and surface before its binding is released. The new
        // view claims the binding only after the old one has let it go.
        oldAdView?.stopImpressionMonitor()
        val oldPlayerSurface = oldAdView?.detachPlayerSurfaceForRebind()
        oldAdView?.releaseBinding(this)
        oldAdView?.clearEffectiveRender()

        velocityNativeAdView.claimBinding(this)
        currentAdView = velocityNativeAdView

        if (oldPlayerSurface != null) {
            var oldContext: Context = oldPlayerSurface.context
            // Unwraps ContextWrapper layers, such as a Compose LocalContext wrapper, down to the
            // Activity. The loop stops at a null baseContext, and if no Activity is reached the
            // innermost contexts are compared.
            while (oldContext !is Activity && oldContext is ContextWrapper) {
                oldContext = oldContext.baseContext ?: break
            }
            var newContext: Context = velocityNativeAdView.context
            while (newContext !is Activity && newContext is ContextWrapper) {
                newContext = newContext.baseContext ?: break
            }
            // The surface is reused only within the same activity; otherwise it is released.
            if (oldContext === newContext) {
                // Reusing the surface across activities could tie it to the old activity, so in
                // that case it is released.
                velocityNativeAdView.adoptPlayerSurfaceAfterRebind(oldPlayerSurface)
            } else {
                oldPlayerSurface.destroy()
            }
        }

        NativeAdRenderer.renderMediatedNativeAd(
            velocityNativeAdView,
            this,
            adViewConfiguration,
            tracker,
            DefaultVisibilityRatioFunction(),
        )
    }

    fun load(listener: VelocityNativeAdListener) {
        SdkInitializer.nativeAdLoader.load(this, listener, AdFormat.NativeAd)
    }

    /**
     * Returns the [AdInteractionTracker] of this ad, creating it if needed. Returns `null` if the ad
     * has not loaded or has no listener.
     */
    internal fun getOrCreateTracker(): AdInteractionTracker? {
        if (!isDataInitialized)
            return null

        val listener = this.listener
            ?: return null

        // The tracker is created lazily and cached, so repeated binds share one tracker until
        // resetTracker.
        return tracker
            ?: AdInteractionTracker(this, listener).also { tracker = it }
    }

    /**
     * Clears the tracker and the OMID state of this ad. If the tracker recorded an emergency close,
     * the matching sponsored agent activity is finished, or the pending click token is marked as dismissed.
     */
    internal fun resetTracker() {
        tracker?.let { t ->
            t.emergencyCloseTimeMs?.let { closeTime ->
                val current = FullscreenPresenter.sessionRef.get()?.get()
                if (current != null) {
                    // Only the session that was closed is finished.
                    if (current.sessionToken == closeTime) current.finish()
                } else if (FullscreenPresenter.activeToken.get() == closeTime) {
                    FullscreenPresenter.clickToken.set(closeTime)
                }
            }
            t.emergencyCloseTimeMs = null
        }
        tracker = null
        omidSession?.finishSession()
        omidSession = null
        // Resetting the attempt lets the next load or render build a fresh display OMID session.
        omidAttempted = false
        omidState = null
        nativeVideoOmidSessionState = OmidSessionState.NONE
        nativeVideoVastFiredMask = 0
    }

    /**
     * Clears the per-load render state. Leaves [adNetworkHandler] in place.
     */
    internal fun resetForNewLoad() {
        // adNetworkHandler survives, but its render data is stripped along with the per-load
        // flags, so the next load reports fresh telemetry.
        resetTracker()
        effectiveRender = null
        clearNativeRenderTelemetry()
        permanentRenderFailure = null
        usesNativeVideoMeasurement = false
        hasPlayedEntryAnimation = false
        hasReportedViewCreated = false
    }

    /**
     * Returns a string with the ad ID (or "<not loaded>") and the ad request.
     */
    override fun toString(): String {
        return if (isDataInitialized) "VelocityNativeAd(adId=${data.adId}, adRequest=$adRequest)"
        else "VelocityNativeAd(adId=<not loaded>, adRequest=$adRequest)"
    }

    companion object {
        /** Returned by [getViewType] before data has loaded. */
        @JvmField val VIEW_TYPE_INVALID: Int = -1
    }
}
