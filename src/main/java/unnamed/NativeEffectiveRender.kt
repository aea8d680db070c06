package unnamed

import io.meltavan.sdk.ads.nativead.VelocityNativeAdViewHeight

/**
 * Effective render plan for a native ad.
 */
internal data class NativeEffectiveRender(
    /** Binding id. */
    val bindId: String,
    /** Template id from the server. */
    val serverTemplateId: String,
    /** Template id actually rendered (may differ from [serverTemplateId] after a fallback). */
    val effectiveTemplateId: String,
    /** Logical height. */
    val height: VelocityNativeAdViewHeight,
    /** Height in dp. */
    val heightDp: Int,
    /** Whether a fallback decision was made for this template. */
    val fallback: Boolean,
    /** Reason tags describing why fallback was engaged. */
    val fallbackReasons: List<String>,
    /** Whether the template is unsupported. */
    val unsupportedTemplate: Boolean,
    /** Rendered media kind; defaults to "none". */
    val media: String = "none",
)
