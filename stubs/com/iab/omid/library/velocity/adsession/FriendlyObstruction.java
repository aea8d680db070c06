package com.iab.omid.library.velocity.adsession;

import android.view.View;

import java.lang.ref.WeakReference;

/** Stand-in for the Open Measurement SDK's friendly obstruction record: a view allowed to cover the ad, with its purpose. */
public final class FriendlyObstruction {
    private final WeakReference<View> view;
    private final FriendlyObstructionPurpose purpose;
    private final String detailedReason;

    public FriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        this.view = new WeakReference<>(view);
        this.purpose = purpose;
        this.detailedReason = detailedReason;
    }

    public View getView() {
        return view.get();
    }

    public FriendlyObstructionPurpose getPurpose() {
        return purpose;
    }

    public String getDetailedReason() {
        return detailedReason;
    }
}
