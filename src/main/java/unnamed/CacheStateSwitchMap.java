package unnamed;

/**
 * Maps CacheState ordinals: CLEAN 1, CLEARING 2, DIRTY 3. Any state not listed keeps 0.
 */
public abstract class CacheStateSwitchMap
{
    public static final int[] WhenMappings_Factory;
    
    static {
        final int[] mappings = new int[AdCache.CacheState.values().length];
        // A missing constant at runtime leaves its slot 0.
        try {
            mappings[AdCache.CacheState.CLEAN.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdCache.CacheState.CLEARING.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdCache.CacheState.DIRTY.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        WhenMappings_Factory = mappings;
    }
}
