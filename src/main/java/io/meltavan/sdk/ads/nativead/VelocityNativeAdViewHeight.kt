package io.meltavan.sdk.ads.nativead

/**
 * The heights a native ad view can take. A request lists the heights it accepts; the player
 * renders one of them and reports it as the effective render.
 *
 * [wireValue] is the form sent to the server (request `adHeights`, event `ad_view_heights`) and
 * the leading segment of the template ids of that height's family, e.g. `250-media`.
 */
enum class VelocityNativeAdViewHeight(val heightDp: Int, val wireValue: String) {
    /** Compact card: text, logo and call to action. */
    HEIGHT_120(120, "120"),

    /** Media card: the compact card with an image or a video. */
    HEIGHT_250(250, "250");

    companion object {
        /**
         * Distinct heights in ascending order. An empty list accepts every height.
         */
        @JvmStatic
        fun normalize(heights: List<VelocityNativeAdViewHeight>): List<VelocityNativeAdViewHeight> =
            if (heights.isEmpty()) entries.toList() else heights.distinct().sortedBy { it.heightDp }

        /**
         * The height of the family [adTemplateId] belongs to, read from the id's leading segment
         * (before the first '-', '_', '.' or ':'); null for a missing id or an unknown family.
         */
        @JvmStatic
        fun forTemplateFamily(adTemplateId: String?): VelocityNativeAdViewHeight? {
            val family = adTemplateId?.trim()?.split('-', '_', '.', ':')?.firstOrNull() ?: return null
            return entries.firstOrNull { it.wireValue.equals(family, ignoreCase = true) }
        }

        /**
         * The height expected before the player reports its render: the template's family when
         * the request accepts it, else the smallest accepted height.
         */
        @JvmStatic
        fun predictedFor(
            adTemplateId: String?,
            requestedHeights: List<VelocityNativeAdViewHeight>,
        ): VelocityNativeAdViewHeight {
            val accepted = normalize(requestedHeights)
            val family = forTemplateFamily(adTemplateId)
            return if (family != null && family in accepted) family else accepted.first()
        }

        /**
         * A height reported by the player, either as a [wireValue] or as a number of dp; null
         * when it matches no height.
         */
        @JvmStatic
        fun fromWire(value: Any?): VelocityNativeAdViewHeight? = when (value) {
            is Number -> entries.firstOrNull { it.heightDp == value.toInt() }
            is String -> entries.firstOrNull { it.wireValue.equals(value.trim(), ignoreCase = true) }
                ?: value.trim().toDoubleOrNull()?.let { dp -> entries.firstOrNull { it.heightDp == dp.toInt() } }
            else -> null
        }
    }
}
