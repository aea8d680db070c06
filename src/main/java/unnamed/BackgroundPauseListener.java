/*
 * Pauses the banner held by controller when the app enters the background. Surface content that
 * exists and is not destroyed is marked closed and sent a player pause event. Video pause
 * reporting happens only for a video that had started. Any impression monitor then stops tracking,
 * and its queued poll is cancelled.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class BackgroundPauseListener implements BackgroundAwareListener
{
    public final BannerAdController controller;
    
    public BackgroundPauseListener(final BannerAdController controller) {
        this.controller = controller;
    }
    
    @Override
    public final void onEnterBackground() {
        final BannerSurfaceContent surfaceContent = this.controller.surfaceContent;
        if (surfaceContent != null && !surfaceContent.destroyed) {
            surfaceContent.closed = true;
            boolean videoRunning = false;
            if (surfaceContent.hasVideo) {
                if (surfaceContent.videoStarted) {
                    videoRunning = true;
                }
            }
            surfaceContent.videoRunning = videoRunning;
            // Pause URLs and the OMID session are notified only when a video was started.
            // Otherwise only the player event below goes out.
            if (videoRunning) {
                final VideoProgressTracker progressTracker = surfaceContent.progressTracker;
                if (progressTracker != null) {
                    VideoProgressTracker.fireUrls(progressTracker.getTrackers().getPauseUrls());
                }
                surfaceContent.omidSession.notifyPause();
            }
            surfaceContent.player.sendEvent("pause", MapsKt.mapOf(TuplesKt.to("reason", "background")));
        }
        final BannerImpressionMonitor impressionMonitor = this.controller.impressionMonitor;
        if (impressionMonitor != null) {
            impressionMonitor.tracking.set(false);
            // Removing the queued poll keeps a check from running after tracking has been switched
            // off.
            impressionMonitor.handler.removeCallbacks(impressionMonitor.pollRunnable);
        }
    }
}
