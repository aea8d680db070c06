package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView, a banner view. Its unit is served by
 * {@link StandInAds} (loaded or failed, on the main thread). Once loaded and on a window it counts one impression;
 * a click opens the ad's page and the user comes back: clicked, opened, then closed.
 */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private boolean impressed;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (!loaded) return;
            adListener.onAdClicked();
            adListener.onAdOpened();
            post(adListener::onAdClosed);
        });
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        StandInAds.serve(adUnitId, () -> {
            loaded = true;
            adListener.onAdLoaded();
            countImpression();
        }, adListener::onAdFailedToLoad);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countImpression();
    }

    private void countImpression() {
        if (loaded && !impressed && isAttachedToWindow()) {
            impressed = true;
            adListener.onAdImpression();
        }
    }
}
