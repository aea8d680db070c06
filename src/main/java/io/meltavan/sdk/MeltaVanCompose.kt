package io.meltavan.sdk

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.meltavan.sdk.models.VelocityNativeAd
import unnamed.NativeAdContainerInternal

/**
 * Hosts [content] inside the native ad container for this ad;
 * [content] receives a callback provided by the container.
 */
@Composable
public fun VelocityNativeAd.RegisterViewForInteraction(
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit) -> Unit,
) {
    // Interaction handling is left to NativeAdContainerInternal; this passes the receiver ad, the modifier
    // and content through.
    NativeAdContainerInternal(velocityNativeAd = this, modifier = modifier, content = content)
}
