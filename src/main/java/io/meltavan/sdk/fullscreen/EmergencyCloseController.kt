/*
 * Shows a close button in the top-end corner of a container once a delay has run out, counting
 * only the time while it isn't paused. attach adds the button hidden, and schedule starts the
 * countdown once per controller. pause subtracts the elapsed uptime from what remains, and resume
 * posts the remainder again. When the timer fires it clears all timer state, and it shows the
 * button and reports EmergencyCloseShown only if shouldShow returns true at that moment. hide
 * cancels any pending timer and hides the button.
 */
package io.meltavan.sdk.fullscreen

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.meltavan.sdk.R
import unnamed.AdEventFactory
import unnamed.EventReporter
import unnamed.EventType
import unnamed.LoadConfig
import unnamed.VelocityLogger

/**
 * Manages a small corner close button that appears on top of the player
 * surface after the close delay elapses.
 *
 * Single-shot per controller. [pause] / [resume] stop and restart the pending
 * timer, keeping the time still remaining.
 */
internal class EmergencyCloseController(
    private val context: Context,
    private val loadConfig: LoadConfig,
    private val networkName: String,
    private val tag: String,
) {
    /**
     * Bound to the main looper, so the runnable changes views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val closeButtonLazy = lazy { createCloseButton() }
    /**
     * pendingRunnable, resumedAt and remainingMs are all set while a timer is posted, and all are
     * cleared when it fires or on hide.
     */
    private var pendingRunnable: Runnable? = null
    private var resumedAt: Long? = null
    private var container: ViewGroup? = null
    private var remainingMs: Long? = null
    private var shouldShow: (() -> Boolean)? = null
    private var paused: Boolean = false
    /**
     * Never reset, hide included, so schedule takes effect only once.
     */
    private var started: Boolean = false

    fun attach(container: ViewGroup, onTap: () -> Unit) {
        this.container = container
        // The button is 48dp square with a 4dp margin, so at density 2.0 it is 96 px with an 8 px
        // margin.
        val size = context.resources.displayMetrics.density.let { (48 * it).toInt() }
        val margin = context.resources.displayMetrics.density.let { (4 * it).toInt() }
        val params = FrameLayout.LayoutParams(
            size,
            size,
            Gravity.TOP or Gravity.END,
        ).apply {
            topMargin = margin
            marginEnd = margin
        }
        container.addView(closeButtonLazy.value, params)
        // Added as GONE, so the button takes no space until the timer shows it.
        closeButtonLazy.value.visibility = View.GONE
        closeButtonLazy.value.setOnClickListener { onTap() }
    }

    fun schedule(delayMs: Long, shouldShow: () -> Boolean) {
        if (started) return
        started = true
        // remainingMs is delayMs times 1000, so 5 gives 5000 ms.
        remainingMs = delayMs * 1_000L
        this.shouldShow = shouldShow
        // If pause ran before schedule, the countdown waits for resume.
        if (!paused) resume()
    }

    fun pause() {
        if (paused) return
        paused = true
        // With no timer posted, only the paused flag changes, and remainingMs keeps its value for
        // the next resume.
        val runnable = pendingRunnable ?: return
        val start = resumedAt ?: return
        val remaining = remainingMs ?: return
        handler.removeCallbacks(runnable)
        pendingRunnable = null
        resumedAt = null
        // For example, 5000 ms remaining with 2000 ms elapsed leaves 3000, and it is clamped at 0
        // if the timer was already due.
        remainingMs = maxOf(0L, remaining - (SystemClock.uptimeMillis() - start))
    }

    fun resume() {
        // A later pause must stop the timer again.
        paused = false
        // Without a scheduled delay, or after the timer has fired or hide ran, resume only clears
        // the paused flag.
        val remaining = remainingMs ?: return
        val shouldShow = shouldShow ?: return
        val runnable = Runnable {
            pendingRunnable = null
            resumedAt = null
            remainingMs = null
            this@EmergencyCloseController.shouldShow = null
            // shouldShow is checked only at fire time, and since the state is already cleared, a
            // false result means the button never appears.
            if (shouldShow()) {
                VelocityLogger.info(
                    tag,
                    "emergency close affordance shown after ${remaining}ms of player time",
                )
                closeButtonLazy.value.visibility = View.VISIBLE
                EventReporter.report(
                    AdEventFactory.createLoadEvent(
                        EventType.EmergencyCloseShown,
                        loadConfig,
                        networkName,
                    ),
                )
                // Brought to the front so that views added to the container later don't cover it.
                container?.bringChildToFront(closeButtonLazy.value)
            }
        }
        pendingRunnable = runnable
        resumedAt = SystemClock.uptimeMillis()
        handler.postDelayed(runnable, remaining)
    }

    /**
     * Applies inset margins to the close button, never going below the 4dp
     * default margin.
     */
    fun applyMargins(topMarginPx: Int, endMarginPx: Int) {
        // Before attach the button has no layout params yet, so nothing changes.
        val params = closeButtonLazy.value.layoutParams as? FrameLayout.LayoutParams ?: return
        val floorPx = context.resources.displayMetrics.density.let { (4 * it).toInt() }
        // At density 3 the floor is 12 px, so a top inset of 0 gives 12 and 60 gives 60.
        params.topMargin = maxOf(floorPx, topMarginPx)
        params.marginEnd = maxOf(floorPx, endMarginPx)
        closeButtonLazy.value.layoutParams = params
    }

    fun hide() {
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
        resumedAt = null
        remainingMs = null
        shouldShow = null
        closeButtonLazy.value.visibility = View.GONE
    }

    private fun createCloseButton(): TextView {
        return TextView(context).apply {
            text = context.getString(R.string.velocity_ads_emergency_close)
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            contentDescription = context.getString(R.string.velocity_ads_emergency_close_a11y)
            val pad = context.resources.displayMetrics.density.let { (8 * it).toInt() }
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x8C000000.toInt())
            }
            // The 8dp inset shrinks the visible oval inside the 48dp view, while the view's tap
            // area stays full size.
            background = InsetDrawable(bg, pad)
        }
    }
}
