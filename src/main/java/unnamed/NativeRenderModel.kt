/*
 * Holds what a native ad needs to render: identifiers, optional assets, a click destination and
 * text direction.
 */
package unnamed

/**
 * Render model for native ads.
 */
data class NativeRenderModel(
    val instanceId: String,
    val adTemplateId: String?,
    val assets: Assets,
    val clickDestination: FlatClickDestination,
    /** Text direction; defaults to "ltr". */
    val direction: String = "ltr",
) {
    /**
     * Every asset defaults to null or empty, so a partial creative can still be built.
     */
    data class Assets(
        val title: String? = null,
        val description: String? = null,
        val cta: String? = null,
        val advertiserName: String? = null,
        val badgeLabel: String? = null,
        val logoUrl: String? = null,
        val images: Map<String, List<String>> = emptyMap(),
        val video: Video? = null,
    )

    /**
     * By default, pause and unmute are allowed, replay is not, and the duration is zero.
     */
    data class Video(
        val posterUrl: String? = null,
        val canPause: Boolean = true,
        val canReplay: Boolean = false,
        val canUnmute: Boolean = true,
        val durationSeconds: Double = 0.0,
    )

    companion object
}
