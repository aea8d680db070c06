/*
 * Wraps a single close call on one CloseableLayout in a Runnable, so the close can be posted or
 * scheduled and run later.
 */
package com.startapp.sdk.ads.banner.bannerstandard;

/**
 * A runnable-task that closes the given <code>CloseableLayout</code>.
 */
public final class CloseLayoutTask implements Runnable {

    public final CloseableLayout layout;

    public CloseLayoutTask(CloseableLayout closeableLayout) {
        layout = closeableLayout;
    }

    @Override
    public final void run() {
        // Closes the layout given at construction.
        layout.close();
    }
}
