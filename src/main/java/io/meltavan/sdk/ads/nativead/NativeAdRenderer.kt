/*
 * Binds a native ad to its view through a reusable player surface and installs impression tracking
 * once the ad is shown. renderMediatedNativeAd first turns the host theme configuration into an
 * ordered override map, a list of issues and a ThemeConfig. It then sizes the view and gets or
 * creates the surface, and either replays callbacks for the same ad instance or resets the surface
 * for a new one. The surface waits for the player's capabilities before binding. The onShown
 * callback it stores leads to setupImpressionTracking, which starts one
 * ImpressionVisibilityMonitor unless the tracker has already sent an impression.
 */
package io.meltavan.sdk.ads.nativead

import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.toArgb
import io.meltavan.sdk.SdkVersion
import io.meltavan.sdk.fullscreen.OmidSessionState
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.VelocityNativeAd
import java.lang.ref.WeakReference
import unnamed.AdEventFactory
import unnamed.AdInteractionTracker
import unnamed.AdThemeConfig
import unnamed.DefaultVisibilityRatioFunction
import unnamed.EventReporter
import unnamed.ImpressionVisibilityMonitor
import unnamed.NativeEffectiveRender
import unnamed.ThemeConfig
import unnamed.ThemeStyles
import unnamed.VelocityLogger
import unnamed.VideoProgressTracker

/**
 * Binds a [VelocityNativeAdView] to a [VelocityNativeAd] through the view's player surface.
 */
internal object NativeAdRenderer {

