package io.meltavan.sdk.ads.theme.ad

/**
 * Typography configuration for ad components.
 * Contains text styles for different text elements.
 */
data class AdTypography(
    val title: AdTextStyle? = null,
    val description: AdTextStyle? = null,
    val cta: AdTextStyle? = null
)
