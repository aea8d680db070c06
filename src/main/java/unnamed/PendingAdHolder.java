package unnamed;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

/**
 * Process-wide slots; pendingRef allows atomic swaps, pending is a plain field.
 */
public final class PendingAdHolder {
    public static final PendingAdHolder instance = new PendingAdHolder();
    public static final AtomicReference pendingRef = new AtomicReference<>(null);
    public static Pair pending = null;

    private PendingAdHolder() {
    }
}
