/*
 * Turns parsed ad payloads (native, HTML and video creatives) into the SDK's response models,
 * checking that each has the minimum it needs and throwing AdErrorResult with INVALID_AD_RESPONSE
 * or MISSING_IMPRESSION_TRACKER when it does not. The native and video paths both pass the
 * creative's media list to selectRendition, which picks one URL by bitrate limits from
 * RemoteConfig and by device signals. Strings are trimmed throughout, with blank values treated as
 * absent through firstNonBlank and takeIf checks. Video creatives also get a loose map copy of
 * their settings for the player.
 */
package unnamed

import io.meltavan.sdk.models.AdPayload
import io.meltavan.sdk.models.NativeAd
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import java.util.Locale
import java.util.UUID

internal object NativeAdMapper {
    /**
     * Builds the public NativeAd, the render model, an optional video response and the tracker
     * lists from one payload; a missing or non-"native" creative, a missing native object, or no
     * impression tracker at all aborts with an error.
     */
    fun parseNativeAd(payload: AdPayload, deviceSignals: DeviceSignals): NativeAdExtended {
        val creative = payload.creative?.takeIf { it.type == "native" }
            ?: throw AdErrorResult(
                MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "Native payload is missing the native creative object")
            )
        val native = creative.native
            ?: throw AdErrorResult(MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "Native creative is missing the native object"))
        val assets = native.assets ?: FlatNativeAssets()
        val templateId = firstNonBlank(native.adTemplateId)
        val slotClickDestination = native.clickDestination ?: FlatClickDestination()
        // A missing click URL becomes an empty string, and copy keeps the slot's other destination
        // fields while replacing only the URL.
        val clickUrl = native.clickDestination?.url?.trim().orEmpty()
        val resolvedClickDestination = slotClickDestination.copy(url = clickUrl)

        // A fresh UUID for each parse serves as the render instance id and the extended id, and as
        // the public adId when the payload id is blank.
        val publicAdId = UUID.randomUUID().toString()

        // Image URL lists keyed by their trimmed, non-empty keys; empty lists are dropped.
        val images = linkedMapOf<String, List<String>>()
        for ((rawKey, rawUrls) in assets.images ?: emptyMap()) {
            val key = rawKey.trim()
            if (key.isEmpty()) continue
            // For example, [" a ", "", null-free "b"] becomes ["a", "b"], and a key whose URLs all
            // trim to empty is skipped.
            val urls = (rawUrls ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }
            if (urls.isNotEmpty()) images[key] = urls
        }

        // Native video: parse the embedded video payload (if present)
        val video = assets.video
        // The rendition list keeps every non-blank URL for the player, while selectRendition
        // applies its own bitrate filter to pick the primary URL.
        val videoResponse = video?.let {
            val renditions = it.media
                .orEmpty()
                .filter { rendition -> rendition.url.isNotBlank() }
                .map { rendition ->
                    MediaRendition(
                        url = rendition.url,
                        width = rendition.width,
                        height = rendition.height,
                        bitrateKbps = rendition.bitrateKbps,
                        fps = rendition.fps,
                        codec = rendition.codec,
                    )
                }

            val selected = selectRendition(it.media.orEmpty(), deviceSignals)

            // A native ad whose video has no playable rendition still succeeds with no video
            // response, unlike parseVideoAd, which throws in this case.
            if (selected == null) {
                null
            } else {
                AdResponse.VideoResponse(
                    mediaUrl = selected,
                    vastTrackers = it.trackers.toTrackers(resolvedClickDestination),
                    durationSeconds = it.durationSeconds,
                    renditions = renditions,
                    deviceSignals = deviceSignals,
                    adVerifications = AdVerification.parseVerifications(it.adVerifications),
                )
            }
        }

        // Native impression trackers come first, then the video's; for example native [" a"] and
        // video ["a", "b"] merge to ["a", "b"].
        val impressionTrackersList = mergeUrlLists(
            native.trackers?.impression,
            video?.trackers?.impression,
         )

        // An ad with no impression URL is rejected after logging its payload id, or the generated
        // UUID when the payload id is blank.
        if (impressionTrackersList.isEmpty()) {
            VelocityLogger.debug(
                message = "Native creative ${firstNonBlank(payload.id) ?: publicAdId} has no usable impression tracker",
                line = 159,
            )
            throw AdErrorResult(
                MeltaVanError(MeltaVanErrorCode.MISSING_IMPRESSION_TRACKER, "Native creative has no impression tracker"),
            )
        }

        val clickTracking = mergeUrlLists(native.trackers?.clickTracking, video?.trackers?.clickTracking)
        // Only the first merged impression URL goes on the public ad, while the full list is kept
        // in impressionTracking.
        val nativePublicAd = NativeAd(
            adId = firstNonBlank(payload.id) ?: publicAdId,
            title = firstNonBlank(assets.title),
            description = firstNonBlank(assets.description),
            callToAction = firstNonBlank(assets.cta),
            advertiserName = firstNonBlank(assets.advertiserName),
            badgeLabel = firstNonBlank(assets.badgeLabel),
            advertiserIconUrl = firstNonBlank(assets.logoUrl),
            imagesByAspectRatio = images,
            clickUrl = resolvedClickDestination.url,
            impressionUrl = impressionTrackersList.first(),
            preliminaryText = payload.preliminaryText,
        )
        // The native object's agent type wins over the payload's, and a blank value on either side
        // counts as missing.
        val agentType = native.agentType?.trim()?.takeIf { it.isNotEmpty() }
            ?: payload.agentType?.trim()?.takeIf { it.isNotEmpty() }
        val renderModel = NativeRenderModel(
            instanceId = publicAdId,
            adTemplateId = templateId,
            assets = NativeRenderModel.Assets(
                title = firstNonBlank(assets.title),
                description = firstNonBlank(assets.description),
                cta = firstNonBlank(assets.cta),
                advertiserName = firstNonBlank(assets.advertiserName),
                badgeLabel = firstNonBlank(assets.badgeLabel),
                logoUrl = firstNonBlank(assets.logoUrl),
                images = images,
                video = video?.let {
                    // Missing video controls default to pausable, not replayable and unmutable.
                    NativeRenderModel.Video(
                        posterUrl = firstNonBlank(it.posterUrl),
                        canPause = it.canPause ?: true,
                        canReplay = it.canReplay ?: false,
                        canUnmute = it.canUnmute ?: true,
                        durationSeconds = it.durationSeconds,
                    )
                },
            ),
            clickDestination = resolvedClickDestination,
            direction = if (native.direction?.trim().equals("rtl", ignoreCase = true)) "rtl" else "ltr",
        )
        // These verifications come from the native object; the video's own verifications stay
        // inside videoResponse.
        val adVerifications = AdVerification.parseVerifications(native.adVerifications)
        return NativeAdExtended(
            data = nativePublicAd,
            id = publicAdId,
            adTemplateId = templateId,
            agentType = agentType,
            clickTracking = clickTracking,
            impressionTracking = impressionTrackersList,
            playerNative = renderModel,
            video = videoResponse,
            adVerifications = adVerifications,
        )
    }

    /**
     * Wraps an HTML creative after checking that its markup is non-blank; trackers default to
     * empty lists and orientation goes through parseOrientation.
     */
    fun parseHtmlAd(creative: FlatHtmlCreative): AdResponse.HtmlResponse {
        val markup = creative.markup.trim()
        // Markup that is only whitespace trims to empty and is rejected the same way as empty
        // markup.
        if (markup.isEmpty()) {
            throw AdErrorResult(MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "HTML creative has an empty markup string"))
        }
        // Duration is at least 1 second and defaults to 5 when absent, so 0 becomes 1. File upload
        // is allowed only by an explicit true.
        return AdResponse.HtmlResponse(
            markup = markup,
            clickTrackers = creative.trackers?.clickTracking.orEmpty(),
            impressionTrackers = creative.trackers?.impression.orEmpty(),
            clickDestination = creative.clickDestination,
            orientation = parseOrientation(creative.orientation),
            displayDurationSeconds = creative.displayDurationSeconds?.coerceAtLeast(1)?.toLong() ?: 5L,
            width = creative.width,
            height = creative.height,
            allowFileUpload = creative.allowFileUpload == true,
        )
    }

    /**
     * Builds a full-screen video response, which needs at least one rendition with a non-blank
     * URL, plus an optional companion and a map copy of the creative for the player.
     */
    fun parseVideoAd(creative: FlatVideoCreative, deviceSignals: DeviceSignals): AdResponse.VideoResponse {
        // Build rendition candidates from the renditions that have a non-blank URL.
        val renditions = creative.media
            .orEmpty()
            .filter { rendition ->
                rendition.url.isNotBlank()
            }
            .map { rendition ->
                MediaRendition(
                    url = rendition.url,
                    width = rendition.width,
                    height = rendition.height,
                    bitrateKbps = rendition.bitrateKbps,
                    fps = rendition.fps,
                    codec = rendition.codec,
                )
            }
        // With no usable rendition the whole video ad fails, because mediaUrl cannot be null here.
        val selected = selectRendition(creative.media.orEmpty(), deviceSignals)
            ?: throw AdErrorResult(MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "Video creative has no playable media rendition"))
        // A companion is made only when its markup is non-blank after trimming; a blank click URL
        // becomes null.
        val companion = creative.companion?.let { companionCreative ->
            companionCreative.markup?.trim()?.takeIf { it.isNotEmpty() }?.let { companionMarkup ->
                HtmlCreative(
                    markup = companionMarkup,
                    clickTrackers = companionCreative.clickTrackers,
                    impressionTrackers = companionCreative.impressionTrackers,
                    clickDestinationUrl = companionCreative.clickDestination?.url?.trim()?.takeIf { it.isNotEmpty() },
                )
            }
        }
        // The map always has "durationSeconds", even when it is null, while every other key is
        // added only when its value is present.
        val raw = buildMap<String, Any?> {
            put("durationSeconds", creative.durationSeconds)
            creative.skipOffsetSeconds?.let { put("skipOffsetSeconds", it) }
            // "playStore" is nested only when a package id exists; otherwise the destination map
            // has just kind and url.
            creative.clickDestination?.let { destination ->
                put(
                    "clickDestination",
                    mapOf(
                        "kind" to destination.kind,
                        "url" to destination.url,
                    ).let { base ->
                        if (destination.playStore?.packageId() == null) base else base + mapOf(
                            "playStore" to mapOf("packageId" to destination.playStore?.packageId()),
                        )
                    },
                )
            }
            creative.companion?.let { companionCreative ->
                companionCreative.markup?.trim()?.takeIf { it.isNotEmpty() }?.let { markup ->
                    put(
                        "companion",
                        buildMap<String, Any?> {
                            put("markup", markup)
                            // Zero or negative sizes are left out rather than passed on.
                            companionCreative.width.takeIf { it > 0 }?.let { put("width", it) }
                            companionCreative.height.takeIf { it > 0 }?.let { put("height", it) }
                            companionCreative.clickDestination?.let { destination ->
                                put(
                                    "clickDestination",
                                    mapOf("kind" to destination.kind, "url" to destination.url) +
                                        if (destination.playStore?.packageId() == null) emptyMap() else mapOf(
                                            "playStore" to mapOf("packageId" to destination.playStore?.packageId()),
                                        ),
                                )
                            }
                        },
                    )
                }
            }
            // The chrome map is added only when at least one control setting is present, so an
            // empty chrome object leaves no key.
            creative.chrome?.let { chrome ->
                val chromeMap = buildMap<String, Any> {
                    chrome.close?.let { put("close", it) }
                    chrome.countdown?.let { put("countdown", it) }
                    chrome.mute?.let { put("mute", it) }
                    chrome.closeAnimation?.let { put("closeAnimation", it) }
                }
                if (chromeMap.isNotEmpty()) put("chrome", chromeMap)
            }
            creative.privacyUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { put("privacyUrl", it) }
        }

        // Click-through on the VAST trackers comes from the main destination, not the companion's,
        // and streaming mode is on only for an explicit true.
        return AdResponse.VideoResponse(
            mediaUrl = selected,
            vastTrackers = creative.trackers.toTrackers(creative.clickDestination),
            durationSeconds = creative.durationSeconds,
            skipOffsetSeconds = creative.skipOffsetSeconds,
            companion = companion,
            orientation = parseOrientation(creative.orientation),
            privacyUrl = creative.privacyUrl?.trim()?.takeIf { it.isNotEmpty() },
            renditions = renditions,
            deviceSignals = deviceSignals,
            playerVideoJson = raw,
            adVerifications = AdVerification.parseVerifications(creative.adVerifications),
            streamingMode = creative.streamingMode == true,
        )
    }

    /**
     * Returns the chosen rendition URL, or null when no candidate has a non-blank URL.
     */
    fun selectRendition(
        candidates: List<FlatMediaRendition>,
        deviceSignals: DeviceSignals,
    ): String? {
        // Keep only renditions with a non-blank URL.
        val usable = candidates.filter { it.url.isNotBlank() }
        if (usable.isEmpty()) return null
        // The worked numbers here use the literal values passed to getLong: 300, 4000 and 2500
        // kbps, and 1200 for both metered values.
        val config = RemoteConfig
        val minBitrate = config.getLong(300L, "renditionMinBitrateKbps").toInt()
        var maxBitrate = config.getLong(4000L, "renditionMaxBitrateKbps").toInt()
        var targetBitrate = config.getLong(2500L, "renditionTargetBitrateKbps").toInt()
        val meteredCap = config.getLong(1200L, "renditionMeteredCapKbps").toInt()
        val meteredTarget = config.getLong(1200L, "renditionMeteredTargetKbps").toInt()
        // A metered or low-RAM device lowers the ceiling and the target but keeps the same floor.
        if (deviceSignals.isMetered || deviceSignals.isLowRam) {
            maxBitrate = meteredCap
            targetBitrate = meteredTarget
        }
        // A missing bitrate counts as 0, which falls below a positive floor, and when nothing
        // falls in range every usable rendition stays in play. For example, 800, 2000 and 5000
        // kbps on an unmetered device keep 800 and 2000, which are 1700 and 500 from the 2500
        // target, so 2000 wins. When metered, only 800 fits under 1200 and is chosen.
        val filtered = usable.filter { (it.bitrateKbps ?: 0) in minBitrate..maxBitrate }.ifEmpty { usable }

        // Closest to the target bitrate, then closest to the viewport height, then the largest area.
        return filtered.minWithOrNull(
            compareBy<FlatMediaRendition>(
                { kotlin.math.abs((it.bitrateKbps ?: 0) - targetBitrate) },
                { kotlin.math.abs((it.height ?: 0) - deviceSignals.viewportHeightPx) },
                { -((it.width ?: 0) * (it.height ?: 0)) },
            )
        )?.url
    }

    /**
     * The match ignores case using the root locale, so "LANDSCAPE" gives Landscape, while null or
     * an unknown value gives Portrait.
     */
    internal fun parseOrientation(value: String?): Orientation {
        return when (value?.lowercase(Locale.ROOT)) {
            "landscape" -> Orientation.Landscape
            "any" -> Orientation.Any
            else -> Orientation.Portrait
        }
    }

    /**
     * A null tracker object yields all-empty lists, and click-through is the destination URL
     * trimmed, with blank treated as null. On the native path that means a missing click URL ends
     * up null.
     */
    private fun FlatTrackers?.toTrackers(clickDestination: FlatClickDestination?): VastTrackers =
        VastTrackers(
            impressionUrls = this?.impression.orEmpty(),
            clickThroughUrl = clickDestination?.url?.trim()?.takeIf { it.isNotEmpty() },
            clickTrackingUrls = this?.clickTracking.orEmpty(),
            startUrls = this?.start.orEmpty(),
            firstQuartileUrls = this?.firstQuartile.orEmpty(),
            midpointUrls = this?.midpoint.orEmpty(),
            thirdQuartileUrls = this?.thirdQuartile.orEmpty(),
            completeUrls = this?.complete.orEmpty(),
            skipUrls = this?.skip.orEmpty(),
            muteUrls = this?.mute.orEmpty(),
            unmuteUrls = this?.unmute.orEmpty(),
            pauseUrls = this?.pause.orEmpty(),
            resumeUrls = this?.resume.orEmpty(),
            errorUrls = this?.error.orEmpty(),
        )

    /**
     * Builds the end-card map with a trimmed URL and a duration as a Double of at least 1,
     * defaulting to 5.0, so 0 becomes 1.0.
     */
    internal fun endCardToMap(image: FlatImageCreative): Map<String, Any?> = buildMap {
        put("url", image.url.trim())
        put("durationSeconds", image.displayDurationSeconds?.coerceAtLeast(1)?.toDouble() ?: 5.0)
        // This uses the same rule as the video map: "playStore" appears only when a package id
        // exists.
        image.clickDestination?.let { destination ->
            put(
                "clickDestination",
                mapOf(
                    "kind" to destination.kind,
                    "url" to destination.url,
                ).let { base ->
                    if (destination.playStore?.packageId() == null) base else base + mapOf(
                        "playStore" to mapOf("packageId" to destination.playStore?.packageId()),
                    )
                },
            )
        }
        // A blank privacy URL is left out instead of stored as empty.
        image.privacyUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { put("privacyUrl", it) }
    }

    /**
     * Flattens the lists in argument order, skipping null lists, trimming entries, dropping
     * empties and keeping the first copy of each duplicate.
     */
    private fun mergeUrlLists(vararg candidates: List<String>?): List<String> =
        candidates
            .asSequence()
            .flatMap { urls -> (urls ?: emptyList()).asSequence() }
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .toList()

    /**
     * Returns the first value that is non-blank after trimming, in its trimmed form, or null when
     * all are null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String? =
        values.asSequence()
            .mapNotNull { value -> value?.trim()?.takeIf { trimmed -> trimmed.isNotEmpty() } }
            .firstOrNull()
}
