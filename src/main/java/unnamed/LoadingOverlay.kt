package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Loading overlay: a dark background with a 48dp indeterminate spinner
 * centered in it.
 */
class LoadingOverlay(context: Context) : FrameLayout(context) {

    init {
        setBackgroundColor(Color.rgb(28, 28, 28))
        isClickable = true // swallow tap-through
        // NO affects this view only, so accessibility services can still report the spinner child.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        val spinner = ProgressBar(
            context, null, android.R.attr.progressBarStyleLarge,
        ).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        }
        val densityPx = resources.displayMetrics.density
        // 48dp converted to pixels and truncated: at density 2.75 this is 132 px.
        val spinnerSize = (48 * densityPx).toInt()
        val spinnerParams = LayoutParams(spinnerSize, spinnerSize).apply {
            gravity = Gravity.CENTER
        }
        addView(spinner, spinnerParams)
    }

    /**
     * Fade this view out over 200 ms, then remove it from its parent and
     * call [onRemoved].
     */
    fun fadeOut(onRemoved: () -> Unit) {
        animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction { removeFromParent(onRemoved) }
            .start()
    }

    /** Cancel any running fade and remove synchronously. */
    fun cancelAndRemove() {
        // Cancelling skips the end action set in fadeOut, so onRemoved is not called on this path.
        animate().cancel()
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun removeFromParent(onRemoved: () -> Unit) {
        (parent as? ViewGroup)?.removeView(this)
        // Runs even when the view was already detached and no removal took place.
        onRemoved()
    }
}
