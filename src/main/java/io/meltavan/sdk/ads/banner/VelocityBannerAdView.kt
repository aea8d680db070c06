package io.meltavan.sdk.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import io.meltavan.sdk.models.VelocityBannerAdSize
import unnamed.BackgroundAwareListener
import unnamed.BackgroundPauseListener
import unnamed.VideoProgressTracker
import kotlin.math.roundToInt

/**
 * Container view for banner ads. Add via layout XML or programmatically.
 */
class VelocityBannerAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Surface currently installed in this view, if any. */
    internal var installedSurface: Any? = null

    /** Size the view measures to exactly. Null leaves measuring to the parent. */
    internal var boundAdSize: VelocityBannerAdSize? = null
        set(value) {
            // Binding a size always un-collapses, so the new size is measured.
            field = value
            if (value != null) collapsed = false
        }

    /**
     * When true, the view measures to `0 x 0` so it still participates in the
     * view tree but occupies no space.
     */
    internal var collapsed: Boolean = false
        set(value) {
            // Skips a layout pass when the value is unchanged.
            if (field == value) return
            field = value
            requestLayout()
        }
    /** Listener told when the banner leaves or re-enters view. */
    internal var lifecycleListener: BackgroundAwareListener? = null

    /** Reconcile lifecycle listener with current visibility. */
    internal fun updateBannerState() {
        val listener = lifecycleListener ?: return
        if (!isBannerVisible()) {
            listener.onEnterBackground()
            return
        }
        // Throws ClassCastException if the listener is not a BackgroundPauseListener.
        val runtime = listener as BackgroundPauseListener
        val content = runtime.controller.surfaceContent
        if (content != null && !content.destroyed) {
            content.checkInstalled()
            if (content.closed) {
                // Back in view after being closed: resume the paused video and the player.
                content.closed = false
                // The resume trackers and the ad session's resume are sent before the player is
                // told to resume.
                if (content.videoRunning) {
                    content.videoRunning = false
                    content.progressTracker?.let { progressTracker ->
                        VideoProgressTracker.fireUrls(progressTracker.trackers.resumeUrls)
                    }
                    content.omidSession.notifyResume()
                }
                content.player.sendEvent("resume")
            }
            content.player.sendEvent("setVisible", mapOf("visible" to true))
        }
        // Runs even when content is null or destroyed.
        runtime.controller.impressionMonitor?.startTracking()
    }

    /**
     * isShown also needs every ancestor visible, so hiding a parent counts as not visible.
     */
    internal fun isBannerVisible(): Boolean =
        isAttachedToWindow &&
            windowVisibility == VISIBLE &&
            isShown

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateBannerState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching always backgrounds, whatever the visibility.
        lifecycleListener?.onEnterBackground()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Collapsed takes precedence over boundAdSize.
        if (collapsed) {
            setMeasuredDimension(0, 0)
            return
        }
        val size = boundAdSize
        if (size != null) {
            val density = resources.displayMetrics.density
            // Example: 320x50 dp at density 2.625 gives 840x131 px, since 131.25 rounds down.
            val widthPx = (size.widthDp * density).roundToInt()
            val heightPx = (size.heightDp * density).roundToInt()
            // EXACTLY ignores the parent's constraints.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY),
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Together with the window callback, this reconciles on view, ancestor and window
        // visibility changes.
        updateBannerState()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateBannerState()
    }
}
