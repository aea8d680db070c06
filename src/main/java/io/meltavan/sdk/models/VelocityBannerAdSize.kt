package io.meltavan.sdk.models

import android.content.Context

import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

import unnamed.AdType

/**
 * Banner size in dp; the size class selects the ad type.
 */
class VelocityBannerAdSize private constructor(
    val widthDp: Int,
    val heightDp: Int,
    internal val sizeClass: String,
) {
    /**
     * Equality includes sizeClass, so custom(320, 50) is not equal to BANNER.
     */
    override fun equals(other: Any?): Boolean =
        other is VelocityBannerAdSize &&
            widthDp == other.widthDp &&
            heightDp == other.heightDp &&
            sizeClass == other.sizeClass

    /**
     * Combines the same three fields as equals, keeping the two consistent.
     */
    override fun hashCode(): Int = 31 * (31 * widthDp + heightDp) + sizeClass.hashCode()

    override fun toString(): String = "VelocityBannerAdSize(${widthDp}x${heightDp}, $sizeClass)"

    /**
     * Any class other than the three fixed names, which includes all custom and adaptive sizes,
     * maps to Adaptive.
     */
    internal val adType: AdType
        get() = when (sizeClass) {
            "leaderboard" -> AdType.Leaderboard
            "mrec" -> AdType.Mrec
            "banner" -> AdType.Banner
            else -> AdType.Adaptive
        }

    companion object {
        /** 320x50 — phone standard. */
        @JvmField
        val BANNER = VelocityBannerAdSize(320, 50, "banner")

        /** 300x250 — medium rectangle. */
        @JvmField
        val MREC = VelocityBannerAdSize(300, 250, "mrec")

        /** 728x90 — tablet leaderboard. */
        @JvmField
        val LEADERBOARD = VelocityBannerAdSize(728, 90, "leaderboard")

        /** Specific dimensions in dp, each at least 1. */
        @JvmStatic
        fun custom(widthDp: Int, heightDp: Int): VelocityBannerAdSize =
            VelocityBannerAdSize(widthDp.coerceAtLeast(1), heightDp.coerceAtLeast(1), "adaptive")

        /**
         * Banner [widthDp] dp wide.
         *
         * Uses standard banner proportions (320:50); the height is clamped to [32..90] dp
         * (use [custom] for other shapes).
         */
        @JvmStatic
        fun getAdaptiveBannerAdSize(context: Context, widthDp: Int): VelocityBannerAdSize {
            // A zero or negative width becomes 1.
            val width = widthDp.coerceAtLeast(1)
            // Height is width × 50/320, rounded. For example, 360 gives 56.25 → 56; 200 gives
            // 31.25 → 31, clamped to 32; 728 gives 113.75 → 114, clamped to 90. The clamps apply
            // below about 205 dp and above 576 dp.
            val height = (width * (50.0 / 320.0)).roundToInt().coerceIn(32, 90)
            return VelocityBannerAdSize(width, height, "adaptive")
        }
    }
}
