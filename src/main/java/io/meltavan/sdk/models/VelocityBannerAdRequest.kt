/*
 * Immutable banner request taken from a Builder; the ad unit id is trimmed, and the size is stored
 * as given.
 */
package io.meltavan.sdk.models

class VelocityBannerAdRequest(builder: Builder) {
    val adUnitId: String = builder.adUnitId
    val adSize: VelocityBannerAdSize = builder.adSize
    val additionalContext: String? = builder.additionalContext
    internal val vastTagUrl: String? = builder.vastTagUrl

    class Builder(adUnitId: String, internal val adSize: VelocityBannerAdSize) {
        internal val adUnitId: String = adUnitId.trim()
        internal var additionalContext: String? = null
        internal val vastTagUrl: String? = null

        fun withAdditionalContext(context: String?) = apply {
            // Trims the context, so "  x  " becomes "x", while null, "" or whitespace become null,
            // which toString then omits.
            additionalContext = context?.trim()?.takeIf { it.isNotEmpty() }
        }

        fun build() = VelocityBannerAdRequest(this)
    }

    override fun toString(): String = buildString {
        append("VelocityBannerAdRequest(adUnitId=$adUnitId, adSize=$adSize")
        additionalContext?.let { append(", additionalContext=$it") }
        vastTagUrl?.let { append(", vastTagUrl=$it") }
        append(")")
    }
}
