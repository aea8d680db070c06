/*
 * Turns ad lifecycle signals into analytics events. createLoadEvent looks up the EventCode for an
 * event type and the ad format of the given LoadConfig. If the pair has a code, it packs the
 * call's arguments into a GenericEvent, and the native render data is folded into the payload for
 * native-ad configs. buildExtras builds the optional ExtraData payload from fullscreen telemetry,
 * and fromAdInfo builds it from a media precache diagnostic. The named wrapper methods fill these
 * in and delegate to createLoadEvent, so every event passes through the same lookup. The object
 * declares no fields, so calls share no state and may come in any order.
 */
package unnamed

import io.meltavan.sdk.fullscreen.DismissOrigin
import io.meltavan.sdk.fullscreen.FitVerdict
import io.meltavan.sdk.fullscreen.OmidSessionState
import io.meltavan.sdk.fullscreen.PlayerBoot
import io.meltavan.sdk.fullscreen.RenderDiagnostic
import unnamed.Event.GenericEvent

/**
 * Builds [GenericEvent]s for analytics. Each factory maps an [AdFormat] x
 * [EventType] pair to the matching [EventCode]; pairs with no event code
 * return null and log a message.
 */
internal object AdEventFactory {

    /**
     * Builds a [GenericEvent] for any [AdFormat] + [EventType] combination.
     *
     * Returns null and logs a message if no [EventCode] is defined for
     * the pair (e.g. Banner + ShowApi).
     */
    fun createLoadEvent(
        eventType: EventType,
        loadConfig: LoadConfig,
        networkName: String? = null,
        elapsedMs: Long? = null,
        errorCode: Int? = null,
        errorReason: String? = null,
        omidSessionState: OmidSessionState? = null,
        extraData: ExtraData? = null,
    ): GenericEvent? {
        // The format is read once and decides the code. The same loadConfig is also stored
        // unchanged in the returned event.
        val format = loadConfig.adFormat
        // This when is used as a value with no else at the outer level, so it must name every
        // EventType. Adding a new EventType will not compile until it gets a branch here.
        val eventCode = when (eventType) {
            // Inner whens with no else list all four formats, NativeAd, Interstitial,
            // RewardedVideo and Banner, so they cover every AdFormat. Adding a format forces a new
            // entry in each such branch.
            EventType.LoadApi -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_LOAD_API
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_LOAD_API
                AdFormat.RewardedVideo -> EventCode.REWARDED_LOAD_API
                AdFormat.Banner -> EventCode.BANNER_LOAD_API
            }
            EventType.LoadCallbackSuccess -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_LOAD_CALLBACK_SUCCESS
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_LOAD_CALLBACK_SUCCESS
                AdFormat.RewardedVideo -> EventCode.REWARDED_LOAD_CALLBACK_SUCCESS
                AdFormat.Banner -> EventCode.BANNER_LOAD_CALLBACK_SUCCESS
            }
            // All four formats map here. A LoadCallbackFailed event is therefore never dropped for
            // lack of a code, which both loadCallbackFailedEvent and createLoadFailedEvent rely
            // on.
            EventType.LoadCallbackFailed -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_LOAD_CALLBACK_FAILED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_LOAD_CALLBACK_FAILED
                AdFormat.RewardedVideo -> EventCode.REWARDED_LOAD_CALLBACK_FAILED
                AdFormat.Banner -> EventCode.BANNER_LOAD_CALLBACK_FAILED
            }

            // Branches that end in else -> null do not have to cover every format. A new format
            // would quietly get null here and in the other else branches, and the call would
            // produce no event. In this branch, NativeAd and Banner give null.
            EventType.IsReadyApiTrue -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_IS_READY_API_TRUE
                AdFormat.RewardedVideo -> EventCode.REWARDED_IS_READY_API_TRUE
                else -> null
            }
            EventType.IsReadyApiFalse -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_IS_READY_API_FALSE
                AdFormat.RewardedVideo -> EventCode.REWARDED_IS_READY_API_FALSE
                else -> null
            }
            // ShowApi exists only for the two fullscreen formats. A Banner or NativeAd show call
            // logs and returns null.
            EventType.ShowApi -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_SHOW_API
                AdFormat.RewardedVideo -> EventCode.REWARDED_SHOW_API
                else -> null
            }
            // Destroy covers Interstitial, RewardedVideo and Banner. NativeAd falls to else, so a
            // native destroy yields no event.
            EventType.DestroyApi -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_DESTROY_API
                AdFormat.RewardedVideo -> EventCode.REWARDED_DESTROY_API
                AdFormat.Banner -> EventCode.BANNER_DESTROY_API
                else -> null
            }
            // From token collection through network load no-fill, every branch maps all four
            // formats. These pipeline stages always produce an event.
            EventType.TokenCollectionStarted -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_TOKEN_COLLECTION_STARTED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_TOKEN_COLLECTION_STARTED
                AdFormat.RewardedVideo -> EventCode.REWARDED_TOKEN_COLLECTION_STARTED
                AdFormat.Banner -> EventCode.BANNER_TOKEN_COLLECTION_STARTED
            }
            EventType.TokenCollectionSuccess -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_TOKEN_COLLECTION_SUCCESS
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_TOKEN_COLLECTION_SUCCESS
                AdFormat.RewardedVideo -> EventCode.REWARDED_TOKEN_COLLECTION_SUCCESS
                AdFormat.Banner -> EventCode.BANNER_TOKEN_COLLECTION_SUCCESS
            }
            EventType.TokenCollectionFailed -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_TOKEN_COLLECTION_FAILED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_TOKEN_COLLECTION_FAILED
                AdFormat.RewardedVideo -> EventCode.REWARDED_TOKEN_COLLECTION_FAILED
                AdFormat.Banner -> EventCode.BANNER_TOKEN_COLLECTION_FAILED
            }
            EventType.NetworkTokenRequest -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_TOKEN_REQUEST
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_NETWORK_TOKEN_REQUEST
                AdFormat.RewardedVideo -> EventCode.REWARDED_NETWORK_TOKEN_REQUEST
                AdFormat.Banner -> EventCode.BANNER_NETWORK_TOKEN_REQUEST
            }
            EventType.NetworkTokenSuccess -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_TOKEN_SUCCESS
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_NETWORK_TOKEN_SUCCESS
                AdFormat.RewardedVideo -> EventCode.REWARDED_NETWORK_TOKEN_SUCCESS
                AdFormat.Banner -> EventCode.BANNER_NETWORK_TOKEN_SUCCESS
            }
            EventType.NetworkTokenFailed -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_TOKEN_FAILED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_NETWORK_TOKEN_FAILED
                AdFormat.RewardedVideo -> EventCode.REWARDED_NETWORK_TOKEN_FAILED
                AdFormat.Banner -> EventCode.BANNER_NETWORK_TOKEN_FAILED
            }
            EventType.AuctionRequest -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_AUCTION_REQUEST
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_AUCTION_REQUEST
                AdFormat.RewardedVideo -> EventCode.REWARDED_AUCTION_REQUEST
                AdFormat.Banner -> EventCode.BANNER_AUCTION_REQUEST
            }
            EventType.AuctionSuccess -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_AUCTION_SUCCESS
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_AUCTION_SUCCESS
                AdFormat.RewardedVideo -> EventCode.REWARDED_AUCTION_SUCCESS
                AdFormat.Banner -> EventCode.BANNER_AUCTION_SUCCESS
            }
            EventType.AuctionFailed -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_AUCTION_FAILED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_AUCTION_FAILED
                AdFormat.RewardedVideo -> EventCode.REWARDED_AUCTION_FAILED
                AdFormat.Banner -> EventCode.BANNER_AUCTION_FAILED
            }
            EventType.AuctionNoFill -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_AUCTION_NO_FILL
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_AUCTION_NO_FILL
                AdFormat.RewardedVideo -> EventCode.REWARDED_AUCTION_NO_FILL
                AdFormat.Banner -> EventCode.BANNER_AUCTION_NO_FILL
            }
            EventType.NetworkLoadRequest -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_LOAD_REQUEST
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_NETWORK_LOAD_REQUEST
                AdFormat.RewardedVideo -> EventCode.REWARDED_NETWORK_LOAD_REQUEST
                AdFormat.Banner -> EventCode.BANNER_NETWORK_LOAD_REQUEST
            }
            EventType.NetworkLoadSuccess -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_LOAD_SUCCESS
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_NETWORK_LOAD_SUCCESS
                AdFormat.RewardedVideo -> EventCode.REWARDED_NETWORK_LOAD_SUCCESS
                AdFormat.Banner -> EventCode.BANNER_NETWORK_LOAD_SUCCESS
            }
            // Both network load outcomes cover every format. networkLoadSuccessEvent and
            // networkLoadFailedEvent therefore return a non-null event whatever the format.
            EventType.NetworkLoadFailed -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_LOAD_FAILED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_NETWORK_LOAD_FAILED
                AdFormat.RewardedVideo -> EventCode.REWARDED_NETWORK_LOAD_FAILED
                AdFormat.Banner -> EventCode.BANNER_NETWORK_LOAD_FAILED
            }
            EventType.NetworkLoadNoFill -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_LOAD_NO_FILL
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_NETWORK_LOAD_NO_FILL
                AdFormat.RewardedVideo -> EventCode.REWARDED_NETWORK_LOAD_NO_FILL
                AdFormat.Banner -> EventCode.BANNER_NETWORK_LOAD_NO_FILL
            }
            // The view and interaction-registration events below are defined for NativeAd only.
            // Any other format gives null.
            EventType.ViewCreated -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_VIEW_CREATED
                else -> null
            }
            EventType.RegisterForInteraction -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_REGISTER_FOR_INTERACTION
                else -> null
            }
            EventType.UnregisterForInteraction -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_UNREGISTER_FOR_INTERACTION
                else -> null
            }
            // Shown has no Banner code, so a Banner Shown call returns null. The native code here
            // is the NETWORK_AD_SHOWN variant.
            EventType.Shown -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_AD_SHOWN
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_SHOWN
                AdFormat.RewardedVideo -> EventCode.REWARDED_SHOWN
                else -> null
            }
            // ShowFailed maps all four formats, including Banner, even though ShowApi and Shown
            // have no Banner code. showFailedEvent therefore never returns null.
            EventType.ShowFailed -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_SHOW_FAILED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_SHOW_FAILED
                AdFormat.RewardedVideo -> EventCode.REWARDED_SHOW_FAILED
                AdFormat.Banner -> EventCode.BANNER_SHOW_FAILED
            }
            // Impression is defined for Banner and the fullscreen formats but not for NativeAd.
            EventType.Impression -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_IMPRESSION
                AdFormat.RewardedVideo -> EventCode.REWARDED_IMPRESSION
                AdFormat.Banner -> EventCode.BANNER_IMPRESSION
                else -> null
            }
            // Skip, end card and info-pressed exist only for the fullscreen formats.
            // infoPressedEvent called with a NativeAd or Banner config returns null.
            EventType.SkipPressed -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_SKIP_PRESSED
                AdFormat.RewardedVideo -> EventCode.REWARDED_SKIP_PRESSED
                else -> null
            }
            EventType.EndCardShown -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_END_CARD_SHOWN
                AdFormat.RewardedVideo -> EventCode.REWARDED_END_CARD_SHOWN
                else -> null
            }
            EventType.Clicked -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_NETWORK_AD_CLICKED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_CLICKED
                AdFormat.RewardedVideo -> EventCode.REWARDED_CLICKED
                AdFormat.Banner -> EventCode.BANNER_CLICKED
            }
            EventType.InfoPressed -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_INFO_PRESSED
                AdFormat.RewardedVideo -> EventCode.REWARDED_INFO_PRESSED
                else -> null
            }
            EventType.Dismissed -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_DISMISSED
                AdFormat.RewardedVideo -> EventCode.REWARDED_DISMISSED
                else -> null
            }
            // Refresh has no code for any format. Every Refresh call takes the log-and-return-null
            // path below.
            EventType.Refresh -> null
            // VideoComplete and RewardEarned exist only for RewardedVideo. On an Interstitial they
            // yield null.
            EventType.VideoComplete -> when (format) {
                AdFormat.RewardedVideo -> EventCode.REWARDED_VIDEO_COMPLETE
                else -> null
            }
            EventType.RewardEarned -> when (format) {
                AdFormat.RewardedVideo -> EventCode.REWARDED_REWARD_EARNED
                else -> null
            }
            // Click tracking failure covers all four formats, unlike Clicked's neighbours such as
            // InfoPressed.
            EventType.ClickTrackingFailed -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_CLICK_TRACKING_FAILED
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_CLICK_TRACKING_FAILED
                AdFormat.RewardedVideo -> EventCode.REWARDED_CLICK_TRACKING_FAILED
                AdFormat.Banner -> EventCode.BANNER_CLICK_TRACKING_FAILED
            }
            // EmergencyCloseShown has codes for NativeAd and both fullscreen formats. Banner gives
            // null.
            EventType.EmergencyCloseShown -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_EMERGENCY_CLOSE_SHOWN
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_EMERGENCY_CLOSE_SHOWN
                AdFormat.RewardedVideo -> EventCode.REWARDED_EMERGENCY_CLOSE_SHOWN
                else -> null
            }
            // Rendition cache miss, video stall, blank frame and renderer loss exist only for
            // Interstitial and RewardedVideo.
            EventType.RenditionCacheMiss -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_RENDITION_CACHE_MISS
                AdFormat.RewardedVideo -> EventCode.REWARDED_RENDITION_CACHE_MISS
                else -> null
            }
            EventType.VideoStalled -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_VIDEO_STALLED
                AdFormat.RewardedVideo -> EventCode.REWARDED_VIDEO_STALLED
                else -> null
            }
            // Sponsored agent load timing is native-only.
            EventType.SponsoredAgentLoadTiming -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_SPONSORED_AGENT_LOAD_TIMING
                else -> null
            }
            EventType.BlankFrame -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_BLANK_FRAME
                AdFormat.RewardedVideo -> EventCode.REWARDED_BLANK_FRAME
                else -> null
            }
            EventType.PlayerRendererLost -> when (format) {
                AdFormat.Interstitial -> EventCode.INTERSTITIAL_PLAYER_RENDERER_LOST
                AdFormat.RewardedVideo -> EventCode.REWARDED_PLAYER_RENDERER_LOST
                else -> null
            }
            // This is the only event that exists for Banner alone. All other formats give null.
            EventType.PlayerLostAfterImpression -> when (format) {
                AdFormat.Banner -> EventCode.BANNER_PLAYER_LOST_AFTER_IMPRESSION
                else -> null
            }
            // Both template-mismatch events are native-only.
            EventType.AdViewConfigurationTemplateMismatch -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_CONFIGURE_AD_VIEW_TEMPLATE_MISMATCH
                else -> null
            }
            EventType.LoadSizeTemplateMismatch -> when (format) {
                AdFormat.NativeAd -> EventCode.NATIVE_AD_LOAD_SIZE_TEMPLATE_MISMATCH
                else -> null
            }
        }

        // A null code means the pair has no event, and nothing is built. The wrappers return this
        // null to their callers unchanged.
        if (eventCode == null) {
            // The message contains the event type and the format, so the log line names the exact
            // pair that has no code.
            VelocityLogger.info(
                "",
                "$eventType: no EventCode for format ${loadConfig.adFormat}",
            )
            // Returning here skips the extra-data merge as well, so no payload work is done for a
            // dropped event.
            return null
        }

        // For Native Ad loads, the native render data is attached to the
        // extra data, creating one if none was given.
        val finalExtraData = loadConfig.nativeRender?.let { nativeRender ->
            val nativeData = if (loadConfig.adFormat == AdFormat.NativeAd) nativeRender else null
            // Trace of the possible cases. If nativeRender is null, the given extraData is used as
            // is. If the format is not NativeAd, nativeData is null and the elvis falls back to
            // extraData. For NativeAd, a given extraData is copied with its nativeRender replaced.
            // With no extraData, a new ExtraData holding only nativeRender is created.
            nativeData?.let { extraData?.copy(nativeRender = it) ?: ExtraData(nativeRender = it) }
        } ?: extraData

        // networkName is stored as `name`, elapsedMs as `duration`, the event type as `action`,
        // the OMID state as `omidSession` and the extra data as `playback`. Every optional
        // argument that was not given stays null in the event.
        return GenericEvent(
            eventCode = eventCode,
            loadConfig = loadConfig,
            name = networkName,
            duration = elapsedMs,
            errorCode = errorCode,
            errorReason = errorReason,
            action = eventType,
            omidSession = omidSessionState,
            playback = finalExtraData,
        )
    }

    /**
     * Assembles an [ExtraData] from the fullscreen telemetry signals, or
     * returns null when none of them is present.
     *
     * When [validateHandshake] is true, a [PlayerBoot] whose handshake is
     * not valid is dropped. [durationMs] (the ad's age since load) is
     * stored as `bidAgeMs`, [detail] as `paintSource`.
     */
    fun buildExtras(
        fit: FitVerdict? = null,
        dismissOrigin: DismissOrigin? = null,
        playerBoot: PlayerBoot? = null,
        durationMs: Long? = null,
        renderDiagnostic: RenderDiagnostic? = null,
        detail: String? = null,
        validateHandshake: Boolean = true,
    ): ExtraData? {
        // With validateHandshake false, any non-null boot is kept. With true, a boot whose
        // isHandshakeValid() is false becomes null. Worked case: validateHandshake true, an
        // invalid boot, and all other arguments null. trustedBoot is then null and the method
        // returns null.
        val trustedBoot = playerBoot?.takeIf { !validateHandshake || it.isHandshakeValid() }
        // The check uses trustedBoot rather than playerBoot, so a boot dropped by the handshake
        // check does not count as a present signal.
        if (fit == null && dismissOrigin == null && trustedBoot == null && durationMs == null &&
            renderDiagnostic == null && detail == null
        ) {
            // Returning null rather than an all-null ExtraData lets createLoadEvent treat it as no
            // payload. For a NativeAd config with nativeRender, createLoadEvent then creates a
            // payload holding only the render data.
            return null
        }
        // fit is stored unchanged, dismissOrigin as dismiss and renderDiagnostic as render.
        // nativeRender and mediaCache are not set here, so a payload from buildExtras never
        // carries cache data.
        return ExtraData(
            fit = fit,
            dismiss = dismissOrigin,
            playerBoot = trustedBoot,
            bidAgeMs = durationMs,
            render = renderDiagnostic,
            paintSource = detail,
        )
    }

    /** loadCallbackFailedEvent builds an [EventType.LoadCallbackFailed] event. */
    fun loadCallbackFailedEvent(
        loadConfig: LoadConfig,
        elapsedMs: Long,
        errorCode: Int?,
        errorReason: String?,
    ): GenericEvent? = createLoadEvent(
        eventType = EventType.LoadCallbackFailed,
        loadConfig = loadConfig,
        elapsedMs = elapsedMs,
        errorCode = errorCode,
        errorReason = errorReason,
    )

    /** networkLoadSuccessEvent builds an [EventType.NetworkLoadSuccess] event
     * carrying the media precache diagnostic in `extraData`. */
    fun networkLoadSuccessEvent(
        loadConfig: LoadConfig,
        networkName: String,
        elapsedMs: Long,
        diagnostic: MediaPrecacheDiagnostic?,
    ): GenericEvent? = createLoadEvent(
        eventType = EventType.NetworkLoadSuccess,
        loadConfig = loadConfig,
        networkName = networkName,
        elapsedMs = elapsedMs,
        extraData = fromAdInfo(diagnostic),
    )

    /** networkLoadFailedEvent builds an [EventType.NetworkLoadFailed] event,
     * carrying the media precache diagnostic in `extraData` when one is given. */
    fun networkLoadFailedEvent(
        loadConfig: LoadConfig,
        networkName: String,
        elapsedMs: Long?,
        errorCode: Int? = null,
        errorReason: String?,
        diagnostic: MediaPrecacheDiagnostic? = null,
    ): GenericEvent? {
        // A null diagnostic makes fromAdInfo return null, so the event has no cache payload.
        // elapsedMs and errorCode may be null here, and a null value stays null in the event's
        // duration and errorCode.
        return createLoadEvent(
            eventType = EventType.NetworkLoadFailed,
            loadConfig = loadConfig,
            networkName = networkName,
            elapsedMs = elapsedMs,
            errorCode = errorCode,
            errorReason = errorReason,
            extraData = fromAdInfo(diagnostic),
        )
    }

    /** showFailedEvent builds an [EventType.ShowFailed] event carrying
     * [playerBoot], [durationMs] and [renderDiagnostic]; the boot is kept
     * without checking its handshake. */
    fun showFailedEvent(
        loadConfig: LoadConfig,
        networkName: String? = null,
        errorCode: Int?,
        errorReason: String?,
        playerBoot: PlayerBoot? = null,
        durationMs: Long? = null,
        renderDiagnostic: RenderDiagnostic? = null,
    ): GenericEvent? = createLoadEvent(
        eventType = EventType.ShowFailed,
        loadConfig = loadConfig,
        networkName = networkName,
        errorCode = errorCode,
        errorReason = errorReason,
        extraData = buildExtras(
            playerBoot = playerBoot,
            durationMs = durationMs,
            renderDiagnostic = renderDiagnostic,
            validateHandshake = false,
        ),
    )

    /** infoPressedEvent builds an [EventType.InfoPressed] event from the
     * load config and network name. */
    fun infoPressedEvent(
        loadConfig: LoadConfig,
        networkName: String,
    ): GenericEvent? = createLoadEvent(
        eventType = EventType.InfoPressed,
        loadConfig = loadConfig,
        networkName = networkName,
    )

    /** createLoadFailedEvent builds an [EventType.LoadCallbackFailed] event,
     * carrying [playerBoot] without checking its handshake. */
    fun createLoadFailedEvent(
        loadConfig: LoadConfig,
        elapsedMs: Long? = null,
        errorCode: Int?,
        errorReason: String?,
        playerBoot: PlayerBoot? = null,
    ): GenericEvent? = createLoadEvent(
        eventType = EventType.LoadCallbackFailed,
        loadConfig = loadConfig,
        elapsedMs = elapsedMs,
        errorCode = errorCode,
        errorReason = errorReason,
        extraData = buildExtras(playerBoot = playerBoot, validateHandshake = false),
    )

    /**
     * fromAdInfo lifts the diagnostic into the cache sub-block of [ExtraData].
     */
    internal fun fromAdInfo(diagnostic: MediaPrecacheDiagnostic?): ExtraData? =
        diagnostic?.let {
            // Only the mediaCache block is set, and every other ExtraData field is left at its
            // default. outcome is always converted to its wireValue. sizeSource may be null, in
            // which case the cache block's sizeSource is null.
            ExtraData(
                mediaCache = MediaCacheExtraData(
                    outcome = it.outcome.wireValue,
                    sizeBytes = it.sizeBytes,
                    sizeSource = it.sizeSource?.wireValue,
                    limitBytes = it.limitBytes,
                    httpStatus = it.httpStatus,
                ),
            )
        }
}
