package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (play-services-ads is not served here):
 * initialisation completes on the main thread; the version is that of play-services-ads 25.5.0.
 */
public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(25, 5, 0);
    }
}
