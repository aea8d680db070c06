/*
 * Manages banner or MREC ad views for a Unity bridge, one per ad unit id, hosted inside a single
 * full-screen FrameLayout overlay added to the activity's content. The createAdView overloads
 * fetch or build a GarsavanAdView, record whether it is placed by named position or by dp
 * coordinates, start a load, and attach it hidden until show() makes it visible and resumes
 * auto-refresh. Per-unit state lives in synchronized collections that are touched both on caller
 * threads and inside runOnUiThread blocks. That state covers ad views, layout mode, units with
 * auto-refresh stopped, and parameters set before creation, which are replayed once when the view
 * is built. Layout params add navigation-bar and display-cutout insets as margins, and destroy()
 * clears every piece of state for a unit.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * The two providers are replaceable constructor inputs; by default mediation type comes from
 * DependencyContainer and insets from the activity window's root insets.
 */
internal class UnityBanners internal constructor(
    private val activity: Activity,
    private val isMrec: Boolean,
    private val mediationTypeProvider: () -> GarsavanMediationInfo.GarsavanMediationType? = { DependencyContainer.mediationType },
    private val safeInsetsProvider: () -> Rect = { defaultSafeInsets(activity) },
) {
    // Records which createAdView overload placed a unit, so each updateAdPosition overload can
    // refuse a unit laid out the other way.
    private enum class LayoutMode { POSITION, COORDS }

    // Synchronized because load(), the parameter setters and the auto-refresh calls read it on the
    // caller's thread while show, hide and destroy read it on the UI thread.
    private val adsMap: MutableMap<String, GarsavanAdView> = Collections.synchronizedMap(mutableMapOf())
    private val layoutModeMap: MutableMap<String, LayoutMode> = Collections.synchronizedMap(mutableMapOf())
    // Units the caller put in manual mode; checked after every load in createAdView and setWidth
    // and in show(), so the choice survives hide/show cycles and can be made before the view
    // exists.
    private val disabledAutoRefreshAdUnitIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    // Buffered configuration to apply when an ad view is created later for an adUnitId
    private val extraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, String?>> = Collections.synchronizedMap(mutableMapOf())
    // Values are Any? and are handed unchanged to setLocalExtraParameterForKey on creation.
    private val localExtraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, Any?>> = Collections.synchronizedMap(mutableMapOf())
    // A null value is a real buffered setting here, which is why applyBufferedConfiguration tests
    // containsKey rather than the value.
    private val customDataToSetAfterCreate: MutableMap<String, String?> = Collections.synchronizedMap(mutableMapOf())

    // Used only to label log messages.
    private val adFormatName: String = if (isMrec) "MREC" else "BANNER"

    // First touched inside init's UI-thread block, so it is built there; it stays GONE until
    // attachAdView adds a child.
    private val rootView: FrameLayout by lazy {
        FrameLayout(activity).apply {
            visibility = View.GONE
            isClickable = false
        }
    }

    internal enum class AdViewPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        Centered,
        CenterRight,
        BottomLeft,
        BottomCenter,
        BottomRight;

        companion object {
            /**
             * Matches the exact, case-sensitive enum name: "BottomCenter" resolves, while
             * "bottom_center" makes checkNotNull throw IllegalStateException.
             */
            fun fromString(value: String): AdViewPosition =
                checkNotNull(entries.firstOrNull { it.name == value }) {
                    "Invalid AdViewPosition: $value"
                }
        }
    }

    // runOnUiThread runs at once on the UI thread and otherwise posts. Later UI work from the same
    // thread is posted after it, so the overlay is in the content view before any ad is attached.
    init {
        activity.runOnUiThread {
            activity.addContentView(rootView, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    // For an existing unit the stored view is reused and the new callback is not attached. The
    // layout mode is written on the caller's thread before the UI block runs.
    fun createAdView(adUnitId: String, position: AdViewPosition, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)

        layoutModeMap[adUnitId] = LayoutMode.POSITION

        GarsavanLogger.info(TAG, "createAdView called with position: $position")

        adView.load()

        // Re-applies a manual-mode choice right after this load, so a unit stopped earlier keeps
        // auto-refresh off.
        if (adUnitId in disabledAutoRefreshAdUnitIds) {
            adView.stopAutoRefresh()
        }

        // Keep hidden until show() is explicitly called
        activity.runOnUiThread {
            // attachAdView makes the overlay VISIBLE, so the ad view itself is set GONE afterwards
            // and stays hidden until show().
            attachAdView(adView, createLayoutParams(position))
            adView.visibility = View.GONE
        }
    }

    // The coordinates are dp offsets from the top-left of the safe area. This overload marks the
    // unit COORDS, so later moves must use the coordinate form of updateAdPosition.
    fun createAdView(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)

        layoutModeMap[adUnitId] = LayoutMode.COORDS

        GarsavanLogger.info(TAG, "createAdView called with coordinates: x=$xCoordinate, y=$yCoordinate")

        adView.load()

        if (adUnitId in disabledAutoRefreshAdUnitIds) {
            adView.stopAutoRefresh()
        }

        // Keep hidden until show() is explicitly called
        activity.runOnUiThread {
            attachAdView(adView, createLayoutParams(xCoordinate, yCoordinate))
            adView.visibility = View.GONE
        }
    }

    fun updateAdPosition(adUnitId: String, position: String) {
        // Parsed on the caller's thread, so an unknown name throws to the caller before anything
        // is posted.
        val adPosition = AdViewPosition.fromString(position)

        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }

            // Also rejects a unit with no recorded mode, for example after destroy() cleared it.
            if (layoutModeMap[adUnitId] != LayoutMode.POSITION) {
                GarsavanLogger.warn(
                    TAG,
                    "updateAdPosition(position) was called for adUnitId '$adUnitId', but this ad uses coordinate (x, y) layout. " +
                        "Use updateAdPosition(adUnitId, xCoordinate, yCoordinate) instead.",
                )
                return@runOnUiThread
            }

            val newLayoutParams = createLayoutParams(adPosition)

            // Preserve size override (used by setWidth for banners)
            (adView.layoutParams as? FrameLayout.LayoutParams)?.let { current ->
                if (current.width > 0) newLayoutParams.width = current.width
                // Only positive sizes are carried over. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
                // are negative, so a default full-width banner takes the new params' width, while
                // a width set by setWidth(320f) is kept.
                if (current.height > 0) newLayoutParams.height = current.height
            }

            // The ad view's visibility is untouched, so a hidden ad stays hidden at its new place.
            repositionOrAttach(adView, newLayoutParams)
            GarsavanLogger.info(TAG, "Updated $adFormatName position for adUnitId: $adUnitId to $position")
        }
    }

    fun updateAdPosition(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }

            if (layoutModeMap[adUnitId] != LayoutMode.COORDS) {
                GarsavanLogger.warn(
                    TAG,
                    "updateAdPosition(xCoordinate, yCoordinate) was called for adUnitId '$adUnitId', but this ad uses position layout. " +
                        "Use updateAdPosition(adUnitId, position) instead.",
                )
                return@runOnUiThread
            }

            val newLayoutParams = createLayoutParams(xCoordinate, yCoordinate)

            // Preserve size override (used by setWidth for banners)
            (adView.layoutParams as? FrameLayout.LayoutParams)?.let { current ->
                if (current.width > 0) newLayoutParams.width = current.width
                if (current.height > 0) newLayoutParams.height = current.height
            }

            repositionOrAttach(adView, newLayoutParams)
            GarsavanLogger.info(
                TAG,
                "Updated $adFormatName position for adUnitId: $adUnitId to coords (x=$xCoordinate, y=$yCoordinate)",
            )
        }
    }

    // When the view is already in the overlay only its params change and other children stay.
    // Otherwise attachAdView clears the overlay first.
    private fun repositionOrAttach(adView: GarsavanAdView, newLayoutParams: FrameLayout.LayoutParams) {
        if (adView.parent == rootView) {
            adView.layoutParams = newLayoutParams
        } else {
            attachAdView(adView, newLayoutParams)
        }
    }

    // The callback is used only when a new view is built. Buffered configuration is replayed once,
    // immediately after the view is stored in adsMap.
    private fun retrieveOrCreateAdView(adUnitId: String, callback: GarsavanAdsAdViewCallback): GarsavanAdView {
        val existing = adsMap[adUnitId]
        if (existing != null) return existing

        val adView = if (isMrec) {
            GarsavanSdk.getAds().createMrecAdView(adUnitId)
        } else {
            GarsavanSdk.getAds().createBannerAdView(adUnitId)
        }
        adView.setListener(callback)
        adView.setBackgroundColor(Color.TRANSPARENT)

        adsMap[adUnitId] = adView
        applyBufferedConfiguration(adUnitId, adView)
        return adView
    }

    // Each buffer entry is removed while it is read, so it is applied at most once and never leaks
    // to a later view for the same unit.
    private fun applyBufferedConfiguration(adUnitId: String, adView: GarsavanAdView) {
        extraParametersToSetAfterCreate.remove(adUnitId)?.let { params ->
            for ((k, v) in params) adView.setExtraParameterForKey(k, v)
        }
        localExtraParametersToSetAfterCreate.remove(adUnitId)?.let { params ->
            for ((k, v) in params) adView.setLocalExtraParameterForKey(k, v)
        }
        if (customDataToSetAfterCreate.containsKey(adUnitId)) {
            adView.setCustomData(customDataToSetAfterCreate.remove(adUnitId))
        }
    }

    // Banners span the overlay width with MATCH_PARENT, while MRECs get the fixed dp width
    // converted to px; height comes from getAdSizeDp in both cases.
    private fun createLayoutParams(position: AdViewPosition): FrameLayout.LayoutParams {
        val (adWidth, adHeight) = getAdSizeDp()
        GarsavanLogger.info(TAG, "$adFormatName size: ${adWidth}x${adHeight} dp")

        val layoutParams = FrameLayout.LayoutParams(
            if (isMrec) {
                AppLovinSdkUtils.dpToPx(activity, adWidth)
            } else {
                MATCH_PARENT
            },
            AppLovinSdkUtils.dpToPx(activity, adHeight),
        )

        // START and END follow layout direction, so TopLeft sits on the right edge in an RTL
        // layout.
        layoutParams.gravity = when (position) {
            AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
            AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
            AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
            AdViewPosition.Centered -> Gravity.CENTER
            AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
            AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
            AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
        }

        val safeInsets = safeInsetsProvider()
        // Every side receives its inset as a margin. For example, with a 48px bottom navigation
        // inset, BottomCenter sits 48px above the bar.
        layoutParams.setMargins(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom)
        return layoutParams
    }

    // The coordinates are truncated to whole dp before conversion, so x=10.7 places the ad at
    // 10dp. Width is the fixed adaptive size rather than MATCH_PARENT.
    private fun createLayoutParams(xCoordinate: Double, yCoordinate: Double): FrameLayout.LayoutParams {
        val (adWidth, adHeight) = getAdSizeDp()

        val adWidthPx = AppLovinSdkUtils.dpToPx(activity, adWidth)
        val adHeightPx = AppLovinSdkUtils.dpToPx(activity, adHeight)
        val xCoordinatePx = AppLovinSdkUtils.dpToPx(activity, xCoordinate.toInt())
        val yCoordinatePx = AppLovinSdkUtils.dpToPx(activity, yCoordinate.toInt())

        GarsavanLogger.info(
            TAG,
            "$adFormatName size (coords): $adWidth x $adHeight dp at ($xCoordinate, $yCoordinate) dp",
        )

        val layoutParams = FrameLayout.LayoutParams(adWidthPx, adHeightPx)
        // TOP|START makes the left and top margins act as the offset, so left is the left inset
        // plus x and top is the top inset plus y.
        layoutParams.gravity = Gravity.TOP or Gravity.START

        val safeInsets = safeInsetsProvider()
        layoutParams.setMargins(
            safeInsets.left + xCoordinatePx,
            safeInsets.top + yCoordinatePx,
            safeInsets.right,
            safeInsets.bottom,
        )

        return layoutParams
    }

    // Only setWidth uses this. For LevelPlay it asks LevelPlayAdSize and falls back to MAX
    // adaptive sizing when that returns null; any other mediation type goes straight to MAX.
    private fun adaptiveBannerHeightDpFor(widthDp: Int): Int {
        return when (mediationTypeProvider()) {
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayAdSize.createAdaptiveAdSize(activity, widthDp)?.height
                    ?: MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
            }
            else -> MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
        }
    }

    // MREC size is the fixed MAX MREC size. A banner's width is the window's visible display frame
    // width in dp, and its height is MAX adaptive height for that width whatever the mediation
    // type.
    private fun getAdSizeDp(): Pair<Int, Int> {
        if (isMrec) {
            return MaxAdFormat.MREC.size.let { it.width to it.height }
        }
        // Use full visible display frame
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        val widthDp = AppLovinSdkUtils.pxToDp(activity, rect.width())
        val adaptive = MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity)
        val heightDp = adaptive.height
        return widthDp to heightDp
    }

    private fun attachAdView(adView: GarsavanAdView, layoutParams: FrameLayout.LayoutParams) {
        // Clearing the overlay first means attaching one unit detaches any other unit's view, so
        // the overlay holds at most one ad view after this.
        rootView.removeAllViews()
        // addView throws IllegalStateException for a child that still has a parent, so the view is
        // detached from wherever it currently sits.
        adView.parent?.let { (it as? ViewGroup)?.removeView(adView) }

        rootView.visibility = View.VISIBLE
        rootView.addView(adView, layoutParams)
    }

    // Auto-refresh resumes here unless the unit is in manual mode.
    fun show(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "Show called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            adView.visibility = View.VISIBLE
            if (adUnitId !in disabledAutoRefreshAdUnitIds) {
                adView.startAutoRefresh()
            }
        }
    }

    // Stops refresh without adding the unit to the manual set, so the next show() restarts it.
    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "Hide called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            adView.visibility = View.GONE
            adView.stopAutoRefresh()
        }
    }

    // Runs on the caller's thread, unlike show and hide.
    fun load(adUnitId: String) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // Only allow manual load when auto-refresh is disabled; otherwise auto-refresh handles loading.
        if (adUnitId !in disabledAutoRefreshAdUnitIds) {
            GarsavanLogger.warn(
                TAG,
                "load() ignored for adUnitId '$adUnitId': auto-refresh is enabled and handles loading. " +
                    "Call stopAutoRefresh() first if you want to load manually.",
            )
            return
        }
        adView.load()
    }

    fun startAutoRefresh(adUnitId: String) {
        // The set is updated even when no view exists, so the choice applies when the unit is
        // later created.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        adsMap[adUnitId]?.startAutoRefresh()
            ?: GarsavanLogger.warn(TAG, "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
    }

    fun stopAutoRefresh(adUnitId: String) {
        // Recorded before the view exists too, so a later createAdView stops refresh right after
        // its first load.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        adsMap[adUnitId]?.stopAutoRefresh()
            ?: GarsavanLogger.warn(TAG, "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
    }

    // Unlike the parameter setters this is not buffered, so a placement set before creation is
    // dropped after the warning.
    fun setPlacement(adUnitId: String, placement: String?) {
        adsMap[adUnitId]?.setPlacement(placement)
            ?: GarsavanLogger.warn(TAG, "setPlacement called but $adFormatName not found for adUnitId: $adUnitId")
    }

    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Values are buffered per key, so a repeated key keeps only the latest value until
            // creation.
            extraParametersToSetAfterCreate.getOrPut(adUnitId) { mutableMapOf() }[key] = value
            GarsavanLogger.info(
                TAG,
                "setExtraParameterForKey called before $adFormatName was created for adUnitId: $adUnitId. " +
                    "Buffering value to apply on creation.",
            )
            return
        }
        adView.setExtraParameterForKey(key, value)
    }

    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            localExtraParametersToSetAfterCreate.getOrPut(adUnitId) { mutableMapOf() }[key] = value
            GarsavanLogger.info(
                TAG,
                "setLocalExtraParameterForKey called before $adFormatName was created for adUnitId: $adUnitId. " +
                    "Buffering value to apply on creation.",
            )
            return
        }
        adView.setLocalExtraParameterForKey(key, value)
    }

    fun setCustomData(adUnitId: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            customDataToSetAfterCreate[adUnitId] = value
            GarsavanLogger.info(
                TAG,
                "setCustomData called before $adFormatName was created for adUnitId: $adUnitId. " +
                    "Buffering value to apply on creation.",
            )
            return
        }
        adView.setCustomData(value)
    }

    // Also discards buffered parameters and the manual-mode choice, so a later createAdView for
    // this unit starts fresh. The overlay is hidden once it has no children.
    fun destroy(adUnitId: String) {
        activity.runOnUiThread {
            disabledAutoRefreshAdUnitIds.remove(adUnitId)
            layoutModeMap.remove(adUnitId)
            extraParametersToSetAfterCreate.remove(adUnitId)
            localExtraParametersToSetAfterCreate.remove(adUnitId)
            customDataToSetAfterCreate.remove(adUnitId)
            adsMap.remove(adUnitId)?.let { adView ->
                rootView.removeView(adView)
                if (rootView.childCount == 0) {
                    rootView.visibility = View.GONE
                }
                adView.destroy()
            }
        }
    }

    // The MREC, missing-unit and non-positive checks run on the caller's thread; sizing runs on
    // the UI thread.
    fun setWidth(adUnitId: String, widthDp: Float) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setWidth is only supported for banner ads")
            return
        }
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "setWidth called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        if (widthDp <= 0f) {
            GarsavanLogger.info(TAG, "setWidth called with non-positive width ($widthDp) for adUnitId: $adUnitId, ignoring")
            return
        }

        activity.runOnUiThread {
            // Truncated to whole dp, so 320.9f becomes 320dp, and that value feeds the pixel
            // width, the adaptive height and the override.
            val widthDpInt = widthDp.toInt()
            val adWidth = AppLovinSdkUtils.dpToPx(activity, widthDpInt)
            val adHeightDp = adaptiveBannerHeightDpFor(widthDpInt)
            val adHeight = AppLovinSdkUtils.dpToPx(activity, adHeightDp)
            (adView.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.width = adWidth
                it.height = adHeight
                // The params object is assigned back even after in-place edits so the view
                // schedules a new layout.
                adView.layoutParams = it
            } ?: run {
                adView.layoutParams = FrameLayout.LayoutParams(adWidth, adHeight)
            }
            // The override, reload and manual-mode reapplication follow the same order as in
            // createAdView.
            adView.setAdaptiveWidthOverride(widthDpInt)
            adView.load()
            if (adUnitId in disabledAutoRefreshAdUnitIds) {
                adView.stopAutoRefresh()
            }
            GarsavanLogger.info(TAG, "Override banner size for adUnitId: $adUnitId to ${widthDpInt}x${adHeightDp}dp")
        }
    }

    // Always uses MAX adaptive sizing, even when mediation is LevelPlay, and truncates the width.
    // It returns 0.0 for MREC or for a non-positive width.
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight is only supported for banner ads")
            return 0.0
        }
        if (widthDp <= 0.0) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight called with non-positive width ($widthDp), returning 0")
            return 0.0
        }
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), activity).height.toDouble()
    }

    @Throws(JSONException::class)
    fun getAdViewLayout(adUnitId: String): String {
        // Returns an empty string rather than JSON when the unit is unknown.
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "getAdViewLayout called but $adFormatName not found for adUnitId: $adUnitId")
            return ""
        }
        val location = IntArray(2)
        // Screen coordinates in px, converted to dp below. The view's width and height stay 0
        // until it has been laid out.
        adView.getLocationOnScreen(location)

        val originX = AppLovinSdkUtils.pxToDp(activity, location[0])
        val originY = AppLovinSdkUtils.pxToDp(activity, location[1])
        val width = AppLovinSdkUtils.pxToDp(activity, adView.width)
        val height = AppLovinSdkUtils.pxToDp(activity, adView.height)

        return JSONObject().apply {
            // Every value is stored as a string, not as a number.
            put("origin_x", originX.toString())
            put("origin_y", originY.toString())
            put("width", width.toString())
            put("height", height.toString())
        }.toString()
    }

    fun setBackgroundColor(adUnitId: String, hexColorCode: String) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setBackgroundColor is only supported for banner ads")
            return
        }
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "setBackgroundColor called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Parsed on the caller's thread, so a bad code is logged and the method returns before
        // anything is posted.
        val colorInt = try {
            Color.parseColor(hexColorCode)
        } catch (e: IllegalArgumentException) {
            GarsavanLogger.error(TAG, "Invalid hex color code for $adFormatName: $hexColorCode", e, false)
            return
        }

        activity.runOnUiThread {
            adView.setBackgroundColor(colorInt)
        }
    }

    companion object {
        private const val TAG = "UnityBanners"

        /**
         * Below API 30 (R) no insets are read and all margins are zero.
         */
        private fun defaultSafeInsets(activity: Activity): Rect {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return Rect()
            }
            return computeSafeInsets(activity.window?.decorView?.rootWindowInsets)
        }

        /**
         * Starts from the navigation-bar insets and raises each side to the cutout's safe inset
         * where that is larger. For example, nav (0,0,0,48) with a cutout top of 80 gives
         * (0,80,0,48). A null WindowInsets yields an empty Rect.
         */
        internal fun computeSafeInsets(windowInsets: WindowInsets?): Rect {
            val insets = Rect()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windowInsets != null) {
                val navInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
                insets.set(navInsets.left, navInsets.top, navInsets.right, navInsets.bottom)

                windowInsets.displayCutout?.let { cutout ->
                    insets.left = Math.max(insets.left, cutout.safeInsetLeft)
                    insets.top = Math.max(insets.top, cutout.safeInsetTop)
                    insets.right = Math.max(insets.right, cutout.safeInsetRight)
                    insets.bottom = Math.max(insets.bottom, cutout.safeInsetBottom)
                }
            }
            return insets
        }
    }
}
