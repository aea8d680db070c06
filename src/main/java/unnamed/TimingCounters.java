/*
 * Records a monotonic start time when the class loads and holds two atomic counters that start at
 * 0, all shared process-wide. nanoTime values are only meaningful as differences, not as
 * wall-clock time.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class TimingCounters
{
    public static final TimingCounters instance;
    public static final long startNanos;
    public static final AtomicLong fullscreenSlot;
    public static final AtomicLong requestCounter;
    
    static {
        instance = new TimingCounters();
        startNanos = System.nanoTime();
        fullscreenSlot = new AtomicLong(0L);
        requestCounter = new AtomicLong(0L);
    }
    
    private TimingCounters() {
    }
}
