/*
 * Holds three volatile Boolean flags shared across threads, each null until assigned.
 */
package unnamed;

public final class AdFlags {

    public static volatile Boolean cachedFlagA;
    public static volatile Boolean cachedFlagB;
    public static volatile Boolean locationRestricted;

    static {
        new AdFlags();
    }

    private AdFlags() {
    }
}
