/*
 * Groups optional diagnostic sections under the JSON keys given by SerializedName. A null field
 * marks its section as absent, and isEmpty checks all thirteen fields at once.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.fullscreen.DismissOrigin
import io.meltavan.sdk.fullscreen.FitVerdict
import io.meltavan.sdk.fullscreen.PlayerBoot
import io.meltavan.sdk.fullscreen.RenderDiagnostic

/**
 * Runtime diagnostics. Every field is optional; [isEmpty] reports whether
 * no field is set.
 */
data class ExtraData(
    @SerializedName("fit") val fit: FitVerdict? = null,
    @SerializedName("dismiss") val dismiss: DismissOrigin? = null,
    @SerializedName("player_boot") val playerBoot: PlayerBoot? = null,
    @SerializedName("bid_age_ms") val bidAgeMs: Long? = null,
    @SerializedName("media_cache") val mediaCache: MediaCacheExtraData? = null,
    @SerializedName("render") val render: RenderDiagnostic? = null,
    @SerializedName("player_download") val playerDownload: PlayerDownloadExtraData? = null,
    @SerializedName("native_render") val nativeRender: NativeRenderExtraData? = null,
    @SerializedName("sponsored_agent") val sponsoredAgent: SponsoredAgentExtraData? = null,
    @SerializedName("process_exit") val processExit: ProcessExitExtraData? = null,
    @SerializedName("renderer_loss") val rendererLoss: RendererLossExtraData? = null,
    @SerializedName("paint_source") val paintSource: String? = null,
    @SerializedName("blocked_click") val blockedClick: BlockedClickExtraData? = null,
) {
    /**
     * Returns true only when every one of the thirteen properties is null. A value that is set but
     * blank or zero still counts, so a blank paintSource, or ExtraData(bidAgeMs = 0).isEmpty(),
     * gives false.
     */
    fun isEmpty(): Boolean =
        fit == null &&
            dismiss == null &&
            playerBoot == null &&
            bidAgeMs == null &&
            mediaCache == null &&
            render == null &&
            playerDownload == null &&
            nativeRender == null &&
            sponsoredAgent == null &&
            processExit == null &&
            rendererLoss == null &&
            paintSource == null &&
            blockedClick == null

    /**
     * Declared with no body, so it adds no members itself; it lets extensions be written on
     * ExtraData.Companion.
     */
    companion object
}
