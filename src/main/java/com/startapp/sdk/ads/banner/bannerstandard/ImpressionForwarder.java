/*
 * Adapts BannerStandard to the ImpressionSentListener callback, passing each reported ad id
 * straight through unchanged.
 */
package com.startapp.sdk.ads.banner.bannerstandard;

import com.startapp.sdk.internal.ImpressionSentListener;

/**
 * Forwards impression sent callbacks to BannerStandard.
 */
public final class ImpressionForwarder implements ImpressionSentListener {

    public final BannerStandard bannerStandard;

    public ImpressionForwarder(BannerStandard bannerStandard) {
        this.bannerStandard = bannerStandard;
    }

    @Override
    public final void onImpressionSent(String adId) {
        // Called once the impression for adId has been reported; BannerStandard does the handling.
        bannerStandard.onImpressionSent(adId);
    }

}
