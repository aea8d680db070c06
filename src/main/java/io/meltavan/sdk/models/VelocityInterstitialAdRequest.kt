package io.meltavan.sdk.models

/**
 * Request object for loading a fullscreen interstitial ad.
 *
 * @property adUnitId Trimmed ad unit identifier.
 * @property additionalContext Optional free-form context; blank values are stored as null.
 * @property vastTagUrl VAST tag URL; the builder always leaves it null.
 */
class VelocityInterstitialAdRequest(builder: Builder) {
    val adUnitId: String = builder.adUnitId
    val additionalContext: String? = builder.additionalContext
    internal val vastTagUrl: String? = builder.vastTagUrl

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("VelocityInterstitialAdRequest(adUnitId=$adUnitId")
        // Optional fields are appended only when non-null, so an unset value leaves no "=null" in
        // the output; vastTagUrl is always null, so its part never appears.
        additionalContext?.let { builder.append(", additionalContext=$it") }
        vastTagUrl?.let { builder.append(", vastTagUrl=$it") }
        return builder.append(")").toString()
    }

    class Builder(adUnitId: String) {
        /**
         * Trimmed once here; the request copies it as is, so " unit " becomes "unit".
         */
        internal val adUnitId: String = adUnitId.trim()
        internal var additionalContext: String? = null
            private set

        // Always null: a URL passed to vastTagUrl() is not stored.
        internal val vastTagUrl: String?
            get() = null

        fun withAdditionalContext(additionalContext: String?) = apply {
            // Trim first, then drop an empty result: "  " is stored as null and " gear " as
            // "gear".
            this.additionalContext = additionalContext?.trim()?.takeIf { it.isNotEmpty() }
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun vastTagUrl(url: String?) = apply { }

        fun build() = VelocityInterstitialAdRequest(this)
    }
}
