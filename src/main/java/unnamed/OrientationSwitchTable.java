package unnamed;

/**
 * Same table as OrientationSwitchMap: Portrait 1, Landscape 2, Any 3. Any other constant maps to
 * 0.
 */
public abstract class OrientationSwitchTable
{
    public static final int[] WhenMappings_Factory;
    
    static {
        final int[] mappings = new int[FullscreenOrientation.values().length];
        // A NoSuchFieldError at runtime leaves that slot 0.
        try {
            mappings[FullscreenOrientation.Portrait.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[FullscreenOrientation.Landscape.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[FullscreenOrientation.Any.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        WhenMappings_Factory = mappings;
    }
}
