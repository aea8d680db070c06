package io.meltavan.sdk.fullscreen

import android.content.Context
import android.os.SystemClock
import io.meltavan.sdk.fullscreen.AdStateMachine.AdState
import io.meltavan.sdk.fullscreen.AdStateMachine.RejectReason
import io.meltavan.sdk.listeners.VelocityFullscreenAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.ActiveAdCounter
import unnamed.AdEventFactory
import unnamed.AdRequestBody
import unnamed.AdResponse
import unnamed.Adapter
import unnamed.DeviceTokenManager
import unnamed.EventReporter
import unnamed.EventType
import unnamed.FullscreenAdHandler
import unnamed.FullscreenAdLoader
import unnamed.LoadConfig
import unnamed.MainThreadHolder
import unnamed.PendingShowTracker
import unnamed.RemoteConfig
import unnamed.SdkConfig
import unnamed.SdkInitializer
import unnamed.SessionIdGenerator
import unnamed.ShowRequestHolder
import unnamed.TimingCounters
import unnamed.VelocityLogger
import unnamed.VlcFullscreenBidder

/**
 * Base of the fullscreen ad lifecycle: the state machine plus the load, show,
 * readiness and destroy flows shared by the fullscreen formats.
 */
internal abstract class FullscreenAd(
    /** Creates the format's loader. */
    val loaderFactory: () -> FullscreenAdLoader,
    /** Launches the format's presentation surface; the callback runs when the launch fails. */
    val presentSurface: (Context, (Boolean) -> Unit) -> Boolean,
    /** Wall-clock source. */
    val nowMillis: () -> Long = System::currentTimeMillis,
    /** Loaded-ad TTL (30 min). */
    val ttlMillis: Long = TTL_MS,
) {
    val state = AdStateMachine()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. destroy() cancels it, ending
     * any running load.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile var loadJob: Job? = null
    @Volatile var listener: Any? = null

    /** True while this instance holds a slot in [ActiveAdCounter]. */
    val creativeSlotHeld = AtomicBoolean(false)

    val loadedAd = AtomicReference<Adapter?>(null)
    val pendingDismissCallback = AtomicReference<(() -> Unit)?>(null)
    val activeSession = AtomicReference<ShowSession?>(null)

    /** Listener and launch callback of the show in progress; detached when it is dismissed. */
    val pendingShowRequest = AtomicReference<ShowRequestHolder?>(null)

    /** Expiry time of the loaded creative on the [nowMillis] clock; 0 until loaded. */
    @Volatile var expiresAtMillis: Long = 0L

    /** Configuration of the loaded ad, used for event reporting. */
    @Volatile var config: LoadConfig? = null

    /** Time at which show() started, read when the ad is reported as shown. */
    @Volatile var showStartMillis: Long = 0L

    /** Milliseconds since the ad was loaded, captured at show(). */
    @Volatile var adTtlMsAtShowOrAbort: Long? = null

    /**
     * Format behaviour for an active show attempt. Behaviour class, not data class
     * — identity and mutable clear-once guards are intentional.
     */
    internal abstract inner class ShowSession : FullscreenAdHandler {
        var presenting = false
        var shown = false
        var failed = false

        /** Set once the dismissal of this session has been handled. */
        var dismissed = false

        /** Handle of the tracking window armed for this show; null once released. */
        @Volatile var trackingToken: String? = null

        /** Network that serves the ad. */
        abstract val networkName: String

        /** The controller that owns this session. */
        val controller: FullscreenAd
            get() = this@FullscreenAd

        override fun networkName(): String = networkName

        /**
         * Clearing the token makes later calls pass null rather than a released handle.
         */
        fun cancelTrackingWindow() {
            PendingShowTracker.releaseToken(trackingToken)
            trackingToken = null
        }

        /** A dismissed show is resolved, so its tracking window closes before the dismissal is reported. */
        fun beforeDismiss() {
            cancelTrackingWindow()
        }

        /**
         * Marks the session shown and closes its tracking window before the event is sent.
         * timeToShow is null when showStartMillis was never set.
         */
        fun reportShown(omidSessionState: OmidSessionState?, fitVerdict: FitVerdict?, playerBoot: PlayerBoot?, detail: String?) {
            shown = true
            cancelTrackingWindow()
            val startedAt = showStartMillis
            val timeToShow = startedAt.takeIf { it > 0L }?.let { nowMillis() - it }
            val eventConfig = config ?: defaultConfig()
            val network = this.networkName
            val adTtl = adTtlMsAtShowOrAbort
            EventReporter.report(
                AdEventFactory.createLoadEvent(
                    EventType.Shown, eventConfig, network, timeToShow,
                    omidSessionState = omidSessionState,
                    extraData = AdEventFactory.buildExtras(
                        fitVerdict, playerBoot = playerBoot, durationMs = adTtl, detail = detail,
                    ),
                ),
            )
            onShown()
        }

        /**
         * A playback fault during the session; a fullscreen ad fault is terminal.
         * Reported once, with the listener notified.
         */
        fun reportPlaybackFailure(
            message: String,
            playerBoot: PlayerBoot?,
            renderDiagnostic: RenderDiagnostic?,
        ) {
            // Guard so a repeated fault reports and notifies only once per session.
            if (failed) return
            failed = true
            cancelTrackingWindow()
            VelocityLogger.warning(logTag(), "playback failed during show: $message", 81)
            reportShowError(
                MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Playback failed: $message"),
                networkName = networkName, playerBoot = playerBoot,
                renderDiagnostic = renderDiagnostic,
            )
        }

        /**
         * Called once the surface is up: marks the show marker surface-started and parks the
         * cleanup that closes the surface when destroy() lands during the presentation; on a
         * destroyed instance it is posted to the main thread instead.
         */
        fun finish(finisher: () -> Unit) {
            PendingShowTracker.onSurfaceStarted(trackingToken)
            // A destroyed instance will not run the parked callback, so cleanup goes straight to
            // the main thread.
            if (state.currentState() == AdState.DESTROYED) {
                MainThreadHolder.mainHandler.post { finisher() }
                return
            }
            pendingDismissCallback.set(finisher)
            // Close the destroy()-vs-finish() race window: if destroy landed after the state read above, it
            // may have run already, before the callback was parked. Sweep it now so cleanup still happens.
            if (state.currentState() == AdState.DESTROYED) {
                val stranded = pendingDismissCallback.getAndSet(null)
                if (stranded != null) {
                    MainThreadHolder.mainHandler.post { stranded() }
                }
            }
        }

        /** Format-specific `onAdPresented` delivery. */
        abstract fun onPresent()

        /** Format-specific `onAdDismissed` delivery. */
        abstract fun onDismiss()

        /** Format show analytics beyond the format show event. */
        abstract fun onShown()
    }

    /** Format-specific show session for the loaded creative. */
    abstract fun createSession(bidder: Adapter, ad: AdResponse): ShowSession

    /** Builds the format's ad request. */
    abstract fun createRequest(
        context: Context,
        sdkConfig: SdkConfig,
        userId: String?,
        sessionId: String,
        deviceToken: String?,
    ): AdRequestBody

    /** Delivers the format-specific fullscreen show error to the listener. */
    abstract fun notifyShowError(error: MeltaVanError)

    /** Delivers the format-specific load failure to the listener. */
    abstract fun notifyLoadError(listener: Any?, error: MeltaVanError)

    /** Registers the session as the active fullscreen show; false when another one is active. */
    abstract fun presentSession(session: ShowSession): Boolean

    /** Unsets the format-specific active show session. */
    abstract fun releaseSession(session: ShowSession)

    /** Calls the listener's load failure callback directly. */
    abstract fun onLoadFailed(listener: Any?, error: MeltaVanError)

    /** Runs after the ad became ready. */
    abstract fun onLoaded()

    /** Synchronous SDK-level defaults for format-unit events. */
    abstract fun defaultConfig(): LoadConfig

    /** The tag of this format's log lines. */
    abstract fun logTag(): String

    /** True when the fullscreen ad unit id is blank. */
    abstract fun adUnitIdBlank(): Boolean

    fun load(listener: VelocityFullscreenAdListener?) {
        // Lifecycle misuse on a destroyed instance: 2010.
        if (state.currentState() == AdState.DESTROYED) {
            VelocityLogger.log(logTag(), "load() called after destroy()", 75)
            val e = MeltaVanError(MeltaVanErrorCode.AD_DESTROYED, "This ad instance has been destroyed.")
            // The failure is delivered on the main thread. An exception thrown by the publisher's
            // callback is logged rather than propagated.
            MainThreadHolder.mainHandler.post {
                try {
                    onLoadFailed(listener, e)
                } catch (t: Throwable) {
                    VelocityLogger.warning(
                        message = "Publisher callback 'onAdFailedToLoad' threw an exception",
                        code = 56,
                        throwable = t,
                    )
                }
            }
            return
        }

        // Blank ad unit id: 2011.
        if (adUnitIdBlank()) {
            VelocityLogger.log(logTag(), "load() called with a blank adUnitId", 73)
            notifyLoadError(listener, MeltaVanError(MeltaVanErrorCode.INVALID_AD_UNIT_ID, "adUnitId must not be empty or blank."))
            return
        }

        // Expire a loaded-but-unshown creative before reading the state.
        if (isExpired()) state.stateRef.compareAndSet(AdState.READY, AdState.IDLE_EXPIRED)

        // Atomic load transition out of IDLE/IDLE_EXPIRED; any other state rejects the load.
        var current: AdState
        // Retry loop: if another thread changes the state between the read and the compareAndSet,
        // re-read it. Only IDLE or IDLE_EXPIRED can move to LOADING, so two concurrent load()
        // calls never both proceed.
        do {
            current = state.stateRef.get()
            if (current != AdState.IDLE && current != AdState.IDLE_EXPIRED) {
                // State error → distinct code per reason: LOADING → 2003 (concurrent); DESTROYED → 2010;
                // SPENT → 2012; anything else → 2008 (already loaded).
                val stateError = when (state.currentState()) {
                    AdState.LOADING -> MeltaVanError(
                        MeltaVanErrorCode.LOAD_ALREADY_IN_PROGRESS,
                        "A load is already in progress for this ad instance.",
                    )
                    AdState.DESTROYED -> MeltaVanError(
                        MeltaVanErrorCode.AD_DESTROYED,
                        "This ad instance has been destroyed.",
                    )
                    AdState.SPENT -> MeltaVanError(
                        MeltaVanErrorCode.AD_SPENT,
                        "This ad instance has already been shown. Create a new instance to show another ad.",
                    )
                    else -> MeltaVanError(
                        MeltaVanErrorCode.AD_ALREADY_LOADED,
                        "This ad instance has already been loaded successfully.",
                    )
                }
                VelocityLogger.log(
                    logTag(),
                    "load() rejected (state=${state.currentState()}): $stateError",
                    if (stateError.code == MeltaVanErrorCode.LOAD_ALREADY_IN_PROGRESS) 72 else 74,
                )
                notifyLoadError(listener, stateError)
                return
            }
        } while (!state.stateRef.compareAndSet(current, AdState.LOADING))

        // An expired ad being reloaded still holds its first load's slot: hand it back first.
        releaseCreativeSlot()
        // Fullscreen creative cap (SDK-wide): take a slot, or reject the load when all are held.
        val creativeCap = RemoteConfig.getLong(0L, "fullscreenCreativeCap").toInt()
        // A cap of zero or less means no limit, but the slot is still counted so
        // releaseCreativeSlot() stays balanced.
        if (creativeCap <= 0) {
            ActiveAdCounter.counter.incrementAndGet()
        } else {
            // Compare-and-set loop so concurrent loads cannot both take the last slot. With cap 3
            // and count 2, two loads both read 2, one moves it to 3, and the other retries, reads
            // 3 and is rejected.
            while (true) {
                val active = ActiveAdCounter.counter.get()
                if (active >= creativeCap) {
                    // compareAndSet rather than set, so a destroy() that landed meanwhile is not
                    // overwritten back to IDLE.
                    state.stateRef.compareAndSet(AdState.LOADING, AdState.IDLE)
                    VelocityLogger.log(
                        logTag(),
                        "load() rejected — fullscreen creative cap reached (" +
                            "${ActiveAdCounter.counter.get()} slots held). Destroy or show an existing loaded " +
                            "ad before loading another.",
                        71,
                    )
                    notifyLoadError(listener, MeltaVanError(
                        MeltaVanErrorCode.NO_FILL,
                        "Too many loaded fullscreen ads. Destroy or show existing ads before loading more.",
                    ))
                    return
                }
                if (ActiveAdCounter.counter.compareAndSet(active, active + 1)) break
            }
        }
        // Marked only after the counter was incremented, so releaseCreativeSlot() decrements
        // exactly what this instance took.
        creativeSlotHeld.set(true)

        // SDK gate. Not initialized → 2001 (initSDK() not called); initializing → 2002.
        val gate = SdkInitializer.currentState()
        if (!gate.isInitialized) {
            // Every early exit after the slot is taken must hand it back before leaving LOADING.
            releaseCreativeSlot()
            state.stateRef.compareAndSet(AdState.LOADING, AdState.IDLE)
            val e = if (gate == SdkInitializer.InitState.IN_PROGRESS) MeltaVanError(
                MeltaVanErrorCode.SDK_INITIALIZATION_IN_PROGRESS,
                "Wait for the initialization to complete before loading ads.",
            ) else MeltaVanError(
                MeltaVanErrorCode.SDK_NOT_INITIALIZED,
                "SDK not initialized. Call initSDK() first.",
            )
            notifyLoadError(listener, e)
            return
        }

        val appContext = SdkInitializer.appContext?.applicationContext
        val snapshot = SdkConfig.instance
        if (appContext == null || snapshot == null) {
            releaseCreativeSlot()
            state.stateRef.compareAndSet(AdState.LOADING, AdState.IDLE)
            notifyLoadError(listener, MeltaVanError(
                MeltaVanErrorCode.INTERNAL_ERROR,
                "SDK context or configuration not available.",
            ))
            return
        }

        // Set only after all rejections, so a rejected load() keeps the listener of an earlier
        // in-flight load.
        this.listener = listener
        // The load event is reported only after every gate has passed.
        EventReporter.report(AdEventFactory.createLoadEvent(EventType.LoadApi, defaultConfig()))
        val loadConfig = defaultConfig()
        val userId = SdkInitializer.publisherUserId
        // Per-attempt session identity, threaded into the load-side events.
        val sessionId = SessionIdGenerator.getSessionId()

        loadJob = scope.launch {
            val loader = loaderFactory()
            val request = createRequest(appContext, snapshot, userId, sessionId, DeviceTokenManager.toSortedJson())
            when (val result = loader.loadFullscreenAd(appContext, request, loadConfig)) {
                is FullscreenAdLoader.AdLoadResult.Success -> {
                    loadedAd.set(result.adapter)
                    expiresAtMillis = nowMillis() + ttlMillis
                    // The merged config carries the auction's requestId and start watchdog.
                    this@FullscreenAd.config = result.loadConfig
                    // A load that lost a destroy() race must not move the state machine.
                    if (state.stateRef.compareAndSet(AdState.LOADING, AdState.READY)) onLoaded()
                }
                is FullscreenAdLoader.AdLoadResult.Failure -> {
                    // If destroy() already moved the state, it also released the slot, so neither
                    // the release nor the listener call is repeated here.
                    if (state.stateRef.compareAndSet(AdState.LOADING, AdState.IDLE)) {
                        releaseCreativeSlot()
                        notifyLoadError(this@FullscreenAd.listener, result.error)
                    }
                }
            }
        }
    }

    fun show(context: Context) {
        val eventConfig = config ?: defaultConfig()
        EventReporter.report(AdEventFactory.createLoadEvent(EventType.ShowApi, eventConfig))
        val timeToShow = nowMillis()
        // Time since load: expiresAtMillis minus ttlMillis is the load time. Loaded at 1_000_000
        // with a 1_800_000 TTL gives expiry 2_800_000; a show at 1_600_000 records 600_000. Null
        // when nothing was ever loaded. Computed before the state checks so rejection events carry
        // it too.
        adTtlMsAtShowOrAbort = if (expiresAtMillis > 0L) {
            timeToShow - (expiresAtMillis - ttlMillis)
        } else {
            null
        }

        // Lifecycle misuse (2010) — show() on a destroyed instance.
        if (state.currentState() == AdState.DESTROYED) {
            VelocityLogger.log(logTag(), "show() called after destroy()", 67)
            reportShowError(MeltaVanError(MeltaVanErrorCode.AD_DESTROYED, "This ad instance has been destroyed."))
            return
        }

        // A spent ad has already been shown and dismissed once.
        if (state.currentState() == AdState.SPENT) {
            VelocityLogger.log(logTag(), "show() called after the ad was already shown and dismissed", 68)
            reportShowError(MeltaVanError(
                MeltaVanErrorCode.AD_SPENT,
                "This ad instance has already been shown. Create a new instance to show another ad.",
            ))
            return
        }

        // An ad unshown past its TTL transitions READY→IDLE_EXPIRED.
        if (isExpired()) state.stateRef.compareAndSet(AdState.READY, AdState.IDLE_EXPIRED)

        if (state.currentState() == AdState.READY || state.currentState() == AdState.PRESENTING) {
            // An earlier launch that never started past its timeout would block this show: fail it.
            val pendingRef = FullscreenAdPresenter.pendingLaunch
            // Uptime is used so wall-clock changes cannot make a pending launch look timed out or
            // fresh.
            val pending = pendingRef.get()
            // Clearing pendingLaunch by compareAndSet lets only one caller fail a stale launch.
            if (pending != null &&
                SystemClock.uptimeMillis() - pending.launchedAtUptime >= pending.timeoutMillis &&
                pendingRef.compareAndSet(pending, null)
            ) {
                // The pendingSession compareAndSet makes sure the false result is delivered once
                // for that session.
                if (TimingCounters.fullscreenSlot.compareAndSet(pending.sessionToken, 0L)) {
                    VelocityLogger.log(
                        "FullscreenAdPresenter",
                        "an earlier FullscreenAdActivity launch never started (session=${pending.sessionToken}) " +
                            "— failing it so this show can proceed",
                        165,
                    )
                    pending.onResult?.invoke(false)
                }
            }
            // The failure callback above may have put the state back to READY, so expiry is
            // checked again.
            if (isExpired()) state.stateRef.compareAndSet(AdState.READY, AdState.IDLE_EXPIRED)
        }

        // Atomic READY→PRESENTING transition; any other state rejects the show.
        var reason: RejectReason? = null
        // If the compareAndSet fails but the state reads READY, it changed back in between; retry.
        // The when covers every AdState, so reason is always set on break.
        while (true) {
            if (state.stateRef.compareAndSet(AdState.READY, AdState.PRESENTING)) {
                reason = null
                break
            }
            reason = when (state.stateRef.get()) {
                AdState.IDLE -> RejectReason.NOT_READY
                AdState.IDLE_EXPIRED -> RejectReason.EXPIRED
                AdState.LOADING -> RejectReason.NOT_READY
                AdState.PRESENTING -> RejectReason.ALREADY_PRESENTING
                AdState.SPENT -> RejectReason.SPENT
                AdState.DESTROYED -> RejectReason.DESTROYED
                AdState.READY -> continue
            }
            break
        }
        if (reason != null) {
            val e = when (reason) {
                RejectReason.NOT_READY          -> MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Ad not ready")
                RejectReason.EXPIRED            -> MeltaVanError(
                    MeltaVanErrorCode.INVALID_AD_RESPONSE,
                    "Ad expired",
                )
                RejectReason.ALREADY_PRESENTING -> MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "This ad is already being shown.")
                RejectReason.SPENT              -> MeltaVanError(
                    MeltaVanErrorCode.AD_SPENT,
                    "This ad instance has already been shown. Create a new instance to show another ad.",
                )
                RejectReason.DESTROYED          -> MeltaVanError(
                    MeltaVanErrorCode.AD_DESTROYED,
                    "This ad instance has been destroyed.",
                )
            }
            VelocityLogger.error(logTag(), "show() rejected: $e")
            reportShowError(e)
            return
        }

        // On every abort after PRESENTING, the state returns to READY, so the loaded ad stays
        // showable.
        val adapter = loadedAd.get()
            ?: run {
                // Internal invariant guard: the creative was dropped between the READY check and show().
                state.stateRef.compareAndSet(AdState.PRESENTING, AdState.READY)
                val e = MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "Ad not available")
                VelocityLogger.error(logTag(), "show() failed: $e")
                reportShowError(e)
                return
            }

        val cachedAd = (adapter as VlcFullscreenBidder).fullscreenAd
        // destroy() nulls fullscreenAd, so null here means the creative was released after the
        // state check.
        if (cachedAd == null) {
            state.stateRef.compareAndSet(AdState.PRESENTING, AdState.READY)
            val e = MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "Ad not available")
            VelocityLogger.error(logTag(), "show() aborted: adapter destroyed before show() could access creative")
            reportShowError(e)
            return
        }
        // Set only once the show is going ahead; reportShown() treats 0 as unknown and reports no
        // time-to-show.
        showStartMillis = timeToShow
        val session = createSession(adapter, cachedAd)
        // Another session holds the fullscreen slot; this ad stays READY for a later show().
        if (!presentSession(session)) {
            state.stateRef.compareAndSet(AdState.PRESENTING, AdState.READY)
            val e = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Another fullscreen ad is showing")
            VelocityLogger.error(logTag(), "show() failed: $e")
            reportShowError(e)
            return
        }
        // Arm the tracking window before the surface is launched.
        session.trackingToken = PendingShowTracker.startTracking(config ?: defaultConfig(), session.networkName)
        // Published before the launch so a destroy() during presentSurface can cancel this
        // session's tracking window.
        activeSession.set(session)
        // Runs later when an accepted launch fails. A destroyed instance stays DESTROYED and gets
        // no error. Otherwise it goes back to READY and the listener is told only when
        // notifyListener is true.
        val onDropped: (Boolean) -> Unit = { notifyListener ->
            // The surface could not be presented after the launch was accepted.
            pendingShowRequest.set(null)
            session.cancelTrackingWindow()
            releaseSession(session)
            if (state.currentState() == AdState.DESTROYED) {
                VelocityLogger.debug(logTag(), "dropped launch of a destroyed ad released")
            } else {
                state.stateRef.compareAndSet(AdState.PRESENTING, AdState.READY)
                val error = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Could not present the fullscreen ad surface.")
                VelocityLogger.error(logTag(), "show() failed: $error")
                reportShowError(error, reportListener = notifyListener)
            }
        }
        val launched = presentSurface(context, onDropped)
        // Undoes everything done since presentSession, in reverse order, leaving the ad READY.
        if (!launched) {
            activeSession.compareAndSet(session, null)
            session.cancelTrackingWindow()
            releaseSession(session)
            state.stateRef.compareAndSet(AdState.PRESENTING, AdState.READY)
            // A nonzero pending session means another launch is still outstanding, so the failure
            // is reported as a show already in progress.
            val message = if (TimingCounters.fullscreenSlot.get() == 0L) {
                "Could not present the fullscreen ad surface."
            } else {
                "This ad is already being shown."
            }
            val e = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, message)
            VelocityLogger.error(logTag(), "show() failed: $e")
            reportShowError(e)
            return
        }
        pendingShowRequest.set(ShowRequestHolder(listener, onDropped))
        // destroy() may have landed while the surface was launching; finish what it could not.
        if (state.currentState() == AdState.DESTROYED) {
            activeSession.getAndSet(null)?.cancelTrackingWindow()
            val stranded = pendingDismissCallback.getAndSet(null)
            if (stranded != null) {
                MainThreadHolder.mainHandler.post { stranded() }
            }
        }
    }

    /**
     * Reports an event on every call and never changes the state; an expired READY ad simply reads
     * as not ready.
     */
    fun isReady(): Boolean {
        val ready = state.currentState() == AdState.READY && !isExpired()
        val eventConfig = config ?: defaultConfig()
        EventReporter.report(
            AdEventFactory.createLoadEvent(
                if (ready) EventType.IsReadyApiTrue else EventType.IsReadyApiFalse,
                eventConfig,
            ),
        )
        return ready
    }

    fun destroy() {
        // getAndSet makes the first destroy() the only one to run the cleanup below.
        val previous = state.stateRef.getAndSet(AdState.DESTROYED)
        if (previous == AdState.DESTROYED) return // idempotent — already destroyed
        val eventConfig = config ?: defaultConfig()
        EventReporter.report(AdEventFactory.createLoadEvent(EventType.DestroyApi, eventConfig))

        // Cancel an in-flight load; a presenting surface stays up.
        if (previous == AdState.LOADING) loadJob?.cancel()
        loadJob = null
        activeSession.getAndSet(null)?.cancelTrackingWindow()

        // A show in progress delivers its parked cleanup on the main thread; otherwise the
        // instance hands back its creative slot.
        val dismissal = pendingDismissCallback.getAndSet(null)
        // When a presenting instance has cleanup parked, that cleanup is posted instead of
        // releasing the slot here. In every other case the slot is released now.
        if (previous == AdState.PRESENTING && dismissal != null) {
            MainThreadHolder.mainHandler.post { dismissal() }
        } else {
            releaseCreativeSlot()
        }

        // Release the loaded ad: drop the creative and its cache.
        loadedAd.getAndSet(null)?.let { stranded ->
            stranded as VlcFullscreenBidder
            // Nulling the creative makes a concurrent show() stop at its null check.
            stranded.fullscreenAd = null
            stranded.videoCache = null
        }
        // Cancel the standalone scope so any still-in-flight load stops.
        scope.cancel()
        // Drop the listener reference so a destroyed instance keeps no dead graph alive.
        listener = null
        pendingShowRequest.set(null)
        VelocityLogger.debug(logTag(), "destroyed (prior state=$previous)")
    }

    /** Reports a show failure event and, unless disabled, notifies the listener. */
    fun reportShowError(
        error: MeltaVanError,
        networkName: String? = null,
        playerBoot: PlayerBoot? = null,
        renderDiagnostic: RenderDiagnostic? = null,
        reportListener: Boolean = true,
    ) {
        val eventConfig = config ?: defaultConfig()
        EventReporter.report(
            AdEventFactory.showFailedEvent(
                eventConfig, networkName, error.code, error.message,
                playerBoot, adTtlMsAtShowOrAbort, renderDiagnostic,
            ),
        )
        if (reportListener) {
            notifyShowError(error)
        }
    }

    /**
     * Only a READY ad can expire; the boundary is inclusive, so it is expired at exactly
     * expiresAtMillis.
     */
    fun isExpired(): Boolean =
        state.currentState() == AdState.READY && nowMillis() >= expiresAtMillis

    /**
     * The presentation is over (the surface was dismissed): the parked close callback is no
     * longer needed and the creative slot taken at load goes back.
     */
    fun onShowFinished() {
        pendingDismissCallback.set(null)
        releaseCreativeSlot()
    }

    // Hands the active-creative slot back, once.
    fun releaseCreativeSlot() {
        // compareAndSet makes the decrement happen at most once, even when the load error path and
        // destroy() both call this.
        if (creativeSlotHeld.compareAndSet(true, false)) ActiveAdCounter.decrement()
    }

    companion object {
        /** Default lifetime of a loaded, unshown ad (30 min). */
        const val TTL_MS: Long = 30L * 60L * 1000L
    }
}
