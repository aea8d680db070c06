package unnamed

import android.content.Context
import io.meltavan.sdk.listeners.VelocityNativeAdListener
import io.meltavan.sdk.models.VelocityNativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks clicks and impressions for one native ad and forwards them to load events, tracking URLs
 * and the publisher listener.
 */
internal class AdInteractionTracker(
    val velocityNativeAd: VelocityNativeAd,
    val listener: VelocityNativeAdListener,
) {

    /**
     * Flipped only by trackImpression; compareAndSet lets one caller through even when several
     * threads race.
     */
    val impressionSent = AtomicBoolean(false)
    // When the impression was tracked (for lifetime calculation)
    val impressionTimeMs = AtomicLong(0)
    // Emergency close timestamp reported by the full-screen presenter
    var emergencyCloseTimeMs: Long? = null

    fun handleClick(context: Context) {
        VelocityLogger.info("", "AdInteractionTracker: click for adId=${velocityNativeAd.data.adId}")

        // Resolved once per click and shared by the Clicked event, the clickTracking pings and the
        // load-timing callback.
        val config = resolveNetworkHandler()

        // "sponsored_agent" ads open in the full-screen presenter unless disabled by config;
        // everything else goes through the regular URL launch path.
        val adsConfig = velocityNativeAd.adsConfig
        val defaults = RemoteConfig
        // The full-screen path needs adType "sponsored_agent" and sponsoredAgentDisabled false;
        // the ad's config wins over the defaults, which fall back to false.
        val isSponsoredAgent = velocityNativeAd.nativeAdExtended.agentType == "sponsored_agent"
        val clickOpened: Boolean
        if (isSponsoredAgent &&
            !adsConfig.getBoolean("sponsoredAgentDisabled", defaults.getBoolean("sponsoredAgentDisabled", false))
        ) {
            val clickUrl = velocityNativeAd.data.clickUrl
            val cacheEnabled = adsConfig.getBoolean(
                "sponsoredAgentCacheEnabled",
                defaults.getBoolean("sponsoredAgentCacheEnabled", true),
            )
            // Negative values mean "not set": fall back to the defaults, then to the built-in value
            val delay = adsConfig.getLong(-1L, "sponsoredAgentEmergencyCloseDelayMs").takeIf { it >= 0L }
                ?: defaults.getLong(-1L, "sponsoredAgentEmergencyCloseDelayMs").takeIf { it >= 0L }
                ?: 5000L
            // Same fallback as the delay: -1 in both configs gives 3000 ms, while an explicit 0 is
            // kept.
            val grace = adsConfig.getLong(-1L, "sponsoredAgentReadyGraceMs").takeIf { it >= 0L }
                ?: defaults.getLong(-1L, "sponsoredAgentReadyGraceMs").takeIf { it >= 0L }
                ?: 3000L
            val alwaysShow = adsConfig.getBoolean(
                "sponsoredAgentAlwaysShowCloseButton",
                defaults.getBoolean("sponsoredAgentAlwaysShowCloseButton", false),
            )
            val surface = Surfaces.Surface(
                emergencyCloseDelayMs = delay,
                readyGraceMs = grace,
                alwaysShowCloseButton = alwaysShow,
            )
            // The callbacks capture this tracker; the returned flag decides whether any click
            // reporting happens below.
            clickOpened = FullscreenPresenter.present(
                context = context,
                url = clickUrl,
                cacheEnabled = cacheEnabled,
                surface = surface,
                onEmergencyCloseShown = { reportEmergencyCloseShown(this) },
                onLoadTiming = { extras -> reportSponsoredLoadTiming(config, extras) },
                onPresented = { timeMs -> setEmergencyCloseTime(this, timeMs) },
            )
        } else {
            // A false result here suppresses the Clicked event, the listener call and the
            // clickTracking pings, just like a failed full-screen presentation.
            clickOpened = WebOpener.openUrl(
                context,
                velocityNativeAd.data.clickUrl,
                AdSourceResolver.resolve(adsConfig),
            )
        }

        // Click events (event + listener + clickTracking notify) are gated on a successful open.
        if (clickOpened) {
            // The "mock" adapter gets no Clicked load event but still gets the listener call and
            // clickTracking pings.
            if (config != null && config.adapterName != "mock") {
                val loadEvent = AdEventFactory.createLoadEvent(
                    eventType = EventType.Clicked,
                    loadConfig = config.loadConfig,
                    networkName = config.adapterName,
                )
                EventReporter.report(loadEvent)
            }

            // Notify listener.onAdClicked
            try {
                // Publisher exceptions, Errors included, are caught and logged so they cannot stop
                // the clickTracking step below.
                listener.onAdClicked(velocityNativeAd)
            } catch (userException: Throwable) {
                Logger.e(null, "Publisher callback 'onAdClicked' threw an exception", userException)
            }

            // Without a handler the clickTracking URLs are not pinged, only logged.
            val clickTrackingUrls = velocityNativeAd.nativeAdExtended.clickTracking
            if (config != null) {
                Pinger.pingUrls(
                    urls = clickTrackingUrls,
                    loadConfig = config.loadConfig,
                    networkName = config.adapterName,
                )
            } else {
                // An empty or all-blank list logs nothing; only real URLs that would have been
                // pinged produce the warning.
                if (clickTrackingUrls.any { it.isNotBlank() }) {
                    Logger.w(null, "AdInteractionTracker: skipping ${clickTrackingUrls.size} clickTracking ping(s) for adId=${velocityNativeAd.data.adId}: no AdNetworkHandler attached")
                }
            }
        }
    }

    /**
     * Can be called repeatedly; only the first call fires URLs, events, the counter and the
     * listener.
     */
    fun trackImpression() {
        // Exactly-once: compareAndSet ensures single execution
        if (impressionSent.compareAndSet(false, true)) {
            VelocityLogger.info("", "AdInteractionTracker: impression for adId=${velocityNativeAd.data.adId}")

            // Fire the primary impression URL
            ImpressionReporter.trackImpression(velocityNativeAd.data.impressionUrl)

            // Fire additional impression URLs from nativeAdExtended
            velocityNativeAd.nativeAdExtended.impressionTracking
                .filter { it != velocityNativeAd.data.impressionUrl }
                .forEach { url -> ImpressionReporter.trackImpression(url) }

            // Send the OMID impression signal
            velocityNativeAd.fireOmidImpression()

            // Resolved after the tracking URLs and OMID signal, so those still fire when no
            // handler is attached.
            val config = resolveNetworkHandler()

            // Elapsed time since impressionTimeMs was set; null when it was never set.
            val lifetimeMs = impressionTimeMs.get().takeIf { it > 0L }?.let { System.currentTimeMillis() - it }

            // Read once so the Shown event carries the OMID state as of this impression.
            val omidSnapshot = velocityNativeAd.getOmidSessionState()

            // Report the Shown load event before notifying the publisher.
            if (config != null && config.adapterName != "mock") {
                val extraData = AdEventFactory.buildExtras()
                val loadEvent = AdEventFactory.createLoadEvent(
                    eventType = EventType.Shown,
                    loadConfig = config.loadConfig,
                    networkName = config.adapterName,
                    elapsedMs = lifetimeMs,
                    omidSessionState = omidSnapshot,
                    extraData = extraData,
                )
                EventReporter.report(loadEvent)
            }

            // Update the per-adUnit impression counter
            AdUnitCounter.increment(velocityNativeAd.adRequest.adUnitId)

            // Notify listener.onAdImpression
            try {
                // Caught so a throwing publisher callback cannot skip the warm-up below.
                listener.onAdImpression(velocityNativeAd)
            } catch (userException: Throwable) {
                Logger.e(null, "Publisher callback 'onAdImpression' threw an exception", userException)
            }

            // Warm up the sponsored agent click path so a later tap opens faster; failures are ignored.
            if (velocityNativeAd.nativeAdExtended.agentType == "sponsored_agent") {
                // Same disabled rule as the click path, so warm-up never runs for ads that would
                // not open in the full-screen presenter.
                val adsCfg = velocityNativeAd.adsConfig
                val defaults = RemoteConfig
                val disabled = adsCfg.getBoolean(
                    "sponsoredAgentDisabled",
                    defaults.getBoolean("sponsoredAgentDisabled", false),
                )
                if (!disabled) {
                    // Warm-up is skipped without an app context.
                    val ctx = SdkInitializer.appContext
                    if (ctx != null) {
                        val clickUrl = velocityNativeAd.data.clickUrl
                        // Any failure from startWarm is swallowed so the impression path always
                        // completes.
                        runCatching {
                            PageWarmer.startWarm(
                                context = ctx,
                                clickUrl = clickUrl,
                                cacheEnabled = adsCfg.getBoolean(
                                    "sponsoredAgentCacheEnabled",
                                    defaults.getBoolean("sponsoredAgentCacheEnabled", true),
                                ),
                                clickPathEnabled = adsCfg.getBoolean(
                                    "sponsoredAgentClickPathWarmUpEnabled",
                                    defaults.getBoolean("sponsoredAgentClickPathWarmUpEnabled", true),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when a Compose slot starts showing this ad. As with a registered view, the
     * impression's lifetime is measured from the first time the ad is put on screen; a time
     * already recorded is kept.
     */
    fun notifyCarouselSlotInitialized() {
        if (!impressionSent.get()) {
            impressionTimeMs.compareAndSet(0L, System.currentTimeMillis())
        }
    }

    /**
     * Resolves the AdNetworkHandler for this ad. When the ad has an effective ad type, the
     * handler's loadConfig is copied with that ad type. Returns null when no handler is attached.
     */
    fun resolveNetworkHandler(): AdNetworkHandler? {
        // Null makes callers skip load events and, on click, the clickTracking pings.
        val handler = velocityNativeAd.adNetworkHandler ?: return null

        // Without an effective type the attached handler is returned as is; otherwise a new
        // handler carries a loadConfig copied with that type.
        val effectiveType = velocityNativeAd.effectiveAdType ?: return handler

        return AdNetworkHandler(
            loadConfig = handler.loadConfig.copy(adType = effectiveType),
            adapterName = handler.adapterName,
        )
    }

    /**
     * Helpers take the tracker explicitly; handleClick uses them as FullscreenPresenter callbacks.
     */
    companion object {
        /**
         * Reports the EmergencyCloseShown load event. No-op when no [AdNetworkHandler] is attached.
         */
        fun reportEmergencyCloseShown(tracker: AdInteractionTracker) {
            // Unlike the click and impression events, there is no "mock" check here.
            val config = tracker.resolveNetworkHandler() ?: return
            val event = AdEventFactory.createLoadEvent(
                eventType = EventType.EmergencyCloseShown,
                loadConfig = config.loadConfig,
                networkName = config.adapterName,
            )
            EventReporter.report(event)
        }

        /**
         * Stores the emergency close timestamp on the tracker.
         */
        fun setEmergencyCloseTime(tracker: AdInteractionTracker, timeMs: Long) {
            // The last reported value wins; it stays null until the presenter reports one.
            tracker.emergencyCloseTimeMs = timeMs
        }

        /**
         * Reports a sponsored-agent load-timing event. The event's lifetime is `readyMs`, falling
         * back to `closeMs`. No-op when no [AdNetworkHandler] is attached.
         */
        fun reportSponsoredLoadTiming(config: AdNetworkHandler?, timing: SponsoredAgentExtraData) {
            if (config == null) return
            // readyMs wins when set: readyMs 1200 and closeMs 5000 give 1200; both null give a
            // null lifetime.
            val lifetime = (timing.readyMs ?: timing.closeMs)
            val event = AdEventFactory.createLoadEvent(
                eventType = EventType.SponsoredAgentLoadTiming,
                loadConfig = config.loadConfig,
                networkName = config.adapterName,
                elapsedMs = lifetime,
                extraData = ExtraData(sponsoredAgent = timing),
            )
            EventReporter.report(event)
        }
    }
}
