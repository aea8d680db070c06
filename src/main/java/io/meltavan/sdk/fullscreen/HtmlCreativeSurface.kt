package io.meltavan.sdk.fullscreen

import android.content.Context
import android.graphics.Color
import unnamed.AdResponse
import unnamed.AdSessionState
import unnamed.LoadConfig
import unnamed.Orientation

/**
 * Fullscreen html presenter: the creative's markup in the player's creative frame, on white.
 *
 * Render type: `"HtmlCreativeSurface"`.
 */
internal class HtmlCreativeSurface(
    context: Context,
    val creative: AdResponse.HtmlResponse,
    loadConfig: LoadConfig,
    networkName: String,
    shownReported: Boolean,
    impressionReported: Boolean,
    displayCompleted: Boolean,
    rendererLossHandler: RendererLossHandler? = null,
) : BaseFullscreenAd(
    context, loadConfig, networkName,
    renderTypeId = "HtmlCreativeSurface",
    shownReported = shownReported,
    impressionReported = impressionReported,
    displayCompleted = displayCompleted,
    rendererLossHandler = rendererLossHandler,
) {
    /** The player's render session id from `shown`, sent with the shown report. */
    var reportDetail: String? = null
        private set

    /** The render diagnostic already went out with the impression; errors don't repeat it. */
    var auxSuppressed: Boolean = false
        private set

    override fun preferredOrientation(): Orientation = creative.orientation

    override fun getDuration(): Long = creative.displayDurationSeconds

    override fun getClickTrackers(): List<String> = creative.clickTrackers

    override fun getImpressionUrls(): List<String> = creative.impressionTrackers

    /** Html state can't be restored in a new renderer. */
    override fun shouldCloseOnShowLoss(): Boolean = true

    override fun clearActiveContent() {
        AdSessionState.activeContent = ""
    }

    override fun backgroundColor(): Int = Color.WHITE

    override fun prepare(view: AdPlayerWebView) {
        // Markup that fails validation is served blank rather than loaded.
        view.markup = creative.markup.takeIf { VideoSurfaceContent.isValidMarkup(it) } ?: ""
    }

    override fun onShownPayload(payload: Map<String, Any?>) {
        reportDetail = payload["sessionId"] as? String
    }

    override fun onImpressionFired() {
        if (auxInfo != null) auxSuppressed = true
    }

    override fun buildInitParams(
        format: String,
        appearance: String,
        topSafeInset: Int,
        rightSafeInset: Int,
        bottomSafeInset: Int,
        leftSafeInset: Int,
        restoreState: String?,
    ): Map<String, Any?> {
        val config = playerConfig(format, appearance, topSafeInset, rightSafeInset, bottomSafeInset, leftSafeInset, restoreState)
        return mapOf(
            "creative" to mapOf("type" to "html", "html" to AdResponse.HtmlResponse.playerHtml(creative, adView.markup ?: "")),
            "config" to config,
        )
    }
}

/**
 * The player's `html` creative block for [creative] with [markup]: the click destination's kind is
 * always sent, an empty url is left out; width and height only when known.
 */
internal fun AdResponse.HtmlResponse.Companion.playerHtml(creative: AdResponse.HtmlResponse, markup: String): Map<String, Any?> {
    val html = mutableMapOf<String, Any?>("markup" to markup)
    creative.clickDestination?.let { destination ->
        val destinationJson = mutableMapOf<String, Any?>("kind" to destination.kind)
        if (destination.url.isNotEmpty()) destinationJson["url"] = destination.url
        html["clickDestination"] = destinationJson
    }
    creative.width?.let { html["width"] = it }
    creative.height?.let { html["height"] = it }
    return html
}
