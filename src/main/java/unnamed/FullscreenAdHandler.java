/*
 * Contract for a fullscreen ad session: its response, network name, impression reporting with OMID
 * state, and reward granting.
 */
package unnamed;

import io.meltavan.sdk.fullscreen.OmidSessionState;
import io.meltavan.sdk.fullscreen.RenderDiagnostic;

public interface FullscreenAdHandler {
    AdResponse response();

    String networkName();

    void reportImpression(OmidSessionState omidSessionState, RenderDiagnostic auxInfo);

    void grantReward();
}
