/*
 * Adapts a rewarded video ad to the FullscreenAd base by overriding its hooks for the request
 * body, listener notifications and a per-show session object. Loading uses a loader built from the
 * ad request's VAST tag URL, and presenting uses a FullscreenAdPresenter in rewarded mode. Apart
 * from onLoadFailed, which calls the publisher directly, listener callbacks are posted through
 * callbackDispatcher. A show claims the process-wide PendingAdHolder slot in presentSession and
 * frees it in releaseSession. The inner RewardedSessionHost reports impression, completion and
 * reward events and grants the reward at most once per host instance.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.fullscreen.FullscreenAd
import io.meltavan.sdk.fullscreen.FullscreenAdPresenter
import io.meltavan.sdk.fullscreen.OmidSessionState
import io.meltavan.sdk.fullscreen.RenderDiagnostic
import io.meltavan.sdk.listeners.VelocityRewardedAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityRewardedAd

/**
 * Controls rewarded ad flow: loads creative, shows fullscreen, tracks events.
 * Adds reward granting on video completion.
 */
internal class RewardedAdController(
    private val rewardedAd: VelocityRewardedAd,
    private val callbackDispatcher: CallbackDispatcher = CallbackDispatcher(),
    loaderFactory: () -> FullscreenAdLoader = { createLoader(rewardedAd) },
    presentSurface: (Context, (Boolean) -> Unit) -> Boolean = { ctx, cb ->
        presentRewardedSurface(ctx, cb)
    },
    nowMillis: () -> Long = System::currentTimeMillis,
    expiryMillis: Long = 30 * 60 * 1000L
) : FullscreenAd(loaderFactory, presentSurface, nowMillis, expiryMillis) {

    private val logTag = "RewardedAdController"

    // The depth reads the ad unit counter once, when the controller is built; later increments in
    // reportImpression do not change it.
    private val defaultLoadConfig = LoadConfig(
        adFormat = AdFormat.RewardedVideo,
        adUnitId = rewardedAd.adRequest.adUnitId,
        adUnitDepth = AdUnitCounter.getCount(rewardedAd.adRequest.adUnitId)
    )

    override fun logTag(): String = logTag

    // isBlank is true for an empty id and for one made only of whitespace.
    override fun adUnitIdBlank(): Boolean = rewardedAd.adRequest.adUnitId.isBlank()

    override fun defaultConfig(): LoadConfig = defaultLoadConfig

    companion object {
        /** Creates a loader for the given ad request's VAST tag */
        private fun createLoader(rewardedAd: VelocityRewardedAd): FullscreenAdLoader {
            return MediaSourceFactory.createSource(rewardedAd.adRequest.vastTagUrl)
        }

        /** Presents the fullscreen surface for a rewarded ad */
        private fun presentRewardedSurface(
            context: Context,
            onDropped: (Boolean) -> Unit
        ): Boolean {
            val presenter = FullscreenAdPresenter()
            // The onDropped callback is passed through to the presenter, and its result is
            // returned as this surface's success flag.
            return presenter.showWithDefaults(context, onDropped, rewarded = true)
        }
    }

    override fun createRequest(
        context: Context,
        sdkConfig: SdkConfig,
        userId: String?,
        sessionId: String,
        deviceToken: String?
    ): AdRequestBody {
        val request = rewardedAd.adRequest
        // The depth comes from the value read when the controller was built and falls back to 1
        // when it is null, so every request from one controller sends the same depth.
        return AdRequestBody(
            appKey = sdkConfig.appKey,
            userId = userId,
            sessionId = sessionId,
            additionalContext = request.additionalContext,
            adUnitId = request.adUnitId,
            adUnitDepth = defaultLoadConfig.adUnitDepth ?: 1,
            adFormat = AdFormat.RewardedVideo,
            metadata = AdRequestBuilder.buildRequestMetadata(context, sdkConfig, deviceToken)
        )
    }

    override fun onLoaded() {
        (listener as VelocityRewardedAdListener?)?.let {
            // Nothing is posted when no listener is set; a listener of another type would make the
            // cast throw ClassCastException.
            callbackDispatcher.post(RewardedAdLoadedNotifier(rewardedAd, it, rewardedAd))
        }
    }

    // Unlike the other notifiers, this takes the listener as an argument rather than
    // reading the nullable field.
    override fun notifyLoadError(newListener: Any?, error: MeltaVanError) {
        (newListener as VelocityRewardedAdListener?)?.let {
            callbackDispatcher.post(RewardedLoadFailRunnable(rewardedAd, it, rewardedAd, error))
        }
    }

    override fun onLoadFailed(newListener: Any?, error: MeltaVanError) {
        // A null listener ends the call without logging anything.
        val rewardedListener = newListener as VelocityRewardedAdListener? ?: return
        // This is invoked on the calling thread, not posted. Any Throwable from publisher code is
        // caught and logged with code 56, so it does not escape into the caller.
        try {
            rewardedListener.onAdFailedToLoad(rewardedAd, error)
        } catch (e: Throwable) {
            SdkLogger.log(
                message = "Publisher callback 'onAdFailedToLoad' threw an exception",
                code = 56,
                throwable = e
            )
        }
    }

    override fun createSession(adapter: Adapter, creative: AdResponse): FullscreenAd.ShowSession {
        // The cast throws if the adapter is not a VlcFullscreenBidder. Its bidderName becomes the
        // networkName on every event this host reports.
        return RewardedSessionHost(creative, (adapter as VlcFullscreenBidder).bidderName)
    }

    override fun presentSession(host: FullscreenAd.ShowSession): Boolean {
        // A host of another ShowSession type is logged with code 66 and refused.
        val realHost = host as? FullscreenAdHandler
        if (realHost == null) {
            SdkLogger.log(tag = logTag, message = "SessionHost type mismatch in beginShowSession", code = 66)
            return false
        }
        // compareAndSet only succeeds while the slot is empty. A second show attempted while
        // another host is pending therefore returns false, and the first host is left in place.
        if (!PendingAdHolder.pendingRef.compareAndSet(null, realHost)) return false
        PendingAdHolder.pending = null
        return true
    }

    override fun releaseSession(host: FullscreenAd.ShowSession) {
        val realHost = host as? FullscreenAdHandler ?: return
        // The slot is cleared only if it still holds this exact host, so releasing a stale host
        // cannot evict a newer one.
        if (PendingAdHolder.pendingRef.compareAndSet(realHost, null)) {
            PendingAdHolder.pending = null
        }
    }

    override fun notifyShowError(error: MeltaVanError) {
        (listener as VelocityRewardedAdListener?)?.let {
            callbackDispatcher.post(RewardedShowFailRunnable(rewardedAd, it, rewardedAd, error))
        }
    }

    // SessionHost: fullscreen chrome callbacks + reward granting.
    inner class RewardedSessionHost(
        private val creative: AdResponse,
        override val networkName: String
    ) : FullscreenAd.ShowSession() {

        // Guards against granting the reward more than once.
        private var rewardGranted = false

        override fun grantReward() {
            // After the first call sets the flag, any later call on the same host reports and
            // posts nothing.
            if (!rewardGranted) {
                rewardGranted = true
                // The show's config can be null; in that case the events use the controller's
                // defaultLoadConfig.
                val cfg = config ?: defaultConfig()

                // Fire VideoComplete before RewardEarned
                AdEventFactory.createLoadEvent(
                    eventType = EventType.VideoComplete,
                    loadConfig = cfg,
                    networkName = networkName
                ).also { EventReporter.report(it) }

                AdEventFactory.createLoadEvent(
                    eventType = EventType.RewardEarned,
                    loadConfig = cfg,
                    networkName = networkName
                ).also { EventReporter.report(it) }

                (this@RewardedAdController.listener as VelocityRewardedAdListener?)?.let {
                    // The reward callback is posted only after both the VideoComplete and
                    // RewardEarned events have been reported.
                    callbackDispatcher.post(UserRewardedNotifier(rewardedAd, it, rewardedAd))
                }
            }
        }

        // Reports the impression and bumps the ad unit's counter.
        override fun reportImpression(omidSessionState: OmidSessionState, diagnostic: RenderDiagnostic?) {
            // The same config fallback as in grantReward applies, and the counter is incremented
            // under that config's adUnitId.
            val cfg = config ?: defaultConfig()
            val extras = AdEventFactory.buildExtras(renderDiagnostic = diagnostic)

            // Suppose the counter was 1 when this controller was built. After this impression the
            // counter becomes 2, but this controller's events and requests keep depth 1. A
            // controller built later would read 2.
            AdEventFactory.createLoadEvent(
                eventType = EventType.Impression,
                loadConfig = cfg,
                networkName = networkName,
                omidSessionState = omidSessionState,
                extraData = extras
            ).also { EventReporter.report(it) }

            (config ?: defaultConfig()).adUnitId?.let { AdUnitCounter.increment(it) }
            (this@RewardedAdController.listener as VelocityRewardedAdListener?)?.let {
                callbackDispatcher.post(RewardedImpressionRunnable(rewardedAd, it, rewardedAd))
            }
        }

        /**
         * This returns the creative passed when the host was created for this show.
         */
        override fun response(): AdResponse = creative

        override fun onPresent() {
            (this@RewardedAdController.listener as VelocityRewardedAdListener?)?.let {
                // onPresent is forwarded to the listener through RewardedClickRunnable on the
                // dispatcher.
                callbackDispatcher.post(RewardedClickRunnable(rewardedAd, it, rewardedAd))
            }
        }

        override fun onShown() {
            (this@RewardedAdController.listener as VelocityRewardedAdListener?)?.let {
                // Like the other notifications, this is skipped when no listener is set.
                callbackDispatcher.post(RewardedAdShownNotifier(rewardedAd, it, rewardedAd))
            }
        }

        override fun onDismiss() {
            (this@RewardedAdController.listener as VelocityRewardedAdListener?)?.let {
                // Dismissal does not touch PendingAdHolder; the slot is freed only by
                // releaseSession.
                callbackDispatcher.post(RewardedDismissRunnable(rewardedAd, it, rewardedAd))
            }
        }
    }
}
