package unnamed

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewParent
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Emits [onImpression] once the view has been at least 50 % visible for the
 * dwell period.
 *
 * The view is polled every 500 ms; dwell accumulates only while the ratio is
 * ≥ 0.5, and any drop below 0.5 resets the dwell counter, so the visibility
 * must be contiguous.
 *
 * Calling [startTracking] after an impression has already been emitted is a no-op.
 */
internal class BannerImpressionMonitor(
    view: View,
    private val onImpression: () -> Unit,
    private val visibilityRatioProvider: (View) -> Float = Companion::defaultVisibilityRatio,
    dwellMs: Long = RemoteConfig.getLong(0L, "bannerImpressionDwellMs"),
) {
    private val viewRef = WeakReference(view)
    @JvmField
    internal val handler = Handler(Looper.getMainLooper())
    @JvmField
    internal val tracking = AtomicBoolean(false)
    @JvmField
    internal val impressed = AtomicBoolean(false)
    /**
     * A negative dwell becomes 0, so the first poll at ratio ≥ 0.5 emits the impression.
     */
    private val dwellMs = dwellMs.coerceAtLeast(0L)

    private var dwellElapsedMs = 0L

    @JvmField
    internal val pollRunnable =
        object : Runnable {
            override fun run() {
                // Clearing tracking stops the loop, because this run then returns without
                // reposting.
                if (!tracking.get()) return
                // If the view is collected, polling stops without an impression. impressed stays
                // false, so startTracking can start it again.
                val view = viewRef.get() ?: run {
                    tracking.set(false)
                    return
                }

                val ratio = visibilityRatioProvider(view)
                if (ratio >= 0.5f) {
                    // Checked before adding 500, so dwell counts polls, not wall time. With
                    // dwellMs 1000, visible polls read 0, 500, 1000, and the third emits. A dwell
                    // of 1200 needs the sample at 1500.
                    if (dwellElapsedMs >= dwellMs) {
                        // compareAndSet makes sure the impression is emitted only once.
                        if (tracking.compareAndSet(true, false) && impressed.compareAndSet(false, true)) {
                            onImpression()
                        }
                        return
                    }
                    dwellElapsedMs += 500L
                } else {
                    // Reset accumulation; the visibility must be contiguous.
                    dwellElapsedMs = 0L
                }
                handler.postDelayed(this, 500L)
            }
        }

    /** Starts polling. Idempotent — no-op after an impression has been emitted. */
    fun startTracking() {
        if (impressed.get()) return
        // A second call while polling is ignored, so only one runnable chain runs.
        if (!tracking.compareAndSet(false, true)) return
        dwellElapsedMs = 0L
        handler.post(pollRunnable)
    }

    companion object {
        /**
         * Default visibility-ratio provider.
         *
         * Returns 0f when the view is not shown, its window is not visible, its
         * window has no focus outside multi-window mode, the view or any ancestor
         * has `alpha == 0f`, or `getGlobalVisibleRect` fails. Otherwise the ratio
         * comes from [ImpressionVisibilityMonitor.computeVisibilityRatio].
         */
        internal fun defaultVisibilityRatio(view: View): Float {
            if (!view.isShown || view.windowVisibility != View.VISIBLE) return 0f
            // Without window focus, the view only counts in multi-window mode.
            if (!view.hasWindowFocus()) {
                val activity = view.context.findActivity()
                if (activity == null || !activity.isInMultiWindowMode) return 0f
            }
            if (view.alpha == 0f) return 0f
            // Walks every View ancestor up to the first parent that is not a View.
            var parent: ViewParent? = view.parent
            while (parent is View) {
                if (parent.alpha == 0f) return 0f
                parent = parent.parent
            }

            val globalRect = Rect()
            // Returns false when no part of the view lies on screen.
            if (!view.getGlobalVisibleRect(globalRect)) return 0f

            // Sizes are passed as longs.
            return ImpressionVisibilityMonitor.computeVisibilityRatio(
                totalWidth = view.width.toLong(),
                totalHeight = view.height.toLong(),
                visibleWidth = globalRect.width().toLong(),
                visibleHeight = globalRect.height().toLong(),
            )
        }
    }
}
