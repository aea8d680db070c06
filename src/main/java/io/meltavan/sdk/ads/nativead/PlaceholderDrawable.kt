/*
 * Paints a solid-color rounded rectangle over its whole bounds by clipping a rectangle fill to a
 * rounded path that is rebuilt on every draw. Other code in the module can set the paint color and
 * corner radius directly, and must then call invalidateSelf; alpha, color filter and bounds
 * changes redraw on their own.
 */
package io.meltavan.sdk.ads.nativead

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class PlaceholderDrawable(density: Float) : Drawable() {

    internal val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF2F2F2.toInt()
    }

    private val path = Path()
    private val rect = RectF()
    /**
     * Starts at 16 dp converted with the given density, so a density of 2.0 gives 32 px.
     */
    internal var cornerRadiusPx: Float = 16f * density

    override fun draw(canvas: Canvas) {
        val drawBounds = bounds
        if (drawBounds.isEmpty) return
        rect.set(drawBounds)
        // Rewinding clears the old outline so each draw uses the current bounds and radius.
        path.rewind()
        path.addRoundRect(
            rect,
            cornerRadiusPx,
            cornerRadiusPx,
            Path.Direction.CW,
        )
        // Restoring the saved state keeps the clip from affecting later drawing on the canvas.
        val restoreCount = canvas.save()
        canvas.clipPath(path)
        canvas.drawRect(rect, paint)
        canvas.restoreToCount(restoreCount)
    }

    override fun setAlpha(value: Int) {
        paint.alpha = value
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // Any positive radius leaves transparent corners, so the drawable is reported as
        // translucent even when the color is fully opaque.
        return if (cornerRadiusPx > 0f || Color.alpha(paint.color) < 255) {
            PixelFormat.TRANSLUCENT
        } else {
            PixelFormat.OPAQUE
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        invalidateSelf()
    }
}
