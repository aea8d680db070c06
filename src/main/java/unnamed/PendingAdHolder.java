package unnamed;

import io.meltavan.sdk.fullscreen.RendererLossHandler;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

/**
 * Process-wide slots; pendingRef allows atomic swaps, pending is a plain field.
 * pendingRef holds the show session that owns the one fullscreen slot; pending keeps that
 * session's renderer-loss handler, so a recreated activity gets the same one back.
 */
public final class PendingAdHolder {
    public static final PendingAdHolder instance = new PendingAdHolder();
    public static final AtomicReference<FullscreenAdHandler> pendingRef = new AtomicReference<>(null);
    public static Pair<FullscreenAdHandler, RendererLossHandler> pending = null;

    private PendingAdHolder() {
    }
}
