package unnamed

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A visibility monitor that stops itself and calls [onVisible] on the first pre-draw pass
 * where at least 50% of [view] is visible according to [visibilityRatioProvider].
 */
internal class ImpressionVisibilityMonitor(
    internal val view: View,
    internal val visibilityRatioProvider: (View) -> Float = Companion::defaultVisibilityRatio,
    internal val onVisible: () -> Unit
) {
    /**
     * Set by start and cleared by stop; the pre-draw and attach callbacks act only while it is
     * true.
     */
    internal val started = AtomicBoolean(false)

    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        // Stop first, then callback, so re-entrant calls are safe.
        if (started.get() && !(visibilityRatioProvider(view) < 0.5f)) {
            // stop returns true only for the call that clears the flag, so onVisible fires at most
            // once, even on a re-entrant pass.
            if (stop()) {
                onVisible()
            }
        }
        // Returning true lets the frame draw; the monitor only observes.
        true
    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Guards against an attach callback that races with stop.
            if (!started.get()) return
            // Remove first, then re-add, so the listener is never registered twice.
            val vto = v.viewTreeObserver
            vto.removeOnPreDrawListener(preDrawListener)
            vto.addOnPreDrawListener(preDrawListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Pause listening while detached; will be re-registered on next attach.
            v.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        }
    }

    /**
     * Start monitoring. If view is currently attached, registers immediately.
     * If not yet attached, defers until onViewAttachedToWindow fires.
     * Safe to call multiple times — subsequent calls are ignored if already started.
     */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        view.addOnAttachStateChangeListener(attachStateListener)
        // If the view is not attached, registration waits for onViewAttachedToWindow.
        if (view.isAttachedToWindow) {
            view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        }
        // If not attached yet, onViewAttachedToWindow will fire later and register the listener.
        VelocityLogger.info("", "ImpressionVisibilityMonitor: started")
    }

    /**
     * Cancel the monitor. Safe to call before [start] or multiple times.
     * Returns true only if this call stopped a running monitor.
     */
    fun stop(): Boolean {
        if (!started.compareAndSet(true, false)) return false
        view.removeOnAttachStateChangeListener(attachStateListener)
        view.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        VelocityLogger.info("", "ImpressionVisibilityMonitor: stopped")
        return true
    }

    internal companion object {
        /**
         * Default visibility ratio for real Android views, clamped to [0, 1].
         */
        internal fun defaultVisibilityRatio(view: View): Float {
            val globalRect = Rect()
            // False means no part of the view is on screen, so it counts as 0.
            if (!view.getGlobalVisibleRect(globalRect)) return 0f
            // Long operands keep width times height from overflowing Int.
            return computeVisibilityRatio(
                totalWidth = view.width.toLong(),
                totalHeight = view.height.toLong(),
                visibleWidth = globalRect.width().toLong(),
                visibleHeight = globalRect.height().toLong(),
            )
        }

        /**
         * Pure ratio helper — no Android types, independently verifiable.
         *
         * Returns the fraction of the view's total area that is visible (clamped to [0, 1]).
         * Returns 0 if the total area is ≤ 0.
         */
        internal fun computeVisibilityRatio(
            totalWidth: Long,
            totalHeight: Long,
            visibleWidth: Long,
            visibleHeight: Long
        ): Float {
            val totalArea = totalWidth * totalHeight
            // A zero-sized view is never counted as visible.
            if (totalArea <= 0L) return 0f
            val visibleArea = maxOf(visibleWidth * visibleHeight, 0L)
            // Example: a 100x200 view with a 100x100 visible rect gives 0.5.
            return (visibleArea.toFloat() / totalArea.toFloat()).coerceIn(0f, 1f)
        }
    }
}
