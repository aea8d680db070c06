package io.meltavan.sdk.ads.nativead

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.card.MaterialCardView
import io.meltavan.sdk.MeltaVanPluginBridge
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityNativeAd
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic
import unnamed.NativeEffectiveRender
import unnamed.ImpressionVisibilityMonitor
import unnamed.ThemeStyles
import unnamed.VelocityLogger

/**
 * Native ad container card. It hosts the native player surface and draws a
 * placeholder behind it while the surface is not visible. Created through
 * [create] for an ad's `viewType`.
 */
class VelocityNativeAdView(
    context: Context,
    attrs: AttributeSet? = null,
) : MaterialCardView(context, attrs) {

    /**
     * Sets the layout height for a [VelocityNativeAdViewHeight] size, converting
     * its dp value to pixels against the host display density.
     */
    private fun setLayoutHeight(height: VelocityNativeAdViewHeight) {
        setLayoutHeightPx(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            height.heightDp.toFloat(),
            resources.displayMetrics,
        ).toInt())
    }

    /**
     * Sets the layout height from a raw pixel value and makes sure the view is
     * laid out again when that height changed.
     */
    private fun setLayoutHeightPx(heightPx: Int) {
        // Computed before the assignment below so that a height already in the params but new to
        // onMeasure still triggers a relayout.
        val heightChanged = layoutHeightPx != heightPx
        layoutHeightPx = heightPx
        val lp = layoutParams
        if (lp == null) {
            // Reassigning layoutParams requests a layout itself. A view without params gets
            // MATCH_PARENT width.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx,
            )
        } else if (lp.height != heightPx) {
            lp.height = heightPx
            layoutParams = lp
        } else if (heightChanged) {
            // The params already carry this height, so nothing else triggers a
            // new measure pass with the changed fixed height.
            requestLayout()
        }
    }

    private val placeholderDrawable = PlaceholderDrawable(resources.displayMetrics.density)

    /**
     * Declared after placeholderDrawable and before init, because initializers run in textual
     * order and init adds this view.
     */
    private val placeholderView: View = View(context).apply {
        background = placeholderDrawable
        visibility = View.GONE
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private var placeholderStyle: NativeAdPlaceholderStyle? = null

    /** The fixed height in pixels applied in [onMeasure], or null while unset. */
    private var layoutHeightPx: Int? = null

    init {
        // Card chrome is removed so only the placeholder and the surface draw.
        radius = 0f
        cardElevation = 0f
        strokeWidth = 0
        setCardBackgroundColor(Color.TRANSPARENT)
        preventCornerOverlap = false
        useCompatPadding = false

        // Added first, so surfaces added later draw above the placeholder.
        addView(
            placeholderView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    /**
     * Resolves the placeholder color for the current appearance from the
     * placeholder style, falling back to built-in light and dark colors.
     */
    fun refreshPlaceholderColor() {
        // This does nothing until a placeholder style is set.
        val style = placeholderStyle ?: return
        val themeName = ThemeStyles.resolveThemeName(context, style.darkTheme)
        // A color from the style for the resolved theme name wins. Otherwise fixed light and dark
        // grays apply.
        val color = style.cardBackgroundByAppearance[themeName]
            ?: if (themeName == "dark") 0xFF1F1F1F.toInt() else 0xFFF2F2F2.toInt()
        // Invalidates only on a real change.
        if (placeholderDrawable.paint.color != color) {
            placeholderDrawable.paint.color = color
            placeholderDrawable.invalidateSelf()
        }
    }

    // ── SDK internals (visibility: internal) ─────────────────────────────────

    /** The ad currently bound to this view, held weakly. */
    private var adReference: WeakReference<VelocityNativeAd>? = null

    /** The native player attached to this view, or null before one is requested. */
    internal var playerSurface: NativeAdPlayerSurface? = null

    /** Host-method effective-render listener. */
    internal var effectiveRenderListener: ((MeltaVanPluginBridge.NativeEffectiveRender) -> Unit)? = null

    /** Host-method render-failure listener. */
    internal var renderFailureListener: ((MeltaVanError) -> Unit)? = null

    /** The rendered height of the creative, or null before one is confirmed. */
    internal var effectiveHeight: VelocityNativeAdViewHeight? = null

    /** The template id of the confirmed render, or null before one is confirmed. */
    internal var effectiveTemplateId: String? = null

    /** The rendered media surface, or null before one is confirmed. */
    internal var effectiveMedia: String? = null

    /** Monitor that reports the impression once this view is at least half visible. */
    internal var impressionMonitor: ImpressionVisibilityMonitor? = null

    internal val placeholderDrawableForTesting: PlaceholderDrawable
        get() = placeholderDrawable

    internal val isPlaceholderVisibleForTesting: Boolean
        get() = placeholderView.visibility == View.VISIBLE

    /**
     * Runs one visibility check synchronously: when the monitor is started and
     * the view is at least half visible, the monitor is stopped and, if that
     * stop succeeded, reports visible.
     */
    internal fun triggerVisibilityCheckForTest() {
        val monitor = impressionMonitor ?: return
        if (!monitor.started.get()) return
        if (monitor.visibilityRatioProvider(monitor.view) < 0.5f) return
        // stop() gates onVisible, so at most one caller reports the impression.
        if (monitor.stop()) monitor.onVisible()
    }

    /**
     * Binds [ad] to this view. When a different ad was bound before, that ad no
     * longer points at this view and the recorded render is cleared.
     */
    internal fun claimBinding(ad: VelocityNativeAd) {
        // Compared by identity. Rebinding the same ad keeps its recorded render.
        val previous = adReference?.get()
        if (previous !== ad) {
            // The previous ad is unlinked only if it still points here, so a newer claim by
            // another view is left intact.
            if (previous != null && previous.currentAdView === this) {
                previous.currentAdView = null
            }
            clearEffectiveRender()
        }
        adReference = WeakReference(ad)
    }

    internal fun releaseBinding(ad: VelocityNativeAd) {
        // A late release for an ad that is no longer bound here is ignored.
        if (adReference?.get() === ad) adReference = null
    }

    internal fun clearEffectiveRender() {
        effectiveHeight = null
        effectiveTemplateId = null
        effectiveMedia = null
    }

    /**
     * Collapses the view to zero height after a failed render, hides the
     * placeholder and notifies the render-failure listener.
     */
    internal fun collapseForRenderFailure(error: MeltaVanError) {
        // The view is already collapsed when the callback runs. Anything the callback throws is
        // logged and not rethrown.
        clearEffectiveRender()
        hidePlaceholder()
        setLayoutHeightPx(0)
        renderFailureListener?.let { listener ->
            try {
                listener(error)
            } catch (t: Throwable) {
                VelocityLogger.error(
                    message = "Publisher callback 'nativeRenderFailure' threw an exception",
                    code = 56,
                    throwable = t,
                )
            }
        }
    }

    /** The effective render, or null until both its height and media are known. */
    internal fun effectiveRenderOrNull(): MeltaVanPluginBridge.NativeEffectiveRender? {
        // The template id is not required for a complete render.
        val height = effectiveHeight ?: return null
        val media = effectiveMedia ?: return null
        return MeltaVanPluginBridge.NativeEffectiveRender(height, media)
    }

    /**
     * Records the confirmed render, resizes the view to its height and notifies
     * the effective-render listener when the height changed.
     */
    internal fun applyEffectiveRender(render: NativeEffectiveRender) {
        // Read before the overwrite. The listener fires only when the height differs from the last
        // confirmed one.
        val heightChanged = effectiveHeight != render.height
        effectiveHeight = render.height
        effectiveTemplateId = render.effectiveTemplateId
        effectiveMedia = render.media
        // Converted to pixels and truncated. For example, 250dp at density 2.625 gives 656.25,
        // which becomes 656px.
        setLayoutHeightPx(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            render.heightDp.toFloat(),
            resources.displayMetrics,
        ).toInt())
        // A throwing listener is logged, so the render is still recorded and applied.
        if (heightChanged) effectiveRenderListener?.let { listener ->
            try {
                listener(MeltaVanPluginBridge.NativeEffectiveRender(
                    render.height, render.media,
                ))
            } catch (t: Exception) {
                VelocityLogger.error(TAG, "Effective render listener threw an exception", 158, t)
            }
        }
    }

    /** Applies a predicted height as long as no effective render has been recorded. */
    internal fun applyPredictedHeight(height: VelocityNativeAdViewHeight) {
        // A prediction never overrides a confirmed render height.
        if (effectiveHeight != null) return
        setLayoutHeight(height)
    }

    /**
     * Adopts a player surface detached from another view, replacing any surface
     * of its own. A ready, unreleased player with a pending script runs it now.
     */
    internal fun adoptPlayerSurfaceAfterRebind(surface: NativeAdPlayerSurface) {
        // Any surface this view owned is destroyed before the adopted one takes its place.
        removePlayerSurface()
        playerSurface = surface.also {
            // Rewired before the surface is added, so its visibility changes drive this view's
            // placeholder.
            it.onVisibilityChangedByPlayer = { syncPlaceholderVisibility() }
        }
        addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val player = surface.player
        // A pending script runs only on a player that is ready and not released.
        if (!player.released && player.ready && player.pendingScript != null) {
            player.bridge.runScriptNow()
        }
        surface.updateState()
        syncPlaceholderVisibility()
    }

    // ── Native player surface ────────────────────────────────────────────────

    /**
     * Returns the player surface, creating and attaching it on first request.
     * Placeholder visibility follows the surface's visibility.
     */
    internal fun getOrCreatePlayerSurface(): NativeAdPlayerSurface =
        playerSurface ?: NativeAdPlayerSurface(context).also {
            // Recorded before the callback and sync below, which read playerSurface.
            playerSurface = it
            // The surface reports its own state; placeholder visibility follows.
            it.onVisibilityChangedByPlayer = { syncPlaceholderVisibility() }
            addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            syncPlaceholderVisibility()
        }

    /**
     * Detaches the player surface from this view without destroying it, so
     * another view can adopt it. Null when no surface exists.
     */
    internal fun detachPlayerSurfaceForRebind(): NativeAdPlayerSurface? {
        val surface = playerSurface ?: return null
        // The surface is detached but not destroyed. Clearing the callback stops it from toggling
        // this view's placeholder once another view adopts it.
        surface.player.bridge.detach()
        surface.onVisibilityChangedByPlayer = null
        removeView(surface)
        playerSurface = null
        syncPlaceholderVisibility()
        return surface
    }

    /** Destroys and removes the current player surface, if any. */
    internal fun removePlayerSurface() {
        val surface = playerSurface
        if (surface != null) {
            // Cleared before destroy, so visibility changes during teardown do not reach this
            // view.
            surface.onVisibilityChangedByPlayer = null
            surface.destroy()
            removeView(surface)
        }
        playerSurface = null
        syncPlaceholderVisibility()
    }

    internal fun showPlaceholder(style: NativeAdPlaceholderStyle) {
        placeholderStyle = style
        // For example, 12dp at density 3 gives 36px.
        val cornerRadiusPx = style.cornerRadiusDp * resources.displayMetrics.density
        if (placeholderDrawable.cornerRadiusPx != cornerRadiusPx) {
            placeholderDrawable.cornerRadiusPx = cornerRadiusPx
            placeholderDrawable.invalidateSelf()
        }
        refreshPlaceholderColor()
        syncPlaceholderVisibility()
    }

    internal fun hidePlaceholder() {
        placeholderStyle = null
        syncPlaceholderVisibility()
    }

    /**
     * Shows the placeholder while a placeholder style is set and an attached
     * player surface is not visible.
     */
    internal fun syncPlaceholderVisibility() {
        // With no surface attached, the placeholder stays GONE even while a style is set.
        val surfaceHidden = playerSurface?.let { surface ->
            surface.visibility != View.VISIBLE
        } ?: false
        placeholderView.visibility =
            if (placeholderStyle != null && surfaceHidden) View.VISIBLE else View.GONE
    }

    /** Stops the impression monitor and clears the reference. */
    internal fun stopImpressionMonitor() {
        impressionMonitor?.stop()
        impressionMonitor = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A light or dark switch re-resolves the placeholder color.
        refreshPlaceholderColor()
    }

    /**
     * A fixed height wins over AT_MOST and UNSPECIFIED but is capped by AT_MOST. For example, a
     * fixed 656px under AT_MOST 500 is measured as exactly 500px. Under UNSPECIFIED it is exactly
     * 656px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fixedHeightPx = layoutHeightPx
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // The fixed height applies unless the parent demands an exact height;
        // an AT_MOST parent still caps it.
        val adjustedHeightSpec = if (fixedHeightPx == null || heightMode == MeasureSpec.EXACTLY) {
            heightMeasureSpec
        } else {
            val adjustedHeight = when (heightMode) {
                MeasureSpec.AT_MOST -> fixedHeightPx.coerceAtMost(MeasureSpec.getSize(heightMeasureSpec))
                else -> fixedHeightPx
            }
            MeasureSpec.makeMeasureSpec(
                adjustedHeight,
                MeasureSpec.EXACTLY,
            )
        }
        super.onMeasure(widthMeasureSpec, adjustedHeightSpec)
    }

    companion object {
        private const val TAG = "VelocityNativeAdView"

        /**
         * Base of the SDK-reserved native `viewType` range; a value in the
         * range encodes a [VelocityNativeAdViewHeight] ordinal.
         */
        private const val VIEW_TYPE_BASE = 1_308_891

        /** The stable `viewType` carried by [height], encoded from its ordinal. */
        internal fun viewTypeFor(height: VelocityNativeAdViewHeight): Int = height.ordinal + VIEW_TYPE_BASE

        /**
         * The [VelocityNativeAdViewHeight] encoded by [viewType], or `null` when it
         * is not an SDK-reserved code. Reverses [viewTypeFor].
         */
        internal fun heightForViewType(viewType: Int): VelocityNativeAdViewHeight? =
            VelocityNativeAdViewHeight.entries.getOrNull(viewType - VIEW_TYPE_BASE)

        /**
         * Creates a native ad view sized for `viewType`. The view is always
         * returned; unknown codes fall back to
         * [VelocityNativeAdViewHeight.HEIGHT_120] and are logged.
         */
        @JvmStatic
        fun create(context: Context, viewType: Int): VelocityNativeAdView {
            // An unknown code still yields a usable view at the fallback height.
            val height = heightForViewType(viewType) ?: run {
                val fallback = VelocityNativeAdViewHeight.HEIGHT_120
                VelocityLogger.error(
                    TAG,
                    "create: unknown viewType=$viewType — falling back to ${fallback.heightDp}dp; " +
                        "use the value returned by VelocityNativeAd.getViewType()",
                    160,
                )
                fallback
            }
            return VelocityNativeAdView(context).also {
                it.setLayoutHeight(height)
                VelocityLogger.info(TAG, "create: created viewType=$viewType height=${height.heightDp}dp")
            }
        }

        /** Whether [viewType] encodes a [VelocityNativeAdViewHeight]. */
        @JvmStatic
        fun isVelocityAdViewType(viewType: Int): Boolean = heightForViewType(viewType) != null
    }
}
