/*
 * Ties an ad view to click and impression tracking. Construction puts a click listener on each
 * clickable view that hands the click to the tracker, attaches the ad view for OMID tracking, and
 * starts an ImpressionVisibilityMonitor that calls trackImpression, unless an impression was
 * already sent. unregister clears the listeners and stops the monitor.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.view.View

/**
 * Encapsulates view-level interaction tracking (touch clicks) and impression
 * visibility monitoring.
 *
 * Manages:
 * - OnClickListener registration on [clickableViews]
 * - [ImpressionVisibilityMonitor] lifecycle for impression detection
 * - OMID view registration for active view tracking
 */
internal class ViewInteractionHandler(
    private val adView: View,
    private val clickableViews: List<View>,
    private val tracker: AdInteractionTracker,
    visibilityRatioProvider: (View) -> Float = { view ->
        val bounds = Rect()
        if (view.getGlobalVisibleRect(bounds)) {
            // The default ratio compares the view's full width and height with its on-screen
            // rectangle; a view with no visible part gives 0.
            ImpressionVisibilityMonitor.computeVisibilityRatio(
                view.width.toLong(), view.height.toLong(),
                bounds.width().toLong(), bounds.height().toLong(),
            )
        } else {
            0f
        }
    },
) {
    private val visibilityTracker: ImpressionVisibilityMonitor =
        ImpressionVisibilityMonitor(adView, visibilityRatioProvider) {
            tracker.trackImpression()
        }

    init {
        clickableViews.forEach { view ->
            view.setOnClickListener { onViewClick(view) }
        }
        tracker.velocityNativeAd.attachOmidView(adView)

        if (!tracker.impressionSent.get()) {
            // compareAndSet from 0 keeps the first start time if another handler is built for the
            // same tracker.
            tracker.impressionTimeMs.compareAndSet(0L, System.currentTimeMillis())
            visibilityTracker.start()
        }
    }

    private fun onViewClick(view: View) {
        VelocityLogger.instance.info("ViewInteractionHandler: click detected")
        val context = adView.context ?: return
        tracker.handleClick(context)
    }

    internal fun unregister() {
        clickableViews.forEach { it.setOnClickListener(null) }
        visibilityTracker.stop()
        VelocityLogger.instance.info("ViewInteractionHandler: unregistered")
    }
}
