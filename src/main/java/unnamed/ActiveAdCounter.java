/*
 * Keeps a process-wide atomic counter that can be decremented but never goes below zero, with each
 * decrement applied atomically through clampedDecrement.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class ActiveAdCounter {
    public static final ActiveAdCounter instance = new ActiveAdCounter();
    public static final AtomicInteger counter = new AtomicInteger(0);

    private ActiveAdCounter() {
    }

    public static void decrement() {
        counter.updateAndGet(ActiveAdCounter::clampedDecrement);
    }

    // Decrements without going below zero.
    public static final int clampedDecrement(int value) {
        // For example, 3 becomes 2, while 0 stays 0 instead of turning into -1.
        return Math.max(0, value - 1);
    }
}
