package io.meltavan.sdk.ads.theme.ad.config

import io.meltavan.sdk.ads.theme.ad.AdColorScheme
import io.meltavan.sdk.ads.theme.ad.AdTypography

/**
 * Configuration for AdView with built-in theme support.
 *
 * Example usage:
 * ```kotlin
 * val config = AdViewConfiguration(
 *     darkTheme = true,
 *     cornerRadiusDp = 16,
 * )
 * ```
 */
data class AdViewConfiguration(
    /**
     * Custom color scheme for ad elements.
     * Default colors are used when not provided.
     */
    val colorScheme: AdColorScheme? = null,

    /**
     * Custom typography settings.
     * Default fonts are used when not provided.
     */
    val adTypography: AdTypography? = null,

    /**
     * Use dark theme (true) or light theme (false).
     */
    val darkTheme: Boolean? = null,

    /**
     * Corner radius in dp for ad card elements.
     */
    val cornerRadiusDp: Int? = null,
) {
    companion object {
        /**
         * Nothing in this class enforces this bound: cornerRadiusDp is stored as given, so values
         * above 24, negative values and null all pass through unchanged.
         */
        const val MAX_CORNER_RADIUS_DP = 24
    }
}
