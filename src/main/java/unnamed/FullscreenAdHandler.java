package unnamed;

import io.meltavan.sdk.fullscreen.FullscreenConfig;
import io.meltavan.sdk.fullscreen.RenderDiagnostic;

/**
 * One fullscreen ad bound to its AdResponse session and network.
 */
public interface FullscreenAdHandler {
    AdResponse response();

    String networkName();

    void reportImpression(FullscreenConfig impressionData, RenderDiagnostic auxInfo);

    void grantReward();
}
