package unnamed

import android.graphics.Rect
import android.view.View

/**
 * Default visibility ratio of a view:
 *
 *  - If [View.getGlobalVisibleRect] returns false, the view has no visible
 *    area on screen → ratio 0.
 *  - Otherwise the ratio is computed from the view's full size and the size of
 *    its visible rect by [ImpressionVisibilityMonitor.computeVisibilityRatio].
 */
internal class DefaultVisibilityRatioFunction : (View) -> Float {
    override fun invoke(view: View): Float {
        val visibleRect = Rect()
        // Fills visibleRect with the on-screen part of the view in screen coordinates. It returns
        // false when no part of it is visible.
        val isAtLeastPartiallyVisible = view.getGlobalVisibleRect(visibleRect)
        // Hidden or off-screen views return 0 without reading sizes.
        if (!isAtLeastPartiallyVisible) return 0f

        // Sizes are widened to Long to match the parameters of computeVisibilityRatio.
        val fullViewWidth = view.width.toLong()
        val fullViewHeight = view.height.toLong()
        val visibleWidth = visibleRect.width().toLong()
        val visibleHeight = visibleRect.height().toLong()

        return ImpressionVisibilityMonitor.computeVisibilityRatio(
            totalWidth = fullViewWidth,
            totalHeight = fullViewHeight,
            visibleWidth = visibleWidth,
            visibleHeight = visibleHeight
        )
    }
}
