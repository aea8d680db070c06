package com.startapp.sdk.ads.banner.bannerstandard;

import android.app.Activity;

import com.startapp.sdk.internal.ActivityLifecycleListener;
import com.startapp.sdk.internal.ClickGuard;

/**
 * Listens for activity lifecycle states. Enables click guard
 * when the host activity comes to foreground, disables and resets
 * click guard when the host activity goes to background.
 */
public final class ClickGuardLifecycleListener implements ActivityLifecycleListener {

    public final BannerStandard bannerStandard;

    public ClickGuardLifecycleListener(BannerStandard bannerStandard) {
        this.bannerStandard = bannerStandard;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Reference comparison: only the banner's own host activity counts, so lifecycle events
        // from other activities leave the click guard unchanged.
        if (activity == bannerStandard.hostActivity) {
            bannerStandard.clickGuard.active = true;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (activity == bannerStandard.hostActivity) {
            // Clearing clicked and pending along with active keeps a click recorded before pausing
            // from carrying over after resume.
            ClickGuard clickGuard = bannerStandard.clickGuard;
            clickGuard.active = false;
            clickGuard.clicked = false;
            clickGuard.pending = false;
        }
    }

}
