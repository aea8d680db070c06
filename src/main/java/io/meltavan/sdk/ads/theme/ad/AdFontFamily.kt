package io.meltavan.sdk.ads.theme.ad

/**
 * Supported font families for ad theming.
 */
enum class AdFontFamily(val value: String) {
    /**
     * value is the lowercase name; SEMI_BOLD's has no underscore.
     */
    REGULAR("regular"),
    MEDIUM("medium"),
    SEMI_BOLD("semibold")
}
