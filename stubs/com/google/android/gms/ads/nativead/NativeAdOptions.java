package com.google.android.gms.ads.nativead;

/** Stand-in for Google Mobile Ads' nativead.NativeAdOptions: built, and ignored by the stand-in loader. */
public class NativeAdOptions {

    private NativeAdOptions() {}

    public static class Builder {
        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
