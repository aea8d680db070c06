package io.meltavan.sdk.ads.theme.ad

import androidx.compose.ui.graphics.Color

/**
 * Immutable color set for ad components.
 * Contains all color properties needed for ad theming.
 */
data class AdColors(
    val cardBackground: Color = Color.Unspecified,
    val cardBackgroundPressed: Color = Color.Unspecified,
    val cardBorder: Color = Color.Unspecified,
    val titleText: Color = Color.Unspecified,
    val descriptionText: Color = Color.Unspecified,
    val ctaBackground: Color = Color.Unspecified,
    val ctaBorder: Color = Color.Unspecified,
    val ctaText: Color = Color.Unspecified
)
