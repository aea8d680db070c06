/*
 * Holds the placeholder settings: an optional dark-theme preference, a corner radius in dp, and
 * background colors keyed by appearance name.
 */
package io.meltavan.sdk.ads.nativead

internal data class NativeAdPlaceholderStyle(
    val darkTheme: Boolean?,
    val cornerRadiusDp: Int,
    val cardBackgroundByAppearance: Map<String, Int>,
)
