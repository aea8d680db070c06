/*
 * Tests whether a start timestamp falls inside a trailing window of whole hours, measured against
 * the current wall clock.
 */
package unnamed;

public final class TimeWindows {
    public static final TimeWindows instance = new TimeWindows();

    private TimeWindows() {
    }

    // True when windowStartMs lies no more than windowHours in the past.
    public static boolean isWithinHours(TimeWindows timeWindows, long windowHours, long windowStartMs) {
        boolean within;
        Long windowMs;
        long currentTimeMs = System.currentTimeMillis();
        // This throws NullPointerException when timeWindows is null.
        timeWindows.getClass();
        within = false;
        if (windowHours <= 0) {
            return false;
        }
        windowMs = null;
        try {
            // If the product overflows a long, which happens above about 2.56e12 hours, windowMs
            // stays null and the result is false.
            windowMs = Long.valueOf(Math.multiplyExact(windowHours, 3600000L));
        } catch (ArithmeticException unused) {
        }
        if (windowMs != null) {
            // A start time in the future is excluded, and the upper bound is exclusive: for 2
            // hours, 7,199,999 ms elapsed is within, but 7,200,000 ms is not.
            if (0 <= currentTimeMs - windowStartMs && currentTimeMs - windowStartMs < windowMs.longValue()) {
                within = true;
            }
        }
        return within;
    }
}
