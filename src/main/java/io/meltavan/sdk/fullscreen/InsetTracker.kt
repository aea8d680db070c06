/*
 * Merges system-bar and display-cutout insets by taking the larger value on each side, whether the
 * bars are visible or not, and converts them to rounded dp. update reports a Change only when one
 * of the four dp values differs from the last report. On a report it caches the new top and right
 * pixel insets for callers to read later.
 */
package io.meltavan.sdk.fullscreen

import androidx.core.view.WindowInsetsCompat

/**
 * Tracks system-bar and display-cutout insets in whole dp. [update] returns a
 * [Change] only when the dp values differ from the last reported ones, and
 * caches the top and right pixel insets of that change.
 */
internal class InsetTracker {
    /**
     * Starting at -1, which no rounded inset can equal, makes the first update always report.
     */
    private var topDp = -1
    private var rightDp = -1
    private var bottomDp = -1
    private var leftDp = -1

    /**
     * Updated only when a Change is reported, so pixel shifts that round to the same dp leave the
     * old values.
     */
    var topPx = 0
        private set
    var rightPx = 0
        private set

    data class Change(
        val topDp: Int,
        val rightDp: Int,
        val bottomDp: Int,
        val leftDp: Int,
        val topPx: Int,
        val rightPx: Int,
        val bottomPx: Int,
        val leftPx: Int,
    )

    fun update(insets: WindowInsetsCompat, density: Float): Change? {
        val systemBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
        val cutout = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.displayCutout())
        /**
         * A status bar of 63 px under an 80 px cutout gives a top of 80 px.
         */
        val topPx = maxOf(systemBars.top, cutout.top)
        val rightPx = maxOf(systemBars.right, cutout.right)
        val bottomPx = maxOf(systemBars.bottom, cutout.bottom)
        val leftPx = maxOf(systemBars.left, cutout.left)
        /**
         * At density 2.625, 80 px is 30.47 dp, which rounds to 30.
         */
        val topDp = Math.round(topPx / density)
        val rightDp = Math.round(rightPx / density)
        val bottomDp = Math.round(bottomPx / density)
        val leftDp = Math.round(leftPx / density)
        if (topDp == this.topDp && rightDp == this.rightDp && bottomDp == this.bottomDp && leftDp == this.leftDp) {
            return null
        }
        this.topDp = topDp
        this.rightDp = rightDp
        this.bottomDp = bottomDp
        this.leftDp = leftDp
        this.topPx = topPx
        this.rightPx = rightPx
        return Change(topDp, rightDp, bottomDp, leftDp, topPx, rightPx, bottomPx, leftPx)
    }
}
