package unnamed

/** One media rendition: its URL and optional encoding attributes. */
internal data class MediaRendition(
    val url: String,
    val width: Int?,
    val height: Int?,
    val bitrateKbps: Int?,
    val fps: Int?,
    val codec: String?,
    /** Local file path of this rendition, or null. */
    val localPath: String? = null,
)
