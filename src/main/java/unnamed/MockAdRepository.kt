package unnamed

/**
 * Canned ad payloads for `mock://` ad unit ids and VAST tag overrides, so a load runs through the
 * whole pipeline without an ad server. Each payload is the JSON of one network ad's `adPayload`
 * (see [io.meltavan.sdk.models.AdPayload]), as the bidder returns it.
 */
internal object MockAdRepository {

    private const val CLICK_URL = "https://creative.example/mock/click"
    private const val MEDIA_URL = "https://creative.example/mock/video.mp4"
    private const val IMAGE_URL = "https://creative.example/mock/image.png"

    private fun htmlPayload(width: Int, height: Int): String =
        """{"creative":{"type":"html","html":{"markup":"<html><body style=\"margin:0\"><div style=\"width:100%;height:100%;display:flex;align-items:center;justify-content:center;font-family:sans-serif;background:#1e88e5;color:#fff\">Test ad</div></body></html>","clickDestination":{"kind":"web","url":"$CLICK_URL"},"trackers":{"impression":[],"clickTracking":[]},"width":$width,"height":$height}}}"""

    private fun imagePayload(): String =
        """{"creative":{"type":"image","image":{"url":"$IMAGE_URL","clickDestination":{"kind":"web","url":"$CLICK_URL"},"trackers":{"impression":[],"clickTracking":[]}}}}"""

    private fun videoPayload(durationSeconds: Double, skipOffsetSeconds: Int?): String =
        """{"creative":{"type":"video","video":{"media":[{"url":"$MEDIA_URL","width":640,"height":360,"bitrateKbps":800}],"durationSeconds":$durationSeconds,""" +
            (skipOffsetSeconds?.let { "\"skipOffsetSeconds\":$it," } ?: "") +
            """"clickDestination":{"kind":"web","url":"$CLICK_URL"},"trackers":{}}}}"""

    /** Banner payloads by tag. */
    private val bannerPayloads: Map<String, String> = mapOf(
        "mock://banner-html" to htmlPayload(320, 50),
        "mock://mrec-html" to htmlPayload(300, 250),
        "mock://leaderboard-html" to htmlPayload(728, 90),
        "mock://banner-image" to imagePayload(),
        "mock://mrec-video" to videoPayload(15.0, null),
    )

    /** Fullscreen (interstitial and rewarded) payloads by tag. */
    private val fullscreenPayloads: Map<String, String> = mapOf(
        "mock://interstitial-html" to htmlPayload(320, 480),
        "mock://interstitial-image" to imagePayload(),
        "mock://interstitial-video" to videoPayload(15.0, 5),
        "mock://rewarded-video" to videoPayload(30.0, null),
    )

    /** The tags a banner load accepts. */
    val bannerTags: Set<String> = bannerPayloads.keys

    /** The banner payload JSON for [tag]; throws [IllegalArgumentException] for a non-banner tag. */
    fun jsonFor(tag: String): String =
        bannerPayloads[tag] ?: throw IllegalArgumentException("Unknown banner mock tag '$tag'")

    /** The fullscreen payload JSON for [tag]; throws [IllegalArgumentException] for an unknown tag. */
    fun loadPayload(tag: String): String =
        fullscreenPayloads[tag] ?: throw IllegalArgumentException("Unknown mock tag '$tag'")
}
