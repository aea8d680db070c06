/*
 * Pushes viewability and exposure updates into a banner's MRAID WebView, using the
 * BannerStandardState it holds as the record of what was last sent. Each call to
 * onViewStateChanged compares the new values with that state, fires an MRAID event only for the
 * values that differ, and writes them back into the state before firing. After that it asks the
 * state's impression tracker to continue whenever the view is viewable.
 */
package com.startapp.sdk.ads.banner.bannerstandard;

import android.graphics.Rect;
import android.webkit.WebView;

import com.startapp.sdk.internal.ExposureInfo;
import com.startapp.sdk.internal.MraidBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifies the WebView of viewability and exposure changes
 * when they differ from the stored state.
 */
public final class ViewStateNotifier {

    public final BannerStandardState viewState;

    public ViewStateNotifier(BannerStandardState viewState) {
        this.viewState = viewState;
    }

    public final void onViewStateChanged(boolean viewable, ExposureInfo exposureInfo) {
        // The flag is updated before the event fires, so a repeated call with the same value fires
        // nothing.
        if (viewState.viewable != viewable) {
            viewState.viewable = viewable;
            MraidBridge.fireEvent(viewState.webView, true, "mraid.fireViewableChangeEvent",
                    viewable);
        }
        // This is a reference comparison, so a new ExposureInfo object with equal contents still
        // counts as a change and is sent again.
        if (exposureInfo != viewState.exposureInfo) {
            viewState.exposureInfo = exposureInfo;
            Rect exposedRect = exposureInfo.visibleRect;
            // With no visible rectangle, the new exposure info is stored but no exposure event is
            // sent.
            if (exposedRect != null) {
                try {
                    JSONObject exposedRectJson = new JSONObject();
                    // Rectangles are sent as left, top, width and height; for example, Rect(10,
                    // 20, 110, 70) becomes left 10, top 20, width 100, height 50.
                    exposedRectJson.put("left", exposedRect.left);
                    exposedRectJson.put("top", exposedRect.top);
                    exposedRectJson.put("width", exposedRect.width());
                    exposedRectJson.put("height", exposedRect.height());
                    String obstructedRectsJson = null;
                    Rect[] obstructedRects = exposureInfo.obstructions;
                    int obstructedRectsLength = 0;
                    if (obstructedRects != null) {
                        obstructedRectsLength = obstructedRects.length;
                    }
                    // A null or empty obstruction array leaves obstructedRectsJson null, and that
                    // null is what gets passed to the event.
                    if (obstructedRectsLength > 0) {
                        JSONArray obstructedRectsArray = new JSONArray();
                        for (int i = 0; i < obstructedRectsLength; i++) {
                            JSONObject obstructedRectJson = new JSONObject();
                            obstructedRectJson.put("left", obstructedRects[i].left);
                            obstructedRectJson.put("top", obstructedRects[i].top);
                            obstructedRectJson.put("width", obstructedRects[i].width());
                            obstructedRectJson.put("height", obstructedRects[i].height());
                            obstructedRectsArray.put(obstructedRectJson);
                        }
                        obstructedRectsJson = obstructedRectsArray.toString();
                    }
                    MraidBridge.fireEvent(viewState.webView, false, "mraid.fireExposureChangeEvent",
                            exposureInfo.percentage, exposedRectJson.toString(),
                            obstructedRectsJson);
                } catch (JSONException e) {
                    // never happens
                }
            }
        }
        // This runs on every viewable call, not only when viewability changes, so the tracker can
        // be asked to continue many times.
        if (viewable) {
            viewState.impressionTracker.proceedWithImpression();
        }
    }

}
