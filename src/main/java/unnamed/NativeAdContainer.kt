package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import io.meltavan.sdk.models.VelocityNativeAd
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun NativeAdContainerInternal(
    velocityNativeAd: VelocityNativeAd,
    modifier: Modifier = Modifier,
    visibilityCalculator: (() -> Float)? = null,
    content: @Composable (onClick: () -> Unit) -> Unit,
) {
    // Read through delegated state so the click lambda, remembered only per tracker, uses the
    // current context at click time.
    val context by rememberUpdatedState(LocalContext.current)

    // Guard: render content without tracking if ad data was never initialized.
    if (!velocityNativeAd.isDataInitialized) {
        VelocityLogger.warning(
            message = "registerViewForInteraction called before ad data was initialized — rendering content without tracking.",
            code = 50,
        )
        // The no-op click keeps the UI usable, but no tracker, impression or click reporting is
        // attached.
        content {}
        return
    }

    // Keyed on extendedKey so a new tracker is created when the key changes.
    val extendedKey = velocityNativeAd.nativeAdExtended.id
    // getOrCreateTracker returns null after destroy(). In that case, render content
    // without tracking — the UI is still displayed, tracking is simply not attached.
    val handler: AdInteractionTracker? = remember(extendedKey) {
        // Re-run only when extendedKey changes, so recompositions reuse the same tracker.
        velocityNativeAd.getOrCreateTracker()
    }

    if (handler == null) {
        VelocityLogger.warning(
            message = "VelocityNativeAdContainer composed for adId=${velocityNativeAd.data.adId} after destroy() — rendering content without tracking. Do not compose a VelocityNativeAd after calling destroy().",
            code = 51,
        )
        noTrackingContent(content)
        return
    }

    // Click handler, remembered per tracker
    val handleClick = remember(handler) {
        {
            context.also { handler.handleClick(it) }
            Unit
        }
    }

    // Impression gate — once set, never reverts for the same key.
    val impressionFired = remember(extendedKey) { AtomicBoolean(false) }

    val scope = rememberCoroutineScope()

    LaunchedEffect(extendedKey) {
        handler.notifyCarouselSlotInitialized()
    }

    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                if (impressionFired.get()) return@onGloballyPositioned

                // A tracker that already sent its impression latches the local gate, so later
                // layout passes skip measuring.
                if (handler.impressionSent.get()) {
                    impressionFired.set(true)
                    return@onGloballyPositioned
                }

                val w = coordinates.size.width.toLong()
                val h = coordinates.size.height.toLong()
                // A zero-size layout returns without latching, so a later pass with real size can
                // still fire.
                if (w <= 0 || h <= 0) return@onGloballyPositioned

                // A caller-supplied calculator replaces the window-bounds measurement; negative
                // bounds are clamped to 0.
                val visibleRatio = visibilityCalculator?.invoke() ?: run {
                    val bounds = coordinates.boundsInWindow()
                    ImpressionVisibilityMonitor.computeVisibilityRatio(
                        w,
                        h,
                        bounds.width.toLong().coerceAtLeast(0),
                        bounds.height.toLong().coerceAtLeast(0),
                    )
                }

                // Impression fires once at least half of the container is visible.
                if (visibleRatio >= 0.5f && impressionFired.compareAndSet(false, true)) {
                    // Tied to this composition's scope, so a pending notification is cancelled if
                    // the container leaves composition.
                    scope.launch(Dispatchers.Main) {
                        NativeAdListenerNotifier(velocityNativeAd, handler).notifyListener()
                    }
                }
            }
            .clickable(onClick = handleClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Non-interactive proxy view attached to OMID; skipped when there is nothing to measure.
        if (velocityNativeAd.nativeAdExtended.adVerifications.isNotEmpty()) {
            // Fills the box without taking clicks, focus or accessibility from the content; update
            // reattaches it to OMID.
            AndroidView(
                modifier = Modifier.matchParentSize(),
                factory = { ctx ->
                    android.view.View(ctx).apply {
                        isClickable = false
                        isFocusable = false
                        importantForAccessibility =
                            android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                },
                update = { proxyView ->
                    handler.velocityNativeAd.attachOmidView(proxyView)
                },
            )
        }

        // Content gets the tracked click, the same one the Box's clickable uses.
        content(handleClick)
    }
}

@Composable
private fun noTrackingContent(content: @Composable (onClick: () -> Unit) -> Unit) {
    content {} // provide a no-op click so the UI still works
}
