/*
 * Stands in for NativeAdView with six asset slots only; the real class's star rating, price, store
 * and image views are absent.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' nativead.NativeAdView. setNativeAd registers the asset views assigned before it:
 * a click on any of them is the ad's click. Once it holds an ad and is on a window it counts one impression.
 */
public class NativeAdView extends FrameLayout {

    private View iconView;
    private View headlineView;
    private View advertiserView;
    private View bodyView;
    private View callToActionView;
    private MediaView mediaView;
    private NativeAd nativeAd;
    private boolean impressed;

    public NativeAdView(Context context) {
        super(context);
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        for (View asset : new View[] {iconView, headlineView, advertiserView, bodyView, callToActionView, mediaView}) {
            if (asset != null) asset.setOnClickListener(v -> ad.listener.onAdClicked());
        }
        countImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countImpression();
    }

    private void countImpression() {
        if (nativeAd != null && !impressed && isAttachedToWindow()) {
            impressed = true;
            nativeAd.listener.onAdImpression();
        }
    }
}
