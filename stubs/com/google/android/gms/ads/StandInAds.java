package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Google's side of Google Mobile Ads (its ad server and its full-screen ad screen), which the other
 * stand-ins in com.google.android.gms.ads share.
 * <ul>
 *   <li>Serving: every ad unit fills, unless its id ends in {@link #NO_FILL_SUFFIX}; that one fails with Google's
 *       no-fill error (code 3, "No fill."). The answer comes later, on the main thread.</li>
 *   <li>Full-screen ads show as a full-screen dialog over the activity: shown and impression at once, clicked
 *       when the user clicks it, dismissed when the user closes it (back).</li>
 * </ul>
 */
public final class StandInAds {

    public static final String NO_FILL_SUFFIX = "/nofill";

    private StandInAds() {}

    public static void serve(String adUnitId, Runnable filled, java.util.function.Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.endsWith(NO_FILL_SUFFIX)) {
                failed.accept(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            } else {
                filled.run();
            }
        });
    }

    /** Shows a full-screen ad; {@code onClosed} runs when the user closes it, before the dismissed callback. */
    public static void showFullScreen(Activity activity, FullScreenContentCallback callback, Runnable onClosed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = new View(activity);
        ad.setOnClickListener(v -> callback.onAdClicked());
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> {
            onClosed.run();
            callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
    }
}
