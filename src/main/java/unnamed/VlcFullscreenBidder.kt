/*
 * Turns a serialized ad payload into an AdResponse stored in fullscreenAd. loadAd deserializes the
 * JSON and dispatches on the requested ad format and the creative type to NativeAdMapper or
 * parseImage. Unless the result is a streaming fullscreen video, it then passes through resolveAd.
 * resolveAd attaches the theme map from fetchTheme and, for video, runs one pre-cache through a
 * client built by factory, recording the outcome in videoCache. Both volatile fields are cleared
 * at the start of each loadAd, so a load that throws AdErrorResult or SdkException leaves
 * fullscreenAd null.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.models.AdPayload
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.tools.GsonProvider
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel

/**
 * Parses fullscreen and banner ad payloads, resolves the optional remote theme and,
 * for video ads, pre-caches the media through a [MediaFileCache] built by [factory].
 */
class VlcFullscreenBidder internal constructor(
    private val factory: ((Context) -> MediaFileCache)? = { MediaFileCache(it) }
) : Adapter {

    // Written only on the last step of loadAd, so it stays null whenever any parse or resolve step
    // throws; @Volatile makes that write visible to threads other than the one running the load.
    @Volatile
    internal var fullscreenAd: AdResponse? = null

    /**
     * Diagnostic snapshot from the most recent media pre-cache attempt.
     */
    @Volatile
    internal var videoCache: MediaPrecacheDiagnostic? = null

    // Identifier this adapter reports through the Adapter interface.
    override val bidderName = "vlcBidder"

    // The result is delivered through fullscreenAd and videoCache rather than returned.
    // config.adFormat decides which creative types are accepted: Interstitial and RewardedVideo
    // take video, html and image; Banner also takes static; NativeAd is always rejected.
    internal suspend fun loadAd(context: Context, payloadJson: String, config: LoadConfig) {
        // Clearing both fields first keeps a previous ad or diagnostic from remaining visible
        // after this load fails.
        fullscreenAd = null
        videoCache = null
        val payload = try {
            GsonProvider.getGson().fromJson(payloadJson, AdPayload::class.java)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            VelocityLogger.log(
                "VlcBidderFullscreenAdAdapter",
                "payload deserialization failed: ${e.message}",77
            )
            // Any other deserialization failure becomes INVALID_AD_RESPONSE, with the parser's
            // message copied into the error text.
            throw AdErrorResult(
                error = MeltaVanError(
                    code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                    message = "Fullscreen ad payload could not be parsed: ${e.message}"
                )
            )
        }

        // Signals are collected once, before format dispatch, and are passed only to the video
        // parsers.
        val signals = DeviceSignals.collect(context)
        val parsed = when (config.adFormat) {
            AdFormat.Interstitial, AdFormat.RewardedVideo -> {
                val creative = payload.creative ?: throw AdErrorResult(
                    error = MeltaVanError(
                        code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                        message = "Fullscreen payload is missing the creative object (adFormat=${config.adFormat})"
                    )
                )
                // Type matching is exact and case-sensitive, so "Video" falls through to the
                // unsupported branch, where an empty type is reported as <missing>.
                when (creative.type) {
                    "video" -> NativeAdMapper.parseVideoAd(
                        creative.video ?: throw AdErrorResult(
                            error = MeltaVanError(
                                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                                message = "Video creative is missing the video object"
                            )
                        ), signals
                    )
                    "html" -> NativeAdMapper.parseHtmlAd(
                        creative.html ?: throw AdErrorResult(
                            error = MeltaVanError(
                                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                                message = "HTML creative is missing the html object"
                            )
                        )
                    )
                    "image" -> parseImage(creative)
                    else -> {
                        throw AdErrorResult(
                            error = MeltaVanError(
                                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                                message = "Unsupported creative type: ${creative.type.ifEmpty { "<missing>" }}"
                            )
                        )
                    }
                }
            }
            AdFormat.Banner -> {
                val creative = payload.creative ?: throw AdErrorResult(
                    error = MeltaVanError(
                        code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                        message = "Banner payload is missing the creative object"
                    )
                )
                // Banner accepts "static" as another name for "image"; both go through parseImage
                // with banner set, which drops the click URL and duration requirements.
                when (creative.type) {
                    "static", "image" -> parseImage(creative, banner = true)
                    "html" -> NativeAdMapper.parseHtmlAd(
                        creative.html ?: throw AdErrorResult(
                            error = MeltaVanError(
                                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                                message = "Banner HTML creative is missing the html object"
                            )
                        )
                    )
                    "video" -> NativeAdMapper.parseVideoAd(
                        creative.video ?: throw AdErrorResult(
                            error = MeltaVanError(
                                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                                message = "Banner video creative is missing the video object"
                            )
                        ), signals
                    )
                    else -> {
                        throw AdErrorResult(
                            error = MeltaVanError(
                                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                                message = "Unsupported banner creative type: ${creative.type.ifEmpty { "<missing>" }}"
                            )
                        )
                    }
                }
            }
            // This adapter never handles NativeAd. Because this when is used as an expression
            // without else, it must cover every AdFormat value to compile.
            AdFormat.NativeAd -> throw AdErrorResult(
                error = MeltaVanError(
                    code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                    message = "Native creatives are parsed by CreativeParser.parseNativeAd"
                )
            )
        }
        // A missing or blank theme URL collapses to null so later steps treat it as absent.
        val themeUrl = payload.theme?.url?.takeIf { it.isNotBlank() }
        // Fullscreen video that skips pre-caching keeps only the theme URL, without fetching it
        if (parsed is AdResponse.VideoResponse && parsed.streamingMode &&
            (config.adFormat == AdFormat.Interstitial || config.adFormat == AdFormat.RewardedVideo)) {
            // This path bypasses resolveAd completely, so videoCache stays null; banner video in
            // streaming mode does not match and is resolved below.
            fullscreenAd = parsed.copy(themeUrl = themeUrl)
            return
        }
        // Static, HTML and non-streaming or banner video all end up here; an exception from
        // resolveAd propagates and leaves fullscreenAd null.
        fullscreenAd = resolveAd(context, parsed, themeUrl)
    }

    // Builds a StaticResponse after validating the image creative. Banners need only an image URL
    // and get no duration, privacy URL or orientation. Fullscreen images also require a click URL.
    private fun parseImage(
        creative: FlatCreative,
        banner: Boolean = false
    ): AdResponse {
        // Banner errors name the creative as "Banner image"
        val label = if (banner) "Banner image" else "Image"
        val image = creative.image ?: throw AdErrorResult(
            error = MeltaVanError(
                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                message = "$label creative is missing the image object"
            )
        )
        // Trimming before the empty check means a whitespace-only URL such as "  " is rejected the
        // same way as an empty one.
        val imageUrl = image.url.trim().takeIf { it.isNotEmpty() } ?: throw AdErrorResult(
            error = MeltaVanError(
                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                message = "$label creative is missing or has an invalid url"
            )
        )
        // The click URL is optional at this point; blank values become null so each branch below
        // can decide whether to require it.
        val clickUrl = image.clickDestination?.url?.trim()?.takeIf { it.isNotEmpty() }
        if (banner) {
            // Banners fall back to an empty click URL instead of failing.
            return AdResponse.StaticResponse(
                imageUrl = imageUrl,
                clickUrl = clickUrl ?: "",
                impressionTrackers = image.trackers?.impression.orEmpty(),
                clickTrackers = image.trackers?.clickTracking.orEmpty(),
                playerImageJson = NativeAdMapper.endCardToMap(image)
            )
        }
        val requiredClickUrl = clickUrl ?: throw AdErrorResult(
            error = MeltaVanError(
                code = MeltaVanErrorCode.INVALID_AD_RESPONSE,
                message = "Image creative is missing a valid clickDestination url"
            )
        )
        // Clamped to at least one second and defaulting to five when absent: 0 or -3 becomes 1, 12
        // stays 12, null becomes 5.
        val durationSeconds = image.displayDurationSeconds?.coerceAtLeast(1)?.toLong() ?: 5L
        return AdResponse.StaticResponse(
            imageUrl = imageUrl,
            clickUrl = requiredClickUrl,
            impressionTrackers = image.trackers?.impression.orEmpty(),
            clickTrackers = image.trackers?.clickTracking.orEmpty(),
            displayDurationSeconds = durationSeconds,
            privacyUrl = image.privacyUrl?.trim()?.takeIf { it.isNotEmpty() },
            orientation = NativeAdMapper.parseOrientation(image.orientation),
            playerImageJson = NativeAdMapper.endCardToMap(image)
        )
    }

    /**
     * Fetches the optional theme, then for video ads runs a single media pre-cache
     * attempt: on success the matching rendition points at the local file, on most
     * download failures the ad falls back to streaming over the network, and failures
     * that leave the media unreachable are surfaced to the caller.
     */
    @Throws(SdkException::class)
    internal suspend fun resolveAd(context: Context, ad: AdResponse, rawThemeUrl: String?): AdResponse {
        // The blank check is repeated because this method takes the URL as given and does not
        // depend on loadAd's filtering.
        val themeUrl: String? = rawThemeUrl?.takeIf { it.isNotBlank() }
        val themeMap = if (themeUrl != null && themeUrl.isNotBlank()) {
            // fetchTheme returns null on every failure, so a bad theme never fails the ad; it only
            // leaves themeData null while themeUrl stays set.
            fetchTheme(themeUrl)
        } else {
            null
        }
        // Static ads are rebuilt field by field to carry the theme and never touch the media
        // client or videoCache.
        if (ad is AdResponse.StaticResponse) {
            return AdResponse.StaticResponse(
                imageUrl = ad.imageUrl,
                clickUrl = ad.clickUrl,
                impressionTrackers = ad.impressionTrackers,
                clickTrackers = ad.clickTrackers,
                displayDurationSeconds = ad.displayDurationSeconds,
                privacyUrl = ad.privacyUrl,
                themeUrl = themeUrl,
                themeData = themeMap,
                orientation = ad.orientation,
                playerImageJson = ad.playerImageJson
            )
        }
        // Any other non-video response, such as an HTML ad, is returned as given, without themeUrl
        // or themeData, even if a theme was fetched.
        if (ad !is AdResponse.VideoResponse) return ad

        // With a null factory, video is returned uncached with the theme attached, and videoCache
        // stays null.
        val clientFactory = factory
            ?: return ad.copy(themeUrl = themeUrl, themeData = themeMap)
        // A fresh client is made for each call; the finally block below releases it on every exit,
        // including the MEDIA_UNREACHABLE throw and cancellation.
        val client = clientFactory(context)
        try {
            val resolved = try {
                val mediaUrl = ad.mediaUrl
                // On success, only renditions whose url equals mediaUrl exactly get the file's
                // canonical path as localPath; all others are left unchanged.
                val result = client.precache(mediaUrl)
                videoCache = result.diagnostic
                val canonicalPath = result.file.canonicalPath
                val renditions = ad.renditions.map { r ->
                    if (r.url == mediaUrl) r.copy(localPath = canonicalPath) else r
                }
                ad.copy(renditions = renditions)
            } catch (e: CancellationException) {
                throw e
            } catch (error: MediaDownloadException) {
                videoCache = MediaPrecacheDiagnostic(
                    error.errorCode,
                    error.sizeBytes,
                    error.sizeSource,
                    client.maxFileSizeBytes,
                    (error as? MediaDownloadException.HttpStatusException)?.httpStatus
                )
                // Decides between falling back and failing. Unsupported URLs and TLS trust errors
                // fail. HTTP statuses fall back unless they are a 4xx other than 408 or 429: 404
                // fails, while 429 and 503 fall back.
                val streamable = when (error) {
                    is MediaDownloadException.UnsupportedUrlException,
                    is MediaDownloadException.TlsTrustException -> false
                    is MediaDownloadException.TimeoutException,
                    is MediaDownloadException.NetworkException,
                    is MediaDownloadException.FilesystemException,
                    is MediaDownloadException.SizeCapException,
                    is MediaDownloadException.CancelledException -> true
                    is MediaDownloadException.HttpStatusException ->
                        error.httpStatus !in 400..499 || error.httpStatus == 408 || error.httpStatus == 429
                }
                // videoCache was already set above, so the diagnostic remains readable after this
                // exception propagates.
                if (!streamable) {
                    throw SdkException(
                        error = MeltaVanError(
                            code = MeltaVanErrorCode.MEDIA_UNREACHABLE,
                            message = "Video media unreachable on this device and network: ${error.message}"
                        )
                    )
                }
                VelocityLogger.log(
                    "VlcBidderFullscreenAdAdapter",
                    "media pre-cache failed; will stream from network: ${error.message}",
                    80
                )
                // Returning the original ad leaves every rendition without a local path.
                ad
            } catch (e: Exception) {
                // Unexpected exceptions are recorded as a FILESYSTEM diagnostic with unknown size
                // and source, and they always fall back.
                videoCache = MediaPrecacheDiagnostic(MediaErrorCode.FILESYSTEM, null, null, client.maxFileSizeBytes)
                VelocityLogger.log(
                    "VlcBidderFullscreenAdAdapter",
                    "media pre-cache failed; will stream from network: ${e.message}",
                    80
                )
                ad
            }
            // The theme is attached to both the cached and the fallback result.
            return resolved.copy(themeUrl = themeUrl, themeData = themeMap)
        } finally {
            // Runs on every exit path, so each client created above is shut down and its scope
            // cancelled.
            client.shutdown = true
            client.scope.cancel()
        }
    }

    // Performs a blocking request with 3000 ms connect and read timeouts on the calling thread. It
    // returns the parsed JSON object only for HTTP 200 with themeVersion 1; every failure maps to
    // null.
    private fun fetchTheme(url: String): Map<String, Any?>? {
        val parsed = try {
            URL(url)
        } catch (e: Exception) {
            // A malformed URL returns null without a log entry.
            return null
        }
        // Only http and https go further; other schemes such as file return null before any
        // connection is opened.
        if (parsed.protocol != "https" && parsed.protocol != "http") return null
        try {
            val httpConn = parsed.openConnection() as HttpURLConnection
            httpConn.connectTimeout = 3000
            httpConn.readTimeout = 3000
            try {
                val code = httpConn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    VelocityLogger.log(
                        "VlcBidderFullscreenAdAdapter",
                        "theme fetch non-200: $code for $url",118
                    )
                    return null
                }
                val body = httpConn.inputStream.bufferedReader().readText()
                // Gson reads untyped JSON numbers as Double, hence the Double cast; a missing key
                // or a version given as a string fails the check below.
                val raw = GsonProvider.getGson().fromJson(body, Map::class.java) as? Map<String, Any?>
                val version = raw?.get("themeVersion") as? Double
                // toInt truncates, so any version from 1.0 up to but not including 2.0 passes.
                if (version == null || version.toInt() != 1) {
                    VelocityLogger.log(
                        "VlcBidderFullscreenAdAdapter",
                        "theme JSON invalid or wrong themeVersion at $url",119
                    )
                    return null
                }
                VelocityLogger.debug("VlcBidderFullscreenAdAdapter", "theme fetched successfully from $url")
                return raw
            } finally {
                // Disconnects after success and after both early returns.
                httpConn.disconnect()
            }
        } catch (e: Exception) {
            // Connection, read and JSON errors, including a body that is not an object, end here
            // as null, so theme problems never fail the ad.
            VelocityLogger.log(
                "VlcBidderFullscreenAdAdapter",
                "theme fetch failed for $url: ${e.message}",
                120
            )
            return null
        }
    }
}
