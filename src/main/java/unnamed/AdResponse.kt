package unnamed

/**
 * An ad payload: HTML markup, a static image, or a video.
 */
internal sealed class AdResponse {

    /**
     * Equality and copy() cover every field below. Lists are compared by content, so two payloads
     * with equal tracker lists are equal.
     */
    data class HtmlResponse(
        val markup: String,
        val clickTrackers: List<String> = emptyList(),
        val impressionTrackers: List<String> = emptyList(),
        val clickDestination: FlatClickDestination? = null,
        val orientation: Orientation = Orientation.Portrait,
        val displayDurationSeconds: Long = 5,
        val width: Int? = null,
        val height: Int? = null,
        // Whether file-input uploads are allowed for this markup. Off by default.
        val allowFileUpload: Boolean = false,
    ) : AdResponse() {
        /**
         * An empty companion lets helpers be declared as extensions on AdResponse.HtmlResponse.Companion.
         */
        companion object
    }

    data class StaticResponse(
        val imageUrl: String,
        val clickUrl: String,
        val impressionTrackers: List<String> = emptyList(),
        val clickTrackers: List<String> = emptyList(),
        val displayDurationSeconds: Long = 5,
        val privacyUrl: String? = null,
        val themeUrl: String? = null,
        val themeData: Map<String, Any?>? = null,
        val orientation: Orientation = Orientation.Portrait,
        // Player descriptor for the static image player; empty by default.
        val playerImageJson: Map<String, Any?> = emptyMap(),
    ) : AdResponse() {
        /**
         * Same role as the Html companion. Video has none, so no such extensions can target it.
         */
        companion object
    }

    /**
     * Unlike HtmlResponse and StaticResponse, click and impression tracking comes only through vastTrackers.
     */
    data class VideoResponse(
        val mediaUrl: String,
        val vastTrackers: VastTrackers,
        val durationSeconds: Double = 0.0,
        val skipOffsetSeconds: Int? = null,
        val companion: HtmlCreative? = null,
        val orientation: Orientation = Orientation.Portrait,
        val privacyUrl: String? = null,
        val themeUrl: String? = null,
        val themeData: Map<String, Any?>? = null,
        val renditions: List<MediaRendition> = emptyList(),
        val deviceSignals: DeviceSignals = DeviceSignals.EMPTY,
        // Player descriptor for the video player; empty by default.
        val playerVideoJson: Map<String, Any?> = emptyMap(),
        val adVerifications: List<unnamed.AdVerification> = emptyList(),
        val streamingMode: Boolean = false,
    ) : AdResponse()
}