    /**
     * Renders the ad into adView; it returns early on a stored permanent failure, a failed surface
     * creation, a destroyed surface, a repeat of the same instance, or capabilities not yet
     * received.
     */
    fun renderMediatedNativeAd(
        adView: VelocityNativeAdView,
        ad: VelocityNativeAd,
        config: AdThemeConfig,
        tracker: AdInteractionTracker?,
        visibilityRatioProvider: DefaultVisibilityRatioFunction,
    ) {
        // Resolve the host-app theme configuration; invalid values are
        // reported once per configuration.
        val context = adView.context
        // Collects human-readable configuration problems; textStyleToMap appends to it, and it is
        // passed into ThemeConfig as well as logged.
        val issues = ArrayList<String>()
        // A LinkedHashMap keeps keys in insertion order: light, dark, title, description, cta,
        // then cornerRadius, each only when present.
        val overrides = LinkedHashMap<String, Any>()

        val light = config.colorScheme.light
        val lightOverrides = LinkedHashMap<String, Any>()
        ThemeStyles.putColorHex(lightOverrides, "cardBackground", light.cardBackground)
        ThemeStyles.putColorHex(lightOverrides, "cardBackgroundPressed", light.cardBackgroundPressed)
        ThemeStyles.putColorHex(lightOverrides, "cardBorder", light.cardBorder)
        ThemeStyles.putColorHex(lightOverrides, "titleColor", light.titleText)
        ThemeStyles.putColorHex(lightOverrides, "descriptionColor", light.descriptionText)
        ThemeStyles.putColorHex(lightOverrides, "ctaBackground", light.ctaBackground)
        ThemeStyles.putColorHex(lightOverrides, "ctaBorder", light.ctaBorder)
        ThemeStyles.putColorHex(lightOverrides, "ctaText", light.ctaText)
        // An empty light map adds no "light" key at all, so the override map holds no empty
        // sections.
        if (lightOverrides.isNotEmpty()) {
            overrides["light"] = lightOverrides
        }

        val dark = config.colorScheme.dark
        val darkOverrides = LinkedHashMap<String, Any>()
        ThemeStyles.putColorHex(darkOverrides, "cardBackground", dark.cardBackground)
        ThemeStyles.putColorHex(darkOverrides, "cardBackgroundPressed", dark.cardBackgroundPressed)
        ThemeStyles.putColorHex(darkOverrides, "cardBorder", dark.cardBorder)
        ThemeStyles.putColorHex(darkOverrides, "titleColor", dark.titleText)
        ThemeStyles.putColorHex(darkOverrides, "descriptionColor", dark.descriptionText)
        ThemeStyles.putColorHex(darkOverrides, "ctaBackground", dark.ctaBackground)
        ThemeStyles.putColorHex(darkOverrides, "ctaBorder", dark.ctaBorder)
        ThemeStyles.putColorHex(darkOverrides, "ctaText", dark.ctaText)
        if (darkOverrides.isNotEmpty()) {
            overrides["dark"] = darkOverrides
        }

        val typography = config.adTypography
        val titleOverrides = ThemeStyles.textStyleToMap("title", typography.title, issues)
        if (titleOverrides.isNotEmpty()) {
            overrides["title"] = titleOverrides
        }
        val descriptionOverrides =
            ThemeStyles.textStyleToMap("description", typography.description, issues)
        if (descriptionOverrides.isNotEmpty()) {
            overrides["description"] = descriptionOverrides
        }
        val ctaOverrides = ThemeStyles.textStyleToMap("cta", typography.cta, issues)
        if (ctaOverrides.isNotEmpty()) {
            overrides["cta"] = ctaOverrides
        }

        val cornerRadiusDp = config.cornerRadiusDp
        if (cornerRadiusDp != null) {
            if (cornerRadiusDp in 0..24) {
                overrides["cornerRadius"] = cornerRadiusDp
            } else {
                issues.add("cornerRadiusDp: must be 0–24, got $cornerRadiusDp; ignored")
            }
        }

        // compareAndSet lets only the first call that finds issues flip the flag and log them, so
        // later renders with the same config stay silent; a call with no issues leaves the flag
        // unset.
        if (issues.isNotEmpty() && config.initialized.compareAndSet(false, true)) {
            issues.forEach { issue ->
                VelocityLogger.log(
                    "ThemeResolver",
                    "native ad configuration: $issue",
                    156,
                )
            }
        }

        val appearance = ThemeStyles.resolveThemeName(context, config.darkTheme)
        // Falls back to 16 when no corner radius was configured or the configured one was
        // rejected.
        val cornerRadius = overrides["cornerRadius"] as? Int ?: 16
        // ARGB integers in sRGB per appearance, with an entry only for a card background that is
        // not Color.Unspecified, so this map may have zero, one or two keys.
        val cardBackgroundByAppearance = buildMap {
            val lightBackground = config.colorScheme.light.cardBackground
            if (lightBackground != Color.Unspecified) {
                put("light", lightBackground.convert(ColorSpaces.Srgb).toArgb())
            }
            val darkBackground = config.colorScheme.dark.cardBackground
            if (darkBackground != Color.Unspecified) {
                put("dark", darkBackground.convert(ColorSpaces.Srgb).toArgb())
            }
        }
        val theme = ThemeConfig(
            appearance,
            overrides,
            issues,
            config.darkTheme,
            cornerRadius,
            cardBackgroundByAppearance,
        )

        val nativeAd = ad.nativeAdExtended
        val nativeAdRequestedHeights = ad.getRequestedHeights()

        // A permanent render failure is terminal: collapse the view without
        // impression tracking.
        ad.permanentRenderFailure?.let { failure ->
            adView.stopImpressionMonitor()
            adView.removePlayerSurface()
            adView.collapseForRenderFailure(failure)
            return
        }

        // The effective height once known, the predicted height before it.
        val effectiveRender = ad.effectiveRender
        // The effective render height wins once known; before the first render, the predicted
        // height for the template and requested heights is used.
        val height = effectiveRender?.height
            ?: VelocityNativeAdViewHeight.predictedFor(
                nativeAd.adTemplateId, nativeAdRequestedHeights,
            )
        adView.applyPredictedHeight(height)

        // This is false until a render reports "video" media, even for an ad that carries a video,
        // and onRender recomputes it.
        ad.usesNativeVideoMeasurement =
            nativeAd.video != null && ad.effectiveRender?.media == "video"

        // Fresh host view: no stale monitor survives a rebind.
        adView.stopImpressionMonitor()

        // Player creation failure is terminal, visible and reported.
        val surface = try {
            adView.getOrCreatePlayerSurface()
        } catch (error: Exception) {
            val message = "Player WebView could not be created: ${error.message}"
            VelocityLogger.error(message = message, line = 163, throwable = error)
            val failure = MeltaVanError(MeltaVanErrorCode.NATIVE_RENDER_FAILED, message)
            // Storing the failure on the ad makes every later call on this ad stop at the
            // permanent-failure check before it touches the surface.
            ad.permanentRenderFailure = failure
            // A show-failed event is reported only when the ad has a network handler whose adapter
            // is not named "mock".
            ad.adNetworkHandler?.takeIf { it.adapterName != "mock" }?.let { handler ->
                EventReporter.report(
                    AdEventFactory.showFailedEvent(
                        handler.loadConfig,
                        handler.adapterName,
                        MeltaVanErrorCode.NATIVE_RENDER_FAILED,
                        message,
                    ),
                )
            }
            // Remove the surface before collapsing the view.
            adView.removePlayerSurface()
            adView.collapseForRenderFailure(failure)
            return
        }

        // Placeholder shown until the player renders.
        adView.showPlaceholder(
            NativeAdPlaceholderStyle(
                theme.enabled,
                theme.cardLimit.coerceIn(0, 24),
                theme.cardBackgroundByAppearance,
            ),
        )

        val model = nativeAd.playerNative
        // The media type comes from the actual render, and the view is then resized to it.
        val onRender: (NativeEffectiveRender) -> Unit = { render ->
            ad.usesNativeVideoMeasurement =
                nativeAd.video != null && render.media == "video"
            adView.applyEffectiveRender(render)
        }
        // Impression tracking is installed only once the player reports the ad as shown, not at
        // bind time.
        val onShown: () -> Unit = {
            setupImpressionTracking(adView, tracker, visibilityRatioProvider)
        }
        // The same teardown order as the permanent-failure path: stop the monitor, remove the
        // surface, then collapse.
        val onFailed: (MeltaVanError) -> Unit = { failure ->
            adView.stopImpressionMonitor()
            adView.removePlayerSurface()
            // Collapse only after the full cleanup.
            adView.collapseForRenderFailure(failure)
        }

        // A destroyed surface gets none of the ad reference, theme or callbacks assigned below.
        if (surface.destroyed) return

        val previousInstanceId = surface.model?.instanceId
        val isSameInstance = previousInstanceId == model.instanceId
        // A WeakReference keeps the surface from holding the ad reachable by itself.
        surface.adRef = WeakReference(ad)
        surface.theme = theme
        surface.requestedHeights = nativeAdRequestedHeights
        surface.onRender = onRender
        surface.onShown = onShown
        surface.onRenderFailed = onFailed

        if (isSameInstance) {
            // Same ad: refresh the measurement and replay the render and
            // shown callbacks without rebinding.
            surface.sendMeasurement()
            surface.effectiveRender?.let { onRender(it) }
            if (surface.shownSent && !surface.renderFailed) {
                onShown()
            }
            return
        }

        // Tells a first bind (no previous model) from replacing one ad with another; both the
        // player reset and the bindAd flag depend on it.
        val hadModel = previousInstanceId != null
        // A replaced ad resets the render state and the previous ad's telemetry.
        ad.clearNativeRenderTelemetry()
        surface.model = model
        surface.shownSent = false
        surface.renderFailed = false
        surface.effectiveRender = null
        // Hidden until the effective render arrives.
        surface.visibility = View.INVISIBLE
        surface.lastWidth = -1 // a reused view must re-measure

        // Any OMID session from the previous ad is ended before its reference is dropped.
        surface.omidSession?.endSession()
        surface.omidSession = null
        val mediation = ad.nativeAdExtended.video
        val handler = ad.adNetworkHandler
        // A video progress tracker is created only when the ad has video and a network handler;
        // otherwise any earlier tracker is cleared.
        surface.videoTracker = if (mediation != null && handler != null) {
            VideoProgressTracker(
                mediation.vastTrackers,
                handler.loadConfig,
                handler.adapterName,
                ad.nativeVideoVastFiredMask,
            )
        } else {
            null
        }
        // A new OMID video session is opened only for a video ad whose session state is still
        // NONE.
        if (mediation != null &&
            ad.nativeVideoOmidSessionState == OmidSessionState.NONE
        ) {
            surface.omidSession = surface.omidVideoSessionFactory(
                surface.context.applicationContext,
                SdkVersion.VERSION,
            )
        }

        // The player is reset only when it replaces earlier content and is loaded and not
        // released; it is marked not ready in every such case.
        if (hadModel) {
            surface.player.let { player ->
                player.ready = false
                if (player.loaded && !player.released) player.reset()
            }
        }
        // The measurement is sent before the capability check, so it goes out even when binding
        // must wait.
        surface.sendMeasurement()

        if (!surface.capabilitiesReceived) {
            // Wait for the player's capabilities before binding.
            return
        }
        // A player without native capability fails the render and notifies the adapter, which ends
        // in onRenderFailed if the surface calls it.
        if (!surface.nativeCapable) {
            surface.failRender("Player lacks the native capability", notifyAdapter = true)
            return
        }
        // A reload is requested when an earlier model was replaced or the surface already flags
        // needsReload.
        surface.bindAd(hadModel || surface.needsReload)
    }

    /**
     * Installs at most one visibility monitor per view that calls trackImpression once visibility
     * is reached.
     */
    fun setupImpressionTracking(
        adView: VelocityNativeAdView,
        tracker: AdInteractionTracker?,
        visibilityRatioProvider: (View) -> Float,
    ) {
        // Stopped first so that a repeated call or an early return never leaves an older monitor
        // running.
        adView.stopImpressionMonitor()

        if (tracker == null) {
            VelocityLogger.info("", "setupImpressionTracking: tracker is null — skipping monitor installation")
            return
        }

        val ad = tracker.velocityNativeAd
        // The OMID view is attached even when the impression has already fired, since the check
        // below comes after.
        ad.attachOmidView(adView)

        // Impression already counted: no second monitor.
        if (tracker.impressionSent.get()) {
            VelocityLogger.info("", "setupImpressionTracking: impression already fired — skipping monitor installation")
            return
        }

        // The monitor is stored on the view so stopImpressionMonitor on later renders, failures or
        // rebinds can stop it.
        val monitor = ImpressionVisibilityMonitor(
            adView,
            visibilityRatioProvider,
        ) { tracker.trackImpression() }
        adView.impressionMonitor = monitor
        monitor.start()
    }
}
