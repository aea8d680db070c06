/*
 * Shows a static-image creative as fullscreen content by giving the base fullscreen ad the
 * creative's orientation, duration and trackers, plus an init payload. Each getter reads one field
 * of the parsed creative. buildInitParams puts the player config, optional theme settings and the
 * image JSON into one map.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.fullscreen.BaseFullscreenAd
import io.meltavan.sdk.fullscreen.RendererLossHandler

/**
 * Surface content for a static-image creative. Translates the parsed
 * [creative] into the `config` + `creative.image` shape the surface expects.
 *
 * Render type: `"StaticImageSurfaceContent"`.
 */
internal class StaticImageContent(
    context: Context,
    private val creative: AdResponse.StaticResponse,
    loadConfig: LoadConfig,
    networkName: String,
    shownReported: Boolean = false,
    impressionReported: Boolean = false,
    displayCompleted: Boolean = false,
    rendererLossHandler: RendererLossHandler? = null
) : BaseFullscreenAd(
    context, loadConfig, networkName,
    renderTypeId = "StaticImageSurfaceContent",
    shownReported = shownReported, impressionReported = impressionReported, displayCompleted = displayCompleted,
    rendererLossHandler = rendererLossHandler
) {
    /**
     * These getters pass the creative's fields through unchanged, and the duration stays in the
     * creative's seconds unit.
     */
    override fun preferredOrientation(): Orientation = creative.orientation
    override fun getDuration(): Long = creative.displayDurationSeconds
    override fun getClickTrackers(): List<String> = creative.clickTrackers
    override fun getImpressionUrls(): List<String> = creative.impressionTrackers
    override fun shouldCloseOnShowLoss(): Boolean = false

    /**
     * Clears the session-wide active content marker by setting it to an empty string.
     */
    override fun clearActiveContent() {
        AdSessionState.activeContent = ""
    }

    override fun buildInitParams(
        format: String,
        appearance: String,
        topSafeInset: Int,
        rightSafeInset: Int,
        bottomSafeInset: Int,
        leftSafeInset: Int,
        restoreState: String?
    ): Map<String, Any?> {
        // The config map is written to below, so playerConfig must return a mutable map.
        val config = playerConfig(format, appearance, topSafeInset, rightSafeInset, bottomSafeInset, leftSafeInset, restoreState)

        // An inline theme takes precedence over a non-blank theme URL.
        creative.themeData?.let { config["theme"] = it } ?: creative.themeUrl?.takeIf { it.isNotBlank() }?.let {
            // If themeData is null and themeUrl is "  ", neither key is added, and config keeps
            // only the player settings.
            config["themeUrl"] = it
        }

        // Theme keys sit inside config rather than beside creative, so the payload has exactly two
        // top-level keys.
        return mapOf<String, Any?>(
            "creative" to mapOf(
                "type" to "image",
                "image" to creative.playerImageJson
            ),
            "config" to config
        )
    }
}
