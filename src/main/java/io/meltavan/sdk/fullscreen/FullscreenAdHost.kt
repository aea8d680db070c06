package io.meltavan.sdk.fullscreen

import androidx.core.view.WindowInsetsCompat
import unnamed.Orientation

/**
 * The creative presenter FullscreenAdActivity drives: lifecycle calls from the activity, and the
 * state it saves and reports on dismissal.
 */
internal interface FullscreenAdHost {
    fun applyInsets(insets: WindowInsetsCompat)

    /** The configuration changed (rotation); views are laid out again next. */
    fun reactivate()

    fun relayout()

    fun resume()

    /** [finishing]: the pause leads to a close. */
    fun pause(finishing: Boolean)

    fun onFocusChanged(hasFocus: Boolean)

    /** First onResume with a host: the presentation starts. */
    fun start()

    /** The activity closes on the presenter's request or the SDK's. */
    fun onClose()

    fun destroy()

    /** Back was pressed; the activity never closes on Back while a presenter exists. */
    fun onBackPressed()

    fun preferredOrientation(): Orientation

    fun isShownReported(): Boolean

    fun isImpressionReported(): Boolean

    fun fitVerdict(): FitVerdict?

    /** Null unless the presenter keeps a render diagnostic. */
    fun auxInfo(): RenderDiagnostic? = null

    fun playerBoot(): PlayerBoot?

    /** Who closed the presenter before it was shown; null when nobody did. */
    fun dismissOrigin(): DismissOrigin?
}
