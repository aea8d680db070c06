package unnamed;

import io.meltavan.sdk.fullscreen.FullscreenAdHost;
import io.meltavan.sdk.fullscreen.FullscreenAdListener;

/**
 * One fullscreen ad bound to its AdResponse session and network.
 */
public interface FullscreenAdHandler {
    AdResponse getSession();

    String getNetworkName();

    void show(FullscreenAdHost host, FullscreenAdListener listener);

    void dismiss();
}
