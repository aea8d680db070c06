/*
 * Adapts a MAX native ad so that, when MAX renders it, the rendered views are wrapped in a Google
 * NativeAdView and bound to the loaded Google ad. It reads googleNativeAd and googleMediaView set
 * by NativeAdLoader.populateNativeAd and writes the resulting view back to gadNativeAdView.
 */
package net.soltalin.sdk.adapter.max

import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.android.gms.ads.nativead.NativeAdView

@Suppress("RestrictedApi")
internal class MaxNativeAdWrapper(
    private val nativeAd: SoltaLinNativeAd,
    builder: MaxNativeAd.Builder
) : MaxNativeAd(builder) {

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        val googleNativeAd = nativeAd.googleNativeAd
        // Without a loaded Google ad there is nothing to bind, so it returns false and leaves the
        // container unchanged.
        if (googleNativeAd == null) {
            SoltaLinAdapter.logDebug("[Native] prepareForInteraction failed: native ad is null")
            return false
        }

        SoltaLinAdapter.logDebug("[Native] Preparing views for interaction")

        val googleNativeAdView = NativeAdView(container.context)

        if (container is MaxNativeAdView) {
            val mainView = container.mainView
            // The main view must leave the container first, because an Android view can have only
            // one parent; it then sits inside the Google view, which takes its place.
            container.removeView(mainView)

            googleNativeAdView.addView(mainView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            container.addView(googleNativeAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            googleNativeAdView.apply {
                iconView = container.iconImageView
                headlineView = container.titleTextView
                advertiserView = container.advertiserTextView
                bodyView = container.bodyTextView
                callToActionView = container.callToActionButton
                mediaView = nativeAd.googleMediaView
            }
        } else {
            // A container that is not a MaxNativeAdView gets an empty Google view with no asset
            // views registered.
            container.addView(googleNativeAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        googleNativeAdView.setNativeAd(googleNativeAd)
        nativeAd.gadNativeAdView = googleNativeAdView
        return true
    }
}
