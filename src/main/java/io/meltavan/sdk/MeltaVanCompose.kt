package io.meltavan.sdk

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.meltavan.sdk.models.VelocityNativeAd
import unnamed.NativeAdContainer

/**
 * Hosts [content] inside the native ad container for this ad;
 * [content] receives a callback provided by the container.
 */
@Composable
public fun VelocityNativeAd.RegisterViewForInteraction(
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit) -> Unit,
) {
    // Interaction handling is left to NativeAdContainer; this passes the receiver ad, the modifier
    // and content through.
    NativeAdContainer(ad = this, modifier = modifier, content = content)
}
