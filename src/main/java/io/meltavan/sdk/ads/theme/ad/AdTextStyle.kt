package io.meltavan.sdk.ads.theme.ad

/**
 * Text style configuration for ad components.
 * Contains font family and size information.
 * All properties are nullable.
 */
data class AdTextStyle(
    val fontFamily: AdFontFamily? = null,
    val textSizeSp: Float? = null
)
